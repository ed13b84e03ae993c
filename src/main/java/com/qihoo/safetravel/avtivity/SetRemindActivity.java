/*
 * Shows and edits the settings of one reminder type, chosen by the setType extra, reading every
 * value from RemindSettingConfig and writing changes back to it. onCreate registers for
 * "update_setremind_info" notifications, binds the views, wires clicks and then calls initSetData,
 * which fills titles, address, time limit, area and one selectable row per family member. The
 * on/off switch gates the other edits: the area, location, time limit and contact rows react only
 * while remindSwitch is true, and updateRemindStatus recolors the text views and icons to match.
 * Address and time limit are edited in other activities and re-read in onActivityResult, the area
 * is picked from a popup, and the chosen contacts are saved as JSON when the screen is left by
 * back.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.RemindSettingConfig;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.view.PermissionRequestDialog;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Listens for clicks on every tappable view here and, as an Observer, for settings updates pushed
 * through ReceiverObservable.
 */
public class SetRemindActivity extends DockerActivity implements View.OnClickListener, Observer {

    public static final String ADDRESS = "address";
    public static final String SET_TYPE = "setType";
    /**
     * Preference keys counting how often the location permission dialog was shown;
     * tryShowPermissionDialog uses TYPE1 for type 1 and TYPE2 for any other type.
     */
    private static final String KEY_LOCATION_PERM_DIALOG_SHOW_TIME_TYPE1 = SetRemindActivity.class
        .getCanonicalName() + "location_dialog_show_time_type1";
    private static final String KEY_LOCATION_PERM_DIALOG_SHOW_TIME_TYPE2 = SetRemindActivity.class
        .getCanonicalName() + "location_dialog_show_time_type2";

    private ImageView iv_set_switch;
    private LinearLayout ll_send_remindusers;
    private TextView tv_title, tv_remind_user_title, tv_local_company, tv_local_company_title,
        tv_remaind_type, tv_area_distance, tv_remind_time;
    private boolean remindSwitch;
    private int setType;
    /**
     * Text views whose color follows the switch; addFamilySubView appends one username view per
     * family row, and initSetData takes those back out before rebuilding the rows.
     */
    private List<TextView> tvs = new ArrayList<TextView>();
    /**
     * Status icons of the family rows, in row order; each carries its Family as tag so
     * updateRemindStatus can re-check it.
     */
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    /**
     * Family ids the user has switched on, loaded from saved JSON and changed by row taps.
     */
    private List<String> remindContacts;
    /**
     * Subset of remindContacts that matches a displayed family row, kept in step by
     * setRemindUserStatus; this list, not remindContacts, is what commitSetData saves.
     */
    private List<String> selectRemindContacts;
    /**
     * Non-null only while the area popup is showing; onKeyDown uses that to close the popup on
     * back instead of leaving.
     */
    private PopupWindow mPop;

    private String areaValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saferide_activity_set_remind);
        setStatusBarColor(R.color.comm_3B414C);
        // getExtras() must be non-null, so the launching intent has to carry extras; a missing
        // SET_TYPE key falls back to type 1.
        setType = getIntent().getExtras().getInt(SET_TYPE, 1);
        // The registration stays until onDestroy removes it, so update can run at any point
        // between.
        ReceiverObservable.getReceiverObservable(this)
            .addObserver("update_setremind_info", this);
        // initView must run first, because addOnClickListener uses iv_set_switch and initSetData
        // fills the views it binds.
        initView();
        addOnClickListener();
        initSetData();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_send_remindusers = (LinearLayout) findViewById(R.id.ll_send_remindusers);
        tv_local_company = (TextView) findViewById(R.id.tv_local_company);
        tv_remind_user_title = (TextView) findViewById(R.id.tv_remind_user_title);
        tv_area_distance = (TextView) findViewById(R.id.tv_area_distance);
        tv_remind_time = (TextView) findViewById(R.id.tv_remind_time);
        iv_set_switch = (ImageView) findViewById(R.id.iv_set_switch);
        tv_local_company_title = (TextView) findViewById(R.id.tv_local_company_title);
        tv_remaind_type = (TextView) findViewById(R.id.tv_remaind_type);
        // The first three are fixed labels whose color still follows the switch state.
        tvs.add((TextView) findViewById(R.id.tv_area_title));
        tvs.add((TextView) findViewById(R.id.tv_remind_username));
        tvs.add((TextView) findViewById(R.id.tv_remind_time_title));
        tvs.add(tv_local_company_title);
        tvs.add(tv_local_company);
        tvs.add(tv_area_distance);
        tvs.add(tv_remind_time);
    }

    private void addOnClickListener() {

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_remind_area).setOnClickListener(this);
        findViewById(R.id.rl_remind_timelimit).setOnClickListener(this);
        findViewById(R.id.rl_remind_location).setOnClickListener(this);
        iv_set_switch.setOnClickListener(this);
    }

    private void initSetData() {
        // Gson parses into a raw List, so the stored ids are only read back as the strings they
        // were saved as.
        String remindcontacts = RemindSettingConfig.getRemindContacts(setType);
        if (remindcontacts != null) {
            remindContacts = new Gson().fromJson(remindcontacts, List.class);
        }
        // Covers both nothing saved and JSON that parses to null, so later contains/add calls
        // never see null.
        if (remindContacts == null) {
            remindContacts = new ArrayList<String>();
        }
        // Rebuilt empty on each load; setRemindUserStatus refills it while rows are added, so ids
        // without a matching family row are left out.
        selectRemindContacts = new ArrayList<String>();

        List<Family> familys = GreenDaoHelper.getIns().getFamilyList();
        if (familys != null && familys.size() > 0) {
            ll_send_remindusers.setVisibility(View.VISIBLE);
            tv_remind_user_title.setVisibility(View.VISIBLE);
            // Clears old rows, and their views in tvs and imageViews, so reloading on an update
            // does not duplicate them.
            for (int i = 0; i < ll_send_remindusers.getChildCount(); i++) {
                tvs.remove(ll_send_remindusers.getChildAt(i).findViewById(R.id.tv_remind_username));
            }
            imageViews.clear();
            ll_send_remindusers.removeAllViews();
            addFamilySubView(familys);
        } else {
            ll_send_remindusers.setVisibility(View.GONE);
            tv_remind_user_title.setVisibility(View.GONE);
        }

        // Any setType other than 1 gets the home-arrival texts.
        tv_title.setText(setType == 1 ? R.string.off_work_remind_set
            : R.string.reach_home_remind_set);
        tv_remaind_type.setText(setType == 1 ? R.string.off_work_remind
            : R.string.reach_home_remind);
        tv_local_company_title
            .setText(setType == 1 ? R.string.company_location
                : R.string.home_location);
        tv_remind_user_title.setText(setType == 1 ? R.string
            .auto_send_off_work_remind : R.string.auto_send_reach_home_remind);

        tv_local_company.setText(RemindSettingConfig.getRemindAddress(setType));
        tv_remind_time.setText(RemindSettingConfig.getRemindTimeLimit(setType));
        areaValue = RemindSettingConfig.getRemindArea(setType);
        tv_area_distance.setText(areaValue);
        // The switch state is read last so updateRemindStatus colors the rows just added as well.
        remindSwitch = RemindSettingConfig.getRemindState(setType);
        updateRemindStatus();
    }

    /**
     * Adds one inflated row per family with its icon, name and click target, tagging the row and
     * icon with the Family for later lookups.
     */
    private void addFamilySubView(List<Family> familys) {

        for (int i = 0; i < familys.size(); i++) {
            View view = getLayoutInflater()
                .inflate(R.layout.saferide_activity_set_remind_item, null);
            TextView tv_remind_username = view.findViewById(R.id.tv_remind_username);
            ImageView iv_remind_user_status = view.findViewById(R.id.iv_remind_user_status);
            RelativeLayout rl_family_remind_info = view.findViewById(R.id.rl_family_remind_info);
            Family family = familys.get(i);
            setRemindUserStatus(iv_remind_user_status, family);
            rl_family_remind_info.setTag(family);
            rl_family_remind_info.setOnClickListener(this);
            imageViews.add(iv_remind_user_status);

            // Name fallback order is remark, nickname, phone number, user name; with an empty
            // remark and a nickname "Mum" the row shows "Mum".
            tv_remind_username.setText(!TextUtils.isEmpty(family.remark) ? family.remark
                : (!TextUtils.isEmpty(family.nickname) ? family.nickname : (!TextUtils
                    .isEmpty(family.phonenum) ? family.phonenum : family.userName)));
            tvs.add(tv_remind_username);
            ll_send_remindusers.addView(view);
            // Dividers go only between rows: three families give three rows and two lines, five
            // children in all.
            if (i < familys.size() - 1) {
                ll_send_remindusers
                    .addView(getLayoutInflater().inflate(R.layout.common_line_e6e6e6, null));
            }
        }
    }

    /**
     * Sets the icon from remindContacts and mirrors that into selectRemindContacts; the contains
     * checks keep selectRemindContacts free of duplicates.
     */
    private void setRemindUserStatus(ImageView view, Family family) {

        if (remindContacts.contains(family.getFamilyqid())) {
            view.setImageResource(R.drawable.icon_remind_selected);
            if (!selectRemindContacts.contains(family.getFamilyqid())) {
                selectRemindContacts.add(family.getFamilyqid());
            }
        } else {
            view.setImageResource(R.drawable.icon_remind_unselected);
            if (selectRemindContacts.contains(family.getFamilyqid())) {
                selectRemindContacts.remove(family.getFamilyqid());
            }
        }
        view.setTag(family);
    }

    private void disPopupWindow() {
        if (mPop != null) {
            mPop.dismiss();
            mPop = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press only closes an open area popup and is consumed; otherwise settings
        // are saved and the key goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPop != null) {
                disPopupWindow();
                return true;
            } else {
                commitSetData();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                commitSetData();
                finish();
                break;
            case R.id.iv_set_switch:
                // Toggles and redraws first, then persists; a setType other than 1 or 2 is shown
                // but not stored here.
                remindSwitch = !remindSwitch;
                updateRemindStatus();
                if (remindSwitch){
                    // The permission prompt is tried only when switching on, never when switching
                    // off.
                    tryShowPermissionDialog(setType);
                }
                if (setType == 1) {
                    RemindSettingConfig.setOffWorkState(remindSwitch);
                } else if (setType == 2) {
                    RemindSettingConfig.setReachHomeState(remindSwitch);
                }
                // Reports the new state as 1 or 0 under an event id chosen by the reminder type.
                QdasReport
                    .reportStatus(
                        setType == 1 ? "10000028"
                            : "10000029", remindSwitch ? 1 : 0);
                break;
            case R.id.rl_remind_location:
                if (remindSwitch) {
                    Intent intent = new Intent(this, MapSearchActivity.class);
                    String addressXY = RemindSettingConfig.getRemindAddressXY(setType);

                    // Stored as "longitude,latitude"; both extras are passed only when the split
                    // yields at least two parts and a place was set (unset reads "0.000,0.000").
                    if (!TextUtils.isEmpty(addressXY) && addressXY.contains(",") && !"0.000,0.000".equals(addressXY)) {
                        String[] xy = addressXY.split(",");
                        if (xy.length >= 2) {
                            intent.putExtra("longitude", xy[0]);
                            intent.putExtra("latitude", xy[1]);
                        }
                    }
                    intent.putExtra(ADDRESS, tv_local_company.getText().toString());
                    intent.putExtra(SET_TYPE, setType);
                    // Request code 2 is matched in onActivityResult together with result code 2.
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.rl_remind_area:
                if (remindSwitch) {
                    // The currently shown area text decides which option is highlighted.
                    String areaDistance = tv_area_distance.getText().toString();
                    View view = getLayoutInflater()
                        .inflate(R.layout.saferide_activity_set_remind_area, null);
                    TextView tv_selected_area_cancle = view.findViewById(R.id.tv_selected_area_cancle);
                    tv_selected_area_cancle.setOnClickListener(this);
                    LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
                    LinearLayout ll_remind_area = view.findViewById(R.id.ll_remind_area);
                    ll_remind_area.removeAllViews();
                    // Builds three fixed options, each clickable, with a divider after the first
                    // two; the one equal to the shown text gets the highlight color.
                    for (int i = 0; i < 3; i++) {
                        View itemView = getLayoutInflater()
                            .inflate(R.layout.saferide_activity_set_remind_area_item, null);
                        TextView tv_remind_area_value = itemView.findViewById(R.id.tv_remind_area_value);
                        if (i == 0) {
                            areaValue = "100米";
                        } else if (i == 1) {
                            areaValue = "300米";
                        } else if (i == 2) {
                            areaValue = "500米";
                        }
                        tv_remind_area_value.setText(areaValue);
                        if (TextUtils.equals(areaDistance, areaValue)) {
                            tv_remind_area_value.setTextColor(getResources().getColor(R.color.comm_367cfc));
                        } else {
                            tv_remind_area_value.setTextColor(getResources().getColor(R.color.comm_1F1D35));
                        }
                        tv_remind_area_value.setOnClickListener(this);
                        ll_remind_area.addView(itemView);
                        if (i < 2) {
                            ll_remind_area.addView(
                                getLayoutInflater().inflate(R.layout.common_line_e6e6e6_nopadding,
                                    null));
                        }
                    }
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_window_show);
                    linearLayout.setAnimation(animation);
                    // Full-screen and not focusable, so key presses still reach onKeyDown, which
                    // closes it through mPop.
                    mPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                    mPop.setClippingEnabled(false);
                    mPop.setFocusable(false);
                    mPop.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                }
                break;
            case R.id.rl_remind_timelimit:
                if (remindSwitch) {
                    Intent intent = new Intent(this, SetRemindTimeLimitActivity.class);
                    intent.putExtra(SET_TYPE, setType);
                    // RESULT_FIRST_USER is 1 and doubles as the request code; onActivityResult
                    // expects result code 1 back.
                    startActivityForResult(intent, RESULT_FIRST_USER);
                }
                break;
            case R.id.tv_selected_area_cancle:
                disPopupWindow();
                break;
            case R.id.tv_remind_area_value:
                disPopupWindow();
                // The label text is stored as the area value; the displayed text is then re-read
                // from the config rather than taken from the label.
                areaValue = ((TextView)v).getText().toString();
                if (setType == 1) {
                    RemindSettingConfig.setOffWorkRemindAreaValue(areaValue);
                } else if (setType == 2) {
                    RemindSettingConfig.setRechHomeRemindAreaValue(areaValue);
                }
                tv_area_distance.setText(RemindSettingConfig.getRemindArea(setType));
                break;
            case R.id.rl_family_remind_info:
                // Toggles the family id in remindContacts, then setRemindUserStatus updates the
                // icon and selectRemindContacts to match.
                if (remindSwitch) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof Family) {
                        Family family = (Family) tag;
                        if (remindContacts.contains(family.getFamilyqid())) {
                            remindContacts.remove(family.getFamilyqid());
                        } else {
                            remindContacts.add(family.getFamilyqid());
                        }
                        // v is the tapped row layout, so its own status icon is found inside it.
                        setRemindUserStatus(v.findViewById(R.id.iv_remind_user_status), family);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the result code to setType, saves the selected contact ids as JSON and sets the commit
     * state for this type to false.
     */
    private void commitSetData() {
        setResult(setType);
        if (selectRemindContacts != null) {
            RemindSettingConfig
                .setRemindContacts(new Gson().toJson(selectRemindContacts), setType);
        }
        RemindSettingConfig.setCommitSetRemindState(setType, false);
    }

    /**
     * When on, each icon is re-checked against remindContacts; when off, all icons show unselected
     * while the lists stay as they are, so switching back on restores the earlier selection.
     */
    private void updateRemindStatus() {

        int color = 0, resource = 0;
        if (remindSwitch) {
            iv_set_switch.setImageResource(R.drawable.icon_switch_on);
            color = getResources().getColor(R.color.comm_1F1D35);
            resource = R.drawable.icon_remind_selected;
        } else {
            iv_set_switch.setImageResource(R.drawable.icon_switch_off);
            color = getResources().getColor(R.color.comm_d6d8dd);
            resource = R.drawable.icon_remind_unselected;
        }
        for (int i = 0; i < tvs.size(); i++) {
            tvs.get(i).setTextColor(color);
        }
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView iv = imageViews.get(i);
            if (remindSwitch) {
                Object tag = iv.getTag();
                if (tag != null && tag instanceof Family) {
                    setRemindUserStatus(iv, (Family) tag);
                }
            } else {
                iv.setImageResource(resource);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is accepted only with its matching request code, and the view is refreshed
        // from the config rather than from the returned intent.
        if (resultCode == 1 && requestCode == RESULT_FIRST_USER) {
            tv_remind_time.setText(RemindSettingConfig.getRemindTimeLimit(setType));
        } else if (resultCode == 2 && requestCode == 2) {
            tv_local_company.setText(RemindSettingConfig.getRemindAddress(setType));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {

        // Must use the same key as in onCreate so this observer is released.
        ReceiverObservable.getReceiverObservable(this)
            .removeObserver("update_setremind_info", this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object valueObject) {

        // The cast assumes the observable always passes an Intent.
        Intent intent = (Intent) valueObject;
        if (intent.getAction().equals("update_setremind_info")) {
            // The type compared here comes from this activity's launch intent, defaulting to 0
            // when the key is missing, and a match triggers a full reload of the screen.
            int setType = getIntent().getExtras().getInt(SET_TYPE, 0);
            if (setType == this.setType) {
                initSetData();
            }
        }
    }

    /**
     * Shows the location permission dialog at most once per type: the counter stays 0 until
     * startLocationDialog reports it was shown, then becomes 1 and blocks later tries.
     */
    private void tryShowPermissionDialog(int type) {
        // 当前提醒类型对应的弹窗已显示次数
        int showTimes = 0;
        if(type == 1){
            showTimes = Pref.getInt(KEY_LOCATION_PERM_DIALOG_SHOW_TIME_TYPE1, 0);
        } else {
            showTimes = Pref.getInt(KEY_LOCATION_PERM_DIALOG_SHOW_TIME_TYPE2, 0);
        }


        if (showTimes == 0) {
            boolean isShow = PermissionRequestDialog.startLocationDialog(this, new PermissionRequestDialog.Callback() {
                @Override
                public void onConfirm() {
                    // Confirming the dialog reports its own page-view event.
                    QdasReport.reportPV("10000088");
                }

                @Override
                public void onCancel() {
                }
            });
            if (isShow) {
                // 上报PV值
                QdasReport.reportPV("10000087");
                if(type == 1){
                    Pref.setInt(KEY_LOCATION_PERM_DIALOG_SHOW_TIME_TYPE1, showTimes + 1);
                }else {
                    Pref.setInt(KEY_LOCATION_PERM_DIALOG_SHOW_TIME_TYPE2, showTimes + 1);
                }

            }
        }
    }
}
