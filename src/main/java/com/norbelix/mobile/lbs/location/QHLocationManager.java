/*
 * Reference-counted singleton that owns the location workers: a hotspot manager, the offline
 * location store, the platform LocationManager and a background HandlerThread. makeInstance
 * creates it on the first call and raises a counter on every call. destroy lowers the counter and,
 * at zero, stops all tasks and workers and clears the singleton. requestLocationUpdates keeps one
 * repeating LocationTask per listener in listenerTasks, while requestOnceLocation starts a task
 * that is never recorded. Tasks report back through the package-private setters, and the last
 * known location is held statically.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.norbelix.alliance.AppInfo;
import com.norbelix.alliance.OnStartServiceListener;
import com.norbelix.alliance.QihooAliveApi;
import com.norbelix.alliance.Result;
import com.norbelix.mobile.lbs.location.ap.HotspotManager;
import com.norbelix.mobile.lbs.location.ap.LocationParam;
import com.norbelix.mobile.lbs.location.ap.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定位管理器。
 * <p>
 * 此类用于管理定位应用，可使用此定位应用通过GPS或网络来获得当前位置信息。此外，还可以提供周期定位功能。
 * 
 */
public class QHLocationManager {


	HotspotManager hotspotManager = null;
	OfflineLocation offlineLocation;
	LocationManager locationManager;

	/**
	 * Read and written only under the class lock, in makeInstance and destroy.
	 */
	private static QHLocationManager instance = null;
	/**
	 * Raised once for each makeInstance call that returns this instance, so destroy must be called
	 * as many times before resources are released.
	 */
	private int refCount = 0;
	private Context context;

	HandlerThread handlerThread;

	/**
	 * Static, so it outlives destroy and is visible through any later instance.
	 */
	private static QHLocation lastKnownLocation;

	// 最近一次带地址的网络定位结果，无地址的结果在其500米内时借用其地址
	static QHLocation lastAddressLocation;

	private QHLocation lastNetLocation;
	private LocationParam lastNetLocationParam;

	private boolean started = false;

	private static boolean allianceOn = true;

	/**
	 * Holds only repeating tasks, at most one per listener; single-request tasks never enter it.
	 */
	private Map<IQHLocationListener, LocationTask> listenerTasks = new HashMap<IQHLocationListener, LocationTask>();

	private Handler handler;

	private QHLocationManager(Context context) {
		Util.d("location init 0");
		this.context = context;
		Util.loadDebugConf();
		Util.d("new LocationManager: version=" + getVersion());
		hotspotManager = new HotspotManager(this.context);
		Util.d("location init 1");
		handlerThread = new HandlerThread("location");
		// Started here so that getHandler can take its looper at any later point.
		handlerThread.start();
		Util.d("location init 2");
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		Util.d("location init 3");
		offlineLocation = OfflineLocation.make(context);
		Util.d("location init 6");
	}

	/**
	 * 获取定位管理器实例。
	 * @param context 上下文
	 * @return 定位管理器实例
	 */
	public static QHLocationManager makeInstance(Context context) {
		synchronized (QHLocationManager.class) {
			// An existing instance is reused even when context is null or different, so only the
			// first caller's context is kept.
			if (instance != null) {
				instance.addRef();
				return instance;
			}
			if (context == null)
				return null;
			try {
				// Keeps the application context rather than the caller's, so the singleton does
				// not hold onto an Activity.
				instance = new QHLocationManager(context.getApplicationContext());
				instance.addRef();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return instance;
		}
	}

	public Handler getHandler() {
		// Created lazily so that posted work runs on the background "location" thread.
		if (handler == null)
			handler = new Handler(handlerThread.getLooper());
		return handler;
	}

	public Context getContext() {
		return context;
	}

	public static void setAllianceOn(boolean on) {
		allianceOn = on;
	}

	/**
	 * 初始化key信息
	 * @param context 上下文
	 * @return true表示初始化成功
	 */
	public static boolean init(Context context) {
		// Passes null for the key, secret and package name, leaving SignatureUtil to work from the
		// context alone.
		return SignatureUtil.instance.init(context, null, null, null);
	}

	/**
	 * 初始化key信息
	 * @param context 上下文
	 * @param appKey 定位SDK的AppKey
	 * @return true为初始化成功
	 */
	public static boolean init(Context context, String appKey) {
		return SignatureUtil.instance.init(context, appKey, null, null);
	}

	/**
	 * 初始化key信息
	 * @param context 上下文
	 * @param appKey 定位SDK的AppKey
	 * @param appSecret 安全密钥
	 * @param packageName 包名
	 * @return true为初始化成功
	 */
	public static boolean init(Context context, String appKey, String appSecret, String packageName) {
		return SignatureUtil.instance.init(context, appKey, appSecret, packageName);
	}

	void start() {
		// The flag makes repeated calls no-ops, so the hotspot manager and offline store start
		// once per instance.
		if (!started) {
			hotspotManager.start();
			offlineLocation.start();
			started = true;
		}
	}

	private void close() {
		try {
			for (Map.Entry<IQHLocationListener, LocationTask> e : listenerTasks.entrySet()) {
				// Each stop is guarded on its own, so one failing task does not keep the others
				// running.
				try {
					e.getValue().stop();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			listenerTasks.clear();
			if (hotspotManager != null)
				hotspotManager.stop();
			if (handlerThread != null)
				handlerThread.quit();
			offlineLocation.close();
			Util.d("QHLocationManager did destoryed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void addRef() {
		refCount++;
	}

	/**
	 * 定位管理器资源释放。
	 */
	public synchronized void destroy() {
		refCount--;
		// Example: after two makeInstance calls, the first destroy leaves the count at 1 and
		// closes nothing; the second reaches 0, closes and clears the singleton, but only if it is
		// still this instance.
		if (refCount <= 0) {
			try {
				close();
				synchronized (QHLocationManager.class) {
					if (this == instance)
						instance = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置用于请求定位的必要参数信息并注册监听器。
	 * 
	 * @see QHLocationClientOption
	 * @see #requestOnceLocation(QHLocationClientOption,
	 *      IQHLocationListener, Looper)
	 * @param option 定位客户端请求参数
	 * @param listener 定位监听器
	 * @param looper 定位任务Looper
	 */
	
	public synchronized void requestLocationUpdates(QHLocationClientOption option,
			IQHLocationListener listener, Looper looper) {
		if (option == null || listener == null)
			throw new NullPointerException("option=" + option + ",listener=" + listener);

		// An option with the network interval disabled becomes a single request, which is not
		// stored and so cannot be cancelled by removeUpdates.
		if (!option.isIntervalMode()) {// 单次定位
			requestOnceLocation(option, listener, looper);
			return;
		}

		try {
			// Re-registering a listener first stops its old task, so a listener never has two
			// repeating tasks.
			if (listenerTasks.containsKey(listener))
				removeUpdates(listener);
			LocationTask task = new LocationTask(listener, option, this, looper);
			// Must be set before start, which begins the task's work.
			task.onceLocationMode = false;
			listenerTasks.put(listener, task);
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (allianceOn)
			pullAlive();
	}

	/**
	 *
	 * 重新设置室内定位的请求参数。
	 *
	 * @see QHLocationClientOption
	 * @param option 定位客户端请求参数
	 * @param listener 定位监听器
	 *
	 */

	public synchronized void resetIndoorLocOption(QHLocationClientOption option, IQHLocationListener listener) {
		// Unlike resetGpsOption, null arguments return silently; both methods do nothing for a
		// listener without a repeating task.
		if (option == null || listener == null)
			return;
		try {
			LocationTask locationTask = listenerTasks.get(listener);
			if(locationTask != null){
				locationTask.updateIndoorLoc(option);
				if (Util.isDebug()) {
					Util.d("ibeacon ----------- resetIndoorLocOption  isIndoorLoc ===== " + option.isIndoorLoc());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *
	 * 重新设置GPS定位的请求参数。
	 *
	 * @see QHLocationClientOption
	 * @param option 定位客户端请求参数
	 * @param listener 定位监听器
	 *
	 */

	public synchronized void resetGpsOption(QHLocationClientOption option, IQHLocationListener listener) {
		if (option == null || listener == null){
			throw new NullPointerException("option=" + option + ",listener=" + listener);
		}
		try {
			LocationTask locationTask = listenerTasks.get(listener);
			if(locationTask != null){
				locationTask.updateGpsInterval(option);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置用于请求定位的必要参数信息并注册监听器。
	 * 
	 * @see #requestLocationUpdates(QHLocationClientOption, IQHLocationListener, Looper)
	 * @param option 定位客户端请求参数
	 * @param listener 定位监听器
	 * @param looper 定位任务Looper
	 */
	public void requestOnceLocation(QHLocationClientOption option, IQHLocationListener listener, Looper looper) {
		// Not synchronized, since the new task is never added to listenerTasks.
		if (option == null || listener == null)
			throw new NullPointerException("option=" + option + ",listener=" + listener);

		try {
			LocationTask task = new LocationTask(listener, option, this, looper);
			task.onceLocationMode = true;
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (allianceOn)
			pullAlive(); // pull one time for once location
	}

	/**
	 * 延迟唤醒联盟服务。
	 */
	private void pullAlive() {
		try {
			// Math.round(10.0F) is 10, and (10 + 5) * 1000 gives a delay of 15000 ms.
			int delay = (Math.round(10.0F) + 5) * 1000;
			QihooAliveApi.awakeServicesDelay(context, delay, new OnStartServiceListener() {
				@Override
				public void onStartSuccess(Result result) {
					if (result != null) {
						List<AppInfo> list = result.appList;
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消定位监听。
	 * 
	 * @see #requestLocationUpdates(QHLocationClientOption,
	 *      IQHLocationListener, Looper)
	 * @see #requestOnceLocation(QHLocationClientOption,
	 *      IQHLocationListener, Looper)
	 * @param listener 定位回调监听器
	 */
	public synchronized void removeUpdates(IQHLocationListener listener) {
		try {
			// Removed from the map before stopping; an unknown listener is a no-op.
			LocationTask task = listenerTasks.remove(listener);
			if (task != null)
				task.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置SDK的appkey。 appkey 是应用的标识，对使用SDK应用的一种校验
	 * 
	 * @param appKey 已申请的appkey
	 */
	@Deprecated
	public void setApiKey(String appKey) {
		try {
			// Uses the two-argument init, passing the key together with the stored application
			// context.
			SignatureUtil.instance.init(context, appKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置对应用户的账号id
	 * 
	 * @param userId 用户账号id
	 */
	public void setUserId(String userId) {
		// Written directly into the hotspot manager's field, with no null check on userId.
		hotspotManager.userId = userId;
	}

	/**
	 * 修改定位请求的URL地址。
	 * 
	 * @param url 定位请求的URL地址
	 */
	public void setHostUrl(String url) {
		if (url != null) {
			try {
				// Changes the static endpoint for every LocationRequest in the process; a null url
				// leaves the endpoint unchanged.
				LocationRequest.hostUrl = url;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置是否启用调试模式。
	 * 
	 * @param enable true表示启用调试模式
	 */
	public static void setDebug(boolean enable) {
		Util.setDebug(enable);
	}

	/**
	 * 获取最后一次的位置信息。
	 */
	public QHLocation getLastKnownLocation() {
		return lastKnownLocation;
	}

	// 设置最后的位置信息。
	void setLastKnowLocation(QHLocation location) {
		// Static write, so all holders of the singleton see the same value through
		// getLastKnownLocation.
		QHLocationManager.lastKnownLocation = location;
	}

	// 记录最后一次Net定位的结果及其请求参数
	void setLastNetLocation(QHLocation location, LocationParam lbp) {
		// Stored together so that a reader always gets the location with the param that produced
		// it.
		this.lastNetLocation = location;
		this.lastNetLocationParam = lbp;
	}

	// 获取最后一次Net定位的信息
	QHLocation getLastNetLocation() {
		return lastNetLocation;
	}

	LocationParam getLastNetLocationParam() {
		return lastNetLocationParam;
	}

	/**
	 * 获取当前SDK的版本。
	 * 
	 * @return 当前SDK的版本信息
	 */
	public static String getVersion() {
		return LocationParam.getVersion();
	}

	/**
	 * 获取用于控制wifi数据记录的HotspotManager
	 */
	public HotspotManager getHotspotManager() {
		return hotspotManager;
	}

	/**
	 * 设置离线定位文件大小限制。
	 * @param sizeLimit 离线定位文件大小限制
	 */
	public void setOfflineFileSizeLimit(long sizeLimit) {
		offlineLocation.setFileSizeLimit(sizeLimit);
	}

	/**
	 * 清空离线定位数据。
	 */
	public void clearOfflineData() {
		offlineLocation.clearFile();
	}

}
