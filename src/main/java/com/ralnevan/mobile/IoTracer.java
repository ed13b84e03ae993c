/*
 * Each subclass fixes the type string, and type + ".close" found in a call's stack text marks a
 * closing call. trace() keeps, for each init trace id, the stack of the first call that was not a
 * close, and drops the id when a close comes. isClosed() logs what is left and reports whether the
 * map is empty. The LinkedHashMap keeps opening order, so streams are logged in the order they
 * were opened.
 */
package com.ralnevan.mobile;

import com.ralnevan.mobile.core.job.io.IOFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follows the streams of one IO class by their init trace id: a traced call opens a stream, a call
 * of the class's close (named in the call's stack) ends it.
 */
public abstract class IoTracer {
    private final String type;
    /** The stack that opened each stream still open. */
    private final Map<String, String> openStreams = new LinkedHashMap<>();

    protected IoTracer(String type) {
        this.type = type;
    }

    public void trace(long millTime, String ioInitTraceId, String stackInfo, Object[] args, String argsString, Object result, Object cost) {
        // A substring match: with type "X", a stack holding "X.close" anywhere removes the id.
        if (stackInfo.contains(type + ".close")) {
            openStreams.remove(ioInitTraceId);
        } else if (!openStreams.containsKey(ioInitTraceId)) {
            // Only the first stack per id is kept, so the log shows where the stream was opened,
            // not where it was last used.
            openStreams.put(ioInitTraceId, stackInfo);
        }
    }

    /** True when every traced stream was closed; each one still open is logged with its stack. */
    public boolean isClosed() {
        // Logging leaves the map as it is, so each call to isClosed logs the same open streams
        // again.
        for (Map.Entry<String, String> open : openStreams.entrySet()) {
            ApmLog.log("io.notclose " + open.getKey() + " " + open.getValue());
        }
        return openStreams.isEmpty();
    }

    public static class ReaderTrace extends IoTracer {
        public ReaderTrace() {
            super(IOFactory.TYPE_FILE_READER);
        }
    }

    public static class WriterTrace extends IoTracer {
        public WriterTrace() {
            super(IOFactory.TYPE_FILE_WRITER);
        }
    }

    public static class InputStreamTrace extends IoTracer {
        public InputStreamTrace() {
            super(IOFactory.TYPE_FILE_INPUTSTREAM);
        }
    }

    public static class OutputStreamTrace extends IoTracer {
        public OutputStreamTrace() {
            super(IOFactory.TYPE_FILE_OUTPUTSTREAM);
        }
    }
}
