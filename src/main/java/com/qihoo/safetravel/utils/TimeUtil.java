/*
 * Chooses the time label shown above a chat message from its time and the previous message's time.
 * The label is hidden for closely spaced messages and shortened for today or the current year.
 */
package com.qihoo.safetravel.utils;

import com.qihoo.magic.logcat.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *      时间转换
 */
public class TimeUtil {
    private static final long TIME_MINUTE = 60 * 1000;// 60秒
    private static final long TIME_HOUR = 60 * 60 * 1000;// 60分钟
    private static final long TIME_DAY = 24 * 60 * 60 * 1000;// 24小时



    /**
     * 将聊天时间转换成对应的格式
     *
     * @param lastTime 之前一条消息的时间
     * @param curTime 本条消息的时间
     */
    public static String formatTimeStrToNewChat(long lastTime,long curTime) {

        LogUtils.p(" get show time",lastTime+" :  "+curTime+" gap  "+(curTime - lastTime));

        Calendar calendar = Calendar.getInstance();
        // -1 marks no previous message; the current clock only fills the calendar, because the
        // hide check below requires lastTime != -1.
        calendar.setTimeInMillis(lastTime == -1 ? System.currentTimeMillis() : lastTime);
        int lastYear = calendar.get(Calendar.YEAR);
        int lastMonth = calendar.get(Calendar.MONTH) + 1;
        int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(curTime);
        int newYear = calendar.get(Calendar.YEAR);
        int newMonth = calendar.get(Calendar.MONTH) + 1;
        int newDay = calendar.get(Calendar.DAY_OF_MONTH);

        SimpleDateFormat simpleDateFormat;

        // The label is hidden when both times fall on the same calendar day and the gap is under
        // 600000 ms: 10:00 then 10:05 gives "", while 10:00 then 10:15 falls through. A curTime
        // earlier than lastTime on the same day also hides it.
        if((lastTime != -1 && lastYear == newYear && lastMonth == newMonth && lastDay == newDay && (curTime - lastTime) < 10 * TIME_MINUTE) ){
            //与前一条消息同一天且相距不到10分钟，不显示时间

            return "";
        }else{
            calendar.setTimeInMillis(System.currentTimeMillis());

            int todayYear = calendar.get(Calendar.YEAR);
            int todayMonth = calendar.get(Calendar.MONTH) + 1;
            int todayDay = calendar.get(Calendar.DAY_OF_MONTH);


            // Today shows 24-hour HH:mm, e.g. 14:05; earlier this year shows MM/dd HH:mm; other
            // years add yy/. All formats use the default time zone and locale.
            if( todayYear == newYear && todayMonth == newMonth && todayDay == newDay){
                //今天，只显示短格式时间  12:20
                simpleDateFormat = new SimpleDateFormat("HH:mm");
                return  simpleDateFormat.format(curTime);

            }else{
                if( todayYear == newYear) {
                    simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm");
                    return simpleDateFormat.format(curTime);
                }else {
                    simpleDateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");
                    return simpleDateFormat.format(curTime);
                }

            }
        }
    }

}
