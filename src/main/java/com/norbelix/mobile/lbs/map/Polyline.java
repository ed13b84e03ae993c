/*
 * Describes a line overlay drawn through a flat array of alternating longitude and latitude
 * values. It also holds color, width and rendering flags for automatic width, arrows and dashing,
 * with dash and gap lengths. Point storage and bounds work as in the polygon overlay: each
 * setPoints overload replaces the array, and getBound walks it in pairs. The nested line style
 * carries only a color and width, with package access so other overlay classes here can fill them
 * in directly.
 */
package com.norbelix.mobile.lbs.map;

import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

import java.util.List;

public class Polyline extends Overlay {
    
    private float[] points;
    
    private int color = 0xFF000000;
    private int width = 10;
    
    private boolean autoWidth = true;
    private boolean showArrow = true;
    private boolean dashLine = false;
    private float dashLen = 4.0f;
    private float gapLen = 4.0f;
    
    public Polyline() {
        // Raises the draw order to 32, the same value route lines use.
        zIndex = 32;
    }
    
    public int getColor() {
        return color;
    }
    
    public void setColor(int color) {
        this.color = color;
    }
    
    public int getWidth() {
        return width;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }

    public float[] getPoints() {
        return points;
    }

    /**
     * Keeps the caller's array without copying, so it must already be longitude-first.
     */
    public void setPoints(float[] points) {
        this.points = points;
    }
    
    /**
     * Input is latitude-first pairs and each pair is swapped, so {30.5, 120.1} stores {120.1f,
     * 30.5f}.
     */
    public void setPoints(double[] points) {
        this.points = new float[points.length];
        
        for (int index = 0; index < points.length / 2; index++) {
            this.points[index << 1] = (float) points[(index << 1) + 1];
            this.points[(index << 1) + 1] = (float) points[index << 1];
        }
    }
    
    /**
     * Writes longitude then latitude per point, so n points fill 2n floats; an empty list gives an
     * empty array.
     */
    public void setPoints(List<LatLng> shapes) {
        int numPoints = shapes.size();
        this.points = new float[numPoints << 1];
        
        for (int i = 0, j = 0; i < numPoints; i++, j += 2) {
            LatLng pt = shapes.get(i);
            
            points[j] = (float) pt.longitude;
            points[j + 1] =  (float) pt.latitude;
        }
    }
    
    public boolean isAutoWidth() {
        return autoWidth;
    }
    
    public void setAutoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
    
    public boolean isShowArrow() {
        return showArrow;
    }
    
    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
    
    public boolean isDashLine() {
        return dashLine;
    }
    
    public void setDashLine(boolean dashLine) {
        this.dashLine = dashLine;
    }

    public float getDashLen() {
        return dashLen;
    }

    public void setDashLen(float dashLen) {
        this.dashLen = dashLen;
    }

    public float getGapLen() {
        return gapLen;
    }

    public void setGapLen(float gapLen) {
        this.gapLen = gapLen;
    }
    
    @Override
    public LatLngBounds getBound() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        
        LatLng pt = new LatLng(0, 0);
        
        // Integer division by 2 means only whole pairs are read, and points must be non-null here.
        for (int index = 0; index < points.length / 2; index++) {
            pt.longitude = points[index << 1];
            pt.latitude = points[(index << 1) + 1];
            builder.include(pt);
        }
        
        return builder.build();
    }
    
    /**
     * The defaults match the polyline's own color and width, and the package-access fields let
     * RouteLine.HighLightLineStyle assign them directly.
     */
    public static class LineStyle extends OverlayStyle {
        int color = 0xFF000000;
        int width= 10;
    }
}
