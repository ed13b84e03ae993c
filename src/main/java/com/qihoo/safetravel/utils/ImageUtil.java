/*
 * Turns image files, file paths, drawable resources or bitmaps into Base64 text of their PNG
 * encoding, and decodes such text back into a bitmap. Each encoding input funnels into
 * imageToBase64String(Bitmap), which returns null for a missing or already recycled bitmap.
 */
package com.qihoo.safetravel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.magic.DockerApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 加载图片并转换成base64格式
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();


    /**
     * 图片文件到Base64格式
     */
    public static String imageToBase64String(File f) {
        // A missing path, a directory, or a file BitmapFactory cannot decode all end in null.
        if (f != null && f.exists() && f.isFile()) {
            Bitmap bt = BitmapFactory.decodeFile(f.getAbsolutePath());
            return imageToBase64String(bt);
        }
        return null;
    }

    /**
     * 图片文件路径到Base64格式
     */
    public static String imageToBase64String(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Bitmap bt = BitmapFactory.decodeFile(filePath);
        return imageToBase64String(bt);
    }

    /**
     * 图片资源id到Base64格式
     */
    public static String imageToBase64String(int resId) {
        if (resId <= 0) {
            return null;
        }
        Bitmap b = BitmapFactory.decodeResource(DockerApplication.getAppContext().getResources(), resId);
        return imageToBase64String(b);
    }

    /**
     * 图片到Base64格式
     */
    public static String imageToBase64String(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmapToBase64(bitmap);
    }

    /**
     * base64String 转图片
     */
    public static Bitmap base64StringToBitmap(String base64Str) {
        // base64Str must be non-null; text that decodes to bytes that are not image data makes
        // decodeByteArray return null.
        byte[] decode = Base64.decode(base64Str.getBytes(),
                Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0,
                decode.length);
        return bitmap;
    }

    private static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect; Base64.DEFAULT output includes line
        // breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        String result = Base64.encodeToString(byteArray, Base64.DEFAULT);
        // The bitmap is recycled after encoding, so a caller that passes its own bitmap cannot
        // draw it afterwards.
        bitmap.recycle();
        return result;
    }

}
