package com.ralnevan.mobile.core.job.io;

import com.qihoo360.mobilesafe.aop.IAopTraceHelper;

/**
 * IO数据收集器
 */
public class AopIOTrace implements IAopTraceHelper {
    /**
     * @param millTime      时间
     * @param ioInitTraceId 初始化堆栈
     * @param stackInfo     堆栈
     * @param args          参数列表
     * @param cost          耗时
     * @param threadName    线程名字
     * @param className     类名
     * @param funcFullName  函数名
     * @param argsString    静态变量值
     * @param result        结果
     */
    @Override
    public void dispatch(final long millTime, final String ioInitTraceId, final String stackInfo, final Object[] args, final Object cost, final Object threadName, final String className, final String funcFullName, final String argsString, final Object result) {
        // Passes all ten arguments unchanged to IOFactory.dispatch. That method is synchronized on
        // the class, so concurrent IO hooks run one at a time there.
        IOFactory.dispatch(millTime, ioInitTraceId, stackInfo, args, cost, threadName, className, funcFullName, argsString, result);
    }
}
