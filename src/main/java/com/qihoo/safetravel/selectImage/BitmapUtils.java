/*
 * Decodes pictures at a reduced size, for thumbnails and for compressed JPEG copies. Both paths go
 * through decodeSampled, which first reads only the bounds and then decodes with a power-of-two
 * sample size. compressImage owns the bitmap it decodes and recycles it on every path.
 */
package com.qihoo.safetravel.selectImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.qihoo.magic.utils.IoUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /** compressImage halves a picture while its longer side stays at this or more. */
    private static final int MAX_SIDE = 1280;

    /**
     * The picture at path decoded at about width x height; with exact, cut to that size. Null when
     * the file does not decode.
     */
    public static Bitmap getImageThumbnail(String path, int width, int height, boolean exact) {
        // Sampled against the larger requested side, so the decoded bitmap is at least about that
        // size on its longer side.
        Bitmap bitmap = decodeSampled(path, Math.max(width, height));
        if (bitmap != null && exact) {
            // OPTIONS_RECYCLE_INPUT recycles the sampled bitmap; only the returned bitmap stays
            // usable.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * Writes the picture at path, halved toward MAX_SIDE pixels a side, as a JPEG into the picture
     * folder, and returns the new file's path; null when the file does not decode or the write
     * fails.
     */
    public static String compressImage(Context context, String path) {
        Bitmap bitmap = decodeSampled(path, MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        // The file goes in the folder from FileUtils.getPatch, with a name from
        // FileUtils.getUuidString.
        String dst = FileUtils.getPatch(context) + "/" + FileUtils.getUuidString() + ".jpg";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // JPEG quality 80; if compress returns false, the method returns null.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                return dst;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(out);
            // The bitmap is recycled and the stream closed whether the write succeeds or fails.
            bitmap.recycle();
        }
        return null;
    }

    /** Decodes path with the largest power-of-two sample that keeps the longer side at maxSide or more. */
    private static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // A missing or undecodable file leaves no positive size here, and null is returned.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int side = Math.max(opts.outWidth, opts.outHeight);
        opts.inSampleSize = 1;
        // Example: a 4000x3000 image with maxSide 1280: 4000/2 = 2000 is at least 1280, so the
        // sample becomes 2; 4000/4 = 1000 is less, so it stops, and the decode is about 2000x1500.
        while (side / (opts.inSampleSize * 2) >= maxSide) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }
}
