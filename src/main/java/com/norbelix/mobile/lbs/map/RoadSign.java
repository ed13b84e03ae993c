/*
 * Represents a text label overlay at an x, y position, drawn with draw order 64, above lines. It
 * also defines two plain holders for sign data: a segment carrying a raw byte buffer plus a list
 * of labelled points, and the point type itself.
 */
package com.norbelix.mobile.lbs.map;

import java.util.ArrayList;

public final class RoadSign extends Overlay {
    private String text;
    private double x;
    private double y;
    
    public RoadSign() {
        zIndex = 64;
    }
    
    public final double getX() {
        return x;
    }
    
    public final void setX(double x) {
        this.x = x;
    }
    
    public final double getY() {
        return y;
    }
    
    public final void setY(double y) {
        this.y = y;
    }
    
    public final void setText(String text) {
        this.text = text;
    }
    
    public final String getText() {
        return text;
    }
    
    public static class RoadSignSegment {
        public int length;
        public ArrayList<RoadSignPoint> shapes = new ArrayList<RoadSignPoint>();
        public java.nio.ByteBuffer bufferData;
        
        /**
         * ByteBuffer.wrap shares the given array rather than copying it; length is stored as given
         * and is not checked against the buffer size.
         */
        public void setDatas(int length, byte[] buffer) {
            this.bufferData = java.nio.ByteBuffer.wrap(buffer);
            this.length = length;
        }
        
        /**
         * Appends, so repeated calls accumulate points; length must not exceed array.length.
         */
        public void setArray(int length, RoadSignPoint[] array) {
            for (int i = 0; i < length; i++) {
                shapes.add(array[i]);
            }
        }
    }
    
    public static class RoadSignPoint {
        public double llx;
        public double lly;
        public String text;
    }
}
