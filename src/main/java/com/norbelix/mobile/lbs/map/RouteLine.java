/*
 * Represents one route drawn on the map, identified by a sender value and a route ID fixed at
 * construction. It also holds traffic-state styles, an optional guide line, the current segment
 * position and location, and label and arrow flags. Unlike polylines it stores no vertices, so its
 * bounds are whatever a caller last set, and getBound returns null until then. Nested style
 * classes group line styles: one per traffic state, a highlighted body with left and right edge
 * styles, and a guide line defined by two lon/lat endpoints.
 */
package com.norbelix.mobile.lbs.map;

import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

public final class RouteLine extends Overlay {
    private long sender;
    private String routeID;
    private boolean active = false;
    private RouteLineStyle style;
    /**
     * Stays -1 until setCurSegPos is called.
     */
    private int curSegPos = -1;
    private LatLng curLocation = new LatLng(0, 0);
    private boolean showLabel = false;
    
    private LatLngBounds bound;
    
    /**
     * Sets draw order 32 and turns the guide arrow on; the showGuideArrow field has no
     * initializer, so this assignment is its starting value.
     */
    public RouteLine(long sender, String routeID) {
        this.sender = sender;
        this.routeID = routeID;
        zIndex = 32;
        showGuideArrow = true;
    }
    
    public final long getSender() {
        return sender;
    }
    
    public final String getRouteID() {
        return routeID;
    }
    
    public final boolean isActive() {
        return active;
    }
    
    public final void setActive(boolean active) {
        this.active = active;
    }
    
    public final RouteLineStyle getStyle() {
        return style;
    }
    
    public final void setStyle(RouteLineStyle style) {
        this.style = style;
    }
    
    public final void setGuideLineStyle(GuideLineStyle style) {
        this.guideLineStyle = style;
    }
    
    public final GuideLineStyle getGuideLineStyle() {
        return this.guideLineStyle;
    }
    
    public final void setBound(LatLngBounds bound) {
        this.bound = bound;
    }
    
    /**
     * Reorders the arguments for the LatLngBounds constructor, which takes left, top, right,
     * bottom; setBound(39.8, 116.2, 40.0, 116.5) builds new LatLngBounds(116.2, 40.0, 116.5,
     * 39.8).
     */
    public final void setBound(double bottom, double left, double top, double right) {
        bound = new LatLngBounds(left, top, right, bottom);
    }
    
    @Override
    public final LatLngBounds getBound() {
        return bound;
    }
    
    public final int getCurSegPos() {
        return curSegPos;
    }
    
    public final void setCurSegPos(int curSegPos) {
        this.curSegPos = curSegPos;
    }
    
    public final LatLng getCurLocation() {
        return curLocation;
    }
    
    /**
     * Stores the given object itself, replacing the separate (0, 0) LatLng created at
     * construction.
     */
    public final void setCurLocation(LatLng pt) {
        this.curLocation = pt;
    }
    
    public final boolean getShowGuideArrow() {
        return showGuideArrow;
    }
    
    public final void setShowGuideArrow(boolean showGuideArrow) {
        this.showGuideArrow = showGuideArrow;
    }
    
    public final boolean isShowLabel() {
        return showLabel;
    }
    
    public final void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }
    
    /**
     * Each of the four traffic-state slots is null until its setter is called.
     */
    public static class  RouteLineStyle extends OverlayStyle {
        private Polyline.LineStyle unknownStyle = null;
        private Polyline.LineStyle unblockedStyle = null;
        private Polyline.LineStyle slowStyle = null;
        private Polyline.LineStyle blockedStyle = null;
        
        public RouteLineStyle() {
            
        }
        
        public Polyline.LineStyle getUnknownStyle() {
            return unknownStyle;
        }
        
        public void setUnknownStyle(Polyline.LineStyle style) {
            this.unknownStyle = style;
        }
        
        public Polyline.LineStyle getUnblockedStyle() {
            return unblockedStyle;
        }
        
        public void setUnblockedStyle(Polyline.LineStyle style) {
            this.unblockedStyle = style;
        }
        
        public Polyline.LineStyle getSlowStyle() {
            return slowStyle;
        }
        
        public void setSlowStyle(Polyline.LineStyle style) {
            this.slowStyle = style;
        }
        
        public Polyline.LineStyle getBlockedStyle() {
            return blockedStyle;
        }
        
        public void setBlockedStyle(Polyline.LineStyle style) {
            this.blockedStyle = style;
        }
    }
    
    /**
     * The inherited width and color describe the line body, while left and right get fresh
     * LineStyle objects holding the edge widths and colors.
     */
    public static class HighLightLineStyle extends Polyline.LineStyle {
        public HighLightLineStyle(int bodyWidth, int bodyColor, int leftWidth, int leftColor, 
                int rightWidth, int rightColor) {
            width = bodyWidth;
            color = bodyColor;
            left = new Polyline.LineStyle();
            right = new Polyline.LineStyle();
            left.width = leftWidth;
            left.color = leftColor;
            right.width = rightWidth;
            right.color = rightColor;
        }
        
        public Polyline.LineStyle left;
        public Polyline.LineStyle right;
    }
    
    public static class GuideLineStyle {
        /**
         * Field initializers run before this body, so the constructor arguments always replace the
         * zero and false defaults below.
         */
        public GuideLineStyle(boolean isShow, double lon1, double lat1, double lon2,
                double lat2) {
            isShowGuideline = isShow;
            this.lon1 = lon1;
            this.lat1 = lat1;
            this.lon2 = lon2;
            this.lat2 = lat2;
        }
        public boolean isShowGuideline = false;
        public double lon1 = 0;
        public double lat1 = 0;
        public double lon2 = 0;
        public double lat2 = 0;
    }
    
    /**
     * Null until setGuideLineStyle is called.
     */
    private GuideLineStyle guideLineStyle;
    
    private boolean showGuideArrow;
}
