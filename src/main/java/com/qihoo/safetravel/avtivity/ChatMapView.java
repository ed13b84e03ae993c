/*
 * Builds an embeddable map panel for one family member, centred on that member's stored
 * coordinates, and returns it for a host screen to place. initMapView inflates the layout, starts
 * the map SDK and keeps the map controller, then renders the member's avatar into the my-location
 * marker. setmMapInfo adds home and company markers from a ContactLocationInfo and moves to the
 * reported position, and updateMapView moves the marker. Those methods rely on fields that
 * initMapView sets, so it has to be called first.
 */
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogFileUtils;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.map.BitmapDescriptor;
import com.norbelix.mobile.lbs.map.BitmapDescriptorFactory;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.Marker;
import com.norbelix.mobile.lbs.map.MyLocationConfiguration;
import com.norbelix.mobile.lbs.map.MyLocationMarker;
import com.norbelix.mobile.lbs.model.LatLng;
import com.norbelix.mobile.lbs.location.SignatureUtil;

public class ChatMapView {
    private MapCtrl mMapCtrl;
    private MapView mMapView;
    private Context context;
    private Family family;
    /**
     * Start coordinates in degrees, from the Family record or the constructor's fallback pair;
     * used as the initial map centre.
     */
    private double mLon,mLat;
    private Handler mHandler;
    private View parentView;

    /**
     * Each coordinate falls back on its own, so a record with only a latitude keeps that latitude.
     * Double.parseDouble throws NumberFormatException on non-numeric text, so stored values must
     * be decimal strings or empty.
     */
    public ChatMapView(Context context,View view,Family family) {
        this.context = context;
        this.family = family;
        this.parentView = view;
        if(!TextUtils.isEmpty(family.longitude)){
            mLon = Double.parseDouble(family.longitude);
        }else{
            mLon = 116.3972282409668;
        }
        if(!TextUtils.isEmpty(family.latitude)){
            mLat = Double.parseDouble(family.latitude);
        }else{
            mLat = 39.90960456049752;
        }
    }

    /**
     * The context must be an Activity, since the inflater is obtained by casting it. The listener
     * fires once the map has loaded, which is the point where a host can call setmMapInfo.
     */
    public View initMapView(MapCtrl.OnMapLoadedListener listener) {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.saferide_activity_contact_mapview,null);
        SignatureUtil.instance.init(context,"YOUR_QHLBS_API_KEY");

        QHAppFactory.init(context,"YOUR_QHLBS_API_KEY",null,null);
        mMapView = (MapView) view.findViewById(R.id.mv_contant_mapview);
        mMapView.setTextureView(false);
        mMapView.init(context,mLon,mLat,15);
        mMapView.getMap().setMyLocationEnabled(true);
        // mMapCtrl is assigned only here, and setmMapInfo and the delayed avatar snapshot use it
        // without a null check.
        mMapCtrl = mMapView.getMap();
        mMapCtrl.setMyLocationEnabled(true);
        mMapCtrl.setOnMapLoadedListener(listener);
        addUserIconInMapView(view);
        return view;
    }

    /**
     * The head view is first added to a container in the panel so it is laid out and gets a size;
     * unattached it would stay 0 by 0 and the snapshot would be skipped.
     */
    private void addUserIconInMapView(View rootView) {
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.saferide_activity_location_headview,null);
        final LinearLayout ll_map_head_image = (LinearLayout) rootView.findViewById(R.id.ll_map_head_image);
        ll_map_head_image.addView(view);
        final ImageView headIconView = (ImageView) view.findViewById(R.id.civ_head_icon);
        Glide.with(context).load(family.avatar).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                // Snapshot also on failure so the marker shows the error drawable; returning false
                // lets Glide still place that drawable in the ImageView.
                createMapIconView(view,ll_map_head_image);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                createMapIconView(view,ll_map_head_image);
                return false;
            }
        }).error(R.drawable.default_head_image).into(headIconView);
    }

    /**
     * Waits 600 ms so the image is drawn and the head view measured, then copies the view into an
     * ARGB_8888 bitmap used as the my-location icon. If the width or height is still 0, the run
     * ends early and the head view stays in the container.
     */
    private void createMapIconView(final View view,final LinearLayout ll_map_head_image) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogFileUtils.logToFile("map", "家人地图","createMapIconView view.getWidth()="+view.getWidth()+"  view.getHeight()="+view.getHeight());
                if(view.getWidth()==0||view.getHeight()==0)return;
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                        view.getHeight(), Bitmap.Config.ARGB_8888);
                //使用Bitmap加载Cavas画布
                Canvas canvas = new Canvas(bitmap);
                //把头像视图画在画布上
                view.draw(canvas);
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                        .fromBitmap(bitmap);
                MyLocationConfiguration myLocationConfiguration = new
                        MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL, true,
                        bitmapDescriptor
                );
                mMapCtrl
                        .setMyLocationConfigeration(myLocationConfiguration,0);
                // Removed only after it has been copied; the marker keeps the bitmap, not the
                // view.
                ll_map_head_image.removeView(view);
            }
        },600);
    }

    /**
     * Each place stays 0.0, 0.0 unless both its strings are present. The farthest pair is chosen:
     * location–home 5, location–company 8, home–company 6 gives index 2, while home–company 10
     * gives 3. Here the chosen corners are only logged; the camera moves to the current location
     * when its longitude and latitude are both positive.
     */
    public void setmMapInfo(ContactLocationInfo info) {
        if (info != null) {
            double north = mLat;
            double east = mLon;
            double latItem = 0.0, lonItem = 0.0;
            double locationLon = 0.0;
            if (info.location != null && !TextUtils.isEmpty(info.location.latitude) && !TextUtils.isEmpty(info.location.longitude)) {
                latItem = Double.parseDouble(info.location.latitude);
                lonItem = Double.parseDouble(info.location.longitude);
                locationLon=lonItem;
            }
            double companyLat = 0.0, companyLon = 0.0;
            if (info.company != null && !TextUtils.isEmpty(info.company.latitude) && !TextUtils.isEmpty(info.company.longitude)) {
                companyLat = Double.parseDouble(info.company.latitude);
                companyLon = Double.parseDouble(info.company.longitude);
            }
            double homeLat = 0.0, homeLon = 0.0;
            if (info.home != null && !TextUtils.isEmpty(info.home.latitude) && !TextUtils.isEmpty(info.home.longitude)) {
                homeLat = Double.parseDouble(info.home.latitude);
                homeLon = Double.parseDouble(info.home.longitude);
            }
            double locToHome = QHLocation.getDistance(latItem, lonItem, homeLat, homeLon);
            double locToCompany = QHLocation.getDistance(latItem, lonItem, companyLat, companyLon);
            double homeToCompany = QHLocation.getDistance(homeLat, homeLon, companyLat, companyLon);
            int minIndex = 1;//1表示位置与家最远，2表示位置与公司最远，3表示家与公司最远
            // Afterwards locToCompany holds the larger location distance, ties staying on home, so
            // the next test compares that maximum with home–company.
            if (locToHome < locToCompany) {
                minIndex = 2;
            } else {
                locToCompany = locToHome;
            }
            if (locToCompany < homeToCompany) {
                minIndex = 3;
            }

            //取距离最远的两点作为东北角和西南角
            double northLat = 0.0d;
            double northLon = 0.0d;
            double southLat = 0.0d;
            double southLon = 0.0d;
            if (minIndex == 1) {
                northLat = latItem;
                northLon = lonItem;
                southLat = homeLat;
                southLon = homeLon;
            } else if (minIndex == 2) {
                northLat = latItem;
                northLon = lonItem;
                southLat = companyLat;
                southLon = companyLon;
            } else {
                northLat = homeLat;
                northLon = homeLon;
                southLat = companyLat;
                southLon = companyLon;
            }
            // Company and home markers are added even when their coordinates stayed 0.0.
            Marker companyMapIcon = new Marker();
            companyMapIcon.setPosition(LatLng.make(companyLat, companyLon));
            companyMapIcon.setIcon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_company)));
            mMapCtrl.addOverlay(companyMapIcon);
            Marker homeMapIcon = new Marker();
            homeMapIcon.setPosition(homeLat, homeLon);
            homeMapIcon.setIcon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_home)));
            mMapCtrl.addOverlay(homeMapIcon);
            LogFileUtils.logToFile("map", "家人地图"," northeastLat "+northLat+" northeastLng "+northLon);
            LogFileUtils.logToFile("map", "家人地图"," southwestLat "+southLat+" southwestLng "+southLon);
            LogFileUtils.logToFile("map", "家人地图"," locationLon "+locationLon+" locationLat "+latItem);
            if (locationLon > 0 && latItem > 0)
                mMapCtrl.moveTo(locationLon, latItem, 600);

        }
    }

    /**
     * These forwards do nothing until initMapView has created the MapView.
     */
    public void onResume() {
        if (mMapView != null) mMapView.onResume();
    }

    public void onPause() {
        if (mMapView != null) mMapView.onPause();
    }

    public void onDestroy() {
        if (mMapView != null) mMapView.onDestroy();
    }

    /**
     * Ignored before initMapView. The argument order flips: setPosition takes latitude first,
     * moveTo takes longitude first.
     */
    public void updateMapView(double lat,double lon) {
        if (mMapCtrl != null) {
            MyLocationMarker myLocationMarker = mMapCtrl
                    .getMyLocationMarker();
            myLocationMarker.setPosition(lat,lon);
            myLocationMarker.update();
            mMapCtrl.moveTo(lon,
                    lat,300);
        }
    }
}
