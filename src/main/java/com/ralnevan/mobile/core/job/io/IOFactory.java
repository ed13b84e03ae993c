/*
 * Routes IO trace events to per-stream tracers and reports whether any traced stream is still
 * open. dispatch drops events when the "io" feature is disabled in the ApmCore config, lazily
 * builds a shared map of four tracers keyed by java.io class name, then picks one by searching the
 * stack text and forwards the event. handleNotCloseInfo asks each tracer in that map whether it is
 * closed. Both methods synchronize on the class, so the map is built and read under one lock.
 */
package com.ralnevan.mobile.core.job.io;

import com.ralnevan.mobile.ApmCore;
import com.ralnevan.mobile.IoTracer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * IO job
 */
public class IOFactory {
    public static final String SUB_TAG = "traceio";
    public static final String TYPE_FILE_READER = "java.io.FileReader";
    public static final String TYPE_FILE_WRITER = "java.io.FileWriter";
    public static final String TYPE_FILE_INPUTSTREAM = "java.io.FileInputStream";
    public static final String TYPE_FILE_OUTPUTSTREAM = "java.io.FileOutputStream";
    /**
     * 数据追踪容器
     */
    public static Map<String, IoTracer> sTraceContainer = null;

    /**
     * 数据追踪接口
     *
     * @param millTime      时间
     * @param ioInitTraceId 初始化堆栈
     * @param stackInfo     堆栈，用于判断IO类型
     * @param args          参数列表
     * @param cost          耗时
     * @param threadName    线程名字
     * @param className     类名
     * @param funcFullName  函数名
     * @param argsString    静态变量值
     * @param result        结果
     */
    public synchronized static void dispatch(long millTime, String ioInitTraceId, String stackInfo, Object[] args, Object cost, Object threadName, String className, String funcFullName, String argsString, Object result) {
        // Checked before the map is built, so while disabled no tracers are created.
        if (!ApmCore.getInstance().getConfig().isEnabled("io")) {
            return;
        }
        // Built once on the first enabled dispatch; until then handleNotCloseInfo reports
        // everything as closed.
        if (sTraceContainer == null) {
            sTraceContainer = new HashMap<String, IoTracer>(4);
            sTraceContainer.put(TYPE_FILE_READER, new IoTracer.ReaderTrace());
            sTraceContainer.put(TYPE_FILE_WRITER, new IoTracer.WriterTrace());
            sTraceContainer.put(TYPE_FILE_INPUTSTREAM, new IoTracer.InputStreamTrace());
            sTraceContainer.put(TYPE_FILE_OUTPUTSTREAM, new IoTracer.OutputStreamTrace());

        }
        IoTracer ioTrace = null;
        // The first match wins, so a stack naming both FileReader and FileInputStream goes to the
        // reader tracer; a stack naming none of the four classes leaves ioTrace null and the event
        // is dropped.
        if (stackInfo.contains(TYPE_FILE_READER)) {
            ioTrace = sTraceContainer.get(TYPE_FILE_READER);
        } else if (stackInfo.contains(TYPE_FILE_WRITER)) {
            ioTrace = sTraceContainer.get(TYPE_FILE_WRITER);
        } else if (stackInfo.contains(TYPE_FILE_INPUTSTREAM)) {
            ioTrace = sTraceContainer.get(TYPE_FILE_INPUTSTREAM);
        } else if (stackInfo.contains(TYPE_FILE_OUTPUTSTREAM)) {
            ioTrace = sTraceContainer.get(TYPE_FILE_OUTPUTSTREAM);
        }


        if (ioTrace != null) {
            ioTrace.trace(millTime, ioInitTraceId, stackInfo, args, argsString, result, cost);
        }
    }
    /**
     * 是否有未关闭的IO
     *
     * @return true 全部已关闭，false 存在未关闭的
     */
    public synchronized static boolean handleNotCloseInfo() {
        boolean isClose = true;
        if(sTraceContainer == null || sTraceContainer.isEmpty()) {
            return isClose;
        }
        Iterator<Map.Entry<String,IoTracer>> iterator = sTraceContainer.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String,IoTracer> entry = iterator.next();
            IoTracer ioTracer = entry.getValue();
            if (null != ioTracer) {
                boolean stTracerClose = ioTracer.isClosed();
                // One open tracer makes the result false; later tracers are still visited but
                // cannot turn it back to true.
                if (isClose && !stTracerClose) {
                    isClose = false;
                }
            }
        }
        return isClose;
    }

}
