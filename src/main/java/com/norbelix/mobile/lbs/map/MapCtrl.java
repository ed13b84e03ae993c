/*
 * Drives a native map engine through MapJNI, using a long handle (nativeHandle) and one rendering
 * view, which is either a MapTextureView or a MapSurfaceView depending on the constructor used.
 * Public methods move, zoom, rotate and pitch the camera, set styles and take snapshots. Overlays
 * are turned into engine objects by per-type update methods; the IDs they return are tracked in
 * overlayMap, which is later used to resolve click hits and to clear overlays. Package-private
 * callbacks (onMapClick, onCameraChanged and the like) are re-posted through mainHandler when they
 * arrive off the main thread, then handed to the registered listeners. Location and compass input
 * update myLocationData and the my-location marker, and in FOLLOWING or COMPASS mode they recenter
 * and rotate the camera. Gestures and programmatic moves drop the mode back to NORMAL.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.map.location.LightSensorManager;
import com.norbelix.mobile.lbs.mapres.MapResLoader;
import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.model.LatLngBounds;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * 地图操控核心类,提供地图操控方法、经纬度坐标转换、添加覆盖物等功能
 */
public class MapCtrl {
    /**
     * updateViewportForCompassMode pitches to 90 when leaving COMPASS for FOLLOWING and to 0 when
     * entering COMPASS, matching these two constants.
     */
    public static final int Pitch2D = 90;
    public static final int Pitch3D = 0;
    /**
     * Documented bounds for setMapScaleLimit, which passes its arguments to the engine as given
     * without clamping them here.
     */
    public static final int MinScaleLevel = 3;
    public static final int MaxScaleLevel = 18;
    /**
     * Zero means no engine is attached. Many methods check this and do nothing, or return null or
     * false, until the field has been assigned elsewhere in the package.
     */
    long nativeHandle = 0;
    /**
     * Parent view that showInfoWindow and hideInfoWindow add views to and remove views from.
     */
    MapView mapContainer;
    /**
     * Only one of textureView and glSurfaceView is set, depending on which constructor ran.
     * Methods that branch on them test textureView first and otherwise use glSurfaceView.
     */
    private MapTextureView textureView = null;
    private MapSurfaceView glSurfaceView = null;

    /**
     * The two ratios are fractions of the surface size. getViewportOffsetX/Y turn them into
     * pixels, for the texture view only; for example 0.5 on a 1080 px wide surface gives 540 px.
     */
    private float viewportOffsetXRatio = 0;//视窗的左偏移
    private float viewportOffsetYRatio = 0;//视窗的上偏移

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so callbacks posted here reach the UI only when MapCtrl is created on the main
     * thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * While true, onReceiveLocation still moves the marker but skips camera moves, and
     * onReceiveCompass returns at once.
     */
    boolean paused = false;

    /**
     * 监听地图移动事件
     */
    public interface OnMapScrollListener {
        /**
         * Called by onMapMove on the main thread, just before the location mode is dropped to
         * NORMAL.
         */
        void onMapScroll();
    }

    /**
     * 监听地图点击事件
     */
    public interface OnMapClickListener {
        /**
         * 回调当用户点击Poi点
         *
         * @param poi 点击事件包含的poi对象
         * @return 返回true消耗此事件,不继续传递事件,返回false不消耗此事件
         */
        boolean onMapPoiClick(MapPoi poi);


        /**
         * 设置地图点击事件监听
         *
         * @param latLng 点击位置的经纬度坐标
         */
        void onMapClick(LatLng latLng);

        /**
         * @param lng   坐标
         * @param lat   坐标
         * @param kind  分类
         * @param id    ID
         * @param type1 点类型
         * @param type2 点类型
         * @return
         */
        boolean onDtiPointClick(double lng, double lat, int kind, int id, int type1, int type2);
    }

    /**
     * 监听地图初始化完成事件
     */
    public interface OnMapLoadedListener {
        /**
         * 地图初始化完成后，会调用此接口
         */
        void onMapLoaded();
    }

    /**
     * 地图双击事件监听
     */
    public interface OnMapDoubleClickListener {
        /**
         * The LatLng is built from the engine's longitude and latitude inside onMapDoubleClick.
         */
        void onMapDoubleClick(LatLng latLng);
    }

    /**
     * 地图双指点击事件监听
     */
    public interface OnMapTwoFingleClickListener {
        /**
         * Delivered by onMapTwoFingleClick on the main thread.
         */
        void onMapTwoFingleClick(LatLng latLng);
    }

    /**
     * 我的位置模式改变监听
     */
    public interface OnMyLocationListener {
        /**
         * Called at the end of setMyLocationMode, and only when the mode really changed.
         */
        void onMyLocationModeChanged(MyLocationConfiguration.LocationMode mode);
    }

    /**
     * 地图长按事件监听
     */
    public interface OnMapLongClickListener {
        /**
         * Delivered by onMapLongPressed with a LatLng built from the engine's coordinates.
         */
        void onMapLongClick(LatLng latLng);
    }

    /**
     * 地图触碰事件监听
     */
    public interface OnMapTouchListener {
        /**
         * Held by the rendering view itself, not by this class; see setOnMapTouchListener.
         */
        void onTouch(MotionEvent event);
    }

    /**
     * 地图状态监听器，地图移动或改变视角时的动画开始和结束时时会有回调
     */
    public interface OnCameraChangeListener {
        /**
         * 通过 MapCtrl 回到我的位置
         */
        int QACTION_MAP_ANY_LOCATETO = 7;
        /**
         * 通过MapCtrl指定显示一个范围
         */
        int QACTION_MAP_BOUNDTO = 13;
        /**
         * 地图被手势拖动关闭覆盖物
         */
        int QACTION_MAP_DRAG_UP = 17;
        /**
         * 视角拖到指定2D角度
         */
        int QACTION_MAP_FIXED_PITCHTO = 9;
        /**
         * 视角旋转到统一2D角度
         */
        int QACTION_MAP_FIXED_ROTATETO = 8;
        /**
         * 地图双击手势发过来的滑动
         */
        int QACTION_MAP_GESTURE_DOUBLE = 14;
        /**
         * 手势滑动
         */
        int QACTION_MAP_GESTURE_FLING = 15;
        /**
         * pitch 扫层所用
         */
        int QACTION_MAP_GRADETO = 10;
        /**
         * 路诱时MapCtrl发过来的scroll
         */
        int QACTION_MAP_NAVI_LOCATETO = 5;
        /**
         * 通过 MapCtrl 回到我的位置
         */
        int QACTION_MAP_NORM_LOCATETO = 6;
        /**
         * 3d显示
         */
        int QACTION_MAP_PITCHTO = 12;
        /**
         * 队列的动画叠加
         */
        int QACTION_MAP_QUEUE_ACTION = 16;
        /**
         * 路诱2d显示所用
         */
        int QACTION_MAP_ROTATETO = 11;

        /**
         * 地图状态改变开始时调用
         */
        void onCameraChange();

        /**
         * 地图状态改变结束时调用
         *
         * @param animationType the ctrl type
         */
        void onCameraChangeFinish(int animationType);
    }

    /**
     * 地图Poi标注点击事件监听
     */
    public interface OnMarkerClickListener {
        /**
         * fireOverlayClick calls this for the first hit overlay when it is a Marker, but it
         * ignores the return value; the overlay listener is still consulted afterwards.
         */
        boolean onMarkerClick(Marker marker);
    }

    /**
     * 覆盖物点击事件监听
     */
    public interface OnOverlayClickListener {
        /**
         * Gets every registered overlay that was hit, in the engine's order. Returning true stops
         * the first overlay's own onClick.
         */
        boolean onOverlayClick(List<Overlay> overlays);
    }

    /**
     * 开发者需要自己加载地图资源时，回调此接口
     */
    public interface OnMapResourceSetupCallback {
        /**
         * 开发者需要自己加载地图资源时，回调此接口
         *
         * @return 返回图片的byte数组
         * @paran path 图片名称
         */
        byte[] toLoadImage(String path);

        /**
         * 开发者需要自己加载地图资源时，回调此接口
         *
         * @return 返回byte的数组
         * @paran key 键
         * @paran name 名称
         */
        byte[] toLoadImage(String key, String name, String type);

        /**
         * 设置定制地图的属性标签
         *
         * @paran id 键
         * @paran styleName 样式名称
         */
        HashMap<String, String> toSetupCustomStyle(int id, String styleName, HashMap<String, String> attrs);
    }

    /**
     * 监听地图移动拖拽事件，地图缩放事件
     */
    public interface OnMapMultiTouchListener {
        /**
         * onMapMultiTouch drops the location mode to NORMAL before calling this, and requests a
         * render after it returns.
         */
        void onMapMultiTouch(int touchType, int touchCount, float lng, float lat, float zoom);
    }

    /**
     * MapView 地图绘制时回调
     */
    public interface OnMapDrawFrameCallback {
        //在OpenGL ES 的子线程中回调(回调时不允许在此接口中做UI操作)
        //此回调函数的参数，gl:gl 上下文，target:地图对应的经纬度、缩放等级、俯仰角等地图状态参数
        void onMapDrawFrame(GL10 gl, CameraPosition target);
    }

    /**
     * 覆盖物拖动监听
     */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /**
     * 地图截屏监听
     */
    public interface OnMapSnapshotListener {
        /**
         * 获取当前帧地图图片的回调
         */
        void onMapSnapshot(Bitmap bitmap);
    }

    /**
     * 地图截屏内容监听
     */
    public interface OnMapRectSnapshotListener {
        /**
         * The Bitmap is built by onMapRectSnapshot from the engine's raw pixel buffer.
         */
        void onMapRectSnapshot(Bitmap bitmap);
    }


    /**
     * 设置地图状态监听
     */
    public final void setOnMapStatusChangeListener(OnCameraChangeListener listener) {
        // Read by onCameraChanged and onCameraChangeFinish at the moment each event is delivered.
        cameraChangeListener = listener;
    }

    /**
     * 设置地图点击事件监听
     */
    public final void setOnMapClickListener(OnMapClickListener listener) {
        // This one listener serves plain clicks, POI clicks and DTI point clicks. With no listener
        // set, all three deliveries return early.
        clickListener = listener;
    }

    /**
     * 设置地图初始化完成监听
     */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        // The listener is stored on whichever rendering view exists, so the view fires it, not
        // this class.
        if (textureView != null) {
            textureView.loadedListener = listener;
        } else {
            glSurfaceView.loadedListener = listener;
        }
    }

    /**
     * 设置地图双击监听
     */
    public final void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }


    /**
     * 设置地图双指监听
     */
    public final void setOnMapTwoFingleClickListener(OnMapTwoFingleClickListener listener) {
        twoFingerClickListener = listener;
    }

    /**
     * 设置地图长按监听
     */
    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * 设置地图手势滑动监听
     */
    public final void setOnMapScrollListener(OnMapScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * 设置地图触碰监听,一般用于外部手势监听器
     */
    public final void setOnMapTouchListener(OnMapTouchListener listener) {
        if (textureView != null) {
            textureView.touchListener = listener;
        } else {
            glSurfaceView.touchListener = listener;
        }
    }

    /**
     * @param listener 监听地图的定位改变事件
     */
    public final void setOnMyLocationListener(OnMyLocationListener listener) {
        myLocationListener = listener;
    }

    /**
     * @param listener 监听Marker点击事件
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /**
     * @param listener 监听Overlay点击事件
     */
    public final void setOnOverlayClickListener(OnOverlayClickListener listener) {
        this.overlayClickListener = listener;
    }

    /**
     * 设置地图资源开发者自己加载的回调
     */
    public final void setOnMapResourceSetupCallback(OnMapResourceSetupCallback listener) {
        resourceSetupCallback = listener;
    }

    /**
     * 注册地图帧回调,每帧绘制完成后的回调 (OpenGL ES 子线程中回调)(回调时不允许在此接口中做UI操作)
     */
    public final void setOnMapDrawFrameCallback(OnMapDrawFrameCallback listener) {
        // A null listener detaches the frame hook from the view. Any other listener is wrapped in
        // a new helper, which replaces the previous one.
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setOnMapDrawFrameCallback:" + listener);
        }
        if (listener == null) {
            if (textureView != null) {
                textureView.setFrameListener(null);
            } else {
                glSurfaceView.setFrameListener(null);
            }
        } else {
            // The helper holds a reference to this controller and to the callback; the view
            // invokes it once a frame is drawn.
            VideoListRequest.MapDrawFrameHelper helper = new VideoListRequest.MapDrawFrameHelper(MapCtrl.this);
            helper.callback = listener;
            if (textureView != null) {
                textureView.setFrameListener(helper);
            } else {
                glSurfaceView.setFrameListener(helper);
            }
        }
    }

    /**
     * Overlays whose IDs are keys here survive clear(). They are neither removed from the engine
     * nor dropped from overlayMap.
     */
    Map<Integer, Overlay> persistentOverlays = new HashMap<Integer, Overlay>();

    /**
     * Surface-backed controller; textureView stays null, so every view-dependent call goes to
     * glSurfaceView.
     */
    MapCtrl(MapSurfaceView mapView) {
        glSurfaceView = mapView;
    }

    /**
     * Texture-backed controller. Only this variant applies viewport ratios and shifts the view in
     * setViewport.
     */
    MapCtrl(MapTextureView mapView) {
        textureView = mapView;
    }

    /**
     * Asks whichever view exists to draw a new frame. Overlay changes and clicks call this so the
     * result shows without waiting for other input.
     */
    void requestRender() {
        if (textureView != null) {
            textureView.requestRender();
        } else {
            glSurfaceView.requestRender();
        }
    }

    /**
     * 获取地图 UI 状态控制器
     */
    public UiSettings getUiSettings() {
        // Returns null until nativeHandle is set, even though uiSettings is created with the
        // object.
        return nativeHandle == 0 ? null : uiSettings;
    }

    private UiSettings uiSettings = new UiSettings(this);
    /**
     * Starts at all zeros. setMyLocationData replaces the whole object, while onReceiveLocation
     * and onReceiveCompass change its fields in place.
     */
    MyLocationData myLocationData = new MyLocationData(0, 0, 0, 0);


    /**
     * Returns null when no marker exists. Otherwise the marker's stored compass mode integer is
     * used as an index into LocationMode.values(), and no custom marker image is reported back.
     */
    public MyLocationConfiguration getLocationConfigeration() {
        MyLocationConfiguration config = null;
        if (myLocationMarker != null) {
            MyLocationConfiguration.LocationMode mode = MyLocationConfiguration.LocationMode.values()[myLocationMarker
                    .getCompassMode()];
            config = new MyLocationConfiguration(mode, myLocationMarker.isEnableDirection(), null);
        }
        return config;
    }

    /**
     * 获取最近一次定位信息
     */
    public MyLocationData getLocationData() {
        return myLocationData;
    }

    /**
     * @return MyLocationMarker
     * 如果没有被添加到地图上,则返回null
     * 如果已经被添加到地图上,则返回MyLocationMarker
     */
    public MyLocationMarker getMyLocationMarker() {
        return myLocationMarker;
    }

    //我的位置标记
    private MyLocationMarker myLocationMarker;

    /**
     * 设置此地图是否显示我的位置
     */
    public void setMyLocationEnabled(boolean enabled) {
        // Enabling when a marker already exists does nothing. Disabling always goes through, and
        // loads the default asset images even though removal never uses them.
        if ((enabled && myLocationMarker == null) || !enabled) {
            BitmapDescriptor northImage = BitmapDescriptorFactory
                    .fromAsset("app/orientation@2x.png");
            BitmapDescriptor carImage = BitmapDescriptorFactory.fromAsset("app/headup.png");
            setMyLocationEnabled(enabled, northImage, carImage);
        }
    }

    /**
     * When true, location bearings no longer set the marker direction, and compass readings are
     * applied to the marker only, with no camera rotation.
     */
    private boolean detachDirection = false;
    /**
     * Gate for unfollowMyLocationMode. No code in this class changes it, so it stays true.
     */
    private boolean unfollowOnGesture = true;


    /**
     * Ordinal of the last non-NORMAL mode set through setMyLocationMode; refollowMyLocationMode
     * restores it.
     */
    private int lastLocationMode = 0;

    /**
     * Enabling builds the marker from the last known myLocationData and adds it as an overlay, so
     * it needs nativeHandle to get an ID. Disabling removes it from the engine and forgets it.
     * Repeated calls with the same flag make no second marker.
     */
    public void setMyLocationEnabled(boolean enabled, BitmapDescriptor northImage, BitmapDescriptor carImage) {
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setMyLocationEnabled:" + enabled);
        }
        if (enabled) {
            if (myLocationMarker == null) {
                myLocationMarker = new MyLocationMarker();
                // The marker takes latitude before longitude, compass mode 0 and direction display
                // on.
                myLocationMarker.set(myLocationData.latitude, myLocationData.longitude, myLocationData.accuracy, myLocationData.direction, 0, northImage, carImage, true);
                addOverlay(myLocationMarker);
            }
        } else {
            if (myLocationMarker != null) {
                removeOverlay(myLocationMarker);
                myLocationMarker = null;
            }
        }
    }

    /**
     * -1 means no preference. Any other value is zoomed to when FOLLOWING or COMPASS is entered
     * from a mode other than the opposite tracking mode.
     */
    public void setFavoriteScaleLevel(float favoriteScaleLevel) {
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setFavoriteScaleLevel:" + favoriteScaleLevel);
        }
        this.favoriteScaleLevel = favoriteScaleLevel;
    }

    public float getFavoriteScaleLevel() {
        return favoriteScaleLevel;
    }

    /**
     * 设置是否显示标尺
     *
     * @param enabled 是否显示 true：显示
     */
    @Deprecated
    public void setScaleRulerEnabled(boolean enabled, int x, int y, float width) {
        // Forwards to UiSettings and adds a fixed true as the last argument; the call needs
        // getUiSettings() to be non-null.
        getUiSettings().setScaleRulerEnabled(enabled, x, y, width, true);
    }


    /**
     * Camera side of a mode switch; setMyLocationMode has already updated the marker. The same
     * mode returns at once. NORMAL leaves the camera where it is. FOLLOWING recenters north-up.
     * COMPASS recenters with heading rotation and pitch 0. A favorite zoom is applied only when
     * entering from a mode other than the other tracking mode.
     */
    private void updateViewportForCompassMode(int oldMode, int newMode, final int animationTime) {
        if (oldMode == newMode) {
            return;
        }
        // Tells the engine the new mode before any camera animation starts.
        setCompassMode(newMode);

        if (newMode == MyLocationConfiguration.LocationMode.NORMAL.ordinal()) {
            //do nothing
        } else if (newMode == MyLocationConfiguration.LocationMode.FOLLOWING.ordinal()) {
            //不管从那个地图样式切换过来，都是正北朝上
            if (oldMode == MyLocationConfiguration.LocationMode.COMPASS.ordinal()) {
                // Coming from COMPASS, the camera is rotated back to 0 and pitched to 90, which
                // undoes the pitch 0 that COMPASS applied.
                moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, 0, animationTime, false);

                pitchTo(90, animationTime);
            } else {
                moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, 0, animationTime, false);
                if (favoriteScaleLevel != -1) {
                    // Zoom animation is half the move time, with the full time as interpolation
                    // interval. For example, animationTime 1000 gives scaleTo(level, 500, 1000).
                    scaleTo(favoriteScaleLevel, animationTime / 2, animationTime);
                }
            }
        } else if (newMode == MyLocationConfiguration.LocationMode.COMPASS.ordinal()) {
            if (oldMode == MyLocationConfiguration.LocationMode.FOLLOWING.ordinal()) {
                // The camera rotation is the negated heading; a direction of 30 degrees gives a
                // rotation of -30.
                moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, -myLocationData.direction, animationTime, false);
            } else {
                moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, -myLocationData.direction, animationTime, false);
                if (favoriteScaleLevel != -1) {
                    scaleTo(favoriteScaleLevel, animationTime / 2, animationTime);
                }
            }
            pitchTo(0.0F, animationTime);
        }
    }

    /**
     * Guarded so that a mode change before the engine is attached only affects the Java-side
     * marker.
     */
    private void setCompassMode(int mode) {
        if (nativeHandle != 0) {
            MapJNI.setCompassMode(nativeHandle, mode);
        }
    }

    /**
     * 判断地图中的某个点是否处于屏幕内
     */
    public boolean isPtInScreen(double lng, double lat) {
        // False when no engine is attached, before any native query is made.
        return nativeHandle != 0 && MapJNI.isPtInScreen(nativeHandle, lng, lat);
    }

    /**
     * 判断某个点是否在camera的锥体之中
     */
    public boolean isPtInFrustum(double lng, double lat) {
        return nativeHandle != 0 && MapJNI.isPtInFrustum(nativeHandle, lng, lat);
    }

    /**
     * 获取当前镜头范围
     */
    public final MapRectPoint getCameraMapRect() {
        // Fills and returns the shared MapRectPoint.instance. Every caller gets the same object,
        // and the next call overwrites it, so copy the values before keeping them.
        if (nativeHandle == 0) {
            return null;
        }
        MapRectPoint pt = MapRectPoint.instance;
        MapJNI.getCameraMapRect(nativeHandle, pt);
        return pt;
    }

    /**
     * 获取地图当前状态
     */
    public final CameraPosition getCameraPosition() {
        if (nativeHandle == 0) {
            return null;
        }
        // Returns the shared CameraPosition.instance, filled in place, so the next call overwrites
        // values a caller still holds.
        CameraPosition pos = CameraPosition.instance;
        MapJNI.getCameraPosition(nativeHandle, pos);
        return pos;
    }

    /**
     * 根据 MyLocationConfiguration 配置定位图层
     */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration, int animationTime) {
        // Does nothing without a marker. A custom marker replaces the car image. When
        // setMyLocationMode reports no change, nothing has pushed the new image or direction flag
        // yet, so update() is called here instead.
        if (myLocationMarker != null) {
            if (configuration.customMarker != null) {
                myLocationMarker.setCarImage(configuration.customMarker);
            }
            myLocationMarker.setEnableDirection(configuration.enableDirection);
            if (!setMyLocationMode(configuration.locationMode, animationTime)) {
                myLocationMarker.update();
            }
        }
    }

    /**
     * Returns false without a marker or when the mode is unchanged, and then touches neither the
     * marker, the camera nor the listener. Otherwise it sets marker flags, runs the camera
     * transition, records the mode and notifies the listener, in that order.
     */
    public boolean setMyLocationMode(MyLocationConfiguration.LocationMode locationMode, final int animationTime) {
        //返回 true 表示 mode 有更改
        if (myLocationMarker == null) {
            Log.d("MapCtrl", " myLocationMarker is null");
            return false;
        }
        int oldMode = myLocationMarker.getCompassMode();
        int newMode = locationMode.ordinal();
        if (oldMode == newMode) {
            return false;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setMyLocationMode,last:" + MyLocationConfiguration.LocationMode.values()[oldMode] + "=>" +
                    "will:" + MyLocationConfiguration.LocationMode.values()[newMode] + ",animationTime:" + animationTime);
        }
        // The current UI settings decide how the marker's north indicator and accuracy circle look
        // in the new mode. These calls need an attached engine, or getUiSettings() returns null.
        boolean oldShowNorth = getUiSettings().isShowNorth();
        boolean oldShowAccuracy = getUiSettings().isShowAccuracy();
        // COMPASS hides the accuracy circle and, when the marker auto-manages it, shows the north
        // indicator as UiSettings says.
        if (locationMode == MyLocationConfiguration.LocationMode.COMPASS) {
            myLocationMarker.setCompassMode(locationMode.ordinal());
            if (myLocationMarker.isAutoShowNorth()) {
                myLocationMarker.setShowNorth(oldShowNorth);
            }
            myLocationMarker.setShowAccuracyCircle(false);
            myLocationMarker.update();

        } else if (locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            // FOLLOWING shows the accuracy circle as UiSettings says and hides the north
            // indicator; the branch for a NORMAL source and the one for a COMPASS source do the
            // same work.
            if (oldMode == MyLocationConfiguration.LocationMode.NORMAL.ordinal()) {
                myLocationMarker.setCompassMode(locationMode.ordinal());
                if (myLocationMarker.isAutoShowNorth()) {
                    myLocationMarker.setShowNorth(false);
                }
                myLocationMarker.setShowAccuracyCircle(oldShowAccuracy);
                myLocationMarker.update();

            } else if (oldMode == MyLocationConfiguration.LocationMode.COMPASS.ordinal()) {
                myLocationMarker.setCompassMode(locationMode.ordinal());
                if (myLocationMarker.isAutoShowNorth()) {
                    myLocationMarker.setShowNorth(false);
                }
                myLocationMarker.setShowAccuracyCircle(oldShowAccuracy);
                myLocationMarker.update();
            }
        } else if (locationMode == MyLocationConfiguration.LocationMode.NORMAL) {
            //third type: 直接变化
            myLocationMarker.setCompassMode(locationMode.ordinal());
            if (myLocationMarker.isAutoShowNorth()) {
                myLocationMarker.setShowNorth(false);//rule:普通不朝北
            }
            myLocationMarker.setShowAccuracyCircle(oldShowAccuracy);
            myLocationMarker.update();
        }
        // Runs after the marker update and also sends the new mode to the engine through
        // setCompassMode.
        updateViewportForCompassMode(oldMode, newMode, animationTime);
        // NORMAL is not recorded, so lastLocationMode keeps the tracking mode a gesture
        // interrupted.
        if (locationMode != MyLocationConfiguration.LocationMode.NORMAL) {
            lastLocationMode = locationMode.ordinal();
        }
        if (myLocationListener != null) {
            myLocationListener.onMyLocationModeChanged(locationMode);
        }
        return true;
    }

    public MyLocationConfiguration.LocationMode getMyLocationMode() {
        // Without a marker the map reports NORMAL, so callers cannot tell "disabled" apart from
        // "not following".
        if (myLocationMarker == null) {
            return MyLocationConfiguration.LocationMode.NORMAL;
        }
        return MyLocationConfiguration.LocationMode.values()[myLocationMarker.getCompassMode()];
    }

    /**
     * 回到我的位置，并返回当前状态
     *
     * @return MyLocationMode
     */
    public MyLocationConfiguration.LocationMode refollowMyLocationMode(int animationTime) {
        // When tracking is already on, the current mode is returned with no camera move. From
        // NORMAL it restores lastLocationMode, or FOLLOWING when none was recorded. For example,
        // COMPASS, then a drag (NORMAL), then this call gives COMPASS again. Without a marker
        // nothing changes, but the chosen mode is still returned.
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "refollowMyLocationMode:" + animationTime);
        }
        MyLocationConfiguration.LocationMode mode = getMyLocationMode();
        if (mode == MyLocationConfiguration.LocationMode.NORMAL) {
            //有可能上次定位模式为普通
            if (lastLocationMode == MyLocationConfiguration.LocationMode.NORMAL.ordinal()) {
                mode = MyLocationConfiguration.LocationMode.FOLLOWING;
            } else {
                mode = MyLocationConfiguration.LocationMode.values()[lastLocationMode];
            }
            setMyLocationMode(mode, animationTime);
        }
        return mode;
    }

    /**
     * Indexes LocationMode.values() with the stored ordinal, so the value is only as current as
     * the last non-NORMAL setMyLocationMode call.
     */
    public MyLocationConfiguration.LocationMode getLastMyLocationMode() {
        return MyLocationConfiguration.LocationMode.values()[lastLocationMode];
    }

    /**
     * Called by gestures (onMapMove, onMapMultiTouch) and by locateTo and moveToBound, so that a
     * later location fix does not pull the camera back. Zero animation time; when already NORMAL,
     * setMyLocationMode returns without doing anything.
     */
    private void unfollowMyLocationMode() {
        if (unfollowOnGesture) {
            setMyLocationMode(MyLocationConfiguration.LocationMode.NORMAL, 0);
        }
    }


    /**
     * 设置定位数据
     *
     * @param data 定位数据
     */
    public void setMyLocationData(MyLocationData data) {
        // A null argument is ignored. The object is kept by reference, and later onReceiveLocation
        // calls write into it. Unlike onReceiveLocation, this moves the marker but never the
        // camera.
        if (data == null) {
            return;
        }
        myLocationData = data;

        if (myLocationMarker != null) {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "setMyLocationData:" + data);
            }
            // Passes the new position, accuracy and direction, and keeps the marker's current
            // mode, images and direction flag.
            myLocationMarker.set(data.latitude, data.longitude, data.accuracy, data.direction, myLocationMarker.getCompassMode(), myLocationMarker.getNorthImage(), myLocationMarker.getCarImage(), myLocationMarker.isEnableDirection());
            myLocationMarker.update();
        }
    }

    /**
     * 更新我的位置指引线
     */
    public int setMyLocationGuideLine(boolean active, double toPosLat, double toPosLng) {
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setMyLocationGuideLine:" + active + ",lat:" + toPosLat + ",lng" + toPosLng);
        }
        // Returns 0 without a marker, before any native call.
        if (myLocationMarker == null) {
            return 0;
        }

        myLocationMarker.setGuideLine(active, toPosLat, toPosLng);

        // The Java arguments come latitude first, but the engine call takes longitude before
        // latitude. The return value comes straight from the engine.
        return MapJNI.updateMylocationGuideLine(nativeHandle, myLocationMarker.overlayID, active, toPosLng, toPosLat);
    }

    /**
     * 返回此地图是否显示实时路况图层
     */
    @Deprecated
    public boolean isTrafficEnabled() {
        // These deprecated wrappers forward to UiSettings, so they need an attached engine.
        return getUiSettings().isTrafficStateEnabled();
    }

    @Deprecated
    public void setBuildingsEnabled(boolean buildingsEnabled) {
        getUiSettings().setBuildingsEnabled(buildingsEnabled);
    }

    @Deprecated
    public boolean isBuildingsEnabled() {
        return getUiSettings().isBuildingsEnabled();
    }

    /**
     * 设置是否显示城市实时交通信息
     */
    @Deprecated
    public void setTrafficEnabled(boolean enabled) {
        getUiSettings().setTrafficStateEnabled(enabled);
    }

    /**
     * 设置地图比例尺级别
     *
     * @param startLevel 开始值，最小级别为 MapCtrl.MinScaleLevel
     * @param endLevel   结束值，最大级别为 MapCtrl.MaxScaleLevel
     */
    public void setMapScaleLimit(int startLevel, int endLevel) {
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setMapScaleLimit:" + startLevel + "-" + endLevel);
        }
        // Sent with no nativeHandle guard, unlike zoomIn and scaleTo.
        MapJNI.setMapScaleLimit(nativeHandle, startLevel, endLevel);
    }

    /**
     * 放大地图一个级别
     */
    public void zoomIn() {
        // One level per call; the engine decides the limits set by setMapScaleLimit.
        if (nativeHandle != 0) {
            MapJNI.nativeZoomIn(nativeHandle);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "zoomIn");
            }
        }
    }

    /**
     * 缩小地图一个级别
     */
    public void zoomOut() {
        if (nativeHandle != 0) {
            MapJNI.nativeZoomOut(nativeHandle);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "zoomOut");
            }
        }
    }


    /**
     * Shorthand with interpolation interval 0.
     */
    public void scaleTo(float level, int animationTime) {
        scaleTo(level, animationTime, 0);
    }

    /**
     * 缩小或放大地图至某个级别
     *
     * @param level         need scale to level
     * @param animationTime
     * @param duration      插值时间间隔 ms
     */
    public void scaleTo(float level, int animationTime, int duration) {
        // Logged only after the engine call, and only when a handle exists.
        if (nativeHandle != 0) {
            MapJNI.scaleTo(nativeHandle, level, animationTime, duration);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "scaleTo, scaleLevel:" + level + ",time:" + animationTime);
            }
        }
    }

    /**
     * @param x x偏移多少像素
     * @param y y偏移多少像素
     */
    public void scrollBy(int x, int y) {
        // Pixel offsets go straight to the engine; this does not change the location mode.
        if (nativeHandle != 0) {
            MapJNI.offset(nativeHandle, x, y);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "scrollBy, offsetX:" + x + ",offsetY:" + y);
            }
        }
    }

    /**
     * 旋转或平移地图至某角度
     *
     * @param oppositeRotation but not CCW
     */
    public void rotateTo(int pivotx, int pivoty, float oppositeRotation, int animationTime) {
        // Rotates about the given screen pivot instead of the camera center.
        if (nativeHandle != 0) {
            MapJNI.rotateTo(nativeHandle, pivotx, pivoty, oppositeRotation, animationTime);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "rotateTo, angle:" + oppositeRotation + ",time:" + animationTime);
            }
        }
    }

    /**
     * 旋转到某个角度 (顺时针)
     *
     * @param oppositeRotation but not CCW
     */
    public void rotateTo(float oppositeRotation, int animationTime) {
        // The trailing false differs from moveAndRotateTo, which passes true for the same call.
        if (nativeHandle != 0) {
            MapJNI.rotateToCamera(nativeHandle, oppositeRotation, animationTime, false);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "rotateToCamera, angle:" + oppositeRotation + ",time:" + animationTime);
            }
        }
    }

    /**
     * @param lng           经度坐标
     * @param lat           纬度坐标
     * @param offsetX       绕点移动的坐标偏移
     * @param offsetY       绕点移动的坐标偏移
     * @param animationTime 动画时间
     */
    public void anchorTo(double lng, double lat, int offsetX, int offsetY, final int animationTime) {
        // Same engine move as moveTo, but the last two arguments carry the pixel offset instead of
        // -1. It does not unfollow the location mode.
        if (nativeHandle != 0) {
            MapJNI.moveTo(nativeHandle, lng, lat, animationTime, -1, offsetX, offsetY);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "anchorTo, lon:" + lng + ",lat:" + lat);
            }
        }
    }

    /**
     * Rotation is started before the move and both share one duration. isAuto is only logged. Mode
     * transitions pass false, and location or compass updates pass true.
     */
    private void moveAndRotateTo(double lng, double lat, float rotate, final int animationTime, boolean isAuto) {
        if (nativeHandle != 0) {
            MapJNI.rotateToCamera(nativeHandle, rotate, animationTime, true);
            MapJNI.moveTo(nativeHandle, lng, lat, animationTime, -1, -1, -1);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "locateTo, lon:" + lng + ",lat:" + lat + ",azimuth:" + rotate + ",isAuto:" + isAuto + ",time:" + animationTime);
            }
        }
    }

    /**
     * @param lng           经度坐标
     * @param lat           纬度坐标
     * @param animationTime 代表移动时间
     */
    public void moveTo(double lng, double lat, int animationTime) {
        // Unlike locateTo this keeps the location mode. In FOLLOWING or COMPASS, the next unpaused
        // location fix moves the camera back to the user.
        if (nativeHandle != 0) {
            MapJNI.moveTo(nativeHandle, lng, lat, animationTime, -1, -1, -1);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "moveTo, lon:" + lng + ",lat:" + lat + ",time:" + animationTime);
            }
        }
    }

    /**
     * @param lng           经度坐标
     * @param lat           纬度坐标
     * @param animationTime 代表移动时间
     */
    public void locateTo(double lng, double lat, final int animationTime) {
        // Unfollows first so tracking does not undo the move, then recenters with rotation 0.
        unfollowMyLocationMode();//对此方法加unfollow
        moveAndRotateTo(lng, lat, 0, animationTime, false);
    }

    /**
     * A static engine call that needs no handle; it works before the map is attached.
     */
    public double getDistance(double lng0, double lat0, double lng1, double lat1) {
        return MapJNI.getDistance(lng0, lat0, lng1, lat1);
    }

    /**
     * @param x             0.0~ 1.0
     * @param y             0.0~ 1.0
     * @param animationTime 动画时间,毫秒
     *                      调整地图正中心的位置，x,y的取值为相对于地图尺寸的百分比
     */
    public void setCameraOffset(float x, float y, final int animationTime) {
        // x and y are fractions of the map size. With a texture view, the horizontal part is done
        // by shifting the view: the ratio becomes 1 - (1 - x) * 2 and the engine gets x = 0.5. For
        // example, x = 0.75 gives ratio 0.5 and a view shifted by half its width; x = 0.25 gives
        // -0.5. The vertical viewport ratio is reset to 0, and y goes to the engine unchanged.
        if (nativeHandle != 0) {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "setCameraOffset, x:" + x + ",y:" + y + ",time:" + animationTime);
            }
            if (this.textureView != null) {
                setViewport(1.0f - (1.0f - x) * 2, 0.0f);
                x = 0.5f;
            }
            MapJNI.setCameraOffset(nativeHandle, x, y, animationTime);
        }
    }

    /**
     * 返回中心的偏移位置
     *
     * @return 返回 MapCameraOffset{x,y}
     */
    public MapRectPoint.MapCameraOffset getCameraOffset() {
        // A new object on each call; without a handle it is returned as constructed.
        MapRectPoint.MapCameraOffset offset = new MapRectPoint.MapCameraOffset();
        if (nativeHandle != 0) {
            MapJNI.getCameraOffset(nativeHandle, offset);
        }
        return offset;
    }

    /**
     * Truncated to whole pixels; always 0 for the surface view. Overlay screen positions subtract
     * this so they stay fixed on screen while the view is shifted.
     */
    int getViewportOffsetX() {
        return textureView == null ? 0 : (int) (textureView.getSurfaceWidth() * viewportOffsetXRatio);
    }

    int getViewportOffsetY() {
        return textureView == null ? 0 : (int) (textureView.getSurfaceHeight() * viewportOffsetYRatio);
    }

    /**
     * 设置事件偏移
     *
     * @param y 偏移值，任意值
     */
    public void setEventOffset(int y) {
        // Only the surface view takes an event offset; on a texture view this does nothing.
        if (glSurfaceView != null) {
            glSurfaceView.setViewportOffset(0, y);
        }
    }

    public View getSurfaceView() {
        return textureView != null ? textureView : glSurfaceView;
    }

    /**
     * Applies the stored ratios again, so the view shift and native viewport match the surface's
     * current size.
     */
    void updateViewport() {
        setViewport(viewportOffsetXRatio, viewportOffsetYRatio);
    }


    /**
     * The view is moved by the pixel offset, and the native viewport is set to the surface size
     * minus that offset, starting at 0. For example, width 1080 with ratio 0.5 gives dx 540 and w
     * 540. A zero width or height returns after moving the view but before telling the engine.
     */
    private void setViewport(float xRatio1, float yRatio1) {
        this.viewportOffsetXRatio = xRatio1;
        this.viewportOffsetYRatio = yRatio1;
        if (textureView != null) {
            int dx = getViewportOffsetX();
            int dy = getViewportOffsetY();
            View view = getSurfaceView();
            view.setX(dx);
            view.setY(dy);
            int w = textureView.getSurfaceWidth() - dx;
            int h = textureView.getSurfaceHeight() - dy;
            if (w == 0 || h == 0) {
                return;
            }
            if (QHAppFactory.debug) {
                Log.d("GLTextureView", "doSetViewport," +
                        "x=" + dx +
                        ",y=" + dy +
                        ",w=" + w +
                        ",h=" + h
                );
            }
            // 视图已通过 setX/setY 偏移,视窗起点固定为 0
            MapJNI.nativeSetViewport(nativeHandle, 0, 0, w, h);
            // Fixed-position widgets are placed again because their coordinates depend on the
            // viewport offset.
            getUiSettings().updateWidgetPosition();
        }
    }

    /**
     * 获取地图的投影类
     */
    public final Projection getProjection() {
        // Null until the engine is attached; the Projection is created up front and reused.
        return nativeHandle == 0 ? null : projection;
    }

    private Projection projection = new Projection(this);

    /**
     * 地图平移到某个角度
     */
    public void pitchTo(float pitch, int animationTime) {
        // Sent with no handle guard, and it does not unfollow the location mode.
        MapJNI.pitchTo(nativeHandle, pitch, animationTime);
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "pitchTo, pitch:" + pitch + ",time:" + animationTime);
        }
    }

    /**
     * @param bounds        代表要显示的范围
     * @param animationTime 毫秒 time表示移动时的插值
     */
    public void moveToBound(LatLngBounds bounds, int animationTime) {
        // A null bounds is ignored; this route does not check nativeHandle itself, but the
        // five-value overload does.
        if (bounds != null) {
            this.moveToBound(bounds.southwestLng(), bounds.southwestLat(), bounds.northeastLng(), bounds.northeastLat(), animationTime);
        }
    }

    /**
     * @param bounds 代表要显示的范围
     *               <p/>
     *               地图所要显示的范围 然后左右上下个扩展一定距离（像素）
     */
    public void moveToBound(LatLngBounds bounds, int left, int right, int top, int bottom) {
        // Needs non-null bounds; the pixel margins are turned into map units in the private
        // overload.
        moveToBound(bounds.southwestLng(), bounds.southwestLat(), bounds.northeastLng(), bounds.northeastLat(), left, right, top, bottom);
    }

    /**
     * Margins are converted to degrees with one scale, the larger of degrees-per-pixel across
     * width and height. For example, 0.8 degrees of longitude over 800 free pixels gives 0.001 and
     * 0.6 degrees of latitude over 1200 gives 0.0005; 0.001 is used, so a 100 px margin adds 0.1
     * degrees. Boxes that are empty or inverted, and margins that use up the whole view, are
     * logged and dropped.
     */
    private void moveToBound(double swLng, double swLat, double neLng, double neLat, int left, int right, int top, int bottom) {

        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "moveToBound padding screen:" + swLng + "," + swLat + "," + neLng + "," + neLat + ";to:" + left + "," + right + "," + top + "," + bottom);
        }
        double swnelongitude = neLng - swLng;
        double swnelatitude = neLat - swLat;
        // Uses the view's laid-out size; before layout both are 0, so any positive margin makes
        // padw or padh non-positive and the call is dropped.
        int width = getSurfaceView().getWidth();
        int height = getSurfaceView().getHeight();

        int padw = width - left - right;
        int padh = height - top - bottom;
        if (swnelatitude <= 0 || swnelongitude <= 0 || padw <= 0 || padh <= 0) {
            Log.d("MapCtrl", "moveBountTo error:" + swLng + "," + swLat + "," + neLng + "," + neLat + ";to:" + left + "," + right + "," + top + "," + bottom);
            return;
        }
        double w = Math.max(swnelongitude / padw, swnelatitude / padh);
        double paddingleft = left * w;
        double paddingright = right * w;
        double paddingtop = top * w;
        double paddingbottom = bottom * w;

        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "moveToBound padding world:" + paddingleft + "," + paddingright + "," + paddingtop + "," + paddingbottom + "; screen:" + width + "," + height);
        }
        // The widened box is applied with no animation.
        this.moveToBound(swLng - paddingleft, swLat - paddingbottom, neLng + paddingright, neLat + paddingtop, 0);
    }

    /**
     * @param swLng         代表要显示的范围的西南角点的经度坐标
     * @param swLat         代表要显示的范围的西南角点的纬度坐标
     * @param neLng         代表要显示的范围的东北角点的经度坐标
     * @param neLat         代表要显示的范围的东北角点的纬度坐标
     * @param animationTime 毫秒 time表示移动时的插值
     */
    public void moveToBound(double swLng, double swLat, double neLng, double neLat, final int animationTime) {
        if (nativeHandle != 0) {
            // Showing bounds counts as leaving the user's position, so tracking stops first.
            unfollowMyLocationMode();//对此方法加unfollow
            // The engine takes west, north, east, south, hence the swapped latitude order.
            MapJNI.moveToBound(nativeHandle, swLng, neLat, neLng, swLat, animationTime);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "moveToBound, " + swLng + "," + neLat + "," + neLng + "," + swLat
                        + ",time:"
                        + animationTime);
            }
        }
    }

    /**
     * @param delayMS 动画所执行的时间
     * @param update  地图状态的更新
     */
    public void animateCamera(CameraUpdate update, long delayMS) {
        // Applies whatever the update sets, in order: target move, pixel offset, zoom, bounds.
        // Zoom values are cast to int, so 14.8 becomes 14. A bounds move also unfollows the
        // location mode.
        if (nativeHandle != 0) {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "animateCamera:" + update + "-" + delayMS);
            }
            if (update.target != null) {
                MapJNI.moveTo(nativeHandle, update.target.longitude, update.target.latitude, (int) delayMS, -1, -1, -1);
            }
            if (update.offsetX != null && update.offsetY != null) {
                MapJNI.offset(nativeHandle, update.offsetX, update.offsetY);
            }
            if (update.zoomDelta != -1) {
                // A zoom delta is written into update.zoom, which changes the caller's
                // CameraUpdate. For example, current zoom 12 with delta 2 gives 14.
                update.zoom = getCameraPosition().zoom + update.zoomDelta;
            }
            if (update.zoom != -1) {
                MapJNI.scaleTo(nativeHandle, (int) update.zoom, (int) delayMS, 0);
            }
            if (update.bounds != null) {
                moveToBound(update.bounds, (int) delayMS);
            }
        }
    }

    /**
     * Default duration is 300 ms.
     */
    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 300);
    }

    /**
     * Each update* helper splits colors into 0-255 channels with Color.red/green/blue/alpha, sends
     * the overlay's current ID (0 for a new one), and returns the engine's ID. For example,
     * 0x80FF0000 becomes r 255, g 0, b 0, a 128.
     */
    private int updateAirLine(AirLine polyline) {
        int color = polyline.getColor();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        return MapJNI.updateAirLine(nativeHandle, polyline.overlayID, polyline.isVisible(), polyline.getzIndex(), polyline.getPosLng(), polyline.getPosLat(), r, g, b, a, polyline.getWidth());
    }

    /**
     * Sends the full point list and line options each time; there is no partial update.
     */
    private int updatePolyline(Polyline polyline) {
        int color = polyline.getColor();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        return MapJNI.updatePolyline(nativeHandle, polyline.overlayID, polyline.isVisible(), polyline.getzIndex(),
                polyline.getPoints(), r, g, b, a, polyline.getWidth(), polyline.isAutoWidth(),
                polyline.isShowArrow(),
                polyline.isDashLine(), polyline.getDashLen(),
                polyline.getGapLen());
    }

    /**
     * Fill and stroke colors are split into separate channel sets.
     */
    private int updatePolygon(Polygon polygon) {
        int color = polygon.getFillColor();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        int color2 = polygon.getStrokeColor();
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);
        int a2 = Color.alpha(color2);
        return MapJNI.updatePolygon(nativeHandle, polygon.overlayID, polygon.isVisible(), polygon.getzIndex(),
                polygon.getPoints(), r, g, b, a, r2, g2, b2, a2, polygon.getStrokeWidth());
    }

    /**
     * Center and radius are sent with fill and stroke colors, just as for polygons.
     */
    private int updateCircle(Circle circle) {
        int color = circle.getFillColor();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        int color2 = circle.getStrokeColor();
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);
        int a2 = Color.alpha(color2);
        return MapJNI.updateCircle(nativeHandle, circle.overlayID, circle.isVisible(), circle.getzIndex(),
                circle.getCenterLng(), circle.getCenterLat(), circle.getRadius(), r, g, b, a, r2, g2, b2, a2,
                circle.getStrokeWidth());
    }

    /**
     * Handles every MapOverlay. The icon is optional; without one, the image name and bitmap stay
     * null. The screen position subtracts the viewport offset because the native viewport starts
     * at the shifted view origin. The four values after the position, and the one after them, are
     * fixed literals.
     */
    private int updateScaleRuler(MapOverlay mo) {
        Bitmap bitmap = null;
        String imageName = null;
        boolean autoDpi = false;
        if (mo.getIcon() != null) {
            imageName = mo.getIcon().getImagePath();
            bitmap = mo.getIcon().getBitmap();
            autoDpi = mo.getIcon().getAutoDpi();
        }
        return MapJNI.updateScaleRuler(nativeHandle, mo.overlayID, mo.isVisible(), mo.getzIndex(), mo.getIndex() - getViewportOffsetX(),
                mo.getStyle() - getViewportOffsetY(), 0, 0, 0, 255, 12,
                imageName, bitmap, autoDpi, mo.getRotation(),
                mo.isVisible2());
    }

    /**
     * Without an image, nothing is sent and 0 is returned. With one, the screen position is
     * corrected by the viewport offset, as in updateScaleRuler.
     */
    private int updateCompass(Compass compass) {
        int result = 0;
        if (compass.getImage() != null) {
            String imageName = compass.getImage().getImagePath();
            Bitmap bitmap = compass.getImage().getBitmap();
            boolean autoDpi = compass.getImage().getAutoDpi();
            return MapJNI.updateCompass(nativeHandle, compass.overlayID, compass.isVisible(), compass.getzIndex(), compass.getX() - getViewportOffsetX(), compass.getY() - getViewportOffsetY(), 0, 0,
                    0, 255, 12,
                    imageName, bitmap, autoDpi);
        }
        return result;
    }


    /**
     * Position and text are passed as stored, without a viewport offset correction.
     */
    private int updateRoadSign(RoadSign roadSign) {
        return MapJNI.updateRoadSign(nativeHandle, roadSign.overlayID, roadSign.isVisible(), roadSign.getzIndex(),
                roadSign.getX(), roadSign.getY(), roadSign.getText());
    }

    private int updateRticLine(RticLine path) {
        int overlayId;

        // The shapes-changed flag goes with the geometry, so the engine can tell whether the shape
        // changed.
        overlayId = MapJNI.updateRticLine(nativeHandle, path.overlayID, path.isVisible(), path.getMinShowlevel(),
                path.getzIndex(), path.getPoints(), path.getColors(), path.getWidth(), path.isAutoWidth(),
                path.isShapesChanged());
        //形状已提交,清除变更标记
        path.setShapesChanged(false);
        // The flag was cleared just before this, so the next update reports unchanged shapes
        // unless the caller sets it again.
        return overlayId;
    }

    /**
     * Returns 0 and sends nothing unless both images exist. Image paths go out on every call,
     * while bitmaps are uploaded only when imageChanged is set and both bitmaps exist; the car
     * image's autoDpi is used for both.
     */
    private int updateMyLocation(MyLocationMarker overlay) {
        int overlayId = 0;
        if (overlay.getNorthImage() != null && overlay.getCarImage() != null) {
            overlayId = MapJNI.updateMylocation(nativeHandle, overlay.overlayID, overlay.isVisible(), overlay.getPosLng(), overlay.getPosLat(),
                    overlay.getAcc(), overlay.getAzimuth(), overlay.getCompassMode(),
                    overlay.getNorthImage().getImagePath(), overlay.getCarImage().getImagePath(),
                    overlay.isEnableDirection(), overlay.isShowArrow(), overlay.isShowNorth(), overlay.isShowAccuracyCircle());
            if (overlay.imageChanged
                    && overlay.getNorthImage().getBitmap() != null
                    && overlay.getCarImage().getBitmap() != null) {
                boolean autoDpi = overlay.getCarImage().getAutoDpi();
                overlayId = MapJNI.updateMylocationBitmap(nativeHandle, overlayId,
                        overlay.getNorthImage().getBitmap(), autoDpi,
                        overlay.getCarImage().getBitmap(), autoDpi);
                // Cleared only after a bitmap upload, so missing bitmaps leave the flag set for
                // the next update.
                overlay.imageChanged = false;
            }
        }
        return overlayId;
    }

    /**
     * @param overlay 更新我的位置标记点属性,不处理位图icon,(位图icon的更新交给updateMyLocation)
     */
    private boolean updateMyLocationPosition(MyLocationMarker overlay) {
        return MapJNI.updateMylocationPosition(nativeHandle, overlay.overlayID, overlay.getPosLng(),
                overlay.getPosLat(), overlay.getAcc(), overlay.getAzimuth(), overlay.getCompassMode(), overlay.isShowNorth(),
                overlay.isShowAccuracyCircle(), overlay.getDirection(), overlay.isEnableDirection(), overlay.isShowArc(),
                overlay.getRadius()
        ) != 0;
    }

    /**
     * A bitmap icon uses the bitmap call and clears iconChanged. A path-only icon uses the path
     * call. An icon with neither sends nothing, and the method returns 0. getIcon() must not be
     * null.
     */
    private int updateMarker(Marker marker) {
        int retid = 0;
        if (marker.getIcon().getBitmap() != null) {
            retid = MapJNI.updateMarkerBitmap(nativeHandle, marker.overlayID, marker.isVisible(),
                    marker.getMinShowlevel(), marker.getMaxShowlevel(), marker.getzIndex(),
                    marker.dirty, marker.getPosLng(), marker.getPosLat(),
                    marker.getIcon().getImagePath(), marker.getIcon().getBitmap(),
                    marker.iconChanged, marker.getIcon().getAutoDpi(), marker.getAnchorX(), marker.getAnchorY(),
                    marker.getLevelScale(),
                    marker.getTitle(), marker.isCollisionEnable(), marker.getTouchSize(), marker.getWeight(), marker.isShowImage()
            );

            marker.iconChanged = false;
        } else if (marker.getIcon().getImagePath() != null) {
            retid = MapJNI.updateMarker(nativeHandle, marker.overlayID, marker.isVisible(),
                    marker.getMinShowlevel(), marker.getMaxShowlevel(), marker.getzIndex(),
                    marker.dirty, marker.getPosLng(), marker.getPosLat(),
                    marker.getIcon().getImagePath(),
                    marker.getAnchorX(), marker.getAnchorY(),
                    marker.getLevelScale(),
                    marker.getTitle(), marker.isCollisionEnable(), marker.getTouchSize(), marker.getWeight(), marker.isShowImage());
        }
        // Label styling is sent only when labelDirty is set, using the ID just returned, so a
        // marker that got no ID sends its label to ID 0.
        if (marker.labelDirty) {
            int textColor = marker.getTextColor();
            int r = Color.red(textColor);
            int g = Color.green(textColor);
            int b = Color.blue(textColor);
            int a = Color.alpha(textColor);

            int textOutlineColor = marker.getTextOutlineColor();
            int r2 = Color.red(textOutlineColor);
            int g2 = Color.green(textOutlineColor);
            int b2 = Color.blue(textOutlineColor);
            int a2 = Color.alpha(textOutlineColor);
            MapJNI.updateMarkerText(nativeHandle, retid, marker.getTextAnchorX(),
                    marker.getTextAnchorY(), r, g, b, a, marker.getFontSize(), r2, g2, b2, a2, marker.getLabelMode(), marker.getLabelWeight());
            marker.labelDirty = false;
        }
        // dirty was passed to the engine above and is reset so the next update reports a clean
        // marker unless something changes.
        marker.dirty = false;
        return retid;
    }

    /**
     * A null style is skipped. A HighLightLineStyle with both left and right styles sends three
     * width/color sets; any other style sends one. iType names the traffic category that the style
     * applies to.
     */
    private void setRouteLineStyle(Polyline.LineStyle style, int overlayID, int iType) {

        if (style != null) {
            boolean highlightLineStyle = false;
            RouteLine.HighLightLineStyle hls = null;
            if (style instanceof RouteLine.HighLightLineStyle) {
                hls = (RouteLine.HighLightLineStyle) style;
                if (hls.left != null && hls.right != null) {
                    highlightLineStyle = true;
                }
            }
            Polyline.LineStyle style1 = style;
            int width = style1.width;
            int color = style1.color;
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int a = Color.alpha(color);
            if (highlightLineStyle) {
                Polyline.LineStyle leftStyle = hls.left;
                int width2 = leftStyle.width;
                int color2 = leftStyle.color;
                int r2 = Color.red(color2);
                int g2 = Color.green(color2);
                int b2 = Color.blue(color2);
                int a2 = Color.alpha(color2);
                Polyline.LineStyle rightStyle = hls.right;
                int width3 = rightStyle.width;
                int color3 = rightStyle.color;
                int r3 = Color.red(color3);
                int g3 = Color.green(color3);
                int b3 = Color.blue(color3);
                int a3 = Color.alpha(color3);
                MapJNI.setHighLightLineStyle(nativeHandle, overlayID, iType, width,
                        r, g, b, a,
                        width2, r2, g2, b2, a2,
                        width3, r3, g3, b3, a3
                );
            } else {
                MapJNI.setLineStyle(nativeHandle, overlayID, iType, width, r, g, b, a);
            }
        }
    }

    /**
     * A route with ID 0 is created from its sender and route ID; the guide line is sent right
     * after creation, before the check that creation worked. A route with an ID only gets its
     * state update. Styles for categories 0-3 are sent again on every call when the route has an
     * ID.
     */
    private int updateRouteLine(RouteLine line) {
        int overlayID = line.overlayID;
        if (overlayID == 0) {
            overlayID = MapJNI.nativeAddOverlayRoute(nativeHandle, line.getSender(), line.getRouteID());

            if (line.getGuideLineStyle() != null) {
                MapJNI.nativeUpdateOverlayRouteGuideLine(nativeHandle, overlayID, line.getGuideLineStyle().isShowGuideline,
                        line.getGuideLineStyle().lon1, line.getGuideLineStyle().lat1, line.getGuideLineStyle().lon2,
                        line.getGuideLineStyle().lat2);
            }
            if (overlayID != 0) {
                MapJNI.nativeUpdateOverlayRoute(nativeHandle, overlayID, line.isVisible(), line.isActive(),
                        line.getCurSegPos(), line.getCurLocation().longitude, line.getCurLocation().latitude, line.getShowGuideArrow(),
                        line.isShowLabel());
            }
        } else {
            MapJNI.nativeUpdateOverlayRoute(nativeHandle, overlayID, line.isVisible(), line.isActive(),
                    line.getCurSegPos(), line.getCurLocation().longitude, line.getCurLocation().latitude, line.getShowGuideArrow(),
                    line.isShowLabel());
        }

        // Creation failed, so no styles are sent and 0 is returned.
        if (overlayID == 0) {
            return 0;
        }

        RouteLine.RouteLineStyle styles = line.getStyle();
        if (styles != null) {
            setRouteLineStyle(styles.getUnknownStyle(), overlayID, 0);
            setRouteLineStyle(styles.getUnblockedStyle(), overlayID, 1);
            setRouteLineStyle(styles.getSlowStyle(), overlayID, 2);
            setRouteLineStyle(styles.getBlockedStyle(), overlayID, 3);
        }
        return overlayID;
    }

    /**
     * 移除一个覆盖物,ID不存在也返回false
     */
    public boolean removeOverlay(Overlay overlay) {
        // The overlay's ID and back-reference are cleared before the native removal, so it can be
        // passed to addOverlay again. The return value is the engine's result, and a render is
        // requested either way.
        int overlayID = overlay.overlayID;
        overlayMap.remove(overlayID);
        overlay.overlayID = 0;
        overlay.mapCtrl = null;
        boolean ret = MapJNI.removeOverlay(nativeHandle, overlayID);
        requestRender();
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "removeOverlay, options:" + overlay);
        }
        return ret;
    }

    /**
     * 覆盖物已添加则更新,否则添加覆盖物
     *
     * @param overlay 要增加或更新的覆盖物
     */
    public void addOrUpdateOverlay(Overlay overlay) {
        // Ignored without an engine. A registered ID goes to the overlay's own update() so it is
        // not re-created; anything else is added.
        if (nativeHandle != 0) {
            if (overlayMap.containsKey(overlay.overlayID)) {
                // 不能用addOverlay, 避免二次update marker,
                overlay.update();
            } else {
                addOverlay(overlay);
            }
        }
    }

    /**
     * Engine overlay ID to Java object. Click hits are resolved through it, and clear() rebuilds
     * it.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Overlay> overlayMap = new HashMap<Integer, Overlay>();


    /**
     * @param overlay 覆盖物
     */
    public Overlay addOverlay(Overlay overlay) {
        // Returns null without an engine and throws when the overlay already has an ID. The
        // instanceof chain is tested in order, so a type that matches several branches goes to the
        // first (RouteLine is tested before Polyline). Unknown types get ID 0 and are still
        // registered.
        if (nativeHandle == 0) {
            return null;
        }
        if (overlay.overlayID != 0) {
            throw new RuntimeException("overlay is already added, please using addOrUpdateOverlay method");
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "addOverlay, options:" + overlay);
        }
        int overlayID = 0;
        if (overlay instanceof Marker) {
            overlayID = updateMarker((Marker) overlay);
        } else if (overlay instanceof MyLocationMarker) {
            overlayID = updateMyLocation((MyLocationMarker) overlay);
        } else if (overlay instanceof RouteLine) {
            overlayID = updateRouteLine((RouteLine) overlay);
        } else if (overlay instanceof Polyline) {
            overlayID = updatePolyline((Polyline) overlay);
        } else if (overlay instanceof Polygon) {
            overlayID = updatePolygon((Polygon) overlay);
        } else if (overlay instanceof Circle) {
            overlayID = updateCircle((Circle) overlay);
        } else if (overlay instanceof MapOverlay) {
            overlayID = updateScaleRuler((MapOverlay) overlay);
        } else if (overlay instanceof Compass) {
            overlayID = updateCompass((Compass) overlay);
        } else if (overlay instanceof RticLine) {
            overlayID = updateRticLine((RticLine) overlay);
        } else if (overlay instanceof RoadSign) {
            overlayID = updateRoadSign((RoadSign) overlay);
        } else if (overlay instanceof AirLine) {
            overlayID = updateAirLine((AirLine) overlay);
        }
        // The overlay keeps its engine ID and a back-reference to this controller until
        // removeOverlay clears both.
        overlay.overlayID = overlayID;
        overlay.mapCtrl = this;
        overlayMap.put(overlayID, overlay);
        requestRender();
        return overlay;
    }

    /**
     * Sends the overlay's current state to its existing ID; the returned ID is not stored. Does
     * nothing without an engine, and unknown types only trigger a render.
     */
    void updateOverlay(Overlay overlay) {
        if (nativeHandle != 0) {
            if (overlay instanceof Marker) {
                updateMarker((Marker) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, Marker options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof MyLocationMarker) {
                updateMyLocation((MyLocationMarker) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, MyLocationMarker options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof RouteLine) {
                updateRouteLine((RouteLine) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, RouteLine options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof Polyline) {
                updatePolyline((Polyline) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, Polyline options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof Polygon) {
                updatePolygon((Polygon) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, Polygon options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof Circle) {
                updateCircle((Circle) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, Circle options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof MapOverlay) {
                updateScaleRuler((MapOverlay) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, ScaleRuler options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof Compass) {
                updateCompass((Compass) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, Compass options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof RticLine) {
                updateRticLine((RticLine) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, RticLine options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof RoadSign) {
                updateRoadSign((RoadSign) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, RoadSign options:" + overlay + "-" + overlay.overlayID);
                }
            } else if (overlay instanceof AirLine) {
                updateAirLine((AirLine) overlay);
                if (QHAppFactory.debug) {
                    Log.d("MapCtrl", "updateOverlay, AirLine options:" + overlay + "-" + overlay.overlayID);
                }
            }
            requestRender();
        }
    }

    /**
     * The engine fills the caller's segment object in place; there is no handle guard.
     */
    public void getRoadSignSegment(int overlayID, RoadSign.RoadSignSegment roadSignSegment) {
        MapJNI.getRoadSignSegment(nativeHandle, overlayID, roadSignSegment);
    }

    public void viewOverlayInScreen(Overlay overlay) {
        // Only registered overlays are considered, and only RouteLine supplies bounds, so other
        // types return without moving.
        if (nativeHandle == 0 || !overlayMap.containsKey(overlay.overlayID)) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "viewOverlayInScreen:" + overlay);
        }
        LatLngBounds bounds = null;
        if (overlay instanceof RouteLine) {
            bounds = ((RouteLine) overlay).getBound();
        }
        if (bounds != null) {
            bounds.clone().scale(1.2, 1.2);
            // A 500 ms move through moveToBound, which also unfollows the location mode.
            moveToBound(bounds, 500);
        }
    }

    /**
     * 清除所有覆盖物
     */
    public void clear() {
        // Every overlay except the my-location marker and persistentOverlays entries is removed
        // from the engine. The map is then rebuilt with only those kept entries. Removed objects
        // keep their overlayID and mapCtrl, unlike after removeOverlay, so addOverlay would throw
        // for them.
        for (Map.Entry<Integer, Overlay> entry : overlayMap.entrySet()) {
            int k = entry.getKey();
            if ((myLocationMarker != null && myLocationMarker.overlayID == k) || persistentOverlays.containsKey(k)) {
                continue;
            }
            MapJNI.removeOverlay(nativeHandle, k);
        }
        overlayMap.clear();
        if (myLocationMarker != null) {
            overlayMap.put(myLocationMarker.overlayID, myLocationMarker);
        }
        for (Map.Entry<Integer, Overlay> persistentOverlay : persistentOverlays.entrySet()) {
            overlayMap.put(persistentOverlay.getKey(), persistentOverlay.getValue());
        }
        // An info window is a child view, not an engine overlay, so it is hidden separately.
        hideInfoWindow();
        requestRender();
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "clear Overlay");
        }
    }


    /**
     * 更新一个标记点的当前位置
     *
     * @param ll 标记点的位置
     */
    public void updateInfoWindow(LatLng ll) {
        // Does nothing unless a window with a view and a position is showing. The new position is
        // stored, and margins are recomputed from the projection plus the window's pixel offset.
        if (infoWindow == null || infoWindow.view == null || infoWindow.position == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "resetInfoWindow:");
        }
        infoWindow.position = ll;
        FrameLayout.LayoutParams pLayoutParams = (FrameLayout.LayoutParams) infoWindow.view.getLayoutParams();
        Point point = getProjection().toScreenLocation(infoWindow.position);
        pLayoutParams.leftMargin = point.x + infoWindow.offsetX;
        pLayoutParams.topMargin = point.y + infoWindow.offsetY;
        infoWindow.view.requestLayout();
    }

    private InfoWindow infoWindow;

    /**
     * Same placement as updateInfoWindow, keeping the stored position; onCameraChanged calls it so
     * the window follows the map.
     */
    private void resetInfoWindow() {
        if (infoWindow == null || infoWindow.view == null || infoWindow.position == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "resetInfoWindow:");
        }
        FrameLayout.LayoutParams pLayoutParams = (FrameLayout.LayoutParams) infoWindow.view.getLayoutParams();
        Point point = getProjection().toScreenLocation(infoWindow.position);
        pLayoutParams.leftMargin = point.x + infoWindow.offsetX;
        pLayoutParams.topMargin = point.y + infoWindow.offsetY;
        infoWindow.view.requestLayout();
    }

    /**
     * 将图layout显示在地图上
     */
    public void showInfoWindow(InfoWindow view) {
        // A null argument is ignored. Any current window is hidden first. A view that still has a
        // parent is removed from mapContainer, then added back with WRAP_CONTENT and margins taken
        // from the projected position plus the pixel offset.
        if (view == null) {
            return;
        }
        if (infoWindow != null) {
            hideInfoWindow();
        }
        infoWindow = view;
        if (view.view.getParent() != null) {
            mapContainer.removeView(view.view);
        }
        FrameLayout.LayoutParams pLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Point point = getProjection().toScreenLocation(infoWindow.position);
        pLayoutParams.leftMargin = point.x + view.offsetX;
        pLayoutParams.topMargin = point.y + view.offsetY;
        mapContainer.addView(view.view, pLayoutParams);
        mapContainer.invalidate();
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "showInfoWindow");
        }
    }

    /**
     * 将该layout从地图上隐藏
     */
    public void hideInfoWindow() {
        // Clearing infoWindow also stops resetInfoWindow from moving the detached view.
        if (infoWindow != null) {
            mapContainer.removeView(infoWindow.view);
            mapContainer.invalidate();
            infoWindow = null;
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "hideInfoWindow");
            }
        }
    }

    /**
     * These listener fields are read when each event is delivered, including inside posted
     * runnables, so changing a listener affects events already posted.
     */
    private OnMarkerClickListener markerClickListener = null;
    private OnOverlayClickListener overlayClickListener = null;
    private OnMapDoubleClickListener doubleClickListener = null;
    private OnMapTwoFingleClickListener twoFingerClickListener = null;
    private OnMapLongClickListener longClickListener = null;
    private OnMapClickListener clickListener = null;
    private OnMyLocationListener myLocationListener = null;
    private OnCameraChangeListener cameraChangeListener = null;
    private OnMapScrollListener scrollListener = null;
    private OnMapMultiTouchListener multiTouchListener = null;
    private OnMapResourceSetupCallback resourceSetupCallback = null;
    private OnMapSnapshotListener snapshotListener = null;
    private OnMapRectSnapshotListener rectSnapshotListener = null;

    /**
     * Called from the engine. The scroll listener runs, then tracking is dropped to NORMAL, on the
     * main thread. Exceptions are caught and printed so they never reach the caller.
     */
    void onMapMove() {
        if (isUiThread()) {
            try {
                if (scrollListener != null) {
                    scrollListener.onMapScroll();
                }
                unfollowMyLocationMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (scrollListener != null) {
                            scrollListener.onMapScroll();
                        }
                        unfollowMyLocationMode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The engine reports that content changed; only a redraw is needed.
     */
    void onMapDirty() {
        requestRender();
    }

    /**
     * Intentionally empty hook for the engine's idle notification.
     */
    void onMapIdle() {

    }

    /**
     * Compares the current thread with the main Looper's thread to decide whether to post.
     */
    private boolean isUiThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * Screen coordinates are not used. The listener is checked before posting, but the runnable
     * reads the field again when it runs.
     */
    void onMapClick(final int screenX, final int screenY, final double lat, final double lng) {
        if (clickListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onMapClick");
        }
        if (isUiThread()) {
            try {
                LatLng latLng = LatLng.make(lng, lat);
                clickListener.onMapClick(latLng);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LatLng latLng = LatLng.make(lng, lat);
                        clickListener.onMapClick(latLng);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same delivery pattern as onMapClick, for the long-press listener.
     */
    void onMapLongPressed(final int screenX, final int screenY, final double lat, final double lng) {
        if (longClickListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onMapLongPressed");
        }
        if (isUiThread()) {
            try {
                LatLng latLng = LatLng.make(lng, lat);
                longClickListener.onMapLongClick(latLng);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LatLng latLng = LatLng.make(lng, lat);
                        longClickListener.onMapLongClick(latLng);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same delivery pattern as onMapClick; mapX and mapY are not used.
     */
    void onMapDoubleClick(final int mapX, final int mapY, final double lat, final double lng) {
        if (doubleClickListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onMapDoubleClick");
        }
        if (isUiThread()) {
            try {
                LatLng latLng = LatLng.make(lng, lat);
                doubleClickListener.onMapDoubleClick(latLng);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LatLng latLng = LatLng.make(lng, lat);
                        doubleClickListener.onMapDoubleClick(latLng);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same delivery pattern as onMapClick, for two-finger taps.
     */
    void onMapTwoFingleClick(final int screenX, final int screenY, final double lat, final double lng) {
        if (twoFingerClickListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onMapTwoFingleClick");
        }
        if (isUiThread()) {
            try {
                LatLng latLng = LatLng.make(lng, lat);
                twoFingerClickListener.onMapTwoFingleClick(latLng);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LatLng latLng = LatLng.make(lng, lat);
                        twoFingerClickListener.onMapTwoFingleClick(latLng);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * IDs that are not registered are dropped; an empty result ends here. Only the first overlay
     * is treated as the target. For example, IDs [5, 9] with only 5 registered give a list holding
     * overlay 5.
     */
    private void fireOverlayClick(int[] overlayIDs) {
        try {
            List<Overlay> overlays = new ArrayList<Overlay>(overlayIDs.length);
            for (int i = 0; i < overlayIDs.length; i++) {
                int overlayId = overlayIDs[i];
                Overlay overlay = overlayMap.get(overlayId);
                if (overlay != null) {
                    overlays.add(overlay);
                }
            }
            if (overlays.isEmpty()) {
                return;
            }
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "onOverlayClick,overlay:" + overlays.get(0));
            }
            Overlay overlay = overlays.get(0);
            if (overlay instanceof Marker) {
                if (this.markerClickListener != null) {
                    markerClickListener.onMarkerClick((Marker) overlay);
                }
            }
            // The overlay's own onClick runs unless an overlay listener exists and returns true.
            if (this.overlayClickListener == null || !overlayClickListener.onOverlayClick(overlays)) {
                overlay.onClick();
            }
            requestRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The engine's ID array is captured and handled on the main thread.
     */
    void onOverlayClick(final int[] overlayIDs) {
        if (isUiThread()) {
            fireOverlayClick(overlayIDs);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireOverlayClick(overlayIDs);
                }
            });
        }
    }


    /**
     * The MapPoi is built before any thread hop so that the posted runnable sees a complete
     * object. The listener's boolean result is ignored here.
     */
    void onPoiClick(final double lon, final double lat, final String name, final int iType,
                    final int uSpecVer, final int uDataVer, final int iDataSrc, final int nTileID, final int nEntityNo) {
        if (clickListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onPoiClick,name:" + name + ",specVer:" + uSpecVer + ",dataVer:" + uDataVer +
                    ",dataSrc:" + iDataSrc + ",tile:" + nTileID + ",entity:" + nEntityNo);
        }
        final MapPoi onPoi = new MapPoi();
        onPoi.position = LatLng.make(lat, lon);
        onPoi.name = name;
        onPoi.styleID = iType;
        onPoi.specVer = uSpecVer;
        onPoi.dataVer = uDataVer;
        onPoi.dataSrc = iDataSrc;
        onPoi.tileId = nTileID;
        onPoi.entityNO = nEntityNo;
        if (isUiThread()) {
            try {
                clickListener.onMapPoiClick(onPoi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        clickListener.onMapPoiClick(onPoi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The raw point fields are passed straight through, on the main thread.
     */
    void onDtiPointClick(final double lon, final double lat, final int kind, final int id, final int type1, final int type2) {
        if (clickListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onDtiPointClick, id:" + id + ",type1:" + type1 + ",type2:" + type2);
        }

        if (isUiThread()) {
            try {
                clickListener.onDtiPointClick(lon, lat, kind, id, type1, type2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        clickListener.onDtiPointClick(lon, lat, kind, id, type1, type2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * animateType carries one of the QACTION_MAP_* values declared in OnCameraChangeListener.
     */
    void onCameraChangeFinish(final int animateType) {
        if (cameraChangeListener == null) {
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onCameraChangeFinish,animationType:" + animateType);
        }
        if (isUiThread()) {
            try {
                this.cameraChangeListener.onCameraChangeFinish(animateType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraChangeListener.onCameraChangeFinish(animateType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The info window is repositioned before the listener runs, so listener code sees it already
     * following the camera.
     */
    void onCameraChanged() {
        if (isUiThread()) {
            try {
                if (infoWindow != null) {
                    resetInfoWindow();
                }
                if (cameraChangeListener != null) {
                    this.cameraChangeListener.onCameraChange();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (infoWindow != null) {
                            resetInfoWindow();
                        }
                        if (cameraChangeListener != null) {
                            cameraChangeListener.onCameraChange();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 资源文件加载器
     */
    private MapResLoader mapResLoader = new MapResLoader();

    /**
     * 可以改写或者替换此资源加载器,用以加载你自己的图片资源
     *
     * @param mapResLoader 新的资源文件加载器
     */
    public void setMapResLoader(MapResLoader mapResLoader) {
        // Replaces the fallback that toLoadResource uses when the callback supplies no data.
        this.mapResLoader = mapResLoader;
    }

    /**
     * @param resName 资源文件名
     * @param type    资源类型
     * @param pkg     要查找资源的包名
     * @return 包含图片数据的二进制数组
     */
    protected byte[] toLoadResource(String resName, String type, String pkg) {
        // Tries the callback first; a null result or an exception falls back to mapResLoader. The
        // entry log is written even when debug logging is off.
        Log.d("MapCtrl", "========== toLoadResource:" + resName + "," + type + "," + pkg);
        try {
            if (resourceSetupCallback != null) {
                byte[] ret = resourceSetupCallback.toLoadImage(resName, type, pkg);
                if (ret != null) {
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] ret = mapResLoader.load(resName, type, pkg);
        if (QHAppFactory.debug) {
            if (ret != null) {
                Log.d("MapCtrl", "load mapres from package:" + pkg + ",resource size:" + ret.length);
            } else {
                Log.w("MapCtrl", "load mapres from package FAIL:" + pkg);
            }
        }
        return ret;
    }

    /**
     * 提供个性化样式的属性值
     *
     * @param type      地图类型
     * @param styleName 地图种类
     * @return
     */
    protected HashMap<String, String> toSetupCustomStyle(int type, String styleName, HashMap<String, String> attrs) {
        // Returns null without a callback or when the callback throws.
        try {
            Log.d("MapCtrl", "========== toSetupCustomStyle: " + type + "," + styleName);
            if (resourceSetupCallback != null) {
                return resourceSetupCallback.toSetupCustomStyle(type, styleName, attrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param resourceName 资源文件名
     * @return 包含图片数据的二进制数组
     * 开发者可以在此自己读取
     */
    protected byte[] toLoadImage(String resourceName) {
        // Unlike toLoadResource, there is no loader fallback: null is returned without a callback
        // or when it fails.
        try {
            Log.d("MapCtrl", "========== toLoadImage:" + resourceName);
            if (resourceSetupCallback != null) {
                return resourceSetupCallback.toLoadImage(resourceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param mapType 地图类型 MapType
     * @param mode    地图模式
     */
    public void changeStyle(String mapType, String mode) {
        // Ignored until the engine is attached.
        if (nativeHandle != 0) {
            MapJNI.changeStyle(nativeHandle, mapType, mode);
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "changeStyle:" + mapType + ",colorMode:" + mode);
            }
        }
    }

    /**
     * Null without an engine; otherwise the engine's bytes are returned as they are.
     */
    public byte[] getStyleImage(int id, int type) {
        return nativeHandle == 0 ? null : MapJNI.getStyleImage(nativeHandle, id, type);
    }

    /**
     * 设置定制地图
     *
     * @param customMap 定制地图ID
     */
    public void setCustomMap(String customMap) {
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setCustomMap:" + customMap);
        }
        // Sent with no handle guard.
        MapJNI.setCustomMap(nativeHandle, customMap);
    }

    /**
     * 清除地图缓存
     */
    public void clearMapCache() {
        // Sent with no handle guard.
        MapJNI.clearMapCache(nativeHandle);
    }

    /**
     * 绑定其他地图引擎实例
     *
     * @param handle 和其他MapCtrl绑定,共享一些内存资源数据
     */
    public void bind(long handle) {
        // Both handles must be non-zero; otherwise the call does nothing.
        if (nativeHandle != 0 && handle != 0) {
            MapJNI.nativeBind(nativeHandle, handle);
        }
    }

    /**
     * 解绑定其他地图引擎实例
     */
    public void unbind(long handle) {
        if (nativeHandle != 0 && handle != 0) {
            MapJNI.nativeUnbind(nativeHandle, handle);
        }
    }

    public boolean isDetachDirection() {
        return detachDirection;
    }

    /**
     * Read by onReceiveLocation and onReceiveCompass on their next calls; the marker is not
     * updated right away.
     */
    public void setDetachDirection(boolean detachDirection) {
        this.detachDirection = detachDirection;
    }


    /**
     * 设置地图多点触控回调监听
     */
    public final void setOnMapMultiTouchListener(OnMapMultiTouchListener listener) {
        multiTouchListener = listener;
    }

    /**
     * Tracking is dropped on every multi-touch event, even without a listener. A render is
     * requested only after a listener has run.
     */
    void onMapMultiTouch(int touchType, int touchCount, float lng, float lat, float zoom) {
        try {
            unfollowMyLocationMode();
            if (multiTouchListener != null) {
                multiTouchListener.onMapMultiTouch(touchType, touchCount, lng, lat, zoom);
                if (textureView != null) {
                    textureView.requestRender();
                } else {
                    glSurfaceView.requestRender();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手动触发地图截屏
     */
    public void takeSnapshot() {
        // The image arrives later through onMapSnapshot; this call has no handle guard.
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "takeSnapshot:");
        }
        MapJNI.takeSnapshot(nativeHandle);
    }

    /**
     * 设置地图截屏监听
     */
    public final void setOnMapSnapshotListener(OnMapSnapshotListener listener) {
        snapshotListener = listener;
    }

    /**
     * 地图截屏回调
     */
    void onMapSnapshot(int width, int height, int channel, byte[] data) {
        // data must hold at least width * height * 4 bytes in RGBA order for copyPixelsFromBuffer;
        // 100 x 50 needs 20000. A shorter buffer throws, and the exception is caught here. channel
        // is not used.
        try {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "onMapSnapshot:");
            }
            if (snapshotListener != null) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                snapshotListener.onMapSnapshot(bitmap);
                if (textureView != null) {
                    textureView.requestRender();
                } else {
                    glSurfaceView.requestRender();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 矩形经纬截屏 (地图显示的中心区域)
     */
    public void takeRectSnapshot(int w, int h, int rotate, int time) {
        // The result arrives through onMapRectSnapshot; cancelRectSnapshot aborts a pending
        // request.
        MapJNI.takeRectSnapshot(nativeHandle, w, h, rotate, time);
    }

    /**
     * 范围截屏
     */
    public void takeRectSnapshot(double minLat, double maxLon, double maxLat, double minLon, int time) {
        // The bounds go to the engine in the order given: minimum latitude, maximum longitude,
        // maximum latitude, minimum longitude.
        MapJNI.takeBundSnapshot(nativeHandle, minLat, maxLon, maxLat, minLon, time);
    }

    /**
     * 取消
     */
    public void cancelRectSnapshot() {
        // Sent with no handle guard.
        MapJNI.cancelRectSnapshot(nativeHandle);
    }

    /**
     * 设置地图截屏监听
     */
    public final void setOnMapRectSnapshotListener(OnMapRectSnapshotListener listener) {
        rectSnapshotListener = listener;
    }

    /**
     * 地图截屏回调
     */
    void onMapRectSnapshot(int width, int height, int channel, byte[] data) {
        // Builds the Bitmap the same way as onMapSnapshot, and has the same buffer size rule.
        try {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "onMapRectSnapshot:");
            }
            if (rectSnapshotListener != null) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                rectSnapshotListener.onMapRectSnapshot(bitmap);
                if (textureView != null) {
                    textureView.requestRender();
                } else {
                    glSurfaceView.requestRender();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bearing is trusted while navigating, or for a GPS fix faster than the threshold. A network
     * fix at 10 m/s, or a GPS fix at 1 m/s, gives false unless navigation is on.
     */
    public void onReceiveLocation(Location location) {
        // 5 km/h 换算为 m/s
        onReceiveLocation(location, navigateState || ("gps".equalsIgnoreCase(location.getProvider()) && location
                .getSpeed() > 1.3888888888888888));
    }

    /**
     * A null location is ignored. Otherwise myLocationData is updated even without a marker. A
     * trusted bearing also starts the 10 s window that blocks compass input. The marker then gets
     * a position-only update. Unless paused, FOLLOWING recenters north-up and COMPASS recenters
     * heading-up over 1000 ms; NORMAL leaves the camera alone.
     */
    public void onReceiveLocation(Location location, boolean hasDirection) {
        if (location == null) {
            return;
        }
        myLocationData.longitude = location.getLongitude();
        myLocationData.latitude = location.getLatitude();
        myLocationData.accuracy = location.getAccuracy();
        if (myLocationMarker == null) {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "WARN: myLocationMarker is null");
            }
            return;
        }
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "onReceiveLocation,loc" + location + ",usingDirection:" + hasDirection);
        }
        // Shared static fields on LightSensorManager get the latest fix; they are set only when a
        // marker exists.
        LightSensorManager.lastLat = location.getLatitude();
        LightSensorManager.lastLng = location.getLongitude();
        if (hasDirection) {
            myLocationData.direction = location.getBearing();
            lastDirectionTime = System.currentTimeMillis();
        }
        myLocationMarker.setPosition(location.getLatitude(), location.getLongitude());
        myLocationMarker.setAzimuth(myLocationData.direction);
        // With detachDirection, only the azimuth follows the location bearing; the marker
        // direction is left to compass input.
        if (!detachDirection) {
            myLocationMarker.setDirection(myLocationData.direction);
        }
        myLocationMarker.setAcc(location.getAccuracy());
        updateMyLocationPosition(myLocationMarker);
        if (paused) {
            if (QHAppFactory.debug) {
                Log.d("MapCtrl", "isPaused, ignore onReceiveLocation");
            }
            return;
        }
        if (myLocationMarker.getCompassMode() == MyLocationConfiguration.LocationMode.FOLLOWING.ordinal()) {
            moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, 0, 1000, true);
        } else if (myLocationMarker.getCompassMode() == MyLocationConfiguration.LocationMode.COMPASS.ordinal()) {
            moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, -myLocationData.direction, 1000, true);
        }
    }

    /**
     * 这里的direction是正北方向0度,顺时针
     *
     * @param direction
     */
    public void onReceiveCompass(float direction) {
        // Default animation is 200 ms.
        onReceiveCompass(direction, 200);
    }

    /**
     * Checks run in order: paused, detached, navigating, within 10 s of a trusted bearing, and a
     * change under 2 degrees. For example, going from 100 to 101.5 is ignored and 103 is applied.
     * The difference is taken without wrapping, so 359 to 1 counts as 358.
     */
    public void onReceiveCompass(float direction, int animationDuration) {
        if (paused) {
            return;
        }
        if (detachDirection) {
            // Detached mode gives only the marker the new direction; myLocationData and the camera
            // stay as they are.
            if (myLocationMarker != null) {
                myLocationMarker.setDirection(direction);
                updateMyLocationPosition(myLocationMarker);
            }
            return;
        }
        //正在导航时,屏蔽方向传感器
        if (navigateState) {
            return;
        }
        //最近10秒内用过定位的方向时,屏蔽方向传感器
        if (Math.abs(System.currentTimeMillis() - lastDirectionTime) < 10000) {
            return;
        }
        //角度的考虑是,不要轻易晃的太厉害了
        if (Math.abs(direction - myLocationData.direction) < 2f) {
            return;
        }
        myLocationData.direction = direction;
        if (myLocationMarker != null) {
            myLocationMarker.setAzimuth(myLocationData.direction);
            myLocationMarker.setDirection(myLocationData.direction);
            // Direction display is switched on as soon as a compass reading is accepted.
            myLocationMarker.setEnableDirection(true);
            updateMyLocationPosition(myLocationMarker);
            // Only COMPASS turns the camera with the heading; FOLLOWING stays north-up.
            if (myLocationMarker.getCompassMode() == MyLocationConfiguration.LocationMode.COMPASS.ordinal()) {
                moveAndRotateTo(myLocationData.longitude, myLocationData.latitude, -myLocationData.direction, animationDuration, true);
            }
        }
    }

    public boolean isNavigateState() {
        return navigateState;
    }

    /**
     * Sent to the engine with no handle guard. While true, compass readings are ignored and every
     * location bearing is trusted.
     */
    public void setNavigateState(boolean navigateState) {
        this.navigateState = navigateState;
        MapJNI.setNaviMode(nativeHandle, navigateState);
        if (QHAppFactory.debug) {
            Log.d("MapCtrl", "setNavigateState:" + navigateState);
        }
    }

    /**
     * Also read by onReceiveLocation and onReceiveCompass to choose which direction source wins.
     */
    private boolean navigateState = false;

    //最近一次采用定位方向的时间
    private long lastDirectionTime = 0;


    /**
     * -1 is the sentinel tested in updateViewportForCompassMode.
     */
    private float favoriteScaleLevel = -1;//回到我的位置时期望达到的层级
}
