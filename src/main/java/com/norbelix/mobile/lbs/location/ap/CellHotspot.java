/*
 * Builds a GSM, WCDMA or LTE cell hotspot from whichever telephony object it is given. It stores
 * mcc, mnc, area code and cell id, then derives the id string, signal strength, validity and time.
 * CDMA objects fall through untouched and leave every id at its earlier value. getLocationInfo
 * returns the id followed by the RSSI.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

final class CellHotspot extends Hotspot{
	private int mcc, mnc;
	private int lac, cid;
	@SuppressLint("NewApi")
	public final void update(Object object, int mccId, int mncId, long timeStamp) {
		int strength = 0;
		// The caller's mcc and mnc are only defaults: each CellInfo branch overwrites them with
		// what the cell identity reports.
		this.mcc = mccId;
		this.mnc = mncId;
		boolean val = false;
		if(object instanceof GsmCellLocation){
			GsmCellLocation g = (GsmCellLocation)object;
			cid = g.getCid();
			lac = g.getLac();
		}else if(object instanceof CdmaCellLocation){
			//不处理
		}else if(object instanceof NeighboringCellInfo){
			NeighboringCellInfo info = (NeighboringCellInfo)object;
			cid = info.getCid();
			lac = info.getLac();
			// Legacy neighbor entries supply their own RSSI, while the CellInfo branches below
			// read dBm from the cell's signal strength.
			strength = info.getRssi();
		}else if(Build.VERSION.SDK_INT >= 17){
			if(object instanceof CellInfoGsm){
				CellInfoGsm cell = (CellInfoGsm)object;
				CellIdentityGsm info = cell.getCellIdentity();
				mcc = info.getMcc();
				mnc = info.getMnc();
				lac = info.getLac();
				cid = info.getCid();
				strength = ((CellInfoGsm)object).getCellSignalStrength().getDbm();
			}else if(object instanceof CellInfoCdma){
				//不处理
			}else if(object instanceof CellInfoLte){
				CellInfoLte cell = (CellInfoLte)object;
				CellIdentityLte info = cell.getCellIdentity();
				mcc = info.getMcc();
				mnc = info.getMnc();
				// For LTE the tracking area code fills lac and the cell identity fills cid, so
				// every technology shares the mcc,mnc,lac,cid id layout.
				lac = info.getTac();
				cid = info.getCi();
				strength = ((CellInfoLte)object).getCellSignalStrength().getDbm();
			}else if(Build.VERSION.SDK_INT >= 18 && object instanceof CellInfoWcdma){
				CellInfoWcdma cell = (CellInfoWcdma)object;
				CellIdentityWcdma info = cell.getCellIdentity();
				mcc = info.getMcc();
				mnc = info.getMnc();
				lac = info.getLac();
				cid = info.getCid();
				strength = ((CellInfoWcdma)object).getCellSignalStrength().getDbm();
			}
		}
		mId = mcc + "," + mnc + "," + lac + "," + cid;
		updateSignalStrength(strength);
		// Accepted only when all four ids pass isValidCellId, lac or cid is non-zero, mcc or mnc
		// is non-zero, and neither mcc nor mnc is 65535; for example 123,45,0,0 is rejected.
		val = isValidCellId(mcc) && isValidCellId(mnc) && isValidCellId(lac) && isValidCellId(cid) &&
				(this.cid != 0 || this.lac != 0) && (mcc != 0 || mnc != 0) && mcc != 65535 && mnc != 65535;
		mValid = val;
		setTime(timeStamp);
	}

	@Override
	public final String getLocationInfo() {
		return mId + "," + getRssi();
	}
}
