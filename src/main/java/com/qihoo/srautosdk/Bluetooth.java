/*
 * Watches nearby Bluetooth devices and reports Wi-Fi and Bluetooth link changes through a single
 * broadcast receiver. startListening registers that receiver for discovery, Wi-Fi network and ACL
 * connection broadcasts, and stopListening removes it. Devices seen during a scan collect in
 * pendingDevices and move into foundDevices as one snapshot when the scan finishes; getDeviceInfo
 * formats that snapshot and also updates deviceCount. Each link change goes to the
 * BluetoothListener given to the constructor, tagged with CONN_TYPE_WIFI or CONN_TYPE_BLUETOOTH.
 */
package com.qihoo.srautosdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

final class Bluetooth {
	
	final  private BroadcastReceiver receiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) { 
			try {
				String action = intent.getAction();
				if(BluetoothDevice.ACTION_FOUND.equals(action)){ 
					BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// pendingDevices is a HashSet, so a device reported more than once in one scan
					// is kept once, as far as BluetoothDevice.equals treats the reports as equal.
					pendingDevices.add(device);
				}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
					// The set is swapped rather than cleared, so a snapshot already taken by
					// buildDeviceInfo is never written to again, and the next scan starts from an
					// empty set.
					foundDevices = pendingDevices;
					pendingDevices = new HashSet<BluetoothDevice>();
				}else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {  
					intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);  
				}else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {  
					Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);  
					if (null != parcelableExtra) {  
						NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;  
						boolean connected = networkInfo.getState()==NetworkInfo.State.CONNECTED;
						// Any state other than CONNECTED, including CONNECTING, counts as 0, so a
						// DISCONNECTED then CONNECTING sequence produces no second callback.
						int curWifiState = connected?1:0;
						// The listener fires on the first event and then only on a change:
						// CONNECTED, CONNECTED, DISCONNECTED gives callbacks for the first and
						// third events only.
						if(lastWifiState==-1||lastWifiState!=curWifiState){
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
							// SSID and BSSID stay empty strings when no connection info is
							// available.
							String ssid =  "";  
							String bssid =  "";  
							if(wifiInfo!=null){ 
								ssid = wifiInfo.getSSID();  
								bssid = wifiInfo.getBSSID();  
							}
							listener.onConnection(Bluetooth.CONN_TYPE_WIFI, connected,ssid,bssid);
						}
						lastWifiState = curWifiState;
					}  
				}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) { 
					BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Name and address stay empty when the intent carries no device or the device
					// has no address; getName itself may still return null.
					String name = "";
					String address = "";
					if (device != null && device.getAddress()!=null) {
					  name = device.getName();
					  address = device.getAddress();
					}
					listener.onConnection(Bluetooth.CONN_TYPE_BLUETOOTH, false,name,address);
				}else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){ 
					BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String name = "";
					String address = "";
					if (device != null && device.getAddress()!=null) {
					  name = device.getName();
					  address = device.getAddress();
					}
					listener.onConnection(Bluetooth.CONN_TYPE_BLUETOOTH, true,name,address);
				}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){ 
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				}
			}catch (Throwable e) {
				e.printStackTrace();
			}
		} 
	};
	
	private Context context;
	/**
	 * Size of the last snapshot formatted by buildDeviceInfo; stays 0 until a discovery has
	 * finished and getDeviceInfo has been called.
	 */
	private int deviceCount = 0;

	// -1 until the first network state change has been seen
	private int lastWifiState = -1;
	private BluetoothManager bluetoothManager;
	private final WifiManager wifiManager;
	private BluetoothListener listener;
	
	public final static String CONN_TYPE_WIFI = "wifi";
	public final static String CONN_TYPE_BLUETOOTH = "bluetooth";
	
	public Bluetooth(Context context,BluetoothListener listener) {
		this.bluetoothManager =
				(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.context = context;
		this.listener = listener;
		this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	@SuppressLint("NewApi")
	public final void stopListening() {
		context.unregisterReceiver(receiver);
	}
	
	@SuppressLint("NewApi")
	public final void startListening() {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); 
		context.registerReceiver(receiver, filter); 			  
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 
		context.registerReceiver(receiver, filter); 			  			    
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED); 
		context.registerReceiver(receiver, filter); 
		
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// 监听wifi是开关变化的状态 
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
		context.registerReceiver(receiver, intentFilter); 
		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED); 
		context.registerReceiver(receiver, filter); 	
		
		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED); 
		context.registerReceiver(receiver, filter);
	}
	
	public final int getDeviceCount() {
		// Changes only when getDeviceInfo runs, never from the receiver directly.
		return deviceCount;
	}
	
	// Starts a new discovery and reports the devices found by the last finished one
	public final String getDeviceInfo(){
		String info = "";
		try{
			// On any failure the result is the empty string rather than an exception.
			info += buildDeviceInfo();
		} catch( Throwable e ) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	
	@TargetApi(18)
	private String buildDeviceInfo(){
		BluetoothAdapter bluetoothAdapter;
		// BluetoothManager.getAdapter exists only from API 18, so older systems use the default
		// adapter.
		if( Build.VERSION.SDK_INT < 18 ) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}else {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		// The devices from this scan arrive later through the receiver and only show up on a later
		// call.
		bluetoothAdapter.startDiscovery();

		StringBuilder strBuilder = new StringBuilder();
		// The field is read once, so the count and the loop work on the same set even if a scan
		// finishes in between.
		Set<BluetoothDevice> foundDevices = this.foundDevices;
		// Before the first finished scan the set is null: the result is empty and deviceCount
		// keeps its old value.
		if(foundDevices!=null){
			deviceCount = foundDevices.size();
			if(foundDevices.size()>0) {
				for( BluetoothDevice device : foundDevices ) {
					// Each device becomes name, address, device class and bond state as key=value
					// pairs joined by '&', and every entry ends with ';', including the last.
					final String item = "name=" + device.getName() + "&address="+ device.getAddress() + "&type=" + device.getBluetoothClass().getDeviceClass() + "&state=" + device.getBondState();
					strBuilder.append(item);
					strBuilder.append(";");
				}
			}
		}
		
		return strBuilder.toString();
	}

	/**
	 * Null until the first ACTION_DISCOVERY_FINISHED broadcast arrives.
	 */
	Set<BluetoothDevice> foundDevices;
	private Set<BluetoothDevice> pendingDevices = new HashSet<BluetoothDevice>();
	
	public interface BluetoothListener{
		/**
		 * For Wi-Fi, name and address carry the SSID and BSSID; for Bluetooth, the device name and
		 * hardware address.
		 */
		public void onConnection(String type, boolean connected,String name,String address);
	}
}
