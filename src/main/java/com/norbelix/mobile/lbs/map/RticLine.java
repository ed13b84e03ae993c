/*
 * Holds a traffic-colored line as two parallel arrays, built together from one list of points:
 * interleaved x, y coordinates and one integer type per point. Each rebuild raises a change flag,
 * which stays set until a caller clears it through setShapesChanged.
 */
package com.norbelix.mobile.lbs.map;

import java.util.ArrayList;

public final class RticLine extends Overlay {
    
    private float[] points;
    private int colors[];
    private boolean shapesChanged = false;
    
    private boolean autoWidth = true;
    private float width = 10.0f;
    
    /**
     * Sets draw order 63 and minimum show level 11.
     */
    public RticLine() {
        zIndex = 63;
        minShowLevel = 11;
    }
    
    public final boolean isShapesChanged() {
        return shapesChanged;
    }
    
    public final void setShapesChanged(boolean shapesChanged) {
        this.shapesChanged = shapesChanged;
    }
    
    public final boolean isAutoWidth() {
        return autoWidth;
    }
    
    public final void setAutoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
    
    public final float getWidth() {
        return width;
    }
    
    public final void setWidth(float width) {
        this.width = width;
    }

    /**
     * Both arrays are null until setRticLineSegment runs; point i's type sits at colors[i] and its
     * coordinates at points[2i] and points[2i+1].
     */
    public final float[] getPoints() {
        return points;
    }
    
    public final int[] getColors() {
        return colors;
    }
    
    public static class RticLinePoint {
        public double llx;
        public double lly;
        public int type;
        
        public RticLinePoint() {
            
        }
        
        public RticLinePoint(double llx, double lly, int type) {
            this.llx = llx;
            this.lly = lly;
            this.type = type;
        }
    }
    
    /**
     * For points (116.3, 39.9, type 2) and (116.4, 39.9, type 3) this gives points {116.3f, 39.9f,
     * 116.4f, 39.9f} and colors {2, 3}; an empty list gives empty arrays but still sets the flag.
     */
    public final void setRticLineSegment(ArrayList<RticLinePoint> rticLineSegments) {
        int numPoints = rticLineSegments.size();
        points = new float[numPoints << 1];
        colors = new int[numPoints];
        
        for (int i = 0, j = 0; i < numPoints; i++, j += 2) {
            RticLinePoint seg = rticLineSegments.get(i);
            points[j] = (float) seg.llx;
            points[j + 1] = (float) seg.lly;
            colors[i] = seg.type;
        }
        
        shapesChanged = true;
    }
}
