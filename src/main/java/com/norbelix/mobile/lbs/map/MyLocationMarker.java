/*
 * Holds the state of the current-location overlay: position, accuracy, radius, azimuth, direction,
 * compass mode, a north icon and a car icon, and switches for the arrow, north marker, accuracy
 * circle and arc. No method here calls native code; set replaces most fields in one call, and each
 * single setter changes one field. The image setters raise imageChanged so a reader can tell the
 * icons were replaced.
 */
package com.norbelix.mobile.lbs.map;

public class MyLocationMarker extends Overlay{
	private double posLat;
	private double posLng;
    /**
     * acc and radius are separate fields that both start at 2000; set and setAcc change acc,
     * setRadius changes radius, and nothing keeps them equal.
     */
    private float acc = 2000;
	private float radius = 2000;
	private float direction;
	private float azimuth = 0;
	/**
	 * Stored as given by set or setCompassMode; no value is checked here.
	 */
	private int compassMode = 0;  
	private BitmapDescriptor northImage;
	private BitmapDescriptor carImage;
	private boolean enableDirection;
	/**
	 * Starts true so the first reader sees the images as changed; setNorthImage and setCarImage
	 * raise it, while set replaces both images without touching it.
	 */
	boolean imageChanged = true;

	private boolean showArrow = true;
	private boolean showNorth = false;
	private boolean showAccuracyCircle = true;
	private boolean showArc = false;
	/**
	 * Starts true, unlike showNorth, which starts false.
	 */
	private boolean autoShowNorth = true;
	
	/**
	 * Leaves radius, direction, imageChanged and the show switches as they were.
	 */
	public void set(double lat,
			         double lng,
			         float acc, 
			         float azimuth,
			         int compassMode, 
			         BitmapDescriptor north,
			         BitmapDescriptor car,
			         boolean enableDirection){
		this.posLat = lat;
		this.posLng = lng;
		this.acc = acc;
		this.azimuth = azimuth;
		this.compassMode = compassMode;
		this.northImage = north;
		this.carImage = car;
		this.enableDirection = enableDirection;
	}
	
	
	public double getPosLat(){
		return this.posLat;
	}
	public double getPosLng(){
		return this.posLng;
	}
	
	public float getRadius(){
		return this.radius;
	}
	
    public float getAzimuth(){
		return this.azimuth;
	}

    public int getCompassMode(){
		return this.compassMode;
	}

	public boolean isEnableDirection(){
		return this.enableDirection;
	}
	
	public BitmapDescriptor getNorthImage(){
		return this.northImage;
	}
	public BitmapDescriptor getCarImage(){
		return this.carImage;
	}

	public void setPosition(double lat, double lng){
		this.posLat = lat;
		this.posLng = lng;
	}
	public void setGuideLine(boolean enable, double lat, double lng){
	}


	public void setRadius(float radius){
		 this.radius = radius;
	}
	
	public void setAzimuth(float azimuth){
		this.azimuth = azimuth;
	}
	
	public void setCompassMode(int mode){
		this.compassMode = mode;
	}


	public void setNorthImage(BitmapDescriptor nicon){
		this.northImage = nicon;
		imageChanged = true;
	} 
	public void setCarImage(BitmapDescriptor cicon){
		this.carImage = cicon;
		imageChanged = true;
	}
	public void setEnableDirection(boolean enable){
		this.enableDirection = enable;
	}
	
	public boolean isShowArrow() {
		return showArrow;
	}

	public void setShowArrow(boolean showArrow) {
		this.showArrow = showArrow;
	}

	public boolean isShowNorth() {
		return showNorth;
	}

	public void setShowNorth(boolean showNorth) {
		this.showNorth = showNorth;
	}

	public boolean isShowAccuracyCircle() {
		return showAccuracyCircle;
	}

	public void setShowAccuracyCircle(boolean showAccuracyCircle) {
		this.showAccuracyCircle = showAccuracyCircle;
	}

	public float getDirection() {
		return direction;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	public boolean isShowArc() {
		return showArc;
	}

	public void setShowArc(boolean showArc) {
		this.showArc = showArc;
	}

	public float getAcc() {
		return acc;
	}

	public void setAcc(float acc) {
		this.acc = acc;
	}

	public boolean isAutoShowNorth() {
		return autoShowNorth;
	}

	public void setAutoShowNorth(boolean autoShowNorth) {
		this.autoShowNorth = autoShowNorth;
	}
}
