/*
 * Small file helpers for the picture picker: deleting, sizing and clearing files in a folder,
 * finding the picture folder on external storage, making random names, and zipping files. Each
 * method stands alone and keeps no state.
 */
package com.qihoo.safetravel.selectImage;

import android.content.Context;
import android.os.Environment;

import com.qihoo.magic.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /** Deletes the file at path; a null or empty path does nothing. */
    public static boolean delFile(String path) {
        // The && chain stops before building a File, so null or "" returns false; delete also
        // returns false when nothing was there.
        return path != null && !path.isEmpty() && new File(path).delete();
    }

    /** True when the external storage (the SD card) is mounted and writable. */
    public static boolean isSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The folder on the SD card where picked pictures are kept, made when missing. */
    public static String getPatch(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "SafeRide/.files/image");
        // The result of mkdirs is not checked; an existing folder makes it return false, and the
        // path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getUuidString() {
        // A random UUID is 36 characters with four dashes, so removing them leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The file's length in bytes; 0 for a missing file. */
    public static long sizeOf(String path) {
        return new File(path).length();
    }

    /** Deletes the files in dir, all but the one at keepPath. */
    public static void clearDir(String dir, String keepPath) {
        // listFiles returns null when dir is missing or is not a folder.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files are deleted and subfolders stay. Both sides are made absolute, so a
            // relative keepPath still matches its file.
            if (file.isFile() && !file.getAbsolutePath().equals(new File(keepPath).getAbsolutePath())) {
                file.delete();
            }
        }
    }

    /** Writes the files, each under its own name, into zipFile; with no files zipFile stays empty. */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        if (files == null || files.length == 0) {
            return;
        }
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // Entries take only the file name, so the zip is flat; two files with the same
                // name make putNextEntry throw a ZipException.
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    IoUtils.copyStream(in, zip);
                } finally {
                    IoUtils.close(in);
                }
                zip.closeEntry();
            }
        } finally {
            // Closing in finally writes the zip's directory and releases the file even when a copy
            // fails midway.
            zip.close();
        }
    }
}
