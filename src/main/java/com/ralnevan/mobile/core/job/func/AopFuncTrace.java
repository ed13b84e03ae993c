package com.ralnevan.mobile.core.job.func;

import com.qihoo360.mobilesafe.aop.IAopTraceHelper;

/**
 * 函数级别数据收集器
 */
public class AopFuncTrace implements IAopTraceHelper {
    /**
     * @param millTime   时间
     * @param subTraceId 函数运行轨迹
     * @param stackInfo  堆栈信息
     * @param args       参数列表
     * @param cost       耗时
     * @param threadName 线程名字
     * @param signature  函数所属类名+函数名
     * @param longName   函数全名
     * @param callerName 调用自己的函数
     * @param fieldVal   field值，获取不能为空，否则为空字符串
     */
    @Override
    public void dispatch(long millTime, String subTraceId, String stackInfo, Object[] args, Object cost, Object threadName, String signature, String longName, String callerName, Object fieldVal) {
        // Hands every argument to FuncTrace's static dispatch in the same order, so this instance
        // keeps no state of its own.
        FuncTrace.dispatch(millTime, subTraceId, stackInfo, args, cost, threadName, signature, longName, callerName, fieldVal);
    }
}
