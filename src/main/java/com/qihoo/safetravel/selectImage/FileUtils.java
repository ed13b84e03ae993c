package com.qihoo.safetravel.selectImage;

import java.io.File;

public class FileUtils {

    /** Deletes the file at path; a null or empty path does nothing. */
    public static boolean delFile(String path) {
        return path != null && !path.isEmpty() && new File(path).delete();
    }
}
