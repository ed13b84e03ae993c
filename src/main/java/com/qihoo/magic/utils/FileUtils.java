/*
 * File helpers: a check whether a path's bytes decode with android.graphics.Movie, a mounted
 * external storage test, and a one-time copy of a bundled asset into the app's private files
 * directory.
 */
package com.qihoo.magic.utils;

import android.graphics.Movie;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.magic.DockerApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    //判断gif格式图片

    //通过文件的方式判断
    public static boolean checkGifByFile(String path) {
        boolean isGif = false;
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                // Loads the whole file into memory before decoding. An empty or null path, a
                // missing file or any IOException leaves the result false, and a non-null Movie
                // makes it true.
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();//新建一个字节数组输出流
                byte[] b = new byte[1024];//每次读1K
                int n;
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);//将读到的内容写入到输出流中
                }
                fis.close();//关闭文件输入流
                byte[] data = bos.toByteArray();//将字节数组输出流转化为字节数组
                Movie movie = Movie.decodeByteArray(data, 0, data.length);
                if (movie != null) {
                    isGif = true;
                }
                return isGif;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isGif;
    }

    public static boolean existSDCard() {
        //拿到是否存在SdCard
       return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Synchronized so concurrent callers cannot both create and write the same target. A failed
     * copy is swallowed, and the finally block closes whichever streams were opened.
     */
    private static synchronized void ensureProperties(String fileName){
            FileOutputStream success = null;
            InputStream is = null;
            try {
                File targetFile = DockerApplication.getAppContext().getFileStreamPath(fileName);
                // An existing regular file is kept as it is, so a changed asset is not copied over
                // it again.
                if(!targetFile.exists() || !targetFile.isFile()){
                    //如果不存在或者不是文件，我们才需要写入新文件。
                    //如果是目录，写入会出错
                    targetFile.getParentFile().mkdirs();
                    is = DockerApplication.getAppContext().getAssets().open(fileName);
                    success = new FileOutputStream(targetFile);
                    IoUtils.copyStream(is, success);
                }
            } catch (IOException e) {

            } finally {
                IoUtils.close(is);
                IoUtils.close(success);
            }
    }
}
