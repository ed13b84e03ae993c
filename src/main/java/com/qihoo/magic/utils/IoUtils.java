/*
 * Null-tolerant closing of cursors and streams, stream copying, and loading of text and JSON from
 * the app's private files directory. Each load first makes sure the named file has been copied
 * there from the app's assets, then reads that copy. The assets therefore serve as default
 * content, and an already existing file takes precedence over them.
 */
package com.qihoo.magic.utils;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.Env;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IoUtils {
    private static final String TAG = IoUtils.class.getSimpleName();

    public static void close(Cursor c){
        if(c != null) {
            try {
                c.close();
            } catch (Throwable e){
            }
        }
    }

    /**
     * Any error on close, including runtime ones, is swallowed, so it suits finally blocks whose
     * streams may still be null.
     */
    public static void close(Closeable data) {
        if (data != null) {
            try {
                data.close();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buff_size = 8192;
        byte[] bytes = new byte[buff_size];
        while (true) {
            int count = is.read(bytes, 0, buff_size);
            // Stops at end of stream (-1) or on a zero-byte read. Neither stream is closed here;
            // only the output is flushed, and closing is left to the caller.
            if (count <= 0) {
                break;
            }
            os.write(bytes, 0, count);
        }
        os.flush();
    }

    /**
     * 读取文件内容。
     * @param fileName 要读取的文件
     * @return 文件内容，读取失败时返回null
     */
    @Nullable
    public static String loadFile(String fileName) {
        ensureAssetsInFiles(fileName);
        File targetFile = DockerApplication.getAppContext().getFileStreamPath(fileName);
        if(targetFile.exists() && targetFile.isFile()){
            //如果存在并且是文件，才去读取
            FileInputStream is = null;
            try {
                is = new FileInputStream(targetFile);
                int available = is.available();
                // Reads only files from 1 byte up to just under 4 MiB, taking available() as the
                // size. An empty or larger file, or an IOException, gives null, and the bytes
                // become a string in the platform default charset.
                if(available > 0 && available < 4 * 1024 * 1024) {
                    byte[] arr = new byte[available];
                    is.read(arr);
                    return new String(arr);
                }
            } catch (IOException e) {

            } finally {
                IoUtils.close(is);
            }
        }
        return null;
    }

    @Nullable
    public static JSONArray loadJsonArrayFile(String fileName) {
        String fileContent = loadFile(fileName);
        if (fileContent != null) {
            try {
                // Null when the file could not be loaded or does not parse. The parse error is
                // logged only when Env.DEBUG_LOG is set.
                return new JSONArray(fileContent);
            } catch (JSONException e) {
                if (Env.DEBUG_LOG) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return null;
    }

    @Nullable
    public static JSONObject loadJsonObjectFile(String fileName) {
        String fileContent = loadFile(fileName);
        if (fileContent != null) {
            try {
                return new JSONObject(fileContent);
            } catch (JSONException e) {
                if (Env.DEBUG_LOG) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return null;
    }

    public static void ensureAssetsInFiles(String fileName){
        FileOutputStream success = null;
        InputStream is = null;
        try {
            File targetFile = DockerApplication.getAppContext().getFileStreamPath(fileName);
            // A failed asset open or write is logged and swallowed. Callers see it only when the
            // later read finds no file and returns null.
            if (!targetFile.exists() || !targetFile.isFile()) {
                //如果不存在或者不是文件，我们才需要写入新文件。
                //如果是目录，写入会出错，之后读取返回null
                targetFile.getParentFile().mkdirs();
                is = DockerApplication.getAppContext().getAssets().open(fileName);
                success = new FileOutputStream(targetFile);
                copyStream(is, success);
            }
        } catch (IOException e) {
            Log.w(TAG, "read release file failed");
        } finally {
            close(is);
            close(success);
        }
    }
}
