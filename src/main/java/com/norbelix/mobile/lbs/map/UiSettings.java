package com.norbelix.mobile.lbs.map;

public class UiSettings {
    
    /**
     * Supplies the native handle, the overlay registry and the render request that the
     * native-backed setters below depend on.
     */
    private MapCtrl mapCtrl;
    
    public UiSettings (MapCtrl mapCtrl) {
        this.mapCtrl = mapCtrl;
    }
    
    private boolean showNorth = true;
    private boolean showAccuracy = true;
    private MapOverlay scaleRuler = null;
    private Compass compass = null;
    
    /**
     * Gesture flags and map type start at Java's false and 0 defaults and change only through the
     * setters here; they are not read back from native code.
     */
    private int mapType;
    private boolean scrollGesturesEnabled;
    private boolean overlookingGesturesEnabled;
    private boolean rotateGesturesEnabled;
    private boolean zoomGesturesEnabled;
    private boolean zoomCenterEnabled;
    private boolean trafficStateEnabled = false;
    private boolean trafficEventEnabled = false;
    private boolean buildingsEnabled = true;

    public boolean isShowNorth() {
        return showNorth;
    }

    public void setShowNorth(boolean show) {
        showNorth = show;
    }
    
    public boolean isShowAccuracy() {
        return showAccuracy;
    }
    
    public void setShowAccuracy(boolean show) {
        showAccuracy = show;
    }
    
    /**
     * The presence of the widget object is the enabled state, so there is no separate boolean.
     */
    public boolean isScaleRulerEnabled() {
        return (scaleRuler != null);
    }
    
    public boolean isCompassEnabled() {
        return (compass != null);
    }
    
    /**
     * Shortcut that leaves the ruler visible.
     */
    public void setScaleRulerEnabled(boolean enabled, int x, int y, float z) {
        setScaleRulerEnabled(enabled, x, y, z, true);
    }
    
    /**
     * x, y and z go to setIndex, setStyle and setRotation as MapOverlay names them; a new ruler is
     * added to the map, while an existing one needs update() to apply the new values.
     */
    public void setScaleRulerEnabled(boolean enabled, int x, int y, float z, boolean visible) {
        if (enabled) {
            if (scaleRuler == null) {
                scaleRuler = new MapOverlay();
                scaleRuler.setIndex(x);
                scaleRuler.setStyle(y);
                scaleRuler.setRotation(z);
                scaleRuler.setVisible2(visible);
                mapCtrl.addOverlay(scaleRuler);
                mapCtrl.persistentOverlays.put(scaleRuler.overlayID, scaleRuler);
            } else {
                scaleRuler.setIndex(x);
                scaleRuler.setStyle(y);
                scaleRuler.setRotation(z);
                scaleRuler.setVisible2(visible);
                scaleRuler.update();
            }
        } else {
            if (scaleRuler != null) {
                mapCtrl.persistentOverlays.remove(Integer.valueOf(scaleRuler.overlayID));
                mapCtrl.removeOverlay(scaleRuler);
                scaleRuler = null;
            }
        }
        mapCtrl.requestRender();
    }
    
    /**
     * Re-applies the stored settings of whichever widgets exist, and does nothing when neither is
     * enabled.
     */
    void updateWidgetPosition() {
        if (scaleRuler != null) {
            scaleRuler.update();
        }
        if (compass != null) {
            compass.update();
        }
    }
    
    public void setCompassEnabled(boolean enabled, int x, int y) {
        setCompassEnabled(enabled, x, y, BitmapDescriptorFactory.fromAsset("app/compass.png"));
    }
    
    /**
     * The image is applied only when the compass is first created; enabling an existing compass
     * moves it but keeps its original image.
     */
    public void setCompassEnabled(boolean enabled, int x, int y, BitmapDescriptor bmp) {
        if (enabled) {
            if (compass == null) {
                compass = new Compass();
                compass.setX(x);
                compass.setY(y);
                compass.setImage(bmp);
                mapCtrl.addOverlay(compass);
                mapCtrl.persistentOverlays.put(compass.overlayID, compass);
            } else {
                compass.setX(x);
                compass.setY(y);
                compass.update();
            }
        } else {
            if (compass != null) {
                mapCtrl.persistentOverlays.remove(Integer.valueOf(compass.overlayID));
                mapCtrl.removeOverlay(compass);
                compass = null;
            }
        }
        mapCtrl.requestRender();
    }
    
    public boolean isTrafficStateEnabled() {
        return trafficStateEnabled;
    }
    public boolean isTrafficEventEnabled() {
        return trafficEventEnabled;
    }
    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }
    
    /**
     * Forwarded straight to the controller with no local flag, so there is no matching getter
     * here.
     */
    public void setMyLocationEnabled(boolean myLocationEnable) {
        mapCtrl.setMyLocationEnabled(myLocationEnable);
    }
    
    /**
     * Unlike the gesture setters below, these three call native code without checking for a zero
     * handle.
     */
    public void setBuildingsEnabled(boolean enabled) {
        this.buildingsEnabled = enabled;
        MapJNI.setBuildingsEnabled(mapCtrl.nativeHandle, enabled);
        mapCtrl.requestRender();
    }
    
    public void setTrafficStateEnabled(boolean enabled) {
        this.trafficStateEnabled = enabled;
        MapJNI.setTrafficStateEnabled(mapCtrl.nativeHandle, enabled);
        mapCtrl.requestRender();
    }
    
    public void setTrafficEventEnabled(boolean enabled) {
        this.trafficEventEnabled = enabled;
        MapJNI.setTrafficEventEnabled(mapCtrl.nativeHandle, enabled);
        mapCtrl.requestRender();
    }
    
    public int getMapType() {
        return mapType;
    }
    
    /**
     * Only stores the value; nothing is sent to native code.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }
    
    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
    
    public boolean isOverlookingGesturesEnabled() {
        return overlookingGesturesEnabled;
    }
    
    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
    
    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }
    
    public boolean isZoomCenterEnabled() {
        return zoomCenterEnabled;
    }
    
    /**
     * The local flag is updated even with no native map yet, so the getter reflects the request,
     * but this class never resends it to native code later.
     */
    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setScrollGesturesEnabled(mapCtrl.nativeHandle, enabled);
        }
    }
    
    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setOverlookingGesturesEnabled(mapCtrl.nativeHandle, enabled);
        }
    }
    
    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setRotateGesturesEnabled(mapCtrl.nativeHandle, enabled);
        }
    }
    
    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setZoomGesturesEnabled(mapCtrl.nativeHandle, enabled);
        }
    }
    
    public void setZoomCenterEnabled(boolean enabled) {
        zoomCenterEnabled = enabled;
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setZoomCenterEnabled(mapCtrl.nativeHandle, enabled);
        }
    }
    
    public void setSkyHeight(int height) {
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setSkyHeight(mapCtrl.nativeHandle, height);
        }
    }
    
    public void setCopyRight(int x, int y) {
        if (mapCtrl.nativeHandle != 0) {
            MapJNI.setCopyRight(mapCtrl.nativeHandle, true, x, y, 0, "");
        }
    }
    
    /**
     * Loads the logo asset on each call and passes its bitmap to native code.
     */
    public void setLogo(int x, int y) {
        if (mapCtrl.nativeHandle != 0) {
            BitmapDescriptor bd = BitmapDescriptorFactory.fromAsset("app/logo.png");
            MapJNI.setLogo(mapCtrl.nativeHandle, true, x, y, bd.getBitmap());
        }
    }
}
