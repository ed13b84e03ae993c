/*
 * Static helpers for the package: a boot-clock reading in nanoseconds, and leveled logging.
 * Logging runs only while debug mode is on and goes to the Android log, and also to a text file
 * under external storage when isWriteFile is set. Debug mode is switched by setDebug or by a
 * DEBUG.txt marker file that loadDebugConf checks for.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	public static long MILLI_TO_NANO = 1000000L;
	/**
	 * 获取开机时间的纳秒数，包括休眠时间
	 */
	@SuppressLint("NewApi")
	public static long elapsedRealtimeNanos(){
		if(Build.VERSION.SDK_INT >= 17){
			try {
				return SystemClock.elapsedRealtimeNanos();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Before API 17, or if the nanosecond call throws, milliseconds are scaled up, so 1234 ms
		// becomes 1234000000 ns with no sub-millisecond precision.
		return SystemClock.elapsedRealtime() * MILLI_TO_NANO;
	}
	
	public final static String tag = "qhlocation";
	public static void d(String msg){
		if(isDebug()){
			Log.d(tag, msg);
			print("d", tag, msg);
		}
	}
	public static void i(String msg){
		if(isDebug()){
			Log.i(tag, msg);
			print("i", tag, msg);
		}
	}
	public static void w(String msg){
		if(isDebug()){
			Log.w(tag, msg);
			print("w", tag, msg);
		}
	}
	public static void e(String msg){
		if(isDebug()){
			Log.e(tag, msg);
			print("e", tag, msg);
		}
	}
	private static boolean debugEnabled = false;
	private static PrintStream ps = null;
	private static String path = Environment.getExternalStorageDirectory() + "/360location";
	public static boolean isWriteFile = true;
	public final static SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH-mm-ss");
	private static Date date = new Date();
	private static StringBuilder sb = new StringBuilder();
	/**
	 * Synchronized because the formatter, date and builder are shared static objects.
	 */
	private synchronized static void print(String level, String tag, String msg){
		if(isDebug() && isWriteFile){
			try {
				date.setTime(System.currentTimeMillis());
				String name = formatter.format(date);
				// The file is opened once, named after the time of the first write, and later
				// lines append to it. After an error the stream is closed and nulled, so the next
				// call opens a new file.
				if(ps == null){
					File dir = new File(path);
					if(!dir.exists()){
						dir.mkdir();
					}
					ps = new PrintStream(new FileOutputStream(new File(path, name + ".txt"), true));
				}
				sb.setLength(0);
				sb.append(name).append(" ").append(level).append("[").append(tag).append("]").append(msg);
				msg = sb.toString();
				ps.println(msg);
				ps.flush();
			} catch (Exception e) {
				try {
					e.printStackTrace();
					if(ps != null){
						ps.close();
						ps = null;
					}
				} catch (Exception ee) {
				}
			}
		}
	}
	public static boolean isDebug(){
		return debugEnabled;
	}
	public static void loadDebugConf(){
		try {
			// Only ever turns debug on, so setDebug(false) is overridden again whenever DEBUG.txt
			// exists.
			if(!debugEnabled){
				File f = new File(path, "DEBUG.txt");
				if(f.exists()){
					debugEnabled = true;
				}
			}	
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public static void setDebug(boolean flag){
		debugEnabled = flag;
		loadDebugConf();
	}
}
