/*
 * Hosts a two-layer screen for one family contact: an embedded chat page on top and a map of that
 * contact's location underneath, with a draggable card between them. onCreate loads the contact
 * from the local database by the qid extra and fills the header. It then embeds the chat
 * activity's window through a LocalActivityManager and builds the map, whose first load triggers a
 * location request. Touches on an anchor view drag the card. Push notifications, received through
 * update, change the contact's sharing state (1 live, 2 last known, 3 closed) and the header
 * texts. A pauseLoc POST is sent with stat "1" on create and stat "2" on destroy.
 */
package com.qihoo.safetravel.avtivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.utils.NetUtils;
import com.qihoo.magic.utils.UIUtils;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.AddressManager;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.view.PermissionRequestDialog;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.norbelix.mobile.lbs.map.MapCtrl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Acts as its own click, touch and push observer, so the same instance registered in onCreate must
 * be removed in onDestroy with the same keys.
 */
public class NewChatActivity extends DockerActivity implements View.OnClickListener, View.OnTouchListener, Observer {

    private final static String TAG = NewChatActivity.class.getSimpleName();

    /**
     * Intent extra key read in onCreate and written by start and getStartIntent; all three must
     * use this same key.
     */
    private static final String EXTRA_FAMILY_QID = "family_qid";

    /**
     * Preference key whose int value counts how often the notification dialog was shown; the
     * canonical class name prefix keeps it apart from other keys.
     */
    private static final String KEY_NOTIFICATION_DIALOG_SHOW_TIME = NewChatActivity.class.getCanonicalName() + "notification_dialog_show_time";

    //楼上聊天部分
    private FrameLayout flChatView;

    //楼下地图部分
    private FrameLayout flMapView;
    /**
     * Created only when mFamily is non-null, so every use checks it for null.
     */
    private ChatMapView chatMapView;

    /**
     * Obtained once in onCreate, fed every anchor touch event, cleared after each release, and
     * recycled in onDestroy.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Display height in pixels; onTouch compares the finger's down position with its half to judge
     * which half the gesture began in.
     */
    private int mScreenHeight;
    /**
     * Paging touch slop for this display. It is stored here, but onTouch does not read it.
     */
    private int mTouchSlop;

    /**
     * Raw screen Y of the last ACTION_DOWN. It is kept for the whole gesture so the release can
     * judge where the drag started.
     */
    private float mYDown;
    private float mYMove;
    /**
     * Raw Y at which the last move was applied; each ACTION_MOVE shifts the card by the difference
     * from this value and then updates it.
     */
    private float mYLastMove;

    private ImageView mSwitchChatCardView;
    private View mRealSharingBgView;
    private View mChatViewCard;
    private TextView mFamilyAddressView;
    private TextView mFamilyStateView;
    private ImageView mRefreshLocationView;
    private View mRefreshContainer;

    private ObjectAnimator mAnimGoUp;
    private ObjectAnimator mAnimGoDown;
    private ObjectAnimator mRefreshLocationAnim;
    private ObjectAnimator mRealSharingBgAnim;

    /**
     * Lowest offset of the chat card, so that 68dp of it stays visible. It is 0 until the post in
     * onCreate runs after layout.
     */
    private int mMaxTranslationY;

    /**
     * Runs the embedded chat activity inside this one; every lifecycle callback here forwards to
     * it.
     */
    private LocalActivityManager mLocalActivityManager;

    /**
     * The contact shown on this screen. Its address, lastUpdateTime and currentState are rewritten
     * by location responses and pushes, and later read by the card animations.
     */
    private Family mFamily;
    private String mQid;

    private UserPre mUserPre;

    /**
     * Becomes true once a location response has been applied to the map, so later map-loaded
     * callbacks do not request the location again.
     */
    private boolean isMapLoadedSuccess;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);
        setStatusBarLightMode();

        flChatView = (FrameLayout) findViewById(R.id.fl_chat_view);
        flMapView = (FrameLayout) findViewById(R.id.fl_map_view);

        mUserPre = new UserPre();
        isMapLoadedSuccess = false;

        Intent intent = getIntent();
        // Only a non-empty qid loads the contact and sends the pauseLoc request with stat "1";
        // otherwise mFamily stays null and the chat and map are left empty.
        if (intent != null) {
            mQid = intent.getStringExtra(EXTRA_FAMILY_QID);
            if (!TextUtils.isEmpty(mQid)) {
                mFamily = GreenDaoHelper.getIns().getFamily(mQid);
                HashMap<String, Object> map = new HashMap<>();
                map.put("stat", "1");
                map.put("qid", mQid);
                // Fire-and-forget POST with no callback; onDestroy sends the matching stat "2"
                // request for the same qid.
                TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()),
                        "https://api.example/api/2/pauseLoc", map, null, null);
            }
        }

        mChatViewCard = findViewById(R.id.vw_chat_view_card);
        mSwitchChatCardView = (ImageView) findViewById(R.id.iv_switch_chat_card);
        mSwitchChatCardView.setOnClickListener(this);
        mRealSharingBgView = findViewById(R.id.iv_location_sharing_bg);
        mFamilyAddressView = (TextView) findViewById(R.id.tv_family_address);
        mFamilyStateView = (TextView) findViewById(R.id.tv_family_state);
        mRefreshLocationView = (ImageView) findViewById(R.id.iv_refresh_icon);
        mRefreshContainer = findViewById(R.id.vw_refresh_location);

        View mScrollAnchorView = findViewById(R.id.vw_scroll_anchor);
        mScrollAnchorView.setOnTouchListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_make_call).setOnClickListener(this);
        findViewById(R.id.iv_more).setOnClickListener(this);
        mRefreshContainer.setOnClickListener(this);

        if (mFamily != null) {
            // Picks the first non-empty of remark, nickname, phone number and user name. If all
            // four are empty, the name view keeps its layout text.
            if (!TextUtils.isEmpty(mFamily.remark)) {
                ((TextView)findViewById(R.id.tv_family_name)).setText(mFamily.remark);
            } else if (!TextUtils.isEmpty(mFamily.nickname)) {
                ((TextView)findViewById(R.id.tv_family_name)).setText(mFamily.nickname);
            } else if (!TextUtils.isEmpty(mFamily.phonenum)) {
                ((TextView)findViewById(R.id.tv_family_name)).setText(mFamily.phonenum);
            } else if (!TextUtils.isEmpty(mFamily.userName)) {
                ((TextView)findViewById(R.id.tv_family_name)).setText(mFamily.userName);
            }

            Glide.with(NewChatActivity.this).load(mFamily.avatar).asBitmap().error(R.drawable.default_head_image).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) findViewById(R.id.iv_family_avatar));
            // State 3 means sharing is closed: the sharing background, the time and the refresh
            // icon are hidden. Any other state shows the stored address and a formatted time,
            // using the current time when none is stored.
            if (mFamily.currentState == 3) {
                mRealSharingBgView.setVisibility(View.GONE);
                mFamilyAddressView.setText("已关闭位置分享");
                mFamilyStateView.setVisibility(View.GONE);
                mRefreshLocationView.setVisibility(View.GONE);
            } else {
                setFamilyAddress(mFamily.address);
                mFamilyStateView.setText(getFormattedTime(mFamily.lastUpdateTime == null ? System.currentTimeMillis() : mFamily.lastUpdateTime));
            }
        }
        // getHeight on the default display is the usable height in pixels. It can exclude system
        // bars, so it need not equal the physical screen height.
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(this));
        mVelocityTracker = VelocityTracker.obtain();
        // The card's height is 0 until layout, so the limit is computed in a posted runnable. For
        // example, an 800px card with 68dp equal to 204px gives a limit of 596. A drag before this
        // runs sees a limit of 0.
        mChatViewCard.post(new Runnable() {
            @Override
            public void run() {
                mMaxTranslationY = mChatViewCard.getHeight() - UIUtils.dip2px(NewChatActivity.this, 68);
            }
        });

        // Registers for four push keys; update switches on the intent action, so each key here
        // needs a matching branch there and a matching removeObserver in onDestroy.
        ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_9", this);
        ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_4", this);
        ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_6", this);
        ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_7", this);

        // dispatchCreate must come before addChatView, because activityToView starts the child
        // activity through this manager.
        mLocalActivityManager = new LocalActivityManager(this, true);
        mLocalActivityManager.dispatchCreate(savedInstanceState);

        addChatView();
        addMapView();

        // Runs last, after the views exist, so the dialog appears over a complete screen.
        tryShowNotificationDialog();
    }



    /**
     * 添加聊天页面
     */
    private void addChatView() {
        // Clears any earlier content so repeated calls do not stack chat views.
        flChatView.removeAllViews();
        if (mFamily != null) {
            Intent mIntent = new Intent(this, ChatActivity.class);
            // The child receives the contact's qid, a non-null display name and the avatar through
            // these extras. Without a contact nothing is embedded.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.putExtra("qid", mFamily.familyqid);
            mIntent.putExtra("name", mFamily.getNicknameNotNull());
            mIntent.putExtra("avatar", mFamily.getAvatar());

            // The embedded activity's decor view becomes an ordinary child of the top frame; a
            // null result leaves the frame empty.
            View view = activityToView(this, mIntent);
            if (view != null) {
                flChatView.addView(view);
            }
        }

    }

    /**
     * 添加地图页面
     */
    private void addMapView() {
        // Without a contact no ChatMapView is built, which is why chatMapView is null-checked
        // everywhere else.
        flMapView.removeAllViews();
        if (mFamily != null) {
            chatMapView = new ChatMapView(this, flMapView, mFamily);
            View view = chatMapView.initMapView(new MapCtrl.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // The map can report loaded more than once; the flag limits the location
                    // request to the times before a response has reached the map.
                    if (!isMapLoadedSuccess) {
                        reqContactLoc();
                    }
                }
            });
            flMapView.addView(view);

            QdasReport.reportPV("10000023");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The embedded chat activity and the map view get each resume and pause from this host,
        // because neither is managed by the system on its own.
        mLocalActivityManager.dispatchResume();
        if (chatMapView != null) {
            chatMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(true);
        if (chatMapView != null) {
            chatMapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    /**
     * Starts the activity described by the intent inside mLocalActivityManager and returns its
     * window's decor view, or null if the manager or the window is missing. The id passed is the
     * host's own class name, so each call here uses the same id.
     */
    private View activityToView(Activity paramActivity, Intent paramIntent) {
        View view = null;
        if (mLocalActivityManager != null) {
            Window window = mLocalActivityManager.startActivity(
                    paramActivity.getClass().getName(), paramIntent);
            if (window != null) {
                view = window.getDecorView();
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                // The decor view is made focusable in touch mode and lets its children take focus
                // first, so input fields inside the embedded chat can receive focus and the
                // keyboard.
                view.setFocusableInTouchMode(true);
                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

        }
        return view;
    }

    /**
     * Sends a global broadcast carrying a boolean state flag; here it is only called with false,
     * on destroy.
     */
    private void changeShowState(boolean flag) {
        Intent intent = new Intent("show_chat_page");
        intent.putExtra("show_chat_page_state", flag);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Push observers are removed with the same four keys used in onCreate, so the shared
        // observable no longer holds this activity.
        changeShowState(false);

        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_9", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_4", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_6", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_7", this);

        // The tracker is recycled here, so any touch event arriving after this point would use a
        // released tracker.
        mVelocityTracker.clear();
        mVelocityTracker.recycle();

        flChatView.removeAllViews();
        flMapView.removeAllViews();
        // Views are detached before the embedded activity is destroyed, and isFinishing tells the
        // manager whether the destroy is final.
        mLocalActivityManager.dispatchDestroy(isFinishing());

        if (mRealSharingBgAnim != null) {
            mRealSharingBgAnim.cancel();
        }

        if (chatMapView != null)
            chatMapView.onDestroy();

        // Pairs with the stat "1" request from onCreate for the same non-empty qid. It is sent
        // whether or not the contact was found in the database.
        if (!TextUtils.isEmpty(mQid)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("stat", "2");
            map.put("qid", new String(mQid));
            TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()),
                    "https://api.example/api/2/pauseLoc", map, null, null);
        }
    }

    /**
     * Launches this screen for one contact by qid. getStartIntent builds the same intent without
     * starting it, for callers that start it themselves.
     */
    public static void start(Context context, String familyQid) {
        Intent intent = new Intent(context, NewChatActivity.class);
        intent.putExtra(EXTRA_FAMILY_QID, familyQid);
        context.startActivity(intent);
    }

    public static Intent getStartIntent(Context context, String familyQid) {
        Intent intent = new Intent(context, NewChatActivity.class);
        intent.putExtra(EXTRA_FAMILY_QID, familyQid);
        return intent;
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_more:
                // The fallback order differs from the header: user name comes before phone number
                // here, and the phone number is used even when empty.
                if (mFamily != null) {
                    String name;
                    if (!TextUtils.isEmpty(mFamily.remark)) {
                        name = mFamily.remark;
                    } else if (!TextUtils.isEmpty(mFamily.nickname)) {
                        name = mFamily.nickname;
                    } else if (!TextUtils.isEmpty(mFamily.userName)) {
                        name = mFamily.userName;
                    } else {
                        name = mFamily.phonenum;
                    }
                    FamilySetActivity.gotoFamilySetActivity(mFamily.familyqid, name, this);
                } else {
                    LogUtils.p(TAG, "Family is null, can not go to more!");
                }
                break;
            case R.id.iv_make_call:
                if (mFamily != null) {
                    // Opens the dialer with the number filled in but does not place the call; an
                    // empty phone number gives a bare "tel:" URI.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mFamily.phonenum));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    LogUtils.p(TAG, "Family is null, can not make call!");
                }
                break;
            case R.id.iv_switch_chat_card:
                // The toggle relies on translationY being exactly 0 at the top. Any other offset,
                // including one in the middle of a drag, counts as down and sends the card up.
                if (mChatViewCard.getTranslationY() == 0) {
                    animGoDown();
                    QdasReport.reportPV("10000053");
                } else {
                    animGoUp();
                    QdasReport.reportPV("10000052");
                }
                break;
            case R.id.vw_refresh_location:
                if (mFamily != null) {
                    // A tap while a refresh is spinning shows the same network-not-connected toast
                    // as having no network, since both fall into one else branch.
                    if(NetUtils.isConnected(this) && (mRefreshLocationAnim == null || !mRefreshLocationAnim.isRunning())) {
                        //正在请求位置信息
                        mRefreshLocationAnim = ObjectAnimator.ofFloat(mRefreshLocationView, "rotation", 0, 359);
                        mRefreshLocationAnim.setDuration(3000);
                        mRefreshLocationAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        mRefreshLocationAnim.setInterpolator(new LinearInterpolator());
                        mRefreshLocationAnim.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                mRefreshLocationView.setImageResource(R.drawable.icon_chat_ui_refresh_location_going);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                mRefreshLocationView.setImageResource(R.drawable.icon_chat_ui_refresh_location_normal);
                            }
                        });
                        mRefreshLocationAnim.start();
                        HashMap<String, Object> map = new HashMap<>();
                        // The qid is sent as a one-element array. On both response and failure the
                        // spinner is cancelled, which resets the icon through onAnimationCancel.
                        map.put("qid", new String[]{mFamily.familyqid});
                        TripSafeHttpWork.doRequestInPost(
                                VolleyRequest.getInstance(DockerApplication.getAppContext()), AddressManager.refreshLoc, map, new HttpCallback() {
                                    @Override
                                    public void onResponse(Object respnse, String msg, int flag) {
                                        mRefreshLocationAnim.cancel();
                                        Toast.makeText(NewChatActivity.this, "请求已发出，请稍后", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(RequestFailure error, Exception e) {
                                        mRefreshLocationAnim.cancel();
                                        Toast.makeText(NewChatActivity.this, "请求超时", Toast.LENGTH_SHORT).show();
                                    }
                                }, null);
                    } else {
                        Toast.makeText(this, "网络未连接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    LogUtils.p(TAG, "Family is null, can not refresh family location!");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes into the tracker, so the release velocity covers the whole gesture
        // since the last clear.
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mYDown = event.getRawY();
                mYLastMove = mYDown;
                // Pressing the anchor hides the soft keyboard of whichever view has focus, such as
                // an input in the embedded chat.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per 200 ms; positive means the finger moved down the
                // screen.
                mVelocityTracker.computeCurrentVelocity(200); //units: pixels per 200 ms
                int velocity = (int) mVelocityTracker.getYVelocity();
                // The card snaps to the nearer end unless a fast fling from the far half reverses
                // it. With a limit of 596, an offset of 100 (under 298), a velocity of 90 and a
                // down point at y 400 on a 1920px screen, the card goes down; with a velocity of
                // 30 it goes back up.
                if (mChatViewCard.getTranslationY() < mMaxTranslationY / 2) {
                    if (velocity > 60 && mYDown < mScreenHeight / 2) {
                        animGoDown();
                        QdasReport.reportPV("10000053");
                    } else {
                        animGoUp();
                    }
                } else {
                    if (velocity < -60 && mYDown > mScreenHeight / 2) {
                        animGoUp();
                        QdasReport.reportPV("10000052");
                    } else {
                        animGoDown();
                    }
                }
                // Clearing after each release stops one gesture's velocity from carrying into the
                // next.
                mVelocityTracker.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                mYMove = event.getRawY();
                // The delta is the finger movement since the last applied move, truncated to whole
                // pixels. mYLastMove advances only when a non-zero delta is applied.
                int delta = (int) (mYMove - mYLastMove);
                if (delta > 0) {
                    // The offset is clamped to the range 0 to mMaxTranslationY. A drag past either
                    // end pins the card there and still moves the reference point, so dragging
                    // back responds at once.
                    if (mChatViewCard.getTranslationY() + delta < mMaxTranslationY) {
                        mChatViewCard.setTranslationY(mChatViewCard.getTranslationY() + delta);
                        mYLastMove = mYMove;
                    } else {
                        mChatViewCard.setTranslationY(mMaxTranslationY);
                        mYLastMove = mYMove;
                    }
                } else if (delta < 0) {
                    if (mChatViewCard.getTranslationY() + delta > 0) {
                        mChatViewCard.setTranslationY(mChatViewCard.getTranslationY() + delta);
                        mYLastMove = mYMove;
                    } else {
                        mChatViewCard.setTranslationY(0);
                        mYLastMove = mYMove;
                    }
                }
                break;
        }
        // Always consumes the event, so the anchor receives the move and up events of every
        // gesture it starts.
        return true;
    }

    /**
     * Animates the card from its current offset to 0 over 150 ms. A new animation starts only if
     * the previous one is not running, so repeated triggers do not restart it. The arrow icon
     * flips at the end.
     */
    private void animGoUp() {
        if (mAnimGoUp == null || !mAnimGoUp.isStarted()) {
            mAnimGoUp = ObjectAnimator.ofFloat(mChatViewCard, "translationY", mChatViewCard.getTranslationY(), 0);
            mAnimGoUp.setDuration(150);
            mAnimGoUp.setInterpolator(new LinearInterpolator());
            mAnimGoUp.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSwitchChatCardView.setImageResource(R.drawable.chat_ui_arrow_down);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimGoUp.start();

            // The header texts for the top position depend on currentState. This reads mFamily
            // directly, so it runs only when a contact was loaded.
            if (mFamily.currentState == 1) {
                mFamilyAddressView.setText("正在与你实时分享位置…");
                mFamilyStateView.setTextColor(Color.parseColor("#00C156"));
                mFamilyStateView.setText("下拉进入分享");
                mFamilyStateView.setVisibility(View.VISIBLE);
            } else if (mFamily.currentState == 2) {
                setFamilyAddress(mFamily.address);
                mFamilyStateView.setVisibility(View.VISIBLE);
                mFamilyStateView.setTextColor(Color.parseColor("#686E78"));
                mFamilyStateView.setText(getFormattedTime(mFamily.lastUpdateTime == null ? System.currentTimeMillis() : mFamily.lastUpdateTime));
            } else if (mFamily.currentState == 3) {
                mFamilyAddressView.setText("已关闭位置分享");
                mFamilyStateView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of animGoUp toward mMaxTranslationY. With live sharing (state 1) the state line is
     * hidden and the address line shows the live-update text instead of the pull-down hint.
     */
    private void animGoDown() {
        if (mAnimGoDown == null || !mAnimGoDown.isStarted()) {
            mAnimGoDown = ObjectAnimator.ofFloat(mChatViewCard, "translationY", mChatViewCard.getTranslationY(), mMaxTranslationY);
            mAnimGoDown.setDuration(150);
            mAnimGoDown.setInterpolator(new LinearInterpolator());
            mAnimGoDown.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSwitchChatCardView.setImageResource(R.drawable.chat_ui_arrow_up);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimGoDown.start();

            if (mFamily.currentState == 1) {
                mFamilyAddressView.setText("位置实时更新中");
                mFamilyStateView.setVisibility(View.GONE);
            } else if (mFamily.currentState == 2) {
                setFamilyAddress(mFamily.address);
                mFamilyStateView.setVisibility(View.VISIBLE);
                mFamilyStateView.setTextColor(Color.parseColor("#686E78"));
                mFamilyStateView.setText(getFormattedTime(mFamily.lastUpdateTime == null ? System.currentTimeMillis() : mFamily.lastUpdateTime));
            } else if (mFamily.currentState == 3) {
                mFamilyAddressView.setText("已关闭位置分享");
                mFamilyStateView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 格式化时间
     *
     * @param time
     */
    private String getFormattedTime(long time) {
        // Builds midnight of the current day as a boundary; milliseconds are left as they are, so
        // the boundary can fall up to a second after midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long todayTime = calendar.getTimeInMillis();
        // A time today shows as hours:minutes; the 24 hours before midnight show the "yesterday"
        // text; anything older shows month-day. For example, 23:30 on the previous day returns the
        // yesterday text, and two days back returns a date such as 03-14.
        if (time >= todayTime) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            return dateFormat.format(new Date(time));
        } else if (time >= todayTime - 24 * 60 * 60 * 1000) {
            return "昨天";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
            return dateFormat.format(new Date(time));
        }
    }

    /**
     * Asks for the contact's latest location. A successful response rewrites the contact's
     * address, time and state, updates the header for that state, and finally hands the response
     * to the map.
     */
    private void reqContactLoc() {
        if (mFamily == null) {
            LogUtils.p(TAG, "Family is null, so can not request contact location.");
            return;
        }
        mUserPre.getContactLocById(mFamily.familyqid, new HttpCallback<ContactLocationInfo>() {
            @Override
            public void onResponse(ContactLocationInfo respnse, String msg, int flag) {
                // Only flag 0 with a body is applied; failures and other flags leave the screen
                // unchanged.
                if (flag == 0 && respnse != null) {
                    mFamily.address = respnse.location.addr;
                    mFamily.lastUpdateTime = Long.valueOf(respnse.time);
                    // Type 1 starts live sharing: a 3-second endless rotation on the sharing
                    // background and a hidden refresh button. Any earlier rotation is cancelled
                    // first so two animators never drive the same view.
                    if ("1".equals(respnse.type)) {
                        mFamily.currentState = 1;
                        mRealSharingBgView.setVisibility(View.VISIBLE);
                        if (mRealSharingBgAnim != null) {
                            mRealSharingBgAnim.cancel();
                        }
                        mRealSharingBgAnim = ObjectAnimator.ofFloat(mRealSharingBgView, "rotation", 0, 359);
                        mRealSharingBgAnim.setDuration(3000);
                        mRealSharingBgAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        mRealSharingBgAnim.setInterpolator(new LinearInterpolator());
                        mRealSharingBgAnim.start();

                        mRefreshContainer.setVisibility(View.GONE);

                        // The hint text depends on where the card rests, using the same wording as
                        // animGoUp and animGoDown for each position.
                        if(mChatViewCard.getTranslationY() == mMaxTranslationY) {
                            mFamilyAddressView.setText("位置实时更新中");
                            mFamilyStateView.setVisibility(View.GONE);
                        } else {
                            mFamilyAddressView.setText("正在与你实时分享位置…");
                            mFamilyStateView.setTextColor(Color.parseColor("#00C156"));
                            mFamilyStateView.setText("下拉进入分享");
                        }

                    } else if ("2".equals(respnse.type)) {
                        mFamily.currentState = 2;
                        mRealSharingBgView.setVisibility(View.GONE);
                        setFamilyAddress(respnse.location.addr);
                        mFamilyStateView.setTextColor(Color.parseColor("#686E78"));
                        mFamilyStateView.setText(getFormattedTime(Long.valueOf(respnse.time)));
                    } else if ("3".equals(respnse.type)) {
                        mFamily.currentState = 3;
                        mRealSharingBgView.setVisibility(View.GONE);
                        mFamilyAddressView.setText("已关闭位置分享");
                        mFamilyStateView.setVisibility(View.GONE);
                        mRefreshLocationView.setVisibility(View.GONE);
                    }
                    // The flag is set here, before the data reaches the map, so later map-loaded
                    // callbacks skip reqContactLoc.
                    if (chatMapView != null) {
                        isMapLoadedSuccess = true;
                        chatMapView.setmMapInfo(respnse);
                    }
                }
            }

            @Override
            public void onFailure(RequestFailure error, Exception e) {
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        Intent intent = (Intent) data;
        String action = intent.getAction();
        // A type 4 push closes this page only when its content equals this family's qid and the
        // contact is gone from the DB: a renamed contact is announced the same way.
        if (!TextUtils.isEmpty(action) && action.equals("safe_trip_push_type_4")) {
            String qid = intent.getStringExtra("safe_trip_push_content");
            if (!TextUtils.isEmpty(qid) && mFamily != null && qid.equals(mFamily.familyqid) && GreenDaoHelper.getIns().getFamily(qid) == null) {
                finish();
            }
        } else if ("safe_trip_push_type_9".equals(action)) {
            String msgString = intent.getStringExtra("safe_trip_push_content");
            try {
                JSONObject jo = new JSONObject(msgString);
                String qid = jo.getString("qid");
                String longitude = jo.getString("longitude");
                String latitude = jo.getString("latitude");
                String addr = jo.getString("addr");
                String type = jo.getString("type");
                long time = Long.valueOf(jo.getString("time"));
                // A type 9 push with this contact's qid stores the new address and time. Type 1
                // marks the contact live, and type 2 stops the sharing rotation only when the
                // stored state is already 2.
                if (mFamily != null && mFamily.familyqid.equals(qid)) {
                    mFamily.address = addr;
                    mFamily.lastUpdateTime = time;
                    if ("1".equals(type)) {
                        mFamily.currentState = 1;
                    } else if ("2".equals(type)) {
                        if (mFamily.currentState == 2 && mRealSharingBgAnim != null) {
                            mRealSharingBgAnim.cancel();
                        }
                    }
                }

                // The map moves to the pushed coordinates and the header shows the stored address
                // and time. Parse errors in the JSON or numbers drop the whole push.
                if (qid.equals(mFamily.familyqid) && chatMapView != null) {
                    chatMapView.updateMapView(Double.parseDouble(latitude), Double.parseDouble(longitude));
                    setFamilyAddress(mFamily.address);
                    mFamilyStateView.setVisibility(View.VISIBLE);
                    mFamilyStateView.setTextColor(Color.parseColor("#686E78"));
                    mFamilyStateView.setText(getFormattedTime(mFamily.lastUpdateTime == null ? System.currentTimeMillis() : mFamily.lastUpdateTime));
                }

            } catch (Exception e) {
            }

        } else if ("safe_trip_push_type_6".equals(action)) {
            String startDirstr = intent.getStringExtra("safe_trip_push_content");
            try {
                JSONObject jo = new JSONObject(startDirstr);
                String qid_rev = jo.getString("qid");
                // A type 6 push for this contact repeats the stat "1" pauseLoc request. It then
                // switches the screen to live sharing the same way a type 1 location response
                // does.
                if (qid_rev.equals(mQid)) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("stat", "1");
                    map.put("qid", mQid);
                    TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()),
                            "https://api.example/api/2/pauseLoc", map, null, null);
                    mFamily.currentState = 1;
                    mRealSharingBgView.setVisibility(View.VISIBLE);
                    if (mRealSharingBgAnim != null) {
                        mRealSharingBgAnim.cancel();
                    }
                    mRealSharingBgAnim = ObjectAnimator.ofFloat(mRealSharingBgView, "rotation", 0, 359);
                    mRealSharingBgAnim.setDuration(3000);
                    mRealSharingBgAnim.setRepeatCount(ObjectAnimator.INFINITE);
                    mRealSharingBgAnim.setInterpolator(new LinearInterpolator());
                    mRealSharingBgAnim.start();

                    mRefreshContainer.setVisibility(View.GONE);
                    if(mChatViewCard.getTranslationY() == mMaxTranslationY) {
                        mFamilyAddressView.setText("位置实时更新中");
                        mFamilyStateView.setVisibility(View.GONE);
                    } else {
                        mFamilyAddressView.setText("正在与你实时分享位置…");
                        mFamilyStateView.setTextColor(Color.parseColor("#00C156"));
                        mFamilyStateView.setText("下拉进入分享");
                    }
                }
            } catch (Exception e) {

            }
        } else if ("safe_trip_push_type_7".equals(action)) {
            String startDirstr = intent.getStringExtra("safe_trip_push_content");
            try {
                JSONObject jo = new JSONObject(startDirstr);
                String qid_rev = jo.getString("qid");
                // A type 7 push for this contact returns it to state 2: the rotation stops, the
                // refresh button comes back, and the header shows the last stored address and
                // time.
                if (qid_rev.equals(mQid)) {
                    mFamily.currentState = 2;
                    if (mRealSharingBgAnim != null) {
                        mRealSharingBgAnim.cancel();
                    }
                    mRefreshContainer.setVisibility(View.VISIBLE);
                    mRealSharingBgView.setVisibility(View.GONE);
                    setFamilyAddress(mFamily.address);
                    mFamilyStateView.setVisibility(View.VISIBLE);
                    mFamilyStateView.setTextColor(Color.parseColor("#686E78"));
                    mFamilyStateView.setText(getFormattedTime(mFamily.lastUpdateTime == null ? System.currentTimeMillis() : mFamily.lastUpdateTime));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * An empty or null address shows the unknown-address string resource instead of blank text.
     */
    public void setFamilyAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            mFamilyAddressView.setText(address);
        } else {
            mFamilyAddressView.setText(R.string.unknow_address);
        }
    }

    private void tryShowNotificationDialog() {
        // The dialog is attempted only while the stored count is 0, and the count rises only if
        // startNotificationDialog reports that it showed. So it appears at most once, but can be
        // tried again on later visits if it did not show.
        int time = Pref.getInt(KEY_NOTIFICATION_DIALOG_SHOW_TIME, 0);
        Log.d(TAG, "tryShowNotificationDialog, time: " + time);
        if ( time == 0 && PermissionRequestDialog.startNotificationDialog(this, new PermissionRequestDialog.Callback() {
            @Override
            public void onConfirm() {
                QdasReport.reportPV("10000082");
            }

            @Override
            public void onCancel() {

            }
        })) {
            Pref.setInt(KEY_NOTIFICATION_DIALOG_SHOW_TIME, time + 1);
            QdasReport.reportPV("10000081");
        }
    }
}
