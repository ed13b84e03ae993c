/*
 * Wraps a native library in one process-wide object: the static initializer loads the library and
 * builds the single instance, and init gathers storage paths, a device id, an app key, the
 * signing-certificate fingerprint and a package name, then passes them to nativeCreateInstance.
 * The returned handle is the state every later native call takes; a zero handle means not created
 * or already released by done. Wrappers either throw through getSingletonInstance or skip quietly
 * when the handle is zero. notifyMainThread posts values to the main looper, where MainThreadTask
 * hands them back to native code, and private helpers copy bundled assets to disk.
 */
package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norbelix.mobile.lbs.datafactory.QHDataFactory;
import com.norbelix.mobile.lbs.location.ap.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class QHAppFactory {
	
	/**
	 * These values go to native code through setViewState; getViewState returns 0, the same as
	 * kViewState_Foreground, whenever no instance exists.
	 */
	public static final int kViewState_Foreground 		= 0x00;
	public static final int kViewState_Background 		= 0x01;
	public static final int kViewState_OtherView 		= 0x02;
	public static final int kViewState_ForeLock 		= 0x03;
	
	/**
	 * Gates only Java-side logging; setDebugMode sets it even before init, while the native flag
	 * needs a live handle.
	 */
	public static boolean debug=false;
	static private String logTag;
	private String dataPath = "";
	private String resPath = "/";
	private String custPath = "/";
	private String cacheDataPath = "/";
	private String tempPath = "/";
	private String userId = "qihoo_lbs";
	private String appKey = "";
	private String version = "3.0.0";
	private String certSha1 = "360lbs";
	private String regPackage = "";
	private Context context;
	private Handler mainHandler;
	/**
	 * Zero until init creates the native instance and again after done, and every native wrapper
	 * checks it first.
	 */
	private long instanceHandle = 0;

	private QHAppFactory() {

	}

	static {
		// Runs while debug is still false and before logTag is set, so the load logs nothing; a
		// failed load is only printed, and later native calls then throw link errors.
		loadLibrary("qhappfactory");
		logTag = QHAppFactory.class.getSimpleName();
		// The instance field is declared later without an initializer, so this assignment is not
		// overwritten.
		instance = new QHAppFactory();
	}
	public static void loadLibrary(String libName){
		String libPath = null;
		try{
			// A copy in QHStorageUtil's lib directory wins, e.g. "qhappfactory" becomes
			// "<libPath>/libqhappfactory.so"; an empty lib path or missing file falls back to the
			// app's own native library directory.
			if(QHStorageUtil.getLibPath().length() > 0){
				libPath = QHStorageUtil.getLibPath() + "/lib" + libName + ".so";
			}
			if (libPath != null && (new File(libPath)).exists()) {
				System.load(libPath);
				if(debug)
					Log.d(logTag, "=======>" + libPath);
			} else {
				System.loadLibrary(libName);
				if(debug)
					Log.d(logTag, "=======>" + libName);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	private IWareDataListener wareDataListener = null;
	
	static native void nativeSetLogger(long ins, String host);

	static native void nativeSetDebugMode(long ins, boolean debug);

	static native boolean nativeIsDebugMode(long ins);

	static native void nativeSetViewState(long ins, int state);

	static native int nativeGetViewState(long ins);

	static native long nativeCreateInstance(Context context, String respath,
			String custpath, String cachepath, String temppath, String userID,
			String appKey, String regPackage, String devSha1, String ver);

	static native void nativeReleaseInstance(long ins);

	static native void nativeRequestData(long ins, String strFileid,
			byte[] uniquekey);

	static native void nativeOnCallbaclRequestData(long ins, String strFileid,
			byte[] uniquekey, byte[] data);

	static native byte[] nativeReadEntireBinary(long ins, int[] outSize,
			String strFileData, boolean isSys);

	static native void runOnMainThread(long ins, long data);

	/**
	 * Run the task on main thread
	 */
	protected static void notifyMainThread(long data) {
		// Before init has created the handler, the call is dropped. Each call posts its own task,
		// so every value is delivered once.
		if (instance.mainHandler != null) {
			MainThreadTask task = new MainThreadTask();
			task.pendingValue = data;
			instance.mainHandler.post(task);
		}
	}

	private static QHAppFactory instance;

    /**
     * Null until init stores the application context, which outlives any single Activity passed
     * in.
     */
    public static Context getContext() {
		return instance.context;
	}

	private static boolean isMainThread() {
		Looper looper = Looper.myLooper();
		// myLooper is null on threads without a looper, and that case counts as not main.
		return looper != null && looper == Looper.getMainLooper();
	}

	private static void assertMainThread() {
		if (!isMainThread()) {
			throw new IllegalStateException("must main thread");
		}
	}

	public static String getDataPath() {
		return instance.dataPath;
	}

	public static String getCacheDataPath() {
		return instance.cacheDataPath;
	}

	/**
	 * Holds "/" until init replaces it with the cache path; init also copies that path into
	 * cacheDataPath and tempPath.
	 */
	public static String getResPath() {
		return instance.resPath;
	}

	public static String getCustPath() {
		return instance.custPath;
	}

	public static String getTempPath() {
		return instance.tempPath;
	}

	public static String getUserId() {
		return instance.userId;
	}

	
	public static void setLogger(String package_name) {
		try {
			// getSingletonInstance throws when the handle is zero, and the catch below only prints
			// it, so before init this call has no effect; the zero check can never be false.
			long instance = QHAppFactory.getSingletonInstance();
			if (instance != 0)
				QHAppFactory.nativeSetLogger(instance, package_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setDebugMode(boolean debug) {
		try {
			// Stored before the handle lookup, so enabling debug before init still turns on the
			// logging inside init.
			QHAppFactory.debug=debug;
			long instance = QHAppFactory.getSingletonInstance();
			if (instance != 0)
				QHAppFactory.nativeSetDebugMode(instance, debug);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isDebugMode() {
		try {
			long instance = QHAppFactory.getSingletonInstance();
			if (instance != 0)
				return QHAppFactory.nativeIsDebugMode(instance);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also the result before init, when getSingletonInstance throws into the catch.
		return false;
	}

	public static void setViewState(int state) {
		try {
			long instance = QHAppFactory.getSingletonInstance();
			if (instance != 0)
				QHAppFactory.nativeSetViewState(instance, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getViewState() {
		int state = 0;
		try {
			long instance = QHAppFactory.getSingletonInstance();
			if (instance != 0)
				state = QHAppFactory.nativeGetViewState(instance);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Deletes depth first and stops at the first failed child, so a failure can leave a partly
	 * removed tree; a missing path counts as success.
	 */
	private static boolean deleteDir(File dir) {
		if (debug) {
			Log.d("AppFactory", "******delete contnet:" + dir.getAbsolutePath());
		}
		if (!dir.exists())
			return true;
		if (dir.isDirectory()) {
			String[] children = dir.list();
			boolean success = true;
			for (int i = 0; i < children.length; i++) {
				success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	private static boolean copyAssets(Context context, String path) {
		if (debug) {
			Log.d("AppFactory", "******copy contnet from assets:" + path);
		}
		boolean hasFailed = false;
		// Copies the asset folder "app" under path, so an asset "app/a/b.dat" lands at
		// path/app/a/b.dat.
		if (!QHAppFactory.copyAssertFileOrDir(context.getAssets(), "app", path)) {
			hasFailed = true;
			Log.e(logTag, "assets copy fail:#####app");
		}
		createNomediaFile(path);
		return !hasFailed;
	}

	private static void createNomediaFile(String path) {
		File nomedia = new File(path, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * AssetManager.list returns an empty array for a plain file, so that case is copied as a file
	 * and anything else is walked as a directory.
	 */
	private static boolean copyAssertFileOrDir(AssetManager manager,
			String assertFileOrPath, String cachepath) {
		boolean copyFlag = true;
		try {
			if (debug) {
				Log.d("AppFactory", "==>copy res to:" + cachepath + File.separator + assertFileOrPath);
			}
			String[] fileNames = manager.list(assertFileOrPath);
			if (fileNames.length == 0) {
				copyAssetFile(manager, assertFileOrPath, cachepath);
			} else {
				// An empty root name gets no separator, so child names do not start with one.
				if (!assertFileOrPath.equals("")) {
					assertFileOrPath += File.separator;
				}
				// Results of the recursive calls are not checked and copyAssetFile logs its own
				// errors, so false comes back only when list itself throws.
				for (int i = 0; i < fileNames.length; i++) {
					copyAssertFileOrDir(manager, assertFileOrPath + fileNames[i],
							cachepath);
				}
				// Each copied directory gets a .nomedia marker, as does the root in copyAssets.
				createNomediaFile(cachepath + File.separator + assertFileOrPath);
			}
			return copyFlag;
		} catch (Exception e) {
			Log.e("AppFactory", e.getMessage());
		}
		return !copyFlag;
	}

	public static void copyAssetFile(AssetManager manager, String fileName,
			String path) {
		try {
			// Streams 1 KB at a time; parent directories are created first so nested asset paths
			// can be written.
			InputStream inputStream = manager.open(fileName);
			File file = new File(path, fileName);
			file.getParentFile().mkdirs();
			OutputStream outStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int byteLeft = 0;
			while ((byteLeft = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, byteLeft);
			}
			inputStream.close();
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			Log.e("AppFactory", e.getMessage());
		}
	}

	public static boolean init(Context context) 
	{
		return init(context, null, null, null);
	}
	
	public static boolean init(Context context, String key, String devSha1, String regPackage) {
		// A second call returns true without re-reading anything, even if different arguments are
		// passed.
		if (instance.instanceHandle != 0) {
			// Already init
			Log.d(logTag, "already init");
			return true;
		}
		// Any exception in this block is printed and skipped, so fields keep their defaults and
		// the checks after it decide the result.
		try {
			String verifyParam = DeviceUtils.getVerifyId(context); 
			instance.userId = verifyParam;
			instance.context = context.getApplicationContext();
			if(debug)
				Log.d(logTag, "appfactory init 1.1");
			instance.resPath = QHStorageUtil.getCachePath(context);
			instance.custPath = QHStorageUtil.getStoragePath(context);
			instance.cacheDataPath = instance.resPath;
			instance.tempPath = instance.resPath;
			if(debug)
				Log.d(logTag, "appfactory init 2");
			PackageManager manager = context.getPackageManager();
			String packageName = context.getPackageName();
			if(debug)
				Log.d(logTag, "appfactory init 2.0");
			PackageInfo info = manager.getPackageInfo(packageName,
					0);
			instance.version = info.versionName;
			ApplicationInfo appInfo;
			// An empty or null key falls back to a string stored in the application's manifest
			// meta-data under a fixed name.
			if( key == null || key.length() == 0 )
			{
				appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if(appInfo!=null && appInfo.metaData != null){
					key = appInfo.metaData.getString("com.qihoo.lbs.KEY");
				}
			}
			instance.appKey = key;
			if(debug)
				Log.d(logTag, "appfactory init 2.1");
			if( devSha1 == null || devSha1.length() == 0 )
			{
				// Without a supplied value, the fingerprint of the app's own signing certificate
				// is used.
				devSha1 = getCertificateSHA1Fingerprint(context);
			}
			instance.certSha1 = devSha1;
			if( regPackage == null || regPackage.length() == 0 )
			{
				regPackage = packageName;
			}
			instance.regPackage = regPackage;
			if(debug)
				Log.d(logTag, "appfactory init 2.2");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(debug){
			Log.d(logTag, "appfactory init - path:" +
							"" +
							",datapath:" + instance.dataPath + ",cachepath:" + instance.cacheDataPath + ",mCustPath:" + instance.custPath);
			Log.d(logTag, "appfactory init - dev:,SHA1:" + instance.certSha1 + ",regpackage:" + instance.regPackage + ",version:" + instance.version
					+ ",userId:" + instance.userId);
		}
		// the values resolved so far, not the stored fields, decide whether init goes on
		if (key == null || key.length() == 0) {
			return false;
		}
		if (devSha1 == null || devSha1.length() == 0) {
			return false;
		}
		if (regPackage == null || regPackage.length() == 0) {
			return false;
		}
		// The handler binds to the main looper, so tasks from notifyMainThread run on the main
		// thread whichever thread calls init.
		instance.mainHandler = new Handler(Looper.getMainLooper());

		if(debug)
			Log.d(logTag, "appfactory init 3");
		try {
			// Helper setup failures of any kind are ignored and do not stop init.
			QHSDKHelper.helperInit(context);
		} catch (Throwable e) {
			// do nothing
		}

		// The data factory is started before the native instance is created, and done stops it
		// before releasing that instance.
		QHDataFactory.getSingletonInstance().init();
		if(debug)
			Log.d(logTag, "appfactory init 4");
		// Only a nonzero result makes later wrappers active; true is returned whatever value comes
		// back.
		instance.instanceHandle = nativeCreateInstance(instance.context,
				instance.resPath, instance.custPath, instance.cacheDataPath, instance.tempPath, instance.userId,
				instance.appKey, instance.regPackage, instance.certSha1, instance.version);

		if (debug) {
			Log.d(logTag, "createInstance=" + instance.instanceHandle);
		}
		return true;
	}

	public static synchronized void done() {
		if (instance.instanceHandle != 0) {
			QHDataFactory.getSingletonInstance().done();

			// The handle is cleared before the native release, so wrappers and pending main-thread
			// tasks that read it afterwards skip the released instance.
			long inst = instance.instanceHandle;
			instance.instanceHandle = 0;
			if (debug) {
				Log.d(logTag, "appfactory released:" + inst);
			}
			nativeReleaseInstance(inst);
		}
	}

	public static long getSingletonInstance() {
		if (instance.instanceHandle == 0)
			throw new RuntimeException("instance not init");
		return instance.instanceHandle;
	}
	
	public static String getSdkVersion() {
		return "2.3.3";
	}

	
	/**
	 * Both peer hooks are private and only test that the singleton exists.
	 */
	private static void requestDataToOtherPeer(String strFileId, byte[] uniquekey) {
		if(instance != null)
		{
			
		}
	}
	
	private static void onCallbackRequestDataFromThisPeer(String strFileId, byte[] uniquekey, byte[] data) {
		if(instance != null)
		{
			
		}
	}
	
	/**
	 * Does nothing when init has not created a handle or done has cleared it.
	 */
	public static void requestDataFromThisPeer(String strFileId, byte[] uniquekey) {
		if(instance.instanceHandle != 0)
		{
			nativeRequestData(instance.instanceHandle, strFileId, uniquekey);
		}
	}
	public static void onCallbackRequestDataToOtherPeer(String strFileId, byte[] uniquekey, byte[] data) {
		if(instance.instanceHandle != 0)
		{
			nativeOnCallbaclRequestData(instance.instanceHandle, strFileId, uniquekey, data);
		}
	}
	
	/**
	 * Returns null and logs an error when no instance exists instead of calling native code.
	 */
	public static byte[] readEntireBinary(int[] outSize, String strFileId, boolean fromSysRes)
	{
		if( instance.instanceHandle != 0 )
		{
			return nativeReadEntireBinary(instance.instanceHandle, outSize, strFileId, fromSysRes);
		}
		else
		{
			Log.e(logTag, "AppFactory not init");
			return null;
		}
	}
	
	private static String getCertificateSHA1Fingerprint(Context context) {
        //获取包管理器
        PackageManager pm = context.getPackageManager();
         
        //获取当前要获取 SHA1 值的包名
        String packageName = context.getPackageName();
         
        //返回包括在包中的签名信息
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
         
        try {
            //获得包的所有内容信息类
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
         
        //签名信息
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is fingerprinted, as its encoded X.509 certificate digested
        // with SHA-1.
        byte[] cert = signatures[0].toByteArray();
         
        //将签名转换为字节数组流
        InputStream input = new ByteArrayInputStream(cert);
        //证书工厂类
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        //X509 证书，X.509 是一种非常通用的证书格式
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
         
        String hexString = null;
        try {
            //消息摘要算法的类，这里使用 SHA1
            MessageDigest md = MessageDigest.getInstance("SHA1");
             
            //计算证书编码的摘要
            byte[] publicKey = md.digest(c.getEncoded());
             
            //字节到十六进制的格式转换
            hexString = byte2HexFormatted(publicKey);
            
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
         
        return hexString;
    }
	/**
	 * Each byte becomes two upper-case hex digits joined by colons, e.g. {10, -1}: 10 gives "a",
	 * padded to "0A"; -1 sign-extends to "ffffffff", cut to the last two, "FF"; result "0A:FF".
	 */
	private static String byte2HexFormatted(byte[] arr) {
		// Only the starting capacity; the colons make the final text longer and the builder grows.
		StringBuilder str = new StringBuilder(arr.length << 1);
		for (int i = 0; i < arr.length; i++) {
			String index = Integer.toHexString(arr[i]);
			int length = index.length();
			if (length == 1) {
				index = "0" + index;
			}
			if (length > 2) {
				index = index.substring(length - 2, length);
			}

			str.append(index.toUpperCase());
			if (i < (arr.length - 1)) {
				str.append(':');
			}
		}
		return str.toString();
	}
	

    /**
     * Carries one value per post from notifyMainThread to runOnMainThread on the main thread.
     */
    private static final class MainThreadTask implements Runnable {

        long pendingValue;
        
        @Override
        public final void run() {
        	// Checked at run time, so a value posted before done but run after it is dropped.
        	if (instance.instanceHandle != 0) {
        		runOnMainThread(instance.instanceHandle, pendingValue);
        	}
        }
    }
}
