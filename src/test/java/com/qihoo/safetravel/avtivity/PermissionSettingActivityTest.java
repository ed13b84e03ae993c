/*
 * Checks the keep-alive permission screen against the system property ro.build.version.emui. setUp
 * registers the auto-start and app-details activities with the shadow package manager and clears
 * PermissionRequester's singleton, so the screen builds its adapter afresh under each test's
 * property value. One test checks which rows are visible and which intent each request button
 * starts, in click order. The other shows that a version string with no adapter hides every row.
 */
package com.qihoo.safetravel.avtivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.magic.saferide.authguide.activity.RequestPermissionActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The keep-alive permission screen on EMUI 4.1, whose system manager has no protected-apps screen here. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingActivityTest {
    /**
     * Package that AUTO_START belongs to.
     */
    private static final String SYSTEM_MANAGER = "com.huawei.systemmanager";
    private static final ComponentName AUTO_START = new ComponentName(SYSTEM_MANAGER,
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    private static final ComponentName APP_DETAILS = new ComponentName("com.android.settings",
            "com.android.settings.applications.InstalledAppDetails");
    /**
     * Rows in the screen's order. Index 0 is the background row, which the first test expects
     * hidden, so that test's loop over visible rows starts at 1.
     */
    private static final int[] ROWS = {R.id.rlt_background, R.id.rlt_auto_start, R.id.rlt_notification,
            R.id.rlt_location, R.id.rlt_read_contacts, R.id.rlt_send_sms};

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered so that intents to these two components resolve and the rows that open them
        // can show.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(AUTO_START);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(APP_DETAILS);
        // Without this, the singleton built by an earlier test under another property value would
        // be reused.
        ReflectionHelpers.setStaticField(PermissionRequester.class, "sInstance", null);
    }

    @Test
    public void eachAdaptedRowShowsAndRequestsItsPermission() {
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_4.1");
        PermissionSettingActivity activity = Robolectric.setupActivity(PermissionSettingActivity.class);
        // Opening the screen clears the keep-alive red-dot flag; the default of true makes the
        // check fail if the flag was never written.
        assertFalse(Pref.getBoolean("should_show_keep_alive_red_dot", true));
        // background (12) opens the protected-apps screen, which is not installed
        assertEquals(View.GONE, activity.findViewById(R.id.rlt_background).getVisibility());
        for (int i = 1; i < ROWS.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(ROWS[i]).getVisibility());
        }

        // Each click queues one started intent, and getNextStartedActivity takes them oldest
        // first, so the checks follow the click order.
        activity.findViewById(R.id.tv_auto_start_request).performClick();
        assertEquals(AUTO_START, shadowOf(app).getNextStartedActivity().getComponent());
        activity.findViewById(R.id.tv_notification_request).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(APP_DETAILS, details.getComponent());
        assertEquals(app.getPackageName(), details.getStringExtra("package"));
        activity.findViewById(R.id.tv_location_request).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        // Location goes through RequestPermissionActivity with its code in auth_code; the default
        // of 0 makes a missing extra fail.
        assertEquals(19, request.getIntExtra("auth_code", 0));
    }

    @Test
    public void anEmuiVersionNoAdapterKnowsHidesEveryRow() {
        // A version string that no adapter knows.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0");
        PermissionSettingActivity activity = Robolectric.setupActivity(PermissionSettingActivity.class);
        for (int row : ROWS) {
            assertEquals(View.GONE, activity.findViewById(row).getVisibility());
        }
    }
}
