/*
 * Lets the user send their live location to chosen family contacts. The screen either shows a
 * contact picker or, when the service reports a share to resume, goes straight to the sharing
 * view. Confirming the picker hands the checked qids to LocationRealSendService. From then on the
 * service answers through ReceiverObservable broadcasts, which update() turns into countdown text,
 * a row of viewer avatars, marker moves or closing the screen. The account avatar is drawn in a
 * hidden view and captured as the map's my-location icon once layout gives that view a size; the
 * service is stopped in onDestroy unless a share is to keep running.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.utils.NetUtils;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationRealSendService;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.view.CircleImageView;
import com.qihoo.safetravel.view.PermissionRequestDialog;
import com.qihoo.safetravel.view.PileLayout;
import com.qihoo360.mobilesafe.ui.common.dialog.CommonDialog;
import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.map.BitmapDescriptor;
import com.norbelix.mobile.lbs.map.BitmapDescriptorFactory;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.Marker;
import com.norbelix.mobile.lbs.map.MyLocationConfiguration;
import com.norbelix.mobile.lbs.map.MyLocationMarker;
import com.norbelix.mobile.lbs.location.SignatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Listens to its own clicks, to one global layout pass of the avatar view, and to share broadcasts
 * as an Observer keyed by action name.
 */
public class LocationRealSendActivity extends DockerActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, Observer {

    private MapView mMapView;
    private MapCtrl mMapCtrl;
    private LayoutInflater inflater = null;

    /**
     * Picker rows built by showSelectPannel. The adapter holds this same list object, so check
     * marks toggled there are what the select_ok handler reads.
     */
    private ArrayList<SelectItem> mList;
    private View mViewSelectPannel;
    private View mViewEndShare;
    private View mShareState;
    private TextView mTvLeftTime;

    private TextView mShareTipText;

    private PileLayout mPileLayout;
    private String mIconUrl;
    private Handler mHandler;
    /**
     * Created on first use by getIconUrlByUid; maps a uid to its avatar URL.
     */
    private HashMap<String, String> mIconCache;
    private Marker mMarker;
    RecyclerView recyclerView;

    /**
     * Each of these strings is both the key passed to addObserver and the Intent action that
     * update() compares against.
     */
    public static final String REAL_SHARE_STATE = "real_share_state";
    public static final String REAL_SHARE_XY = "real_share_xy";
    public static final String REAL_SHARE_END = "real_share_end";
    public static final String REAL_SHARE_PEPLE = "real_share_peple";

    /**
     * Puts "qid" and "iconPath" extras on the Intent, but onCreate reads neither of them.
     */
    public static void jumpLocationRealSendActivity(Context context, String qid, String iconPath) {
        Intent intent = new Intent(context, LocationRealSendActivity.class);
        intent.putExtra("qid", qid);
        intent.putExtra("iconPath", iconPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saferide_activity_location_real_send);
        setStatusBarColor(R.color.comm_3B414C);
        // Nothing else is set up without a launching Intent; the screen just closes.
        if (getIntent() == null) {
            finish();
            return;
        }
        mShareTipText = (TextView) findViewById(R.id.shareTip);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        mHandler = new Handler();

        // Subscribes to all four share actions; the matching removeObserver calls are in
        // onDestroy.
        ReceiverObservable.getReceiverObservable(this).addObserver(REAL_SHARE_STATE, this);
        ReceiverObservable.getReceiverObservable(this).addObserver(REAL_SHARE_XY, this);
        ReceiverObservable.getReceiverObservable(this).addObserver(REAL_SHARE_END, this);
        ReceiverObservable.getReceiverObservable(this).addObserver(REAL_SHARE_PEPLE, this);

        mTvLeftTime = (TextView) findViewById(R.id.timeleft);
        mViewEndShare = findViewById(R.id.iv_call);
        mViewSelectPannel = findViewById(R.id.selectpanel);
        mShareState = findViewById(R.id.sharestate);
        mPileLayout = (PileLayout) findViewById(R.id.pile_layout);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_call).setOnClickListener(this);

        findViewById(R.id.select_cancel).setOnClickListener(this);
        findViewById(R.id.select_ok).setOnClickListener(this);

        // 注册地图 key 并初始化地图
        SignatureUtil.instance.init(this, "YOUR_MAP_APP_KEY");
        QHAppFactory.init(this, "YOUR_MAP_APP_KEY", null, null);
        // 获取 MapCtrl 对象
        mMapView = (MapView) findViewById(R.id.mapview);
        mMapView.setTextureView(false);
        mMapView.init(this, 116.2317f, 39.5427f, 15.0f);
        mMapCtrl = mMapView.getMap();
        mMapCtrl.setMyLocationEnabled(true);

        mIconUrl = AccountUtil.getIcon();
        View icon = findViewById(R.id.mapicon);
        // The avatar view has no size until layout, so the bitmap capture waits for
        // onGlobalLayout. With no avatar URL the view is hidden and the map keeps its default
        // location marker.
        if (!TextUtils.isEmpty(mIconUrl)) {
            icon.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            icon.setVisibility(View.GONE);
        }

        // A share the service wants resumed is replied to at once, and the screen opens in sharing
        // mode with no viewers yet. Otherwise the countdown is hidden and the picker is shown.
        if (LocationRealSendService.needAudoStart()) {
            LocationRealSendService.commandReplyShare(this);
            showShareState(null);
            mViewSelectPannel.setVisibility(View.GONE);
            mViewEndShare.setVisibility(View.VISIBLE);
        } else {
            mTvLeftTime.setVisibility(View.GONE);
            showSelectPannel();
        }
    }

    @Override
    public void onGlobalLayout() {
        final View icon = findViewById(R.id.mapicon);
        // Removing the listener first makes this run once; later layout passes, such as the one
        // caused by hiding the view below, would otherwise start more loads.
        icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        ImageView iconview = (ImageView) icon.findViewById(R.id.icon);
        Glide.with(this).load(mIconUrl).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide show the app_icon error drawable. On this path the
                // map icon is never replaced and the avatar view stays visible.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, final Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                // onResourceReady also returns false, so Glide still sets the bitmap into the
                // ImageView. The capture waits 600 ms so the ImageView has drawn it before the
                // whole avatar view is rendered into the my-location icon and then hidden.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(icon));
                        MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, bitmap);
                        mMapCtrl.setMyLocationConfigeration(configuration, 0);

                        icon.setVisibility(View.GONE);
                    }
                }, 600);

                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.app_icon).into(iconview);
    }

    /**
     * Renders the view at its current size into an ARGB_8888 bitmap. A view not yet laid out has
     * width or height 0, and Bitmap.createBitmap throws IllegalArgumentException for that.
     */
    public static Bitmap convertViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Asks the database only on a cache miss. An empty or null avatar is stored too but still
     * counts as a miss, so such a uid is looked up again on every call.
     */
    private String getIconUrlByUid(String uid) {
        if (mIconCache == null) {
            mIconCache = new HashMap<>();
        }
        String avatar = mIconCache.get(uid);
        if (TextUtils.isEmpty(avatar)) {
            Family family = GreenDaoHelper.getIns().getFamily(uid);
            String avatar1 = family.avatar;
            mIconCache.put(uid, avatar1);
            return avatar1;
        }

        return avatar;
    }

    /**
     * Rebuilds the viewer avatars from scratch on each call. Null or an empty list means nobody
     * has looked yet, and only the waiting text shows. Otherwise one circular avatar per uid is
     * added to the pile in list order.
     */
    private void showShareState(ArrayList<String> uids) {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        mPileLayout.removeAllViews();
        mTvLeftTime.setVisibility(View.VISIBLE);
        mShareState.setVisibility(View.VISIBLE);

        if (uids != null && uids.size() > 0) {
            mShareTipText.setText("查看了你的位置");
            int len = uids.size();
            for (int i = 0; i < len; i++) {
                CircleImageView iconView = (CircleImageView) inflater.inflate(R.layout.contact_circle_item, mPileLayout, false);
                Glide.with(this).load(getIconUrlByUid(uids.get(i))).error(R.drawable.app_icon).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(iconView);
                mPileLayout.addView(iconView);
            }
        } else {
            mShareTipText.setText("等待好友查看");
        }
    }

    /**
     * Builds one unchecked row per stored family member. The display name is the first non-empty
     * of remark, nickname and phone number, else userName. For example, no remark but nickname
     * "Mom" gives "Mom".
     */
    private void showSelectPannel() {
        mViewSelectPannel.setVisibility(View.VISIBLE);
        List<Family> familyList = GreenDaoHelper.getIns().getFamilyList();
        mList = new ArrayList<>();
        for (Family family : familyList) {
            SelectItem item = new SelectItem();
            item.isCheck = false;
            item.qid = family.familyqid;
            if (!TextUtils.isEmpty(family.remark)) {
                item.nickName = family.remark;
            } else if (!TextUtils.isEmpty(family.nickname)) {
                item.nickName = family.nickname;
            } else if (!TextUtils.isEmpty(family.phonenum)) {
                item.nickName = family.phonenum;
            } else item.nickName = family.userName;
            item.icon = family.avatar;
            mList.add(item);
        }

        SelectAdpater adpater = new SelectAdpater(LocationRealSendActivity.this, mList);
        recyclerView.setAdapter(adpater);
    }

    @Override
    protected void onPause() {
        super.onPause();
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

        ReceiverObservable.getReceiverObservable(this).removeObserver(REAL_SHARE_XY, this);
        ReceiverObservable.getReceiverObservable(this).removeObserver(REAL_SHARE_STATE, this);
        ReceiverObservable.getReceiverObservable(this).removeObserver(REAL_SHARE_END, this);
        ReceiverObservable.getReceiverObservable(this).removeObserver(REAL_SHARE_PEPLE, this);

        // Only a share that should not auto-start is stopped here. One flagged for resuming keeps
        // its service running after the screen closes.
        if (!LocationRealSendService.needAudoStart()) {
            stopService(new Intent(this, LocationRealSendService.class));
        }

        // Any Error thrown by the map view's teardown is swallowed, so destruction completes.
        try {
            mMapView.onDestroy();
        } catch (Error e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_call:
                QdasReport.reportClick("10000035");
                final CommonDialog dialog = new CommonDialog(this);
                dialog.setCancelable(false);
                dialog.setContentTxt("确定要结束位置分享吗？");
                dialog.setBtnCancel("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setBtnOk("确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hides the end button, tells the service to end the share, and closes the
                        // screen; stopping the share itself is left to the service.
                        mViewEndShare.setVisibility(View.GONE);
                        LocationRealSendService.commandEndShare(LocationRealSendActivity.this);
                        LocationRealSendActivity.this.finish();
                    }
                });
                dialog.show();
                break;
            case R.id.select_cancel:
                // Cancelling the picker leaves without starting anything.
                mViewSelectPannel.setVisibility(View.GONE);
                LocationRealSendActivity.this.finish();
                break;
            case R.id.select_ok:
                QdasReport.reportClick("10000034");
                // Without a network connection nothing is sent and the picker stays open.
                if (!NetUtils.isConnected(this)) {
                    Toast.makeText(this, "请确保网络连接正常", Toast.LENGTH_LONG).show();
                    break;
                }
                // Collects the qids of checked rows; the adapter caps these at five.
                ArrayList<String> list = new ArrayList<>();
                for (SelectItem item : mList) {
                    if (item.isCheck) {
                        list.add(item.qid);
                    }
                }
                QdasReport.reportProperties("10000044", "num", "" + list.size());
                // With at least one contact, the service starts sharing and the UI switches to the
                // waiting state. With none, a toast asks the user to choose.
                if (list.size() > 0) {
                    LocationRealSendService.commandStartShare(LocationRealSendActivity.this, list);
                    mViewEndShare.setVisibility(View.VISIBLE);
                    mViewSelectPannel.setVisibility(View.GONE);
                    showShareState(null);
                } else {
                    Toast.makeText(this, "请先选择要分享的好友", Toast.LENGTH_LONG).show();
                }

                // The location permission prompt runs after either branch above. Its boolean
                // result decides whether the prompt's display is reported.
                if (PermissionRequestDialog.startLocationDialog(this, new PermissionRequestDialog.Callback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        QdasReport.reportPV("10000090");
                    }
                })) {
                    QdasReport.reportPV("10000089");
                }

                break;
        }
    }

    @Override
    public void update(Observable o, final Object arg) {
        double x, y;
        // The cast and the equals calls assume arg is an Intent whose action is set.
        Intent intent = (Intent) arg;
        String action = intent.getAction();
        // REAL_SHARE_STATE only sets the remaining-time text; the else-if chain below handles the
        // other three actions.
        if (action.equals(REAL_SHARE_STATE)) {
            final String timeLeft = intent.getStringExtra("timeLeft");
            mTvLeftTime.setText(timeLeft);
        }

        if (action.equals(REAL_SHARE_PEPLE)) {
            final ArrayList<String> uids = intent.getStringArrayListExtra("qids");
            showShareState(uids);
        } else if (action.equals(REAL_SHARE_XY)) {
            // Coordinates missing from the Intent default to 0. The marker is moved and redrawn,
            // then the map is moved with the two coordinates passed in reverse order.
            x = intent.getDoubleExtra("x", 0);
            y = intent.getDoubleExtra("y", 0);

            MyLocationMarker myLocationMarker = mMapCtrl.getMyLocationMarker();
            myLocationMarker.setPosition(x, y);
            myLocationMarker.update();
            mMapCtrl.moveTo(y, x, 300);

        } else if (action.equals(REAL_SHARE_END)) {
            // When the service reports that the share ended, the screen closes.
            LocationRealSendActivity.this.finish();
        }
    }

    /**
     * Adapter for the horizontal picker. It shares the activity's list, and this one click
     * listener handles taps on both a row and its fakeView overlay.
     */
    private class SelectAdpater extends RecyclerView.Adapter<SelectAdpater.ViewHolder> implements View.OnClickListener {
        private ArrayList<SelectItem> mList;

        public SelectAdpater(Context mContext, ArrayList<SelectItem> list) {
            mList = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.location_share_contatct_item, null);
            ViewHolder holder = new ViewHolder(view);
            holder.fakeView.setOnClickListener(this);
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Glide.with(LocationRealSendActivity.this).load(mList.get(position).icon).asBitmap().error(R.drawable.default_head_image).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.icon);
            holder.name.setText(mList.get(position).nickName);
            if (mList.get(position).isCheck) {
                holder.state.setImageResource(R.drawable.contact_selected);
            } else {
                holder.state.setImageResource(R.drawable.contact_unselected);
            }
            // Both views are tagged with the row's item, so onClick finds it without a position
            // lookup. Rebinding retags recycled holders with their new item.
            holder.fakeView.setTag(mList.get(position));
            holder.itemView.setTag(mList.get(position));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView state;
            ImageView icon;
            TextView name;
            View fakeView;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                icon.setClickable(false);//禁止图标点击
                state = (ImageView) itemView.findViewById(R.id.state);
                name = (TextView) itemView.findViewById(R.id.name);
                fakeView = itemView.findViewById(R.id.fakeView);
            }
        }


        /**
         * Unchecking is always allowed; checking is allowed only while fewer than five rows are
         * checked. With four checked, a fifth can be checked. With five checked, tapping an
         * unchecked row shows the limit toast and changes nothing.
         */
        @Override
        public void onClick(View v) {
            SelectItem item = (SelectItem) v.getTag();
            if (!item.isCheck && !isCanSelect()) {
                Toast.makeText(LocationRealSendActivity.this, "最多选择5个联系人", Toast.LENGTH_LONG).show();
            } else {
                item.isCheck = !item.isCheck;
                // Rebinds every row so each check image matches its item's flag.
                notifyDataSetChanged();
            }
        }

        /**
         * Counts checked rows with a full pass over the list on each call.
         */
        private boolean isCanSelect() {
            int num = 0;
            for (SelectItem item : mList) {
                if (item.isCheck) {
                    num++;
                }
            }
            if (num < 5) return true;
            return false;
        }

    }

    /**
     * Picker row model; isCheck is flipped by the adapter and read by the select_ok handler.
     */
    private class SelectItem {
        public String icon;
        public String nickName;
        public String qid;
        public boolean isCheck;
    }

}
