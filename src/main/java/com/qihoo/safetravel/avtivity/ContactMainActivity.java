/*
 * Displays one family contact's location on a map. It fills the header, address, time and unread
 * badge from the launching intent, then waits for the map to load before fetching the contact's
 * current, home and company positions to place markers and fit the view. The contact's avatar,
 * loaded with Glide, is drawn into a bitmap that becomes the map's my-location marker. update()
 * moves that marker when a location push arrives for the same qid. The push observers are
 * registered in onCreate and removed in onDestroy, and the map view receives the pause, resume and
 * destroy calls.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.utils.NetUtils;
import com.qihoo.safetravel.net.AddressManager;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;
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

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ContactMainActivity extends DockerActivity implements View.OnClickListener, Observer {

    /**
     * 地图相关
     */
    private MapView mMapView;
    /**
     * Taken from mMapView.getMap() in onCreate; used later by the delayed avatar task, by
     * setmMapInfo once the map has loaded, and by update() for pushed positions.
     */
    private MapCtrl mMapCtrl;
    private TextView mTvAddress;
    private TextView mTvTime;
    private UserPre userPre;
    private Handler mHandler;

    /**
     * Initial map centre from the intent, 0 when the extra is absent; setmMapInfo also starts its
     * bound corners from these values.
     */
    private double mLon;
    private double mLat;
    private double offset = 0.05;
    private TextView mTvUnRead;
    /**
     * The contact's id, sent with the location fetch, the refresh request, chat and settings, and
     * compared with the qid carried by each push message.
     */
    private String mQid;
    private String mPhone;
    private String mNickName;
    private String icon;
    /**
     * The type field of the last successful location response; a refresh click is refused while it
     * equals "3", which the toast reports as the contact having turned off location sharing.
     */
    private String localType;

    /**
     * Starts this screen; the extra keys written here must match the ones onCreate reads, and an
     * unReadCount below 1 hides the unread badge.
     */
    public static void jumpContactMainActivity(Context context, String qid, String nickName,
                                               String phone, String iconPath, double lon, double lat,
                                               String address, String time, int unReadCount) {
        Intent intent = new Intent(context, ContactMainActivity.class);
        intent.putExtra("qid", qid);
        intent.putExtra("lon", lon);
        intent.putExtra("lat", lat);
        intent.putExtra("unReadCount", unReadCount);
        intent.putExtra("nickName", nickName);
        intent.putExtra("phone", phone);
        intent.putExtra("iconPath", iconPath);
        intent.putExtra("address", address);
        intent.putExtra("time", time);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saferide_activity_contact_main);
        setStatusBarColor(R.color.comm_3B414C);

        Intent intent = getIntent();
        // Without an intent there is no contact to show, so the activity closes before any view or
        // map setup.
        if (intent == null) {
            finish();
            return;
        }

        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView nickName2 = (TextView) findViewById(R.id.nickname2);

        mQid = intent.getStringExtra("qid");
        mNickName = intent.getStringExtra("nickName");
        mPhone = intent.getStringExtra("phone");


        tvTitle.setText(mNickName);
        nickName2.setText(mNickName);
        findViewById(R.id.iv_call).setOnClickListener(this);

        mLon = intent.getDoubleExtra("lon", 0);
        mLat = intent.getDoubleExtra("lat", 0);

        int unReadCount = intent.getIntExtra("unReadCount", 0);

        // Both map SDK initialisers run before the MapView below is set up.
        SignatureUtil.instance.init(this, "YOUR_LBS_APP_KEY");
        QHAppFactory.init(this, "YOUR_LBS_APP_KEY", null, null);
        mMapView = (MapView) this.findViewById(R.id.mapview);
        mMapView.setTextureView(false);
        mMapView.init(this, mLon, mLat, 15);
        mMapView.getMap().setMyLocationEnabled(true);
        mMapCtrl = mMapView.getMap();
        mMapCtrl.setMyLocationEnabled(true);
        // The contact's location is requested only after the map reports it has loaded, so markers
        // and bounds are applied to a ready map.
        mMapCtrl.setOnMapLoadedListener(new MapCtrl.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                reqContactLoc();
            }
        });

        icon = intent.getStringExtra("iconPath");


        ImageView reCenterMap = (ImageView) findViewById(R.id.icon);
        // The head view is attached to the layout only so it gets measured and drawn;
        // createMapIconView later rasterises it and removes it again.
        final View headView = getLayoutInflater().inflate(R.layout.saferide_activity_location_headview, null);
        final LinearLayout ll_map_head_image = (LinearLayout) findViewById(R.id.ll_map_head_image);
        ll_map_head_image.addView(headView);
        ImageView iv_head = (ImageView) headView.findViewById(R.id.civ_head_icon);
        // Both listener branches build the map icon, so the marker is created whether the avatar
        // loads or falls back to the error drawable; returning false lets Glide still put the
        // result into iv_head.
        Glide.with(this)
                .load(icon)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        createMapIconView(headView, ll_map_head_image);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        createMapIconView(headView, ll_map_head_image);
                        return false;
                    }
                })
                .error(R.drawable.default_head_image)
                .into(iv_head);

        // The same avatar also goes into the re-centre button image.
        Glide.with(this)
                .load(icon)
                .error(R.drawable.default_head_image)
                .into(reCenterMap);


        mTvAddress = (TextView) findViewById(R.id.address);
        mTvAddress.setText(intent.getStringExtra("address"));

        mTvTime = (TextView) findViewById(R.id.time);
        mTvTime.setText(intent.getStringExtra("time"));

        mTvUnRead = (TextView) findViewById(R.id.unread);
        // A count of 0 or less hides the badge, for example 0 → GONE, 3 → shows "3".
        if (unReadCount < 1) {
            mTvUnRead.setVisibility(View.GONE);
        } else {
            mTvUnRead.setVisibility(View.VISIBLE);
            mTvUnRead.setText("" + unReadCount);
        }

        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.contact).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);

        // These two push actions reach update(); the matching removeObserver calls in onDestroy
        // keep this activity from being notified after it is gone.
        ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_4", this);
        ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_9", this);
    }

    /**
     * 地图头像View
     */
    private void createMapIconView(final View headView, final LinearLayout ll_map_head_image) {
        // Runs 600 ms later on the main thread so the avatar has been set and the head view laid
        // out, letting getWidth/getHeight give its drawn size. The view is then painted into an
        // ARGB bitmap, used as the NORMAL-mode my-location icon, and removed from its container.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap b = Bitmap.createBitmap(headView.getWidth(), headView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                headView.draw(c);
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(b);

                MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, bitmapDescriptor);
                mMapCtrl.setMyLocationConfigeration(config, 0);
                ll_map_head_image.removeView(headView);
            }
        }, 600);
    }


    /**
     * A failed request is ignored, leaving the intent's address and centre on screen.
     */
    private void reqContactLoc() {
        userPre = new UserPre();
        userPre.getContactLocById(mQid, new HttpCallback<ContactLocationInfo>() {
            @Override
            public void onResponse(ContactLocationInfo result, String errorMsg, int errorNo) {
                // Only a zero error number with a non-null body updates localType and the map.
                if (errorNo == 0 && result != null) {
                    localType = result.type;
                    setmMapInfo(result);
                }
            }

            @Override
            public void onFailure(RequestFailure failureType, Exception e) {

            }
        });
    }

    //设置地图的信息
    private void setmMapInfo(ContactLocationInfo result) {
        // Bound corners default to the intent centre, and each parsed coordinate defaults to 0
        // when its place or its latitude/longitude string is missing.
        if (result != null) {
            double adJustLeftLat = mLat;
            double adJustLeftLng = mLon;

            double adJustRightLat = mLat;
            double adJustRightLng = mLon;

            double userlocLat = 0, userlocLng = 0;

            if (result.location != null && !TextUtils.isEmpty(result.location.latitude) && !TextUtils.isEmpty(result.location.longitude)) {
                //lat 纬度 lon 经度
                userlocLat = Double.parseDouble(result.location.latitude);
                userlocLng = Double.parseDouble(result.location.longitude);

            }


            double companyLat = 0, companyLng = 0, homeLat = 0, homeLng = 0;
            if (result.company != null && !TextUtils.isEmpty(result.company.latitude) && !TextUtils.isEmpty(result.company.longitude)) {
                companyLat = Double.parseDouble(result.company.latitude);
                companyLng = Double.parseDouble(result.company.longitude);
            }
            if (result.home != null && !TextUtils.isEmpty(result.home.latitude) && !TextUtils.isEmpty(result.home.longitude)) {
                homeLat = Double.parseDouble(result.home.latitude);
                homeLng = Double.parseDouble(result.home.longitude);
            }

            // Three distances between current location, home and company pick the pair that spans
            // the widest area for the camera bounds.
            double userHomeDis = QHLocation.getDistance(userlocLat, userlocLng, homeLat, homeLng);
            double userCompanyDis = QHLocation.getDistance(userlocLat, userlocLng, companyLat, companyLng);
            double companyHomeDis = QHLocation.getDistance(homeLat, homeLng, companyLat, companyLng);
            // 取三段距离中最远的一段
            int type = 1;
            // Finds the longest of the three distances, reusing userCompanyDis to hold the larger
            // of the first two. Example: user-home 4, user-company 1, company-home 6 → 4 is not
            // below 1, so userCompanyDis becomes 4, then 4 < 6 gives type 3. With 2, 5, 3 → type 2
            // and 5 stays the maximum.
            if (userHomeDis < userCompanyDis) {
                type = 2;
            } else {
                userCompanyDis = userHomeDis;
            }
            if (userCompanyDis < companyHomeDis) {
                type = 3;
            }


            // Type 1 pairs user and home, type 2 user and company, any other value home and
            // company.
            if (type == 1) { //用户与家最远

                adJustLeftLat = userlocLat;
                adJustLeftLng = userlocLng;

                adJustRightLat = homeLat;
                adJustRightLng = homeLng;

            } else if (type == 2) {//用户与公司最远

                adJustLeftLat = userlocLat;
                adJustLeftLng = userlocLng;

                adJustRightLat = companyLat;
                adJustRightLng = companyLng;

            } else { //公司与家最远

                adJustLeftLat = homeLat;
                adJustLeftLng = homeLng;

                adJustRightLat = companyLat;
                adJustRightLng = companyLng;
            }


            //添加公司
            Marker markerCompany = new Marker();
            // Company and home markers are added on every call; a place with no coordinates keeps
            // its 0 default position.
            markerCompany.setPosition(LatLng.make(companyLat, companyLng));
            markerCompany.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_company)));
            mMapCtrl.addOverlay(markerCompany);

            //添加家
            Marker markerHome = new Marker();
            markerHome.setPosition(homeLat, homeLng);
            markerHome.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_home)));
            mMapCtrl.addOverlay(markerHome);

            // The camera is fitted only when all four corner values are positive, which rules out
            // any 0 defaults. It then pans to the contact's position if that is also positive;
            // moveTo takes longitude before latitude here and in update().
            if (adJustLeftLat > 0 && adJustLeftLng > 0 && adJustRightLat > 0 && adJustRightLng > 0) {
                LatLngBounds bounds = new LatLngBounds(adJustLeftLat, adJustLeftLng, adJustRightLat, adJustRightLng);
                mMapCtrl.moveToBound(bounds, 0);

                if (userlocLng > 0 && userlocLat > 0)
                    mMapCtrl.moveTo(userlocLng, userlocLat, 1000);
            }

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The map view follows the activity's pause and resume.
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same two push actions that onCreate registered.
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_4", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_9", this);
        // Any Error thrown while tearing down the map view is swallowed so onDestroy finishes.
        try {
            mMapView.onDestroy();
        } catch (Error e) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 返回主页面
            case R.id.iv_back:
                finish();
                break;
            //打电话
            case R.id.iv_call:
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                QdasReport.reportClick("10000027");
                break;
            // 刷新
            case R.id.refresh:
                // Refresh is refused while the contact has location sharing off, and the request
                // is sent only when the device is connected.
                if (TextUtils.equals(localType, "3")) {
                    Toast.makeText(this, "对方已关闭定位分享", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!NetUtils.isConnected(this)) {
                    Toast.makeText(this, "网络未连接",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The qid goes in as a one-element String array. No callbacks are passed, so
                    // the reply is not processed here; position changes on this screen arrive
                    // through update().
                    HashMap<String, Object> httpParam;
                    httpParam = new HashMap<String, Object>();
                    httpParam.put("qid", new String[]{mQid});
                    TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()),
                            AddressManager.refreshLoc, httpParam, null, null);
                }
                // The click is reported even when the device is offline.
                QdasReport.reportClick("10000024");
                break;
            // 联系他
            case R.id.contact:
                NewChatActivity.start(this, mQid);
                // Opening the chat counts as reading, so the unread badge is hidden.
                mTvUnRead.setVisibility(View.GONE);
                QdasReport.reportClick("10000025");
                break;
            // 家人设置
            case R.id.setting:
                FamilySetActivity.gotoFamilySetActivity(mQid, mNickName, ContactMainActivity.this);
                QdasReport.reportClick("10000026");
                break;
            default:
                break;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg is cast to an Intent. A type 4 push whose content equals this contact's qid closes
        // the screen.
        Intent intent = (Intent) arg;
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals("safe_trip_push_type_4")) {
            String msgQid = intent.getStringExtra("safe_trip_push_content");
            if (!TextUtils.isEmpty(msgQid) && msgQid.equals(mQid)) {
                finish();
            }
        } else if (action.equals("safe_trip_push_type_9")) {
            // A type 9 push carries JSON with qid, longitude, latitude and addr. getString throws
            // if any key is missing, and the catch below then skips both the address and the
            // marker update.
            String json = intent.getStringExtra("safe_trip_push_content");
            try {
                JSONObject jsonObject = new JSONObject(json);
                String qid = jsonObject.getString("qid");
                String longitudeStr = jsonObject.getString("longitude");
                String latitudeStr = jsonObject.getString("latitude");

                String locallongName = jsonObject.getString("addr");
                if (!TextUtils.isEmpty(locallongName) && qid.equals(mQid))
                    mTvAddress.setText(locallongName);

                //刷新成员定位信息
                if (qid.equals(mQid) && mMapCtrl != null) {
                    // Moves the my-location marker, which carries the avatar bitmap from
                    // createMapIconView, to the pushed position, then pans the camera there.
                    MyLocationMarker myLocationMarker = mMapCtrl.getMyLocationMarker();
                    myLocationMarker.setPosition(Double.parseDouble(latitudeStr), Double.parseDouble(longitudeStr));
                    myLocationMarker.update();
                    mMapCtrl.moveTo(Double.parseDouble(longitudeStr), Double.parseDouble(latitudeStr), 300);
                }

            } catch (Exception e) {

            }
        }
    }
}
