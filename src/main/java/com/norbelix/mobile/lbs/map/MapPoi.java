package com.norbelix.mobile.lbs.map;

import com.norbelix.mobile.lbs.model.LatLng;

/**
 * Map element record: position, name, and style and data identifiers. Fields are package-private
 * so code in this package fills them directly.
 */
public class MapPoi {
	
	public MapPoi() {
	}

	/**
	 * 地图图元的地理位置
	 */
	LatLng position;
	/**
	 * 图元名称
	 */
	String name;
    /**
     * styleID has a getter but no setter, so only code in this package can assign it.
     */
    int  styleID;
    int specVer;
    int dataVer;
    int dataSrc;
    int tileId;
    int entityNO;	
   
	/// Getter method for "position"
	public LatLng getPosition(){
		return this.position;
	}

	/// Getter method for "name"
	public String getName(){
		return this.name;
	}
    
	/// Getter method for "styleID"
	public int getStyleID(){
		return this.styleID;
	}

	/// Getter method for "specVer"
	public int getSpecVer(){
		return this.specVer;
	}

	/// Getter method for "dataVer"
	public int getDataVer(){
		return this.dataVer;
	}

	/// Getter method for "dataSrc"
	public int getDataSrc(){
		return this.dataSrc;
	}
	
	/// Getter method for "tileId"
	public int getTileId(){
		return this.tileId;
	}

	/// Getter method for "entityNO"
	public int getEntityNO(){
		return this.entityNO;
	}
	
	/// Setter method for "position"
	public void setPosition(LatLng val) {
		this.position = val;
	}

	/// Setter method for "name"
	public void setName(String val) {
		this.name = val;
	}	

	/// Setter method for "specVer"
	public void setSpecVer(int val) {
		this.specVer = val;
	}

	/// Setter method for "dataVer"
	public void setDataVer(int val) {
		this.dataVer = val;
	}

	/// Setter method for "dataSrc"
	public void setDataSrc(int val) {
		this.dataSrc = val;
	}
	
	/// Setter method for "tileId"
	public void setTileId(int val) {
		this.tileId = val;
	}

	/// Setter method for "entityNO"
	public void setEntityNO(int val) {
		this.entityNO = val;
	}
}
