/*
 * Holds the client-side state of one icon marker with an optional text label, and forwards
 * animation requests to native code through MapJNI using the owning controller's handle and this
 * overlay's id. Most setters only store a value; setIcon raises iconChanged, and the font,
 * text-anchor, label-mode and label-weight setters raise labelDirty, so code reading those flags
 * can tell what has changed. Animation calls do nothing while mapCtrl is null. A new marker starts
 * at PointZIndex with the UP action type, perspective on, and default font and level-scale rules.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.SuppressLint;

import com.norbelix.mobile.lbs.model.LatLng;

@SuppressLint("UseSparseArrays")
public class Marker extends Overlay {

	/**
	 * Action types returned by getActionType and passed unchanged to startMarkerAnimate.
	 */
	public static final int QACTION_MARKER_NONE = 0;
	public static final int QACTION_MARKER_UP = 1;
	public static final int QACTION_MARKER_DOWN = 2;
	public static final int QACTION_MARKER_FLICK = 3;
	public static final int QACTION_MARKER_BLINK = 18;

	/**
	 * Label modes: setFreeLabel maps true to FREE and false to BASE, and isFreeLabel is true only
	 * for FREE.
	 */
	public static final int LABLE_MODE_NONE = 0;
	public static final int LABLE_MODE_FREE = 1;
	public static final int LABLE_MODE_BASE = 2;

	private BitmapDescriptor icon;
	private float rotate = 0;
	private float anchorX = 0.5f;
	private float anchorY = 1.f;
	private double posLat;
	private double posLng;
	private int touchSize = 25;
	private String title;
	private double weight = 0;
	private float textAnchorX = 0.5f;
	private float textAnchorY = 0f;
	private boolean showImage = true;
	private int labelMode = LABLE_MODE_NONE;
	private boolean perspective;
	private Font font;
	private MarkerLevelScale levelScale;
	private int actionType;
	/**
	 * 
	 * labelWeight 标签的权重 多个点的标签发生重叠时 标签权重大的点优先显示
	 */
	private int labelWeight;
	
	/**
	 * Change flags in package scope; the constructor sets iconChanged and labelDirty so a new
	 * marker reads as changed, and nothing in this class clears them.
	 */
	boolean iconChanged;
	boolean labelDirty;
	boolean dirty;

	public Marker() {
		iconChanged = true;
		labelDirty = true;
		perspective = true;
		actionType = QACTION_MARKER_UP;
		font = new Font();
		levelScale = new MarkerLevelScale();
		// zIndex is the inherited Overlay field; PointZIndex (64) puts markers above the line (32)
		// and area (0) presets.
		zIndex = PointZIndex;
		labelWeight = 0;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/**
	 * 动态移动
	 * 
	 */
	public void animatTo(double lat, double lng, long during, boolean linear) {
		// Does nothing while mapCtrl is null; the target, duration and linear flag go straight to
		// native code.
		if (mapCtrl != null)
			MapJNI.setMarkerAnimatTo(mapCtrl.nativeHandle, overlayID, lat, lng, during, linear);
	}

	/**
	 * 停止动画
	 */
	public void stopAnimate() {
		if (mapCtrl != null)
			MapJNI.stopMarkerAnimate(mapCtrl.nativeHandle, overlayID,0);
	}

	/**
	 * 启动Gif图标播放
	 * 
	 * @param during
	 *            播放持续时间
	 */
	public void startMarkerAnimate(long during) {
		// Sends the current actionType, so call setActionType first; during is cast to int, so
		// values above Integer.MAX_VALUE wrap, e.g. 3000000000 becomes negative.
		if (mapCtrl != null)
			MapJNI.startMarkerAnimate(mapCtrl.nativeHandle, overlayID,true, getActionType(), (int) during);
	}

	/**
	 * 获取缩放级别规则
	 * 
	 * @return
	 */
	public MarkerLevelScale getLevelScale() {
		return levelScale;
	}

	/**
	 * 设置缩放级别规则
	 * 
	 * @param levelScale
	 */
	public void setLevelScale(MarkerLevelScale levelScale) {
		this.levelScale = levelScale;
	}

	/**
	 * 获取图标的对齐方式
	 * 
	 * @return 对齐坐标X，[0,1]，0为左边，1为右边。默认为0.5f
	 */
	public float getAnchorX() {
		return anchorX;
	}

	/**
	 * 设置图标的对齐X点比例，默认为0.5f，取值为[0,1]。
	 * 0为左边，1为右边。默认为0.5f
	 * 
	 * @param anchorX
	 */
	public void setAnchorX(float anchorX) {
		this.anchorX = anchorX;
	}

	/**
	 * 获取图标的对齐方式
	 * 
	 * @return 对齐坐标Y，[0,1]。默认为1.f
	 */
	public float getAnchorY() {
		return anchorY;
	}

	/**
	 * 设置图标的对齐Y点比例，默认为1.f，取值为[0,1]。
	 * 
	 * @param anchorY
	 */
	public void setAnchorY(float anchorY) {
		this.anchorY = anchorY;
	}

	/**
	 * 设置图标的对齐坐标,x为水平方向的对齐方式，y为垂直方向的对齐方式
	 * 
	 * @param x
	 *            对齐坐标X，[0,1]，0为左边，1为右边。默认为0.5f
	 * @param y
	 *            对齐坐标Y，[0,1]。默认为1.f
	 */
	public void setAnchor(float x, float y) {
		anchorX = x;
		anchorY = y;
	}

	/**
	 * 返回显示状态设置
	 * 
	 * @return 是否显示图片，如果为false则不显示Icon
	 */
	public boolean isShowImage() {
		return showImage;
	}

	/**
	 * 设置图标显示状态，可以为true或false，如果为false则不显示Icon
	 * 
	 * @param select
	 */
	public void showImage(boolean select) {
		showImage = select;
	}

	/**
	 * 是否是近大远小的效果，默认为true
	 * 
	 * @return 开启返回true，否则返回false
	 */
	public boolean isPerspective() {
		return perspective;
	}

	/**
	 * 设置马克点为近大远小效果，开关默认为true
	 * 
	 * @param open
	 *            开启设置为true，否则设置false
	 */
	public void setPerspective(boolean open) {
		perspective = open;
	}

	/**
	 * 获取图标
	 * 
	 * @return
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	/**
	 * 设置图标
	 * 
	 * @param icon
	 */
	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		// Only this setter raises iconChanged; anchor, rotation and showImage changes leave it as
		// it is.
		iconChanged = true;
	}

	/**
	 * 获取图标的旋转角度
	 * 
	 * @return 角度范围，[0,360)，默认为0
	 */
	public float getRotate() {
		return rotate;
	}

	/**
	 * 设置图标的旋转角度，默认为0
	 * 
	 * @param rotate
	 *            设置范围，[0,360)
	 */
	public void setRotate(float rotate) {
		this.rotate = rotate;
	}

	public double getPosLat() {
		return posLat;
	}

	public double getPosLng() {
		return posLng;
	}

	@Deprecated
	public LatLng getPosition() {
		// Builds a new LatLng from the two stored doubles on each call, so changing the returned
		// object does not move the marker.
		return LatLng.make(posLat, posLng);
	}

	/**
	 * 设置对象型mark的坐标。
	 * 
	 * @param val
	 *            图标坐标值。
	 */
	@Deprecated
	public void setPosition(LatLng val) {
		// val must not be null; its two coordinates are copied into primitives, so later changes
		// to val do not move the marker.
		posLat = val.latitude;
		posLng = val.longitude;
	}

	/**
	 * 设置对象型mark的坐标。
	 * 
	 * @param lat
	 * @param lng
	 */
	public void setPosition(double lat, double lng) {
		posLat = lat;
		posLng = lng;
	}

	/**
	 * 获取图标标题
	 * 
	 * @return title
	 */
	public String getTitle() {
		// The title is not part of the labelDirty tracking; setTitle stores it without raising any
		// flag.
		return title;
	}

	/**
	 * 设置图标标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取图片点击热区
	 * 
	 * @return 热区大小
	 */
	public int getTouchSize() {
		return touchSize;
	}

	/**
	 * 设置图片点击热区
	 * 
	 * @param touchSize
	 *            热区大小
	 */
	public void setTouchSize(int touchSize) {
		this.touchSize = touchSize;
	}

	/**
	 * 获取图标的权重，控制图标的重叠
	 * 
	 * @return 图标的权重，默认为0
	 */
	public double getWeight() {
		return weight;
	}

	/**
	 * 设置图标的权重，默认为0
	 * 
	 * @param weight
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * 获取标签字体颜色
	 * 
	 * @return
	 */
	public int getTextColor() {
		// Text style lives in the per-marker Font object; each font setter writes into it and
		// raises labelDirty.
		return font.color;
	}

	/**
	 * 设置标签字体颜色
	 * 
	 * @param color
	 */
	public void setTextColor(int color) {
		labelDirty = true;
		font.color = color;
	}

	/**
	 * 获取标签字体大小
	 * 
	 * @return font.size
	 */
	public int getFontSize() {
		return font.size;
	}

	/**
	 * 设置标签字体大小
	 * 
	 * @param fontSize
	 */
	public void setFontSize(int fontSize) {
		labelDirty = true;
		font.size = fontSize;
	}

	/**
	 * 获取标签描边颜色
	 * 
	 * @return font.outlineColor
	 */
	public int getTextOutlineColor() {
		return font.outlineColor;
	}

	/**
	 * 设置标签描边颜色
	 * 
	 * @param outlineColor
	 */
	public void setTextOutlineColor(int outlineColor) {
		labelDirty = true;
		font.outlineColor = outlineColor;
	}

	/**
	 * 获取标签X的轴偏移位置
	 * 
	 * @return textAnchorX
	 */
	public float getTextAnchorX() {
		return textAnchorX;
	}

	/**
	 * 设置标签X轴的偏移位置
	 * 
	 * @param textOffsetX
	 *            标签X轴的偏移量，默认为0.5f
	 */
	public void setTextAnchorX(float textOffsetX) {
		labelDirty = true;
		this.textAnchorX = textOffsetX;
	}

	/**
	 * 获取标签Y轴的偏移位置
	 * 
	 * @return textAnchorY
	 */
	public float getTextAnchorY() {
		return textAnchorY;
	}

	/**
	 * 设置标签Y轴的偏移位置，默认为0
	 * 
	 * @param textOffsetY
	 */
	public void setTextAnchorY(float textOffsetY) {
		textAnchorY = textOffsetY;
		labelDirty = true;
	}

	/**
	 * 判断是否是自由标签
	 * 
	 * @return 是返回true, 否则返回false
	 */
	public boolean isFreeLabel() {
		return labelMode == LABLE_MODE_FREE;
	}

	/**
	 * 是否是自由标签
	 * 
	 * @param isFree
	 *            设置为true或false
	 */
	@Deprecated
	public void setFreeLabel(boolean isFree) {
		labelDirty = true;
		// false selects BASE rather than NONE, so once this is called the mode is FREE or BASE,
		// never NONE.
		if (isFree)
			labelMode = LABLE_MODE_FREE;
		else
			labelMode = LABLE_MODE_BASE; 
	}
	
	/**
	 * 设置标签模式，默认为LABLE_MODE_NONE
	 * 
	 * @param mode
	 *            LABLE_MODE_NONE、LABLE_MODE_FREE或LABLE_MODE_BASE
	 */
	public void setLabelMode(int mode) {
		// mode is stored without checking it against the three constants; any value other than
		// FREE makes isFreeLabel return false.
		labelDirty = true;
		labelMode = mode;
	}
	
	public int getLabelMode(){
		return labelMode;
	}
	
	public int getLabelWeight() {
		return labelWeight;
	}

	public void setLabelWeight(int labelWeight) {
		// A weight change counts as a label change, so labelDirty is raised here as well.
		this.labelDirty = true;
		this.labelWeight = labelWeight;
	}
	/**
	 * Marker对象标签字体颜色、大小、描边颜色等信息设置
	 * 
	 */
	public static class Font {
		int color;
		int size;
		int outlineColor;

		{
			// Every Font starts with opaque black text, an opaque white outline and size 12.
			color = 0XFF000000;
			outlineColor = 0XFFFFFFFF;
			size = 12;
		}
	}

}
