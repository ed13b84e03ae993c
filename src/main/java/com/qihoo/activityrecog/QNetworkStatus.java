/*
 * Tracks nearby and connected Bluetooth devices, plus Wi-Fi connection changes, through one
 * BroadcastReceiver that startListening registers for several actions. A discovery run goes
 * through started (reset the found set, snapshot bonded car-class devices), found (collect
 * devices) and finished (count cars and phones, mark a bonded car as nearby, record sighting times
 * and decide "frequent car"). ACL connect and disconnect events keep the set of connected devices,
 * recompute whether any car-class device is connected, and call the listener for car-class
 * devices. The query methods mostly check the time since the last finished scan, so their results
 * lapse unless scans keep finishing. Call startListening before startDiscovery so the scan
 * broadcasts reach the receiver, and call stopListening afterwards.
 */
package com.qihoo.activityrecog;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QNetworkStatus {
	/**
	 * Phone counts older than this many milliseconds (60 s) after the last finished scan are
	 * reported as 0.
	 */
	private static final int phoneBluetoothRecentlyTimeMs = 60 *1000;
	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	/**
	 * Cleared when a discovery starts, filled by ACTION_FOUND and read when the discovery
	 * finishes.
	 */
	private Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();
	private Set<BluetoothDevice> connectedDevices = new HashSet<BluetoothDevice>();
	/**
	 * Bonded car-class devices captured at each discovery start, and checked against the found
	 * devices when that discovery finishes.
	 */
	private Set<BluetoothDevice> pairedCarDevices= new HashSet<BluetoothDevice>();
	/**
	 * Each finished scan appends its time for every car-class device it saw. Nothing here removes
	 * entries, so the frequent-car check counts only the times that fall within its 6-minute
	 * window.
	 */
	private HashMap<BluetoothDevice, List<Long>> deviceTimestamps = new HashMap<BluetoothDevice, List<Long>>();

	private WifiManager wifiManager;

	private int foundCount = 0;
	private int carCount = 0;
	private int phoneBluetoothCount = 0;
	private boolean frequentCarDetected = false;
	private boolean pairedCarNearby = false;
	private boolean carBluetoothConnected = false; //刚刚连接上的蓝牙
	private long lastDisconnectTime = 0; //上次断开车载蓝牙的时间
	private long lastDiscoveryTime = 0; //上次发现设备的时间
	private int lastConnectedState = -1; //上次wifi连接状态 -1：未知， 0/1：连接断开/连接上
	/**
	 * Set by startDiscovery and cleared only by cancelDiscovery. The discovery-finished broadcast
	 * leaves it unchanged, so it reflects calls made here, not the adapter's own state.
	 */
	private boolean discovering = false;

	private QNetworkStatusListener listener;
	public final void setListener(QNetworkStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Both callbacks run inside onReceive, so they come on the thread that delivers this
	 * receiver's broadcasts.
	 */
	public interface QNetworkStatusListener {
		public void onCarBluetoothConnected();
		public void onCarBluetoothDisconnected();
	}

	@SuppressLint("NewApi")
	public final void stopListening() {
		// Undoes startListening. Calling it when the receiver is not registered makes
		// unregisterReceiver throw IllegalArgumentException.
		this.context.unregisterReceiver(this.receiver);
	}

	@SuppressLint("NewApi")
	public final void startListening(){
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// Every registration uses the same receiver, and onReceive tells the events apart by their
		// action string.
		this.context.registerReceiver(this.receiver, filter); //发现设备

		filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.context.registerReceiver(this.receiver, filter); //发现结束

		filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		this.context.registerReceiver(this.receiver, filter); //发现开始

		filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.context.registerReceiver(this.receiver, filter); //wifi 连接状态改变

		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		this.context.registerReceiver(this.receiver, filter); //蓝牙设备链接断开
		
		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		this.context.registerReceiver(this.receiver, filter); //蓝牙设备链接连上
		
		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.context.registerReceiver(this.receiver, filter); //蓝牙启用状态
	}

	/**
	 * If the lookups throw, the exception is printed and the fields stay null.
	 * BluetoothAdapter.getDefaultAdapter also returns null on hardware without Bluetooth, which is
	 * why the methods below check for a null adapter.
	 */
	QNetworkStatus(Context context) {
		this.context = context;
		
		try {
			this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	//车载蓝牙设备
	private static boolean isCarDevice(BluetoothDevice device) {
		// A device counts as a car when its class is car audio or hands-free, so a hands-free
		// headset also counts. A null device or one with no class is never a car.
		if (device == null || device.getBluetoothClass() == null) {
			return false;
		}

		int deviceClass = device.getBluetoothClass().getDeviceClass();

		if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
				|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
			return true;
		}

		return false;
	}
	
	/**
	 * Discovery runs asynchronously, and its results arrive only as broadcasts, so nothing updates
	 * unless startListening was called. If startDiscovery throws (for example, for a missing
	 * permission), the exception is printed and discovering stays false.
	 */
	public final void startDiscovery() {
		try {
			
			if (bluetoothAdapter != null) {
				bluetoothAdapter.startDiscovery();
				discovering = true;
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public final boolean isDiscovering() {
		return discovering;
	}
	
	public final void cancelDiscovery() {
		// Cancels only a discovery that startDiscovery started here; otherwise it does nothing.
		if (bluetoothAdapter != null && discovering) {
			bluetoothAdapter.cancelDiscovery();
			discovering = false;
		}
	}
	
	/**
	 * True only when an adapter exists and reports STATE_ON. A missing adapter or any exception
	 * gives false.
	 */
	public final boolean isBluetoothOn() {
		
		boolean res = false;
		
		try {
			
			if (bluetoothAdapter != null)  {
				res = bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
			}
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public final int getPhoneBluetoothCount() {
		// Example: the last scan finished at time t. Asking at t+59 s returns the count, and
		// asking at t+61 s returns 0. Before any scan has finished, lastDiscoveryTime is 0, so the
		// result is 0.
		return System.currentTimeMillis() - lastDiscoveryTime > phoneBluetoothRecentlyTimeMs ? 0 : phoneBluetoothCount;
	}
	
	/**
	 * Same gate as the phone count, but with a 30 s window.
	 */
	public final boolean isPairedCarNearby() {
		
		//30s内扫到蓝牙，判断为true
		return System.currentTimeMillis() - lastDiscoveryTime > 30 * 1000 ? false : pairedCarNearby;
	}
	
	public final boolean isCarBluetoothConnected() {

		return carBluetoothConnected;
	}
	
	public final boolean isCarBluetoothRecentlyDisconnected() {

		// lastDisconnectTime starts at 0, so this stays false until a car-class device has
		// disconnected.
		return (!carBluetoothConnected && (System.currentTimeMillis() - this.lastDisconnectTime < 30*1000)); //30s内断开连接
	}
	
	/**
	 * Queries the bonded list again on each call instead of using the snapshot taken at discovery
	 * start.
	 */
	public final boolean hasPairedDevices() {
		
		return getPairedCarDevices().size() > 0;
	}
	
	/**
	 * Uses a 90 s window on the result of the last frequent-car check.
	 */
	@Deprecated
	public final boolean isFrequentCarDetected() {
		//90s内扫到蓝牙，判断为true
		return System.currentTimeMillis() - lastDiscoveryTime > 90 * 1000 ? false : frequentCarDetected;
	}
	
	/**
	 * Returns a new set on each call. It is empty when there is no adapter (the resulting
	 * exception is caught) or when no bonded device is car-class.
	 */
	private Set<BluetoothDevice> getPairedCarDevices() {

		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();


		try {

			Set<BluetoothDevice> pairedDevices = bluetoothAdapter
					.getBondedDevices();

			if (pairedDevices.size() > 0) {

				for (BluetoothDevice device : pairedDevices) {

					if (isCarDevice(device)) {
						devices.add(device);
						Log.d("QNetworkStatus", "Bluetooth: " + device.getName() + ", " + device.getAddress() + ", " + device.getBluetoothClass().getDeviceClass());
					}
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return devices;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) { //发现蓝牙设备

					final BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// The found set uses BluetoothDevice equality, which compares addresses, so a
					// device reported twice in one scan is counted once.
					foundDevices.add(device);

				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
						.equals(action)) { //开始发现设备

					// Clearing here makes the counts at the finished event cover only this scan.
					foundDevices.clear();
					//get bonded-car devices
					pairedCarDevices = getPairedCarDevices();

				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { //发现设备结束
					
					// This time feeds the time-gated getters and is also the value stored in each
					// car device's sighting history.
					lastDiscoveryTime = System.currentTimeMillis();

					foundCount = foundDevices.size();

					Log.d("QNetworkStatus", "Finished discovery bluetooth, count = " + foundCount);
					
					// The counts and flag are reset before the loop so that results from an
					// earlier scan do not carry over.
					carCount = 0;
					phoneBluetoothCount = 0;
					pairedCarNearby = false;

					for (BluetoothDevice device : foundDevices) {

				    	if (isCarDevice(device)) {
							carCount++;
				    	}
				    	
				    	// Phones are matched by major class. The car classes belong to the
				    	// audio/video major class, so no device adds to both counts.
				    	if (device != null && device.getBluetoothClass() != null
				    			&& (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE)) {
				    		phoneBluetoothCount++;
				    	}

						//paired car bluetooth devices is nearby
						if (isCarDevice(device)) {
							// Set when any found car-class device was already bonded when this
							// discovery started.
							if (pairedCarDevices.contains(device)) {
								pairedCarNearby = true;
							}
							
							if (deviceTimestamps.containsKey(device)) {
								
								deviceTimestamps.get(device).add(lastDiscoveryTime);
							} else {
								
								List<Long> timestamps = new ArrayList<Long>();
								timestamps.add(lastDiscoveryTime);
								
								deviceTimestamps.put(device, timestamps);
							}
						}
					}

					//judge frequent-car detected or not
					boolean detected = false;
					long timeNow = System.currentTimeMillis();
					for (Map.Entry<BluetoothDevice, List<Long>> entry : deviceTimestamps.entrySet()) {

						List<Long> timestamps = entry.getValue();

						// Devices with fewer than 5 sightings in total can never reach the
						// threshold, so they are skipped before counting.
						if (timestamps.size() < 5) {
							continue;
						}

						//count detections within the last 6 minutes
						int count = 0;
						for (long time : timestamps) {

							if (timeNow <= time + 360000L) {
								count++;
							}
						}

						if (count >= 5) {
							detected = true;
							break;
						}
					}
					
					frequentCarDetected = detected;

					Log.d("QNetworkStatus", "PhoneBluetoothCount: " + phoneBluetoothCount);
				} else if (WifiManager.WIFI_STATE_CHANGED_ACTION
						.equals(intent.getAction())) {

					intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) { //wifi or 3G 状态变化

					Parcelable parcelableExtra = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (null != parcelableExtra) {

						NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
						boolean connected = networkInfo.getState() == NetworkInfo.State.CONNECTED;

						// Reads the connection info only on the first event or when
						// connected/disconnected differs from the previous event.
						if (lastConnectedState == -1 || lastConnectedState != (connected? 1 : 0)) {

							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							if (wifiInfo != null) {
								wifiInfo.getSSID();
								wifiInfo.getBSSID();
							}
						}
						
						// Records this state so the next network event can be compared with it.
						lastConnectedState = connected ? 1 : 0;
					}


				} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) { //设备连接
		
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The listener is called for every ACL connection of a car-class device,
                    // before the connected set and flag are updated.
                    if (isCarDevice(device)) {

						if (listener != null) {
							listener.onCarBluetoothConnected();
						}
	  			    }
                    
                    // The flag is recomputed from the whole set, so it stays true while any
                    // car-class device is still connected.
                    connectedDevices.add(device);
                    
                    //check connected car bluetooth devices
                    carBluetoothConnected = false;
                    for (BluetoothDevice connDevice : connectedDevices) {
                    	
                    	if (isCarDevice(connDevice)) {
                    		carBluetoothConnected = true;
                    		
    						break;
                    	}
					}
				} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) { //设备断开了
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    
                    // The disconnect time and the listener call happen only for car-class devices.
                    if (isCarDevice(device)) {

                    	if (listener != null) {
                    		listener.onCarBluetoothDisconnected();
    					}
                    	
                    	lastDisconnectTime = System.currentTimeMillis();
  			    	}
                    
                    // After the removal, the recompute below clears the flag only if no other
                    // car-class device remains in the set.
                    connectedDevices.remove(device);
                    
                  //check connected car bluetooth devices
                    carBluetoothConnected = false;
                    for (BluetoothDevice connDevice : connectedDevices) {
                    	
                    	if (isCarDevice(connDevice)) {
                    		carBluetoothConnected = true;
                    		
    						break;
                    	}
					}
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                	
                	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Turning off and off both clear the flag. connectedDevices is left as it is,
                    // and the next ACL event recomputes the flag from it.
                    switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    	carBluetoothConnected = false;
                    	
                    	break;

                    case BluetoothAdapter.STATE_OFF:
                    	carBluetoothConnected = false;
                    	
                    	break;
                    }	
                }
			} catch (Throwable e) {
				// An exception partway through a branch is printed and ends that event, keeping
				// any fields already updated.
				e.printStackTrace();
			}
		}
	};

}
