/*
 * Turns a CDMA cell reading into a hotspot record. The reading is either a legacy CdmaCellLocation
 * or an API 17+ CellInfoCdma. update copies the system, network and base-station ids, converts the
 * station's position to degrees, then sets the id, signal strength, validity flag and time in that
 * order. getLocationInfo serializes the id, RSSI and coordinates.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.cdma.CdmaCellLocation;

final class CdmaHotspot extends Hotspot{
	private int systemId, networkId, baseStationId;
	private double latitude, longitude; //基站纬度、经度值，单位“度”。未知时为0
	
	@Override
	public final double[] getLatLng(){
		return new double[]{latitude, longitude};
	}

	@SuppressLint("NewApi")
	public final void update(Object object, int mccId, int mncId, long timeStamp) {
		// Stays 0 for CdmaCellLocation input, which carries no signal reading; only the
		// CellInfoCdma branch replaces it with dBm.
		int strength = 0;
		if(object instanceof CdmaCellLocation){
			CdmaCellLocation c = (CdmaCellLocation)object;
			systemId = c.getSystemId(); //2 系统ID
			networkId = c.getNetworkId(); //3 网络ID
			baseStationId = c.getBaseStationId(); //5 移动台所在的基站的基站识别码
			int lati = c.getBaseStationLatitude(); //基站纬度
			int longi = c.getBaseStationLongitude(); //基站经度
			if(lati != Integer.MAX_VALUE && longi != Integer.MAX_VALUE){
				// Position arrives in quarter arc-seconds, so multiplying by 90/1296000 (one
				// 14400th) gives degrees: 576000 becomes 40.0.
				latitude = (lati + 0.0) * 90/(1296000.0);
				longitude = (longi + 0.0) * 90/(1296000.0);
			}else{
				//基站位置未知
				latitude = 0;
				longitude = 0;
			}
		}else if(Build.VERSION.SDK_INT >= 17 && object instanceof CellInfoCdma){
			CellInfoCdma cdma = (CellInfoCdma)object;
			CellIdentityCdma cids = cdma.getCellIdentity();
			systemId = cids.getSystemId(); //2 系统ID
			networkId = cids.getNetworkId(); //3 网络ID
			baseStationId = cids.getBasestationId(); //5 移动台所在的基站的基站识别码
			int lati = cids.getLatitude(); //基站纬度
			int longi = cids.getLongitude(); //基站经度
			if(lati != Integer.MAX_VALUE && longi != Integer.MAX_VALUE){
				//经纬度需要转换
				latitude = (lati + 0.0) * 90/(1296000.0);
				longitude = (longi + 0.0) * 90/(1296000.0);
			}else{
				//基站位置未知
				latitude = 0;
				longitude = 0;
			}
			CellSignalStrengthCdma css = cdma.getCellSignalStrength();
			if(css != null){
				strength = css.getDbm();
			}
			
		}
		// Joins mcc, mnc, system, network and base-station id, for example "123,45,7,2,901". Input
		// of neither supported type leaves the three ids at their earlier values.
		mId = mccId + "," + mncId + "," + systemId + "," + networkId + "," + baseStationId;
		updateSignalStrength(strength);
		// Valid only when each id passes isValidCellId and at least one of them is non-zero, so an
		// all-zero reading is rejected.
		mValid = isValidCellId(systemId) && isValidCellId(networkId) && isValidCellId(baseStationId)
				&& (systemId != 0 || networkId != 0 || baseStationId != 0);
		setTime(timeStamp);
	}

	@Override
	public final String getLocationInfo() {
		return this.getId() + "," + this.getRssi() + "," + latitude + "," + longitude;
	}
}
