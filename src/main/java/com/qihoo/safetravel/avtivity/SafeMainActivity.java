/*
 * Runs the safe-travel main screen: the user's avatar, the family list or an add-family prompt,
 * the current address, and entry points to SOS, location sharing, location reminders, messages and
 * settings. onCreate builds the views, shows the cached family list, starts network refreshes and
 * a one-shot location request that a main-thread Handler repeats, and registers this activity as
 * an Observer of push and account actions, which onDestroy unregisters. update() turns each
 * observed push into adapter changes, stored chat records or dialogs, and onActivityResult
 * continues the login and contact-picker flows. State is shared through Pref keys, the GreenDao
 * store and userPre, which init() creates before the adapter and panels that take it.
 */
package com.qihoo.safetravel.avtivity;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.logcat.LogFileUtils;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.config.AddContactSettingConfig;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.QuickContacts;
import com.qihoo.safetravel.location.LocationRealSendService;
import com.qihoo.safetravel.model.FamilyModel;
import com.qihoo.safetravel.model.MessageCenterModel;
import com.qihoo.safetravel.net.GsonUtils;
import com.qihoo.safetravel.net.bean.DefaultLocationShare;
import com.qihoo.safetravel.net.bean.EmergencyListBean;
import com.qihoo.safetravel.net.bean.FriendsRequestBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.notification.NotificationCenter;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.push.QPushHandlerService;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.utils.GlideUtils;
import com.qihoo.safetravel.view.AddFamilyDialog;
import com.qihoo.safetravel.view.EmergencySetPanel;
import com.qihoo.safetravel.view.FamilyInviteDialog;
import com.qihoo.safetravel.view.FamilyListAdapter;
import com.qihoo.safetravel.view.OtherLoginPanel;
import com.qihoo.safetravel.view.PermissionRequestDialog;
import com.qihoo.safetravel.view.RoundedImageView;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.update.UpdateScreen;
import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.LocAddress;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.QHLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Serves as the click listener for every view wired in onCreate, as the FamilyInviteDialog
 * callback for invites shown from onResume and pushes, and as the Observer for ReceiverObservable
 * actions.
 */
public class SafeMainActivity extends DockerActivity implements View.OnClickListener, FamilyInviteDialog.Callback,
        Observer {

    /**
     * onActivityResult answers this request code by broadcasting the picked number through
     * LocalBroadcastManager.
     */
    public static final int SELECT_CONTACT_FROM_PHONE_BOOK = 500;//选择手机联系人

    /**
     * For this request code, onActivityResult hands the picked number straight to connectSetPanel
     * instead of relying on the broadcast.
     */
    public static final int SELECT_CONTACT_FROM_PHONE_BOOK_FOR_ADD_EMERGENCY = 501;

    /**
     * Used both as an observed action name and as the action compared in update(), where it
     * reloads the avatar.
     */
    public static final String MODIFY_AVATAR_SUCCESS = "modify_avatar_success";

    /**
     * Intent extra read in onCreate: when it is true and the user is not logged in, a page view is
     * reported.
     */
    public final static String REMIND_LOGIN = "remind_login";

    /**
     * Intent extra read in onCreate: when it is true, AddFamilyDialog opens straight away.
     */
    public final static String REMIND_ADD_FAMILY = "remind_add_family";

    /**
     * Pref key that every onCreate removes.
     */
    public final static String CHAT_COUNT = "chat_count";

    /**
     * Pref key that stores the qid of the latest accepted or matched contact just before the
     * family list is reloaded from the network.
     */
    public final static String ADD_CONTACT_ID = "add_contact_id";

    private final String TAG = SafeMainActivity.class.getSimpleName();

    /**
     * Pref counter: tryShowPermissionTip shows the tip only while this is 0, and tapping the tip
     * increments it, so after one tap the tip is not shown again.
     */
    private static final String KEY_BACKGROUND_TIP_SHOW_TIME = SafeMainActivity.class.getCanonicalName() +
            "auto_start_dialog_show_time";

    /**
     * Pref counter: the GPS dialog is attempted only while this is 0, and it is incremented only
     * when the dialog reports that it was shown.
     */
    private static final String KEY_GPS_DIALOG_SHOW_TIME = SafeMainActivity.class.getCanonicalName() +
            "gps_dialog_show_time";

    /**
     * Shown when the server reports sharing state "0" or when permission 11 has status 2 or 5 and
     * the tip counter is 0. Hidden when the state is "1" or when the tip is tapped.
     */
    private View mNeedPermissionTipView;

    /**
     * Made visible when a push finds an unread MessageItem, and hidden when the message center is
     * opened.
     */
    private ImageView mMsgCenterRedDot;

    /**
     * Visibility is recomputed in every onStart from shouldSettingRedDot and a Pref flag.
     */
    private ImageView mSettingRedDot;

    private RecyclerView mFamilyListView;

    private RoundedImageView mAvatar;
    private ImageView mIvRealState;
    private ImageView mIvRealStateBg;
    /**
     * Shown in place of the family list whenever the list is empty or the user is logged out.
     */
    private View mAddFamilyNowView;
    private AddFamilyDialog mAddFamilyDialog;//创建或添加家庭的dialog
    private TextView mCurLocation;// 当前定位信息
    private FamilyListAdapter mFamilyListAdapter;
    private UserPre userPre;
    private ViewStub setConnector;
    /**
     * Built over the ViewStub. Its goBack decides whether a back press is consumed, and it also
     * handles emergency-contact setup for SOS and phone-book results.
     */
    private EmergencySetPanel connectSetPanel;
    private ViewStub otherLogin;
    /**
     * Shown on an other_login push; either its finish callback or a 15000 ms timeout logs the user
     * out.
     */
    private OtherLoginPanel otherLoginPanel;

    /**
     * Created in onCreate and used by both the immediate request and the Handler's repeats.
     * onDestroy removes the listener and destroys the client.
     */
    private QHLocationManager mLocationClient;
    private QHLocationClientOption locationOption;
    /**
     * Created inside onCreate on the main thread, so it is bound to the main looper and its
     * messages can touch views.
     */
    private Handler handler;

    /**
     * Rebuilt on each onResume while real-time sharing is on, and cancelled before replacement, on
     * resume when sharing is off, and in onDestroy.
     */
    private ObjectAnimator mRealStateBgAnim;//实时位置 动画

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main_safe_layout);
        setStatusBarTransparent();

        init();
        findViewById(R.id.iv_main_msg).setOnClickListener(this);
        findViewById(R.id.iv_main_setting).setOnClickListener(this);
        findViewById(R.id.llt_add_family_now_btn).setOnClickListener(this);
        findViewById(R.id.ll_sos).setOnClickListener(this);//一键助手
        findViewById(R.id.ll_location_sharing).setOnClickListener(this);//安全轨迹
        findViewById(R.id.ll_location_notify).setOnClickListener(this);//位置提醒
        findViewById(R.id.ll_safe_travel).setOnClickListener(this);//安全出行
        mMsgCenterRedDot = (ImageView) findViewById(R.id.iv_new_msg_red_dot);
        mAddFamilyNowView = findViewById(R.id.cw_add_family_now);
        mFamilyListView = (RecyclerView) findViewById(R.id.rcv_family_list);
        mFamilyListView.setLayoutManager(new LinearLayoutManager(this));
        mNeedPermissionTipView = findViewById(R.id.llt_need_permission_tip);
        mNeedPermissionTipView.setOnClickListener(this);
        mSettingRedDot = (ImageView) findViewById(R.id.iv_setting_red_dot);

        mCurLocation = (TextView) findViewById(R.id.tv_current_location);
        mCurLocation.setOnClickListener(this);
        mIvRealState = (ImageView) findViewById(R.id.iv_location_real_state);
        mIvRealStateBg = (ImageView) findViewById(R.id.iv_location_real_state_bg);
        // An empty default list keeps the adapter non-null when the user is logged out.
        List<Family> familyList = new ArrayList<>();
        mAvatar = (RoundedImageView) findViewById(R.id.iv_current_user_avatar);
        mAvatar.setOnClickListener(this);
        // The cached GreenDao list sets the initial visibility. fetchFamilyList(true) then reloads
        // from the network and may switch between the list and the add-family view.
        if (AccountUtil.isLogin(this)) {
            familyList = GreenDaoHelper.getIns().getFamilyList();
            QdasReport.reportProperties("10000043", "num", "" + familyList.size());
            if (familyList.size() > 0) {
                mFamilyListView.setVisibility(View.VISIBLE);
                mAddFamilyNowView.setVisibility(View.GONE);
            } else {
                mAddFamilyNowView.setVisibility(View.VISIBLE);
                mFamilyListView.setVisibility(View.GONE);
            }
            GlideUtils.setUserIcon(mAvatar);
            fetchFamilyList(true);
            fetchLocationShareSetting();
            PermissionRequester.getInstance().requestAllDangerousPermissions();
        } else {
            // Starts login with request code 100. In onActivityResult, result 0 finishes this
            // screen and result -101 runs the post-login refreshes.
            AccountUtil.login(this, 100);
            mAddFamilyNowView.setVisibility(View.VISIBLE);
            mFamilyListView.setVisibility(View.GONE);

            LogUtils.p("QdasReport_", "=====" + getIntent().getBooleanExtra(SafeMainActivity.REMIND_LOGIN, false));
            // Reported only for a start that carried REMIND_LOGIN while no user was logged in.
            if (getIntent() != null && getIntent().getBooleanExtra(SafeMainActivity.REMIND_LOGIN, false)) {
                QdasReport.reportPV("10000062");
                LogUtils.p("QdasReport_", "=====" + "10000062");
            }
        }
        // The adapter starts with the cached list, or an empty one, and is refreshed later by
        // fetchFamilyList.
        mFamilyListAdapter = new FamilyListAdapter(this, familyList, userPre);
        mFamilyListView.setAdapter(mFamilyListAdapter);
        setConnector = (ViewStub) findViewById(R.id.vs_connector);
        connectSetPanel = new EmergencySetPanel(setConnector, this, userPre);
        otherLogin = (ViewStub) findViewById(R.id.vs_other_login);
        otherLoginPanel = new OtherLoginPanel(otherLogin);
        //定位
        QHLocationManager.init(getApplicationContext());
        mLocationClient = QHLocationManager.makeInstance(this);
        // The address is requested because the listener shows only the address description. A 200
        // accuracy value and a 0 minimum distance are passed with GPS and offline location turned
        // off.
        locationOption = new QHLocationClientOption();
        locationOption.setInterval(5000);
        locationOption.setOpenGps(false);
        locationOption.setOfflineLocationEnable(false);
        locationOption.setMinDistance(0f);
        locationOption.setGpsSatellitesEnable(false);
        locationOption.setNeedAddress(true);
        locationOption.setCustomAccuracy(200);
        // First request, made at once. Results are delivered on the main looper so the listener
        // can set mCurLocation directly.
        mLocationClient.requestOnceLocation(locationOption, locationListener, Looper.getMainLooper());
        // Message 996 requests one location and posts itself again 10000 ms later. With the first
        // post at 5000 ms, requests run at about 0 s, 5 s, 15 s, 25 s and so on until onDestroy
        // removes 996.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 996) {
                    LogFileUtils.logToFile("location", "主页", "刷新定位");
                    mLocationClient.requestOnceLocation(locationOption, locationListener, Looper.getMainLooper());
                    handler.sendEmptyMessageDelayed(996, 10000);
                }
            }
        };
        LogFileUtils.logToFile("location", "主页", "开始定位");
        handler.sendEmptyMessageDelayed(996, 5000);

	    // Eleven action names are observed here. onDestroy removes each of them by the same name.
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_1", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_2", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_4", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_3", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_6", this);//实时共享位置
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_7", this);//实时共享位置
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_9", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("safe_trip_push_type_5", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("login_out", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver("other_login", this);
	    ReceiverObservable.getReceiverObservable(this).addObserver(MODIFY_AVATAR_SUCCESS, this);

        // Both helpers count their showings in Pref, so each dialog appears at most on a limited
        // number of launches.
        tryShowPermissionDialog();
        tryShowGpsDialog();

        Pref.remove(CHAT_COUNT);

        // The add-family dialog can open here even when the login flow was started above.
        if (getIntent() != null && getIntent().getBooleanExtra(SafeMainActivity.REMIND_ADD_FAMILY, false)) {
            mAddFamilyDialog = new AddFamilyDialog(this, userPre);
            mAddFamilyDialog.show();
            LogUtils.p("QdasReport_", "=====" + "10000064");
            QdasReport.reportPV("10000064");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Broadcasts true here and false in onStop, so receivers of show_main_page can tell
        // whether this screen is between start and stop.
        changeShowState(true);
        // Lets the adapter recheck unread chat state each time the screen becomes visible again.
        mFamilyListAdapter.checkUnreadMsg();


	    // The dot needs both missing permissions and the Pref flag, which defaults to true.
	    // Opening settings clears the flag, so the dot then stays hidden even while permissions
	    // are still missing.
	    if (shouldSettingRedDot()) {
		    mSettingRedDot.setVisibility(Pref.getBoolean("should_show_main_red_dot", true) ? View.VISIBLE :
				    View.GONE);
	    } else {
		    mSettingRedDot.setVisibility(View.GONE);
	    }
    }

    @Override
    protected void onStop() {
        super.onStop();

        changeShowState(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing 996 first stops the Handler from calling requestOnceLocation again on the
        // client destroyed below.
        handler.removeMessages(996);
        mLocationClient.removeUpdates(locationListener);//删除回调
        mLocationClient.destroy();
        if (mRealStateBgAnim != null) {
            mRealStateBgAnim.cancel();
        }

        // Mirrors the registrations in onCreate. A name added there must also be removed here.
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_1", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_2", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_3", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_6", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_7", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_9", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_5", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("safe_trip_push_type_4", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("login_out", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver("other_login", this);
        ReceiverObservable.getReceiverObservable(this).removeObserver(MODIFY_AVATAR_SUCCESS, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When real-time sending should auto-start, the sharing icon is shown with a spinning
        // background. Otherwise the plain icon is shown and the background is hidden.
        if (LocationRealSendService.needAudoStart()) {
            mIvRealState.setImageResource(R.drawable.location_real_sharing);
            mIvRealStateBg.setVisibility(View.VISIBLE);
            // Cancelling the earlier animator keeps two animators from rotating the same view
            // after repeated resumes.
            if (mRealStateBgAnim != null) {
                mRealStateBgAnim.cancel();
            }
            // A fresh animator is made on each resume while sharing is on: one turn every 3000 ms,
            // and an infinite repeat count keeps it spinning.
            mRealStateBgAnim = ObjectAnimator.ofFloat(mIvRealStateBg, "rotation", 0f, 359f);
            mRealStateBgAnim.setDuration(3000);
            mRealStateBgAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mRealStateBgAnim.setInterpolator(new LinearInterpolator());
            mRealStateBgAnim.start();
        } else {
            mIvRealState.setImageResource(R.drawable.main_bottom_location_sharing);
            mIvRealStateBg.setVisibility(View.GONE);
            if (mRealStateBgAnim != null) {
                mRealStateBgAnim.cancel();
            }
        }
        // Each stored friend request gets its own non-cancelable invite dialog, so several
        // requests stack up as separate dialogs.
        List<FriendsRequestBean> listInviteMsg = AddContactSettingConfig.readAddContactMsg();
        LogUtils.p(TAG, "invite list: " + listInviteMsg);
        for (FriendsRequestBean msg : listInviteMsg) {
            FamilyInviteDialog dialog = new FamilyInviteDialog(this, userPre, msg, this);
            dialog.setCancelable(false);
            dialog.show();
        }
        NotificationCenter.getInstance().removeNotify(1);
        NotificationCenter.getInstance().removeNotify(101);

        // A forced update is offered on every resume while logged in.
        tryUpdate();
    }

    @Override
    public void onBackPressed() {
        // The emergency panel gets the back press first. Only when goBack returns false does the
        // activity's default back handling run.
        boolean hasMatchFragment = connectSetPanel.goBack();
        if (!hasMatchFragment) {
            super.onBackPressed();
            Log.d(TAG, "onBackPressed: ");
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every observed action comes in as an Intent, and the branches below are chosen by
        // comparing its action string.
        Intent msgIntent = (Intent) data;
        String action = msgIntent.getAction();
        if (action.equals(MODIFY_AVATAR_SUCCESS)) {
            GlideUtils.setUserIcon(mAvatar);
        } else if (action.equals("safe_trip_push_type_1")) {
            String json = msgIntent.getStringExtra("safe_trip_push_content");
            FriendsRequestBean friendsMsg = GsonUtils.getFromStr(FriendsRequestBean.class, json);
            FamilyInviteDialog dialog = new FamilyInviteDialog(this, userPre, friendsMsg, this);
            dialog.setCancelable(false);
            dialog.show();
        } else if (action.equals("safe_trip_push_type_2")) {
            // "stat" "0" shows the message red dot if any stored item is unread, and the scan
            // stops at the first one. "1" stores the qid and forces a network reload. A JSON error
            // or missing key ends the branch with no effect.
            try {
                String content = msgIntent.getStringExtra("safe_trip_push_content");
                JSONObject jo = new JSONObject(content);
                String state = jo.getString("stat");
                if ("0".equals(state)) {
                    List<MessageItem> list = MessageCenterModel.readMsgList();
                    for (MessageItem item : list) {
                        if (!item.isRead) {
                            mMsgCenterRedDot.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                } else if ("1".equals(state)) {// match 状态
                    String qid = jo.getString("qid");
                    Pref.setString(ADD_CONTACT_ID, qid);
                    LogUtils.p(TAG, "state=" + qid);
                    fetchFamilyList(true);
                }
            } catch (Exception e) {

            }
        } else if (action.equals("safe_trip_push_type_4")) {
            // Reloads without forcing a network fetch, then makes the same unread scan to show the
            // message red dot.
            fetchFamilyList(false);
            List<MessageItem> list = MessageCenterModel.readMsgList();
            for (MessageItem item : list) {
                if (!item.isRead) {
                    mMsgCenterRedDot.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else if ("safe_trip_push_type_3".equals(action)) {//有聊天信息
            // A chat push marks the sender's qid as unread in the adapter. Content that does not
            // parse is only logged.
            if (mFamilyListAdapter != null) {
                String json = msgIntent.getStringExtra("safe_trip_push_content");
                ChatRecord record = GsonUtils.getFromStr(ChatRecord.class, json);
                LogUtils.p(TAG, "action  " + action + " json " + json);
                if (record != null) {
                    mFamilyListAdapter.newUnreadMsg(record.qid);
                } else {
                    LogUtils.p(TAG, "Chat record is null!");
                }
            }
        } else if ("safe_trip_push_type_5".equals(action)) {// 位置提醒
            // Needs qid, remindtype and time. When the chat screen is not showing, the sender is
            // marked unread and a chat record flagged isUnRead = 1 is stored. In both cases the
            // adapter receives the reminder.
            try {
                if (mFamilyListAdapter != null) {
                    String json = msgIntent.getStringExtra("safe_trip_push_content");
                    JSONObject jo = new JSONObject(json);
                    String qid = jo.getString("qid");
                    String remindType = jo.getString("remindtype");
                    long time = jo.getLong("time");
                    if (!QPushHandlerService.isShowChatActivity) {
                        mFamilyListAdapter.newUnreadMsg(qid);
                        Family family = GreenDaoHelper.getIns().getFamily(qid);
                        ChatRecord record = QPushHandlerService.createPushChat(qid, remindType, time + "", family);
                        record.isUnRead = 1;
                        GreenDaoHelper.getIns().addChatMessage(record);
                    }
                    mFamilyListAdapter.remindLocation(qid, remindType, time);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("safe_trip_push_type_6".equals(action)) {
            // Start of real-time sharing: the adapter state for qid becomes 1. When the chat
            // screen is not showing, a chat record of type "3" is stored as unread. Empty content
            // is skipped before parsing.
            try {
                LogUtils.p(TAG, " PUSH_LOCATION_REAL_SHARE_START isShowChatActivity=" + QPushHandlerService.isShowChatActivity);
                if (mFamilyListAdapter != null) {
                    String json = msgIntent.getStringExtra("safe_trip_push_content");
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jo = new JSONObject(json);
                        if (jo != null) {
                            String qid = jo.getString("qid");
                            long time = jo.getLong("time");
                            mFamilyListAdapter.stateChanged(qid, 1, time);
                            if (!QPushHandlerService.isShowChatActivity) {
                                mFamilyListAdapter.newUnreadMsg(qid);
                                Family family = GreenDaoHelper.getIns().getFamily(qid);
                                ChatRecord record = QPushHandlerService.createPushChat(qid,
                                        "3", time + "", family);
                                record.isUnRead = 1;
                                GreenDaoHelper.getIns().addChatMessage(record);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("safe_trip_push_type_7".equals(action)) {
            // End of real-time sharing: the adapter state for qid becomes 2, and no chat record is
            // made.
            try {
                if (mFamilyListAdapter != null) {
                    String json = msgIntent.getStringExtra("safe_trip_push_content");
                    JSONObject jo = new JSONObject(json);
                    String qid = jo.getString("qid");
                    long time = jo.getLong("time");
                    mFamilyListAdapter.stateChanged(qid, 2, time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("safe_trip_push_type_9".equals(action)) {
            // Only pushes with "type" "2" carry an "addr" that updates the member's shown
            // location. Other types are ignored.
            try {
                if (mFamilyListAdapter != null) {
                    String json = msgIntent.getStringExtra("safe_trip_push_content");
                    JSONObject jo = new JSONObject(json);
                    String type = jo.getString("type");
                    if ("2".equals(type)) {
                        String qid = jo.getString("qid");
                        String content = jo.getString("addr");
                        long time = jo.getLong("time");
                        mFamilyListAdapter.locationChanged(qid, content, time);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("login_out".equals(action)) {
            // After logout, refreshAccount finds no login and starts the login flow with request
            // code 100.
            refreshAccount();
        } else if ("other_login".equals(action)) {//其它地方登录通知
            // Brings this screen to the front, then logs out 15000 ms later. If the panel finishes
            // sooner, the delayed logout is cancelled and logout runs at once.
            SafeMainActivity.gotoSafeMainActivity(this);
            final Runnable otherLoginR = new Runnable() {
                @Override
                public void run() {
                    otherLoginPanel.dismiss();
                    AccountUtil.logout(DockerApplication.getAppContext());
                }
            };
            handler.postDelayed(otherLoginR, 15000);
            otherLoginPanel.show(new ActionCallback() {
                @Override
                public void onFinish(boolean success) {
                    handler.removeCallbacks(otherLoginR);
                    AccountUtil.logout(DockerApplication.getAppContext());
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result -101 requests permissions and refreshes the account, share setting, emergency
        // contact and avatar. Result -108 restarts mobile binding with code 109. Result 0 logs out
        // here, while for code 100 it finishes the screen.
        if (requestCode == 109) {
            if (resultCode == 0) {
                AccountUtil.logout(this);
            } else if (resultCode == -108) {
                AccountUtil.accountBindMobile(this, 109);
            } else if (resultCode == -101) {
                PermissionRequester.getInstance().requestAllDangerousPermissions();
                refreshAccount();
                fetchLocationShareSetting();
                getEmergencyContact();
                GlideUtils.setUserIcon(mAvatar);
            }
        } else if (requestCode == 100) {
            if (resultCode == -108) {
                AccountUtil.accountBindMobile(this, 109);
            } else if (resultCode == 0) {
                this.finish();
            } else if (resultCode == -101) {
                PermissionRequester.getInstance().requestAllDangerousPermissions();
                refreshAccount();
                fetchLocationShareSetting();
                getEmergencyContact();
                GlideUtils.setUserIcon(mAvatar);
            }
        } else if (requestCode == SELECT_CONTACT_FROM_PHONE_BOOK) {//选择联系人回到这里
            // The picked number is sent in a local broadcast under the extra "phone number
            // selected". The number is an empty string if the lookup failed.
            if (resultCode == RESULT_OK) {
                String phoneNumStr = getPhonenumFromPhoneBook(data);
                //这里创建一个广播意图
                Intent intent = new Intent("phone number from phone book");
                intent.putExtra("phone number selected", phoneNumStr);
                //发送无序广播,表示该消息对所有的广播接收器都是可见的。
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else if (requestCode == SELECT_CONTACT_FROM_PHONE_BOOK_FOR_ADD_EMERGENCY) {//选择联系人回到这里
            // Here the number goes directly to connectSetPanel. The intent built below is not
            // sent.
            if (resultCode == RESULT_OK) {
                String phoneNumStr = getPhonenumFromPhoneBook(data);
                //这里创建一个广播意图
                Intent intent = new Intent("phone number from phone book");
                intent.putExtra("phone number selected", phoneNumStr);
                connectSetPanel.addPhoneNumFromBool(phoneNumStr);
            }
        }
    }

    /**
     * Takes the contact URI from the picker result, reads its _ID, then queries the phone table
     * for rows with that CONTACT_ID and returns the first number. Any exception, such as an empty
     * cursor or null data, gives "".
     */
    public String getPhonenumFromPhoneBook(Intent data) {
        String phoneNum = "";
        ContentResolver cr;
        Cursor cursor;
        try {
            cr = this.getContentResolver();
            // managedQuery leaves this cursor's lifecycle to the activity, so only the phones
            // cursor is closed below.
            cursor = managedQuery(data.getData(), null, null, null, null);
            //游标光标移动到第一个查询到信息
            cursor.moveToFirst();

            //name存的是联系⼈
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            //查找联系⼈的ID号
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            //查询联系⼈的⼿机号码
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            //游标光标移动到下一条信息
            phones.moveToNext();
            //存放⼿机号码
            phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phones.close();
        } catch (Exception e) {
            e.printStackTrace();
            phoneNum = "";
        }
        return phoneNum;
    }

    /**
     * Starts the screen with a plain intent and no flags. update() uses it to bring the screen
     * forward on an other_login push.
     */
    public static void gotoSafeMainActivity(Context context) {
        Intent intent = new Intent(context, SafeMainActivity.class);
        context.startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // Each case reports its event id and then navigates or shows a dialog.
        switch (v.getId()) {
            case R.id.iv_main_setting:// 进入设置页面
                QdasReport.reportClick("10000020");
                MainSettingsActivity.start(this);
                // Clearing this flag hides the settings red dot from the next onStart onward.
                Pref.setBoolean("should_show_main_red_dot", false);
                break;
            case R.id.iv_main_msg:// 进入消息中心
                QdasReport.reportClick("10000021");
                MessageCenterActivity.start(this);
                mMsgCenterRedDot.setVisibility(View.GONE);
                break;
            case R.id.llt_need_permission_tip:
                QdasReport.reportPV("10000084");
                // Raising the counter above 0 keeps tryShowPermissionTip from showing the tip
                // again.
                int needRequestPermissionCount = Pref.getInt(KEY_BACKGROUND_TIP_SHOW_TIME, 0);
                Pref.setInt(KEY_BACKGROUND_TIP_SHOW_TIME, needRequestPermissionCount + 1);
                PermissionRequester.getInstance().requestPermission(12);
                mNeedPermissionTipView.setVisibility(View.GONE);
                break;
            case R.id.llt_add_family_now_btn://无家人显示

                QdasReport.reportPV("10000006");

                mAddFamilyDialog = new AddFamilyDialog(this, userPre);
                mAddFamilyDialog.show();
                break;
            case R.id.tv_current_location:
                // Only when the text is the failure string set by onLocationError does a tap
                // request permission 19. Otherwise the tap does nothing.
                if (mCurLocation.getText().toString().equals(getString(R.string.get_location_failed))) {
                    QdasReport.reportPV("10000086");
                    PermissionRequester.getInstance().requestPermission(19);
                }
                break;
            case R.id.ll_sos:
                QdasReport.reportClick("10000016");
                // Without a stored emergency contact, the setup panel opens first. When it
                // finishes, the first_in_sos flag, which defaults to true, chooses
                // OneKeyHelpActivity or OneKeyHelpEnterActivity.
                if (GreenDaoHelper.getIns().getEmergency() == null) {//没有添加紧急联系人
                    connectSetPanel.show(new ActionCallback() {
                        @Override
                        public void onFinish(boolean success) {
                            if (Pref.getBoolean("first_in_sos", true)) {
                                Intent intent = new Intent(SafeMainActivity.this, OneKeyHelpActivity.class);
                                startActivity(intent);
                            } else {
                                OneKeyHelpEnterActivity.start(SafeMainActivity.this);
                            }
                        }
                    });
                } else {
                    OneKeyHelpEnterActivity.start(SafeMainActivity.this);
                }
                break;
            case R.id.ll_location_sharing:
                QdasReport.reportClick("10000017");
                // With at least one family member, real-time sending opens with the user's own qid
                // and icon. Otherwise the share screen opens.
                boolean familyList = GreenDaoHelper.getIns().getFamilyList().size() > 0;
                if (familyList) {
                    LocationRealSendActivity.jumpLocationRealSendActivity(this, AccountUtil.getQid(), AccountUtil.getIcon());
                } else {
                    Intent share = new Intent(this, LocationShareActivity.class);
                    startActivity(share);
                }
                break;
            case R.id.ll_location_notify://位置提醒
                QdasReport.reportClick("10000018");
                // The flag defaults to true and is updated by fetchLocationShareSetting. When it
                // is off, only a toast appears, telling the user to turn on real-time sharing in
                // settings.
                if (Pref.getBoolean("location_sharing_enabled", true)) {
                    boolean familyList1 = GreenDaoHelper.getIns().getFamilyList().size() > 0;
                    if (familyList1) {
                        Intent notify = new Intent(this, LocationRemindActivity.class);
                        startActivity(notify);
                    } else {
                        mAddFamilyDialog = new AddFamilyDialog(this, userPre);
                        mAddFamilyDialog.show();
                    }

                } else {
                    Toast.makeText(this, "请先在设置中打开共享实时位置开关", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_current_user_avatar:
                QdasReport.reportClick("10000019");
                SelfActivity.gotoSelfActivity(this);
                break;
        }
    }

    /**
     * Sent with sendBroadcast rather than LocalBroadcastManager, carrying the visibility as a
     * boolean extra.
     */
    private void changeShowState(boolean state) {
        Intent intent = new Intent("show_main_page");
        intent.putExtra("show_main_page_state", state);
        sendBroadcast(intent);
    }

    /**
     * When logged in, forces a network reload of the family list. Otherwise it starts login with
     * code 100.
     */
    private void refreshAccount() {
        LogUtils.p(TAG, "Refreshing account......");
        if (AccountUtil.isLogin(this)) {
            fetchFamilyList(true);
        } else {
            AccountUtil.login(this, 100);
        }
    }

    private void init() {
        userPre = new UserPre();
    }

    /**
     * The flag goes to FamilyModel as its reload switch. A non-empty result refreshes the adapter
     * and may show the permission tip. An empty result switches to the add-family view and, when
     * forced, writes an empty list to the store. A failure only shows a toast and leaves the views
     * as they are.
     */
    private void fetchFamilyList(final boolean forceReloadFromNet) {
        LogUtils.p(TAG, "Fetching family list......");

        FamilyModel.getInstance().fetchFamilyList(new FamilyModel.Listener<List<Family>>() {
            @Override
            public void onSucceeded(int code, List<Family> result) {
                if (result.size() > 0) {
                    mFamilyListView.setVisibility(View.VISIBLE);
                    mAddFamilyNowView.setVisibility(View.GONE);
                    mFamilyListAdapter.refresh(result);
                    tryShowPermissionTip();
                } else {
                    if (forceReloadFromNet) {
                        GreenDaoHelper.getIns().createFamilyUsersList(new ArrayList<Family>());
                    }
                    mFamilyListView.setVisibility(View.GONE);
                    mAddFamilyNowView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(int code) {
                LogUtils.p(TAG, "Fetching family list failed");
                Toast.makeText(SafeMainActivity.this, "家人列表拉取失败", Toast.LENGTH_SHORT).show();
            }
        }, forceReloadFromNet);
    }

	/**
	 * Skipped when logged out. Only code 0 with state "0" or "1" changes the Pref flag and the tip
	 * view. Any other state or code leaves both unchanged.
	 */
	private void fetchLocationShareSetting() {
	    LogUtils.p(TAG, "Fetching location share setting......");

	    if (!AccountUtil.isLogin(this)) {
            LogUtils.p(TAG, "No login info, so skip.");
			return;
		}

		userPre.getLocationShare(new HttpCallback<DefaultLocationShare>() {
			@Override
			public void onResponse(DefaultLocationShare response, String tip, int code) {
				if (code == 0) {
                    LogUtils.p(TAG, "Fetch location share success, state: " + response.state);
					if ("0".equals(response.state)) {
						Pref.setBoolean("location_sharing_enabled", false);
						mNeedPermissionTipView.setVisibility(View.VISIBLE);
					} else if ("1".equals(response.state)) {
						Pref.setBoolean("location_sharing_enabled", true);
						mNeedPermissionTipView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(RequestFailure what, Exception e) {
                LogUtils.p(TAG, "Fetch location share failed, fail reason: " + what.what);
			}
		});
	}

	/**
	 * A response with at least one emergency contact stores the first one. A null or empty
	 * response deletes the stored emergency contact. A failure shows a toast and leaves the store
	 * as it is.
	 */
	private void getEmergencyContact() {
        userPre.getEmergencyContact(new HttpCallback<EmergencyListBean>() {
            @Override
            public void onResponse(EmergencyListBean response, String tip, int code) {
                if (response != null && response.emergency != null && response.emergency.size() > 0) {
                    QuickContacts contact = response.emergency.get(0);
                    GreenDaoHelper.getIns().addEmergency(contact);
                } else {
                    GreenDaoHelper.getIns().delEmergency(null);
                }
            }

            @Override
            public void onFailure(RequestFailure what, Exception e) {
                Toast.makeText(SafeMainActivity.this, R.string.no_net_error, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Opens the update screen with update_notify_type 1 only while logged in and only when a
     * forced update is flagged.
     */
    private void tryUpdate() {
        if (AccountUtil.isLogin(this)) {
            if (UpdateScreen.isForceUpdate()) {
                Intent intentUpdate = new Intent(this, UpdateScreen.class);
                intentUpdate.putExtra("update_notify_type", 1);  //要传递的参数
                startActivity(intentUpdate);
            }
        }
    }

	/**
	 * Follows the same path as a "stat" "1" push: store the qid, then force a network reload.
	 */
	@Override
	public void onAccepted(FriendsRequestBean familyMsg) {
		Pref.setString(ADD_CONTACT_ID, familyMsg.qid);
		LogUtils.p(TAG, "family.qid=" + familyMsg.qid);
		fetchFamilyList(true);
	}

	@Override
	public void onRejected(FriendsRequestBean familyMsg) {

	}

    /**
     * launch_time advances only on calls made while logged in on an adapted ROM. The first call
     * sets it to 1 with no dialog, the second sets it to 2 and offers the auto-start dialog if
     * permission 11 is missing, and later calls do nothing.
     */
    private void tryShowPermissionDialog() {
        if (AccountUtil.isLogin(this) && PermissionRequester.getInstance().isRomAdapted(11)) {
            int launchTime = Pref.getInt("launch_time", 0);
            if (launchTime == 0) {
                Pref.setInt("launch_time", 1);
            } else if (launchTime == 1) {
                Pref.setInt("launch_time", 2);
                if (!PermissionRequester.getInstance().hasPermission(11)) {
                    boolean isShowDialog = PermissionRequestDialog.startAutoStartDialog(this, new PermissionRequestDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            QdasReport.reportPV("10000080");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    // The page view is reported only when the dialog says it was actually shown.
                    if (isShowDialog) {
                        QdasReport.reportPV("10000079");
                    }
                }
            }
        }
    }

	/**
	 * Returns true unless all six permissions are non-adapted or all six are granted. For example,
	 * if only 11 is adapted and granted but 12 is not granted, neither condition holds and the dot
	 * is due.
	 */
	private boolean shouldSettingRedDot() {
		boolean isForeignAwake = PermissionRequester.getInstance().isRomAdapted(11);
		boolean isForeignBg = PermissionRequester.getInstance().isRomAdapted(12);
		boolean isForeignBgRun = PermissionRequester.getInstance().isRomAdapted(28);
		boolean isForeignFinger = PermissionRequester.getInstance().isRomAdapted(41);
		boolean isForeignLync = PermissionRequester.getInstance().isRomAdapted(3);
		boolean isForeignLocation = PermissionRequester.getInstance().isRomAdapted(1);

		boolean hasAwake = PermissionRequester.getInstance().hasPermission(11);
		boolean hasBg = PermissionRequester.getInstance().hasPermission(12);
		boolean hasBgRun = PermissionRequester.getInstance().hasPermission(28);
		boolean hasFinger = PermissionRequester.getInstance().hasPermission(41);
		boolean hasLync = PermissionRequester.getInstance().hasPermission(3);
		boolean hasLocation = PermissionRequester.getInstance().hasPermission(1);

		boolean allUnableSetting = (!isForeignAwake && !isForeignBg && !isForeignBgRun && !isForeignFinger &&
				!isForeignLync && !isForeignLocation);
		return !(allUnableSetting || (hasAwake && hasBg && hasBgRun && hasFinger && hasLync
				&& hasLocation));
	}

	private void tryShowPermissionTip() {
		// Shows the tip only for auth status 2 or 5 of permission 11, and only before the tip has
		// ever been tapped.
		int backGroundStatus = PermissionRequester.getInstance().getAuthStatus(11);
		if (((backGroundStatus == 2) || (backGroundStatus == 5)) &&
				(Pref.getInt(KEY_BACKGROUND_TIP_SHOW_TIME, 0)) == 0) {
			mNeedPermissionTipView.setVisibility(View.VISIBLE);
			QdasReport.reportPV("10000083");
		}
	}

	private void tryShowGpsDialog() {
		// The counter rises only when startGpsDialog returns true, so a dialog that was not shown
		// is tried again on the next onCreate.
		int showTime = Pref.getInt(KEY_GPS_DIALOG_SHOW_TIME, 0);
		if (showTime == 0) {
			if (PermissionRequestDialog.startGpsDialog(this, null)) {
				Pref.setInt(KEY_GPS_DIALOG_SHOW_TIME, showTime + 1);
			}
		}
	}

    /**
     * As a field initializer it is set during construction, before onCreate passes it to the
     * location client.
     */
    private IQHLocationListener locationListener = new IQHLocationListener() {
        @Override
        public void onReceiveLocation(QHLocation qhLocation) {
            LogFileUtils.logToFile("location", "主页", "onReceiveLocation " + qhLocation);
            LocAddress address = qhLocation.getAddress();
            // A null address or description becomes "". An empty result leaves the previous text,
            // so a failure message stays until a real address arrives.
            String content = address == null || address.getAddrDesc() == null ? "" : address.getAddrDesc();

            if (!TextUtils.isEmpty(content)) {
                mCurLocation.setText(content);
            }
        }

        @Override
        public void onLocationError(int i) {
            // Only error 40000 changes the UI and reports a page view. Other codes are just logged
            // to file.
            LogFileUtils.logToFile("location", "主页", "onLocationError " + i);

            // 40000: 没有定位权限
            if (i == 40000) {
                LogUtils.p(TAG, "Location error, maybe we do not have location permission.");
                mCurLocation.setText(R.string.get_location_failed);
                QdasReport.reportPV("10000085");
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    };
}
