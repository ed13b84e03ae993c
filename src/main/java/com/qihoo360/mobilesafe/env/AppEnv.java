/*
 * Holds constant product, debug, version and package settings; APP_VERSION_BUILD joins APP_VERSION
 * and APP_BUILD with a dot.
 */
package com.qihoo360.mobilesafe.env;

//环境变量
public class AppEnv {
	public static final String PRODUCT_ID = "saferide";
	public static final boolean bDebug = false;

	public static final boolean bAppdebug = false;
	public static final String APP_VERSION = "2.0.5";
	public static final String APP_BUILD = "1007";
	public static final String APP_VERSION_BUILD = "2.0.5.1007";
	public static final String PACKAGE_NAME = "com.qihoo.magic.saferide";
}
