/*
 * Shows one contact on a full-screen map. onCreate reads the contact's qid, start coordinates and
 * avatar path from the Intent, subscribes to two push actions, sets up the map and renders the
 * avatar into the my-location marker. When the map has loaded, the contact's home, company and
 * current location are requested from the server, drawn as markers, and the camera is fitted to
 * them. Later pushes for the same qid move the marker or close the screen, and onDestroy drops the
 * push subscriptions.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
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
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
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
import com.norbelix.mobile.lbs.model.LatLngBounds;
import com.norbelix.mobile.lbs.location.SignatureUtil;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 联系人地图
 */
public class ChatMapViewActivity extends BaseFragmentActivity implements Observer {

    private MapCtrl mMapCtrl;
    private MapView mMapView;
    /**
     * Contact id used for the location request and to match incoming pushes.
     */
    private String mQid;
    /**
     * Start centre from the Intent extras; each defaults to 0 when missing.
     */
    private double mLon,mLat;
    private UserPre userPre;
    private Handler mHandler;
    private String iconPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saferide_activity_contact_mapview);
        Intent intent = getIntent();
        if(intent==null){
            finish();
        }else{
            QdasReport.reportPV("10000023");
            mQid = intent.getStringExtra("qid");
            mLon = intent.getDoubleExtra("lon",0);
            mLat = intent.getDoubleExtra("lat",0);
            iconPath = intent.getStringExtra("iconPath");
            // Subscribed before the map exists, so update may run while mMapCtrl is still null,
            // which it checks; onDestroy removes both registrations.
            ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_4",this);
            ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_9",this);

            initMapView();
            addUserIconInMapView();
        }

    }

    private void initMapView() {
        // Server data is requested only after the map has loaded, so setmMapInfo can add overlays
        // and move the camera straight away.
        final MapCtrl.OnMapLoadedListener listener =  new MapCtrl.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
               reqContactLoc();
            }
        };
        SignatureUtil.instance.init(this,"YOUR_QHLBS_API_KEY");
        QHAppFactory.init(this,"YOUR_QHLBS_API_KEY",null,null);
        mMapView = (MapView) findViewById(R.id.mv_contant_mapview);
        mMapView.setTextureView(false);
        // The map starts centred on the Intent's longitude and latitude, with 15 as the fourth
        // argument.
        mMapView.init(this,mLon,mLat,15);
        mMapView.getMap().setMyLocationEnabled(true);
        mMapCtrl = mMapView.getMap();
        mMapCtrl.setMyLocationEnabled(true);
        mMapCtrl.setOnMapLoadedListener(listener);
    }

    private void addUserIconInMapView() {
        final View view = getLayoutInflater().inflate(R.layout.saferide_activity_location_headview,null);
        final LinearLayout ll_map_head_image = (LinearLayout) findViewById(R.id.ll_map_head_image);
        ll_map_head_image.addView(view);
        final ImageView headIconView = (ImageView) view.findViewById(R.id.civ_head_icon);
        // Both callbacks schedule the snapshot, so the default head image is captured when loading
        // fails. Returning false lets Glide still set the loaded image or the error drawable on
        // the ImageView.
        Glide.with(this).load(iconPath).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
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
     * Waits 600 ms so the head view, attached just before, is measured and shows its image, then
     * draws it into an ARGB_8888 bitmap used as the my-location icon. The view is removed
     * afterwards; on zero size the run ends and it stays.
     */
    private void createMapIconView(final View view,final LinearLayout ll_map_head_image) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 视图尚未测量时无法创建位图
                if(view.getWidth()==0||view.getHeight()==0)return;
                //创建bitmap 对象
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
                ll_map_head_image.removeView(view);
            }
        },600);
    }

    private void reqContactLoc() {
        // A new UserPre is made per request. Only a response with errno 0 and a non-null body
        // reaches setmMapInfo, and failures leave the map as it was.
        userPre = new UserPre();
        userPre.getContactLocById(mQid, new HttpCallback<ContactLocationInfo>() {
            @Override
            public void onResponse(ContactLocationInfo result, String showMsg, int errno) {
                if(errno == 0&&result!=null){
                   setmMapInfo(result);
                }
            }

            @Override
            public void onFailure(RequestFailure error, Exception e) {

            }
        });
    }

    /**
     * Each place keeps 0.0, 0.0 unless both its strings are present; parseDouble throws
     * NumberFormatException on non-numeric text. The farthest of the three pairs becomes the bound
     * corners: with location–home 5, location–company 8 and home–company 6, the pair is location
     * and company.
     */
    private void setmMapInfo(ContactLocationInfo info) {
        if(info!=null){
            double north = mLat;
            double east = mLon;
            double south = mLat;
            double west = mLon;
            double latItem = 0.0,lonItem = 0.0;
            if(info.location!=null&&!TextUtils.isEmpty(info.location.latitude)&&!TextUtils.isEmpty(info.location.longitude)){
                latItem = Double.parseDouble(info.location.latitude);
                lonItem = Double.parseDouble(info.location.longitude);
            }
            double companyLat = 0.0,companyLon = 0.0;
            if(info.company!=null&&!TextUtils.isEmpty(info.company.latitude)&&!TextUtils.isEmpty(info.company.longitude)){
                companyLat = Double.parseDouble(info.company.latitude);
                companyLon = Double.parseDouble(info.company.longitude);
            }
            double homeLat = 0.0,homeLon = 0.0;
            if(info.home!=null&&!TextUtils.isEmpty(info.home.latitude)&&!TextUtils.isEmpty(info.home.longitude)){
                homeLat = Double.parseDouble(info.home.latitude);
                homeLon = Double.parseDouble(info.home.longitude);
            }
            double locToHome = QHLocation.getDistance(latItem,lonItem,homeLat,homeLon);
            double locToCompany = QHLocation.getDistance(latItem,lonItem,companyLat,companyLon);
            double homeToCompany = QHLocation.getDistance(homeLat,homeLon,companyLat,companyLon);
            int minIndex = 1;//1表示位置与家最远，2表示位置与公司最远，3表示家与公司最远
            // locToCompany becomes the larger location distance, ties going to home, so
            // home–company is picked only if it beats both.
            if(locToHome<locToCompany){
                minIndex = 2;
            }else{
                locToCompany = locToHome;
            }
            if(locToCompany<homeToCompany){
                minIndex = 3;
            }

            //取距离最远的两点作为东北角和西南角
            double northLat=0.0d;
            double northLon=0.0d;
            double southLat=0.0d;
            double southLon=0.0d;
            if(minIndex==1){
                northLat = latItem;
                northLon = lonItem;
                southLat = homeLat;
                southLon = homeLon;
            }else if (minIndex==2){
                northLat = latItem;
                northLon = lonItem;
                southLat = companyLat;
                southLon = companyLon;
            }else{
                northLat = homeLat;
                northLon = homeLon;
                southLat = companyLat;
                southLon = companyLon;
            }
            // Home and company markers are added even when their coordinates are still 0.0.
            Marker companyMapIcon = new Marker();
            companyMapIcon.setPosition(LatLng.make(companyLat,companyLon));
            companyMapIcon.setIcon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_company)));
            mMapCtrl.addOverlay(companyMapIcon);
            Marker homeMapIcon = new Marker();
            homeMapIcon.setPosition(homeLat, homeLon);
            homeMapIcon.setIcon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_home)));
            mMapCtrl.addOverlay(homeMapIcon);
            // Bounds are applied only when all four corner values are positive, so a place left at
            // 0.0 skips the fitting. After fitting, the camera moves on to the current location if
            // its longitude and latitude are positive; moveTo takes longitude before latitude.
            if (northLat>0&&northLon>0&&southLat>0&&southLon>0){
                LatLngBounds bounds = new LatLngBounds(northLat, northLon, southLat, southLon);
                mMapCtrl.moveToBound(bounds, 0);
                if(lonItem>0&&latItem>0)
                mMapCtrl.moveTo(lonItem,latItem,1000);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * Removing both observers stops ReceiverObservable from calling update on this finished
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_4",this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_9",this);
        mMapView.onDestroy();
        LogUtils.p("mapview", "mapview onDestroy");
    }

    @Override
    public void update(Observable o, Object arg) {
        Intent intent = (Intent) arg;
        String action = intent.getAction();
        if(!TextUtils.isEmpty(action)&&action.equals("safe_trip_push_type_4")){
            String priValue = intent.getStringExtra("safe_trip_push_content");
            if(!TextUtils.isEmpty(priValue)&&priValue.equals(mQid)){
                finish();
            }
        } else if(action.equals("safe_trip_push_type_9")){
            String priValue = intent.getStringExtra("safe_trip_push_content");
            try {
                JSONObject data = new JSONObject(priValue);
                String qid = data.getString("qid");
                String lon = data.getString("longitude");
                String lat = data.getString("latitude");
                if(qid.equals(mQid)){
                    if (mMapCtrl != null) {
                        MyLocationMarker myLocationMarker = mMapCtrl
                                .getMyLocationMarker();
                        // setPosition takes latitude first, while moveTo below takes longitude
                        // first.
                        myLocationMarker.setPosition(Double.parseDouble(lat),Double.parseDouble(lon));
                        myLocationMarker.update();
                        mMapCtrl.moveTo(Double.parseDouble(lon),
                                Double.parseDouble(lat),300);
                    }
                }
            }catch (Exception e){}

        }
    }



}
