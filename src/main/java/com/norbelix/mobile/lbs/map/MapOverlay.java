/*
 * Holds per-overlay display settings (an index, a style, a rotation and a visibility flag) behind
 * plain getters and setters, on top of the inherited Overlay state.
 */
package com.norbelix.mobile.lbs.map;

/* package */final class MapOverlay extends Overlay {
	
	private int index;
	private int style;
	private float rotation;
	/**
	 * New overlays start visible.
	 */
	private boolean visible = true;

	public MapOverlay() {
		// Every instance starts with the inherited zIndex at 0xff, and keeps it until other code
		// changes that field.
		zIndex = 0xff;
	}

	public final int getIndex() {
		return index;
	}
	
	public final void setIndex(int index) {
		this.index = index;
	}

	public final int getStyle() {
		return style;
	}
	
	public final void setStyle(int style) {
		this.style = style;
	}
	
	public final BitmapDescriptor getIcon() {
		return null;
	}
	
	public final float getRotation() {
	    return rotation;
	}
	
	public final void setRotation(float rotation) {
	    this.rotation = rotation;
	}

	public final boolean isVisible2() {
		return visible;
	}

	public final void setVisible2(boolean visible) {
		this.visible = visible;
	}

}
