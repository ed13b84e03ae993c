/*
 * Lets the user pick a start and an end time for a reminder window with three wheels (half-day
 * label, hour and minute), then saves the window as one string. onCreate reads setType and builds
 * the wheel item lists. It then loads the saved or default times and only after that attaches the
 * wheel listeners. The start and end values live in four string fields, and tv_current_selected
 * decides which pair a wheel change writes to and which label setSelectedTime redraws. Tapping a
 * label switches the target pair and moves the wheels to its values; the confirm button joins both
 * pairs and stores them by setType.
 */
package com.qihoo.safetravel.avtivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.location.RemindSettingConfig;
import com.qihoo.safetravel.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SetRemindTimeLimitActivity extends DockerActivity implements View.OnClickListener {

    private TextView tv_remind_start_time;
    private TextView tv_remind_end_time;

    private WheelView ww_timelimit_d;
    private WheelView ww_timelimit_h;
    private WheelView ww_timelimit_m;
    private TextView tv_current_selected;
    private TextView tv_title;

    private List<String> minutes = new ArrayList<>();
    private List<String> hours = new ArrayList<>();
    private List<String> days = new ArrayList<>();

    /**
     * Start (am*) and end (pm*) times as zero-padded strings taken from wheel items or the stored
     * setting; hours are in 24-hour form, so amHour may be above 12.
     */
    private String amHour;
    private String amMinute;
    private String pmHour;
    private String pmMinute;
    /**
     * Half-day label currently on the day wheel; the day listener compares against it to skip
     * selections that did not change.
     */
    private String day;
    /**
     * 1 picks the off-work title and storage key, 2 the reach-home storage key; any value other
     * than 1 gets the reach-home title.
     */
    private int setType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saferide_activity_set_remind_timelimit);
        setStatusBarColor(R.color.comm_3B414C);
        // Defaults to 1 when the extra is absent.
        setType = getIntent().getExtras()
                .getInt("setType", 1);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_remind_start_time = (TextView) findViewById(R.id.tv_remind_start_time);
        tv_remind_end_time = (TextView) findViewById(R.id.tv_remind_end_time);
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_title.setText(setType == 1 ?
                R.string.off_work_remind_time_limit : R.string.reach_home_remind_time_limit);
        findViewById(R.id.tv_selected_timelimit_confirm).setOnClickListener(this);
        tv_remind_start_time.setOnClickListener(this);
        tv_remind_end_time.setOnClickListener(this);
        // The start label is the initial target, so the first wheel changes edit the start time.
        tv_current_selected = tv_remind_start_time;

        // createTimeData must run before initTimeInfo, which hands the lists to the wheels and
        // looks values up in them; listeners are attached last, so the initial wheel positioning
        // sets fields directly rather than through them.
        createTimeData();
        initTimeInfo();

        setWheelViewListener();
    }

    private void setWheelViewListener() {
        // 选分钟
        ww_timelimit_m.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                if (tv_current_selected == tv_remind_start_time) {
                    amMinute = item;
                } else if (tv_current_selected == tv_remind_end_time) {
                    pmMinute = item;
                }
                setSelectedTime();
            }
        });

        //小时
        ww_timelimit_h.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The hour alone decides the half-day label: item "13" moves the day wheel to
                // index 1, and "12" moves it to index 0. day is updated along with the wheel, so
                // if setSeletion triggers the day listener, it sees no change and skips its reset.
                if (Integer.parseInt(item) > 12) {
                    ww_timelimit_d.setSeletion(1);
                    day = days.get(1);
                } else {
                    ww_timelimit_d.setSeletion(0);
                    day = days.get(0);
                }
                if (tv_current_selected == tv_remind_start_time) {
                    amHour = item;
                    // Puts the minute wheel back on the stored minute of the field being edited.
                    ww_timelimit_m.setSeletion(minutes.indexOf(amMinute));
                } else if (tv_current_selected == tv_remind_end_time) {
                    pmHour = item;
                    ww_timelimit_m.setSeletion(minutes.indexOf(pmMinute));
                }
                setSelectedTime();
            }
        });

        //上午下午
        ww_timelimit_d.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                //选中项未变化时不处理
                if (!TextUtils.equals(day, item)) {
                    day = item;
                    if (tv_current_selected == tv_remind_start_time) {
                        ww_timelimit_h.setSeletion(hours.indexOf(amHour));
                        ww_timelimit_m.setSeletion(minutes.indexOf(amMinute));
                    } else {
                        ww_timelimit_h.setSeletion(hours.indexOf(pmHour));
                        ww_timelimit_m.setSeletion(minutes.indexOf(pmMinute));
                    }
                    setSelectedTime();
                }
            }
        });
    }

    private void initTimeInfo() {
        ww_timelimit_d = (WheelView) findViewById(R.id.ww_timelimit_am);
        ww_timelimit_d.setOffset(1);
        ww_timelimit_d.setItems(days);
        day = days.get(0);

        ww_timelimit_h = (WheelView) findViewById(R.id.ww_timelimit_h);
        ww_timelimit_h.setOffset(2);
        ww_timelimit_h.setItems(hours);

        ww_timelimit_m = (WheelView) findViewById(R.id.ww_timelimit_m);
        ww_timelimit_m.setOffset(2);
        ww_timelimit_m.setItems(minutes);

        // The stored limit is read as start and end joined by "~" (the form written on confirm) or
        // "-", each side as hour:minute; for example, "09:30~22:30" gives amHour 09, amMinute 30,
        // pmHour 22 and pmMinute 30.
        String remindTimeLimit = RemindSettingConfig.getRemindTimeLimit(setType);
        String[] split = null;
        if (!TextUtils.isEmpty(remindTimeLimit)) {
            if (remindTimeLimit.contains("~")) {
                split = remindTimeLimit.split("~");
            } else if (remindTimeLimit.contains("-")) {
                split = remindTimeLimit.split("-");
            }
        }
        if (split != null && split.length >= 2) {
            String[] startTime = split[0].split(":");
            amHour = startTime[0];
            amMinute = startTime[1];
            String[] endTime = split[1].split(":");
            pmHour = endTime[0];
            pmMinute = endTime[1];

        } else {
            // 若没有，取默认值
            amHour = "09";
            pmHour = "22";
            amMinute = "30";
            pmMinute = "30";
        }
        // day was set to index 0 just above, so the wheels start on the start time, matching
        // tv_current_selected.
        if (TextUtils.equals(day, days.get(0))) {
            ww_timelimit_h.setSeletion(hours.indexOf(amHour));
            ww_timelimit_m.setSeletion(minutes.indexOf(amMinute));
        } else {
            ww_timelimit_h.setSeletion(hours.indexOf(pmHour));
            ww_timelimit_m.setSeletion(minutes.indexOf(pmMinute));
        }
        // setSelectedTime redraws only the current (start) label, so the end label is written
        // separately here.
        setSelectedTime();
        int index = Integer.parseInt(pmHour);
        tv_remind_end_time.setText("到 " + (index > 12 ? days.get(1) : days.get(0)) + pmHour + ":" + pmMinute);
    }

    private void createTimeData() {

        // One loop fills both lists. Values 0–9 get a leading zero, and hours skip 0 and stop at
        // 24, so hours holds 24 items "01"–"24" and minutes holds 60 items "00"–"59".
        for (int i = 0; i < 60; i++) {
            if (i <= 9) {
                minutes.add("0" + i);
                if (i > 0) {
                    hours.add("0" + i);
                }
            } else {
                minutes.add(i + "");
                if (i <= 24) {
                    hours.add(i + "");
                }
            }
        }
        days.add("上午");
        days.add("下午");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_remind_start_time:
                // Acts only when switching fields; tapping the current label again leaves the
                // wheels alone.
                if (tv_current_selected != v) {
                    tv_current_selected = (TextView) v;
                    setTimeIitleColor(tv_remind_start_time, tv_remind_end_time);

                    // Same rule as the hour listener: hour 12 or below gives index 0, and above 12
                    // gives index 1.
                    if (Integer.parseInt(amHour) <= 12) {
                        day = days.get(0);
                        ww_timelimit_d.setSeletion(0);
                    } else {
                        day = days.get(1);
                        ww_timelimit_d.setSeletion(1);
                    }
                    ww_timelimit_h.setSeletion(hours.indexOf(amHour));
                    ww_timelimit_m.setSeletion(minutes.indexOf(amMinute));
                }
                break;
            case R.id.tv_remind_end_time:
                if (tv_current_selected != v) {
                    tv_current_selected = (TextView) v;
                    setTimeIitleColor(tv_remind_end_time, tv_remind_start_time);

                    if (Integer.parseInt(pmHour) <= 12) {
                        day = days.get(0);
                        ww_timelimit_d.setSeletion(0);
                    } else {
                        day = days.get(1);
                        ww_timelimit_d.setSeletion(1);
                    }
                    ww_timelimit_h.setSeletion(hours.indexOf(pmHour));
                    ww_timelimit_m.setSeletion(minutes.indexOf(pmMinute));
                }
                break;
            case R.id.tv_selected_timelimit_confirm:
                // Built in the "~" form that initTimeInfo tries first, for example "09:30~22:30".
                String timelimit = amHour + ":" + amMinute
                        + "~" + pmHour + ":" + pmMinute;
                // A setType other than 1 or 2 saves nothing but still returns result 1 and closes.
                if (setType == 1) {
                    RemindSettingConfig.setOffWorkRemindTimeLimit(timelimit);
                } else if (setType == 2) {
                    RemindSettingConfig.setRechHomeRemindTimeLimit(timelimit);
                }
                setResult(1);
                finish();
                break;
        }
    }

    /**
     * Label text is a prefix (从 for start, 到 for end), then the half-day label chosen by hour >
     * 12, then the 24-hour time; for example, amHour "13" and amMinute "05" give 从 + days[1] +
     * "13:05".
     */
    private void setSelectedTime() {
        if (tv_current_selected == tv_remind_start_time) {
            int index = Integer.parseInt(amHour);
            tv_remind_start_time.setText("从 " + (index > 12 ? days.get(1) : days.get(0)) + amHour + ":" + amMinute);
        } else if (tv_current_selected == tv_remind_end_time) {
            int index = Integer.parseInt(pmHour);
            tv_remind_end_time.setText("到 " + (index > 12 ? days.get(1) : days.get(0)) + pmHour + ":" + pmMinute);
        }
    }

    /**
     * Highlights the first view as the selected field and gives the second the normal colour.
     */
    private void setTimeIitleColor(TextView textView1, TextView textView2) {
        textView1.setTextColor(getResources().getColor(R.color.comm_367cfc));
        textView2.setTextColor(getResources().getColor(R.color.comm_1F1D35));
    }
}
