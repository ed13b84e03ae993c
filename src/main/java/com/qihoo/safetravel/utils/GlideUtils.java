/*
 * Wraps Glide image loading: URLs and local paths load as bitmaps into an ImageView, with optional
 * placeholder, size override and listener, and each view that starts a load is tagged with its
 * source string under getImageViewTagId. Remote URLs cache both source and result on disk. Local
 * files cache only the result. setUserIcon chooses between a stored local icon path and the
 * account's remote icon.
 */
package com.qihoo.safetravel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;
import java.text.DecimalFormat;

public class GlideUtils {
    public static final int DEFAULT_MAX_WIDTH = 1080;
    public static final int DEFAULT_MAX_HEIGHT = 1280;

    private static final String TAG = GlideUtils.class.getSimpleName();
    private static DecimalFormat df;

    /**
     * Returns df when it is set; otherwise builds a new three-decimal format on each call, so 1.5
     * formats as "1.500" and 0.12345 as "0.123".
     */
    public static DecimalFormat getDecimalFormat() {
        if (df != null) {
            return df;
        }
        return new DecimalFormat("0.000");
    }

    public static void pauseRequests(Context context) {
    }

    public static void resumeRequests(Context context) {
    }

    /**
     * 通过Glide SDK加载图片
     */
    public static void setImageBmp(String imgUrl, final Drawable errDrawable, ImageView imageView) {
        // Passes -1 as the resource id, so an empty URL leaves the background untouched and no
        // resource placeholder is set; -1 sizes skip the override.
        setImageBmp(imgUrl, errDrawable, -1, imageView, -1, -1, null);
    }

    /**
     * 通过Glide SDK加载图片
     */
    public static void setImageBmp(String imgUrl, final int errorId, ImageView imageView) {
        // Passes no drawable; with an empty URL a non-negative errorId becomes the background, and
        // a positive one is the loading placeholder.
        setImageBmp(imgUrl, null, errorId, imageView, -1, -1, null);
    }

    public static void getImageBmp(Context ctx, final String imgUrl, final SimpleTarget<Bitmap> simpleTarget) {
        // A null context or an empty URL returns at once, so the target never gets a callback.
        if (ctx == null || TextUtils.isEmpty(imgUrl)) {
            return;
        }
        Glide.with(ctx).load(imgUrl).asBitmap().into(simpleTarget);
    }

    /**
     * 根据图片Uri显示图片
     */
    public static void setImageByUri(Uri uri, ImageView imageView) {
        if (imageView == null || uri == null) {
            return;
        }
        // Any exception while building or starting the load is printed and swallowed, and the view
        // is left as it was.
        try {
            BitmapRequestBuilder<Uri, Bitmap> builder = Glide.with(imageView.getContext())
                    .load(uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    ;
            builder.into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setImageBmp(String imgUrl, final Drawable errDrawable,
                                   final int errorId, ImageView imageView, int resizeW, int resizeH,
                                   RequestListener<String, Bitmap> finishListener) {
        LogUtils.d(TAG, "setImageBmp: " + imgUrl);
        if (imageView == null) {
            return;
        }
        // An empty URL never loads: errorId >= 0 sets the background (0 clears it under Android's
        // rules), and the view keeps any earlier tag.
        if (TextUtils.isEmpty(imgUrl)) {
            if (errorId >= 0) {
                imageView.setBackgroundResource(errorId);
            }
            return;
        } else {
            imageView.setTag(getImageViewTagId(), imgUrl);
        }

        BitmapRequestBuilder<String, Bitmap> builder = Glide.with(imageView.getContext())
                .load(imgUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL);


        if (errDrawable != null) {
            builder.placeholder(errDrawable);
        }

        if (errorId > 0) {
            builder.placeholder(errorId);
        }

        // The override applies only when both sizes are positive, so the overloads' -1, -1 keep
        // Glide's default sizing.
        if (resizeW > 0 && resizeH > 0) {
            builder.override(resizeW, resizeH);
        }
        if (finishListener != null) {
            builder.listener(finishListener);
        }

        builder.into(imageView);
    }

    public static int getImageViewTagId() {
        return R.id.tag_uri_for_image_view;
    }

    /**
     * 本地文件显示图片
     */
    public static void setNormalBmp(final String url, ImageView imageView) {
        LogUtils.d(TAG, "setNormalBmp: " + url);
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        } else {
            imageView.setTag(getImageViewTagId(), url);
        }

        // RESULT stores only the transformed bitmap on disk, whereas the ALL strategy used for
        // remote URLs also keeps the source data.
        BitmapRequestBuilder<String, Bitmap> builder = Glide.with(imageView.getContext())
                .load(url)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT);

        builder.into(imageView);
    }

    /**
     * 设置用户头像
     */
    public static void setUserIcon(ImageView icon) {
        File f = null;
        // A stored path is used only if it names an existing file; otherwise a non-empty account
        // icon URL loads with the default head image as placeholder; with neither, the view is
        // unchanged.
        String str = Pref.getString("user_local_icon", null);
        if (!TextUtils.isEmpty(str)) {
            f = new File(str);
        }
        if (f != null && f.exists()) {
            setNormalBmp(str, icon);
        } else {
            if (!TextUtils.isEmpty(AccountUtil.getIcon())) {
                setImageBmp(AccountUtil.getIcon(), R.drawable.default_head_image, icon);
            }
        }
    }
}
