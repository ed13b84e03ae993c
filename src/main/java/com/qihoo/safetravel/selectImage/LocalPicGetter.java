/*
 * Starts an album pick or a camera capture, can send the result through a crop screen, and reports
 * the saved path once. Calls run in order: setPicPath (and needCrop if wanted), then selectPhoto
 * or takeCamera; the activity's onActivityResult ends the flow by calling the callback. When the
 * storage permission is missing, the request is parked in mCameraPending and replayed from
 * onRequestPermissionsResult. The camera writes to a fixed camera.jpg beside mPicPath, and the
 * crop screen writes mPicPath itself.
 */
package com.qihoo.safetravel.selectImage;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.qihoo.magic.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture for its activity from the album or the camera, cropped by the device's crop
 * screen when needCrop was called, and saves it at the path given by setPicPath. The callback gets
 * that path, or null when nothing was got. The activity hands on its onActivityResult and
 * onRequestPermissionsResult. Other apps reach the files through the app's FileProvider.
 */
public class LocalPicGetter {
    /**
     * The four request codes differ, so both result methods can ignore results meant for other
     * parts of the activity.
     */
    private static final int REQUEST_ALBUM = 0x5101;
    private static final int REQUEST_CAMERA = 0x5102;
    private static final int REQUEST_CROP = 0x5103;
    private static final int REQUEST_PERMISSION = 0x5104;

    private final Activity mActivity;
    private final ISelectImageCallback mCallback;
    /**
     * Zero until needCrop is called; a positive width turns cropping on.
     */
    private int mCropWidth;
    private int mCropHeight;
    private String mPicPath;
    /** Which source waits for the storage permission. */
    private boolean mCameraPending;

    public LocalPicGetter(Activity activity, ISelectImageCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void needCrop(int width, int height) {
        mCropWidth = width;
        mCropHeight = height;
    }

    public void setPicPath(String path) {
        mPicPath = path;
    }

    public void selectPhoto() {
        if (!askStoragePermission(false)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            start(intent, REQUEST_ALBUM);
        }
    }

    public void takeCamera() {
        if (!askStoragePermission(true)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // cameraFile builds on mPicPath, so setPicPath must have been called first.
            putOutput(intent, cameraFile());
            start(intent, REQUEST_CAMERA);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes return without touching the callback.
        if (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA && requestCode != REQUEST_CROP) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mCallback.onSelectImageFinished(null);
        } else if (requestCode == REQUEST_CROP) {
            // The crop screen may return OK without writing anything, so an empty or missing file
            // counts as no picture.
            mCallback.onSelectImageFinished(new File(mPicPath).length() > 0 ? mPicPath : null);
        } else {
            // The camera result carries no data, so the photo is read back from camera.jpg through
            // its content URI; the album puts the picked URI in data.
            Uri picture = requestCode == REQUEST_CAMERA ? uriOf(cameraFile()) : data == null ? null : data.getData();
            if (picture != null && mCropWidth > 0) {
                crop(picture);
            } else {
                // Without cropping, the picture is copied byte for byte to mPicPath, and a failed
                // copy reports null.
                mCallback.onSelectImageFinished(picture != null && copy(picture) ? mPicPath : null);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted answer replays the parked request; a denial leaves the callback uncalled.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mCameraPending) {
                takeCamera();
            } else {
                selectPhoto();
            }
        }
    }

    /** Asks for the storage permission where it is not yet held; true while the answer is awaited. */
    private boolean askStoragePermission(boolean camera) {
        // Below Android M the storage permission is granted at install, so the check is skipped
        // and the request goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mActivity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mCameraPending = camera;
            mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            return true;
        }
        return false;
    }

    /** The device's crop screen reads picture and writes mPicPath; without one, it is copied as it is. */
    private void crop(Uri picture) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(picture, "image/*");
        intent.putExtra("crop", "true");
        // Aspect and output use the same numbers, so needCrop(300, 200) asks for a 3:2 frame saved
        // at 300 by 200 pixels.
        intent.putExtra("aspectX", mCropWidth);
        intent.putExtra("aspectY", mCropHeight);
        intent.putExtra("outputX", mCropWidth);
        intent.putExtra("outputY", mCropHeight);
        // With return-data false, the crop screen writes to EXTRA_OUTPUT instead of putting a
        // bitmap in the result.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        putOutput(intent, new File(mPicPath));
        // If no app handles the crop action, the uncropped picture is copied so the caller still
        // gets a result.
        if (!start(intent, REQUEST_CROP)) {
            mCallback.onSelectImageFinished(copy(picture) ? mPicPath : null);
        }
    }

    private boolean start(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false lets crop fall back to copying; selectPhoto and takeCamera ignore
            // it.
            return false;
        }
    }

    private File cameraFile() {
        // The same name is reused for every capture, so each photo overwrites the last one.
        return new File(new File(mPicPath).getParentFile(), "camera.jpg");
    }

    private Uri uriOf(File file) {
        // The authority must match a FileProvider declared for this package whose paths cover
        // file; otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
    }

    /** The other app writes file through a content URI. */
    private void putOutput(Intent intent, File file) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(file));
        // Both grants let the receiving app write the photo or crop into the URI it was given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private boolean copy(Uri picture) {
        InputStream in = null;
        OutputStream out = null;
        // Reading through the ContentResolver covers both content and file URIs.
        try {
            in = mActivity.getContentResolver().openInputStream(picture);
            out = new FileOutputStream(mPicPath);
            IoUtils.copyStream(in, out);
            return true;
        } catch (Exception e) {
            // Any failure, including a missing source or an unwritable mPicPath, is printed and
            // reported as false; a partly written file may stay.
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.close(in);
            IoUtils.close(out);
        }
    }
}
