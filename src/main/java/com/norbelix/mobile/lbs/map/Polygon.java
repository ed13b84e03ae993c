/*
 * Holds a filled polygon overlay as a flat float array of alternating longitude and latitude
 * values, plus fill color, stroke color and stroke width. Each of the three setPoints overloads
 * replaces the whole array. getBound walks that array in pairs to build geographic bounds, so
 * points must be set before bounds are asked for.
 */
package com.norbelix.mobile.lbs.map;

import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

import java.util.List;

public class Polygon extends Overlay {
    
    /**
     * Interleaved vertices, with longitude at even indexes and latitude at odd ones; null until a
     * setPoints call.
     */
    private float[] points;
    
    private int fillColor = 0xFFFFFFFF; // 多边形的覆盖物颜色（ARGB格式）
    private int strokeColor = 0xFF000000; // 多边形线的颜色（ARGB格式）
    private int strokeWidth = 0; // 线的宽度
    
    public Polygon() {
        
    }
    
    public int getFillColor() {
        return fillColor;
    }
    
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
    
    public int getStrokeColor() {
        return strokeColor;
    }
    
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }
    
    public int getStrokeWidth() {
        return strokeWidth;
    }
    
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float[] getPoints() {
        return points;
    }

    /**
     * Stores the caller's array itself, so later changes to it show up here; it must already be in
     * longitude-first order.
     */
    public void setPoints(float[] points) {
        this.points = points;
    }
    
    /**
     * Takes latitude-first pairs and swaps each pair, e.g. {30.5, 120.1} becomes {120.1f, 30.5f}.
     */
    public void setPoints(double[] points) {
        this.points = new float[points.length];
        
        for (int index = 0; index < points.length / 2; index++) {
            this.points[index << 1] = (float) points[(index << 1) + 1];
            this.points[(index << 1) + 1] = (float) points[index << 1];
        }
    }
    
    public void setPoints(List<LatLng> shapes) {
        int numPoints = shapes.size();
        this.points = new float[numPoints << 1];
        
        for (int i = 0, j = 0; i < numPoints; i++, j += 2) {
            LatLng pt = shapes.get(i);
            
            points[j] = (float) pt.longitude;
            points[j + 1] =  (float) pt.latitude;
        }
    }

    @Override
    public LatLngBounds getBound() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        
        LatLng pt = new LatLng(0, 0);
        
        // Reads each pair as longitude then latitude, the order the setters write.
        for (int index = 0; index < points.length / 2; index++) {
            pt.longitude = points[index << 1];
            pt.latitude = points[(index << 1) + 1];
            builder.include(pt);
        }
        
        return builder.build();
    }
}
