/*
 * Scans serving and neighboring cells into a map of hotspots keyed by id. scan checks the SIM and
 * refreshes the operator's mcc and mnc, then reads getAllCellInfo. Only when that yields no valid
 * cell does it fall back to getCellLocation, whose entry takes its strength from the latest
 * SignalStrength callback. onStart must run first: it obtains the TelephonyManager and registers
 * the listener that feeds notifyChanged and the cached strength. createHotspot turns each entry
 * into a CdmaHotspot or CellHotspot, and the registered or fallback cell becomes connectedHotspot.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import java.util.List;
import java.util.Map;

final class CellScanner extends BaseScanner{

	//CellInfo中没有有效基站时，由CellLocation设置已连接基站
	private static boolean fallbackNeeded = true;
	private TelephonyManager telephonyManager;
	private SignalStrength ss = null;
	private PhoneStateListener stateListener;
	
	public CellScanner(Context c) {
		this.context = c;
	}
	private int mcc, mnc;
	private long lastOperatorUpdate = 0;
	//mcc/mnc 取自系统配置而非网络运营商
	private boolean operatorFromConfig = true;
	
	final int getMcc(){
		updateOperator(SystemClock.elapsedRealtime());
		if (! operatorFromConfig && mcc != 0) {
			return mcc;
		}
		return 0;
	}
	
	/**
	 * Refreshes at most once per 60 s, and lastOperatorUpdate is stamped only when a non-zero pair
	 * was found, so a failed lookup retries on the next call.
	 */
	private void updateOperator(final long currentTime) {
		try {
			if (currentTime - lastOperatorUpdate > 60000) {
				String ro = null;
				try {
					ro = telephonyManager.getNetworkOperator();
					// The first three digits are mcc and the rest mnc: "12345" gives 123 and 45. A
					// short or unparsable string leaves the earlier values in place.
					if (ro != null && ro.length() >= 5) {
						mcc = Integer.parseInt(ro.substring(0, 3));
						mnc = Integer.parseInt(ro.substring(3));
					}
				} catch (Exception e) {
				}
				// Falls back to the resource configuration only while both codes are still zero.
				if (mcc == 0 && mnc == 0) {
					mcc = context.getResources().getConfiguration().mcc;
					mnc = context.getResources().getConfiguration().mnc;
					operatorFromConfig = true;
				} else {
					operatorFromConfig = false;
				}
				if (mcc == 0 && mnc == 0) {
					Util.w("getNetworkOperator error:" + ro);
				} else {
					if(Util.isDebug()){
						String message ="mccmnc:" + mcc + "," + mnc;
						Util.d(message);
					}
					lastOperatorUpdate = currentTime;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void onStart() {
		// telephonyManager is assigned only here, so scan, onStop and getNetworkType depend on
		// onStart having run.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			stateListener= new PhoneStateListener(){
				@Override
				public final void onCallStateChanged(int state, String incomingNumber) {
					super.onCallStateChanged(state, incomingNumber);
				}
		
				@SuppressLint("NewApi")
				@Override
				public final void onCellInfoChanged(List<CellInfo> cellInfo) {
					super.onCellInfoChanged(cellInfo);
					long elapsedRealtime = SystemClock.elapsedRealtime();
					// Cell-info and cell-location callbacks both wake the base scanner through
					// notifyChanged, tagged 2 and 1 respectively.
					notifyChanged(elapsedRealtime, 2);
				}
		
				@Override
				public final void onCellLocationChanged(CellLocation location) {
					super.onCellLocationChanged(location);
					long elapsedRealtime = SystemClock.elapsedRealtime();
					notifyChanged(elapsedRealtime, 1);
				}
		
				@Override
				public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
					super.onSignalStrengthsChanged(signalStrength);
					// Cached for scanCellLocation, which cannot get a strength from CellLocation
					// itself.
					ss = signalStrength;
				}
			};
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			telephonyManager.listen(stateListener, 272);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		startTimer(5000L);
	}

	@Override
	protected final void onStop() {
		if(stateListener != null){
			telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	protected final boolean requestUpdate() {
		boolean val = false;
		try {
			CellLocation.requestLocationUpdate();
			val = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	private boolean sim = true;
	private long last = 0;
	private boolean isSimReady(){
		boolean result = true;
		try {
			long elapsedRealtime = SystemClock.elapsedRealtime();
			// The SIM state is rechecked at most every 30 s; in between it returns the cached
			// answer, and after any exception it returns true.
			if(elapsedRealtime - last > 30000){
				last = elapsedRealtime;
				// Only an absent SIM with an empty SIM operator counts as no card; every other
				// state is treated as ready.
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					String operator = telephonyManager.getSimOperator();
					if(operator == null || operator.length() <= 0){
						Util.d("no sim card");
						sim = false;
					}else{
						sim = true;
					}
				} else {
					sim = true;
				}
			}
			if(Util.isDebug()){
				Util.d("sim card:" + sim);
			}
			result = sim;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	private Hotspot createHotspot(Object cellInfo, long elapsedRealtime) {
		Hotspot ho = null;
		try {
			boolean cdma = false;
			// CdmaCellLocation and, on API 17+, CellInfoCdma produce a CdmaHotspot; everything
			// else goes to CellHotspot with the scanner's current mcc and mnc as defaults.
			if(cellInfo instanceof CdmaCellLocation){
				cdma = true;
			}else {
				if(Build.VERSION.SDK_INT >= 17){
					try {
						cdma = cellInfo instanceof CellInfoCdma;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			if(cdma){
				CdmaHotspot cdmaHotspot = new CdmaHotspot();
				ho = cdmaHotspot;
				cdmaHotspot.update(cellInfo, mcc, mnc, elapsedRealtime);
			}else{
				CellHotspot cellHotspot = new CellHotspot();
				ho = cellHotspot;
				cellHotspot.update(cellInfo, mcc, mnc, elapsedRealtime);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// A failure while building drops the entry, and callers skip null results.
			ho = null;
		}
		return ho;
	}
	@SuppressLint("NewApi")
	private boolean scanCellInfo(List<CellInfo> cellInfoList, long elapsedRealtime, Map<String, Hotspot> map) {
		boolean fallback = true;
		boolean val = false;
		if(Build.VERSION.SDK_INT >= 17){
			//cell info 存在
			Hotspot connectCell = null;
			if (cellInfoList != null) {
				for(CellInfo cellInfo : cellInfoList){
					if(cellInfo == null){
						continue;
					}
					Hotspot ho = createHotspot(cellInfo, elapsedRealtime);
					if(ho == null){
						continue;
					}
					if(ho != null && cellInfo.isRegistered()){
						connectCell = ho;
					}
					// Invalid hotspots are still put into the map, and an entry with the same id
					// overwrites the earlier one; if several entries are registered, the last
					// wins.
					map.put(ho.getId(), ho);
					if(ho.isValidHotspot()){
						val = true;
					}
				}
			}  
			// One valid hotspot is enough to turn fallback off. The connected cell is updated only
			// when one was found, and it is cleared if the registered cell is itself invalid.
			fallback = !val; //只要有一个有效，即true
			fallbackNeeded = fallback;
			if(val){
				// 基站信息有效
				setConnectedCell(connectCell);
			}
		}
		return val;
	}
	private void setConnectedCell(Hotspot connectCell) {
		// Only a valid hotspot becomes the connected cell; null or invalid input clears
		// connectedHotspot.
		if(connectCell != null && connectCell.isValidHotspot()){
			connectedHotspot = connectCell;
			connectedHotspot.setConnected(true);
		}else{
			connectedHotspot = null;
		}
	}
	private boolean scanCellLocation(CellLocation cellLocation, long elapsedRealtime, Map<String, Hotspot> map) {
		boolean val = false;
		Hotspot connectCell = null;
		if(cellLocation != null){
			Hotspot ho = createHotspot(cellLocation, elapsedRealtime);
			if(ho != null){
				// A cell already in the map, such as one from the CellInfo pass, is not replaced,
				// and then no connected cell is chosen from here.
				if(!map.containsKey(ho.getId())){
					//cell location cannot compute strength
					map.put(ho.getId(), ho);
					if(ss != null){
						int strength;
						try {
							if(ss.isGsm()){
								if(ss.getGsmSignalStrength() != 99){
									// GSM strength arrives as an ASU value, converted to dBm by
									// -113 + 2 × ASU: 20 becomes -73. The value 99 is passed on
									// unchanged.
									strength = -113 + 2 * ss.getGsmSignalStrength();
								}else
									strength = ss.getGsmSignalStrength();
							}else{
								strength = ss.getCdmaDbm();
							}
						} catch (Exception e) {
							e.printStackTrace();
							strength = 0;
						}
						ho.updateSignalStrength(strength);
					}
					connectCell = ho;
					val = true;
				}else{
					Util.d("CellLocation is exist");
				}
			}  
		}else{
			Util.e("CellLocation is null");
		}
		//CellInfo中没有有效基站时，以CellLocation设置已连接基站
		if(fallbackNeeded){
			// With fallback active, a null, duplicate or failed location clears the connected
			// cell.
			setConnectedCell(connectCell);
		}
		return val;
	}
	@SuppressLint("NewApi")
	@Override
	protected final boolean scan(long elapsedRealtime, Map<String, Hotspot> map) {
		boolean val = false;
		//如果没有sim 卡，返回
		if(!isSimReady()){
			return val;
		}
		
		updateOperator(elapsedRealtime);
		if(Build.VERSION.SDK_INT >= 17){
			try {
				//多个List<CellInfo>
				List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
				if(Util.isDebug()){
					Util.d("allCellInfo:" + cellInfoList);
				}
				// Any throw from getAllCellInfo leaves val false, which sends control to the
				// CellLocation fallback.
				val = scanCellInfo(cellInfoList, elapsedRealtime, map);
			} catch (Throwable e) {
				Util.e("getAllCellInfo and update error");
				e.printStackTrace();
			}
		}
		//没获取到cell info
		if(!val){
			//基站信息
			try {
				CellLocation cellLocation = telephonyManager.getCellLocation();
				if(Util.isDebug()){
					Util.d("CellLocation:" + cellLocation);
				}
				scanCellLocation(cellLocation, elapsedRealtime, map);
			} catch (Throwable e) {
				Util.e("getCellLocation and update error");
				e.printStackTrace();
			}
		}
		// Once the SIM check passes, scan reports success whatever either pass found.
		val = true;
		return val;
	}

	public final int getNetworkType(){
		return telephonyManager.getNetworkType();
	}
}
