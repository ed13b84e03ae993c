/*
 * Builds one multipart form field from a file on disk. The constructor checks the file at once,
 * getDispositionExtra adds a quoted filename, and the bytes are copied into the body only when
 * Part.send reaches sendContent.
 */
package com.qihoo.safetravel.avtivity.feedback;

import com.qihoo.magic.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field: the file's bytes sent under the given file name.
 */
public class FilePart extends Part {
    private final String fileName;
    private final File file;

    public FilePart(String name, String fileName, File file) throws FileNotFoundException {
        super(name);
        // Checking here makes a missing, unreadable or directory path fail while the part is
        // built, before any of the request body has been written.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.fileName = fileName;
        this.file = file;
    }

    @Override
    protected String getDispositionExtra() {
        return "; filename=\"" + fileName + "\"";
    }

    @Override
    protected String getContentType() {
        return "application/octet-stream";
    }

    @Override
    protected void sendContent(OutputStream out) throws IOException {
        // A fresh stream is opened on every send, so the same part can be written again; the
        // finally block closes it even when copying fails.
        InputStream in = new FileInputStream(file);
        try {
            IoUtils.copyStream(in, out);
        } finally {
            IoUtils.close(in);
        }
    }
}
