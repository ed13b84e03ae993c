/*
 * Runs PermissionRequester on a ROM with no adapter. A request queues a code and starts
 * RequestPermissionActivity through the application; the activity either asks for a runtime
 * permission or opens a settings screen for result. It finishes on the answer and broadcasts the
 * outcome together with the code. Each test clears the singleton first. Results are delivered by
 * hand, and the main looper is idled so that posted work runs, before the test reads the activity
 * state and the broadcasts.
 */
package com.qihoo.magic.saferide;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.qihoo.magic.saferide.authguide.activity.RequestPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission guide on a ROM with no adapter (the host's system properties). */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the singleton is made once per process; each test is a new process here
        ReflectionHelpers.setStaticField(PermissionRequester.class, "sInstance", null);
    }

    @Test
    public void locationIsAskedInTheAppAndGrantingItIsReported() {
        PermissionRequester requester = PermissionRequester.getInstance();
        // Code 19 starts out not granted.
        assertFalse(requester.hasPermission(19));

        requester.requestPermission(19);
        // The request starts the guide activity through the application, and the test takes that
        // intent from the shadow app.
        ActivityController<RequestPermissionActivity> controller = startRequestActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // For code 19 the activity asks only for fine location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Granted in the shadow first, because hasPermission checks the real permission state
        // rather than the result array.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Finishing and the result broadcast are posted to the main looper, so it is run before
        // the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(controller.get().isFinishing());
        assertTrue(requester.hasPermission(19));
        // The broadcast carries the code and whether it was granted.
        Intent result = lastBroadcast("ACTION_REQUEST_AUTH_RESULT");
        assertEquals(19, result.getIntExtra("auth_code", 0));
        assertTrue(result.getBooleanExtra("auth_is_granted", false));
    }

    @Test
    public void denyingLocationKeepsItOff() {
        PermissionRequester requester = PermissionRequester.getInstance();
        requester.requestPermission(19);
        ActivityController<RequestPermissionActivity> controller = startRequestActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        assertFalse(requester.hasPermission(19));
        // The default passed here is true, so a false value proves the extra was sent as not
        // granted.
        assertFalse(lastBroadcast("ACTION_REQUEST_AUTH_RESULT").getBooleanExtra("auth_is_granted", true));
    }

    @Test
    public void aResultForAPermissionNoCodeStandsForIsNotReported() {
        PermissionRequester.getInstance().requestPermission(19);
        ActivityController<RequestPermissionActivity> controller = startRequestActivity();
        // The answer comes under code 19 but names the phone-state permission, which is not what
        // code 19 asked for.
        controller.get().onRequestPermissionsResult(19, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        assertTrue(controller.get().isFinishing());
        // The activity still finishes, but no result broadcast of this action is sent at all.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.getAction().equals("ACTION_REQUEST_AUTH_RESULT"));
        }
    }

    @Test
    public void overlayAndWriteSettingsOpenTheirScreensOneRequestAfterTheOther() {
        PermissionRequester requester = PermissionRequester.getInstance();
        // Two requests are queued; the second is held until the first one is over.
        requester.requestPermission(66);
        requester.requestPermission(71, true);

        ActivityController<RequestPermissionActivity> overlay = startRequestActivity();
        // Code 66 opens the overlay settings screen for result, addressed to this package.
        Intent screen = shadowOf(overlay.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:" + app.getPackageName(), screen.getDataString());
        // The same settings intent is also recorded as started by the application.
        assertEquals(screen, shadowOf(app).getNextStartedActivity());
        // 71 waits until the first request is over
        assertNull(shadowOf(app).getNextStartedActivity());

        // The answer from the settings screen ends the request and reports code 66 on its own
        // broadcast action.
        shadowOf(overlay.get()).receiveResult(screen, Activity.RESULT_OK, null);
        assertTrue(overlay.get().isFinishing());
        assertEquals(66, lastBroadcast("action_spec_auth_request_result").getIntExtra("auth_code", 0));
        // Destroying the finished activity and idling the looper lets the queued request for 71
        // start.
        overlay.destroy();
        ShadowLooper.idleMainLooper();

        ActivityController<RequestPermissionActivity> writeSettings = startRequestActivity();
        // Code 71 opens the write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(writeSettings.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void autoStartHasNoScreenOnAStockRom() {
        PermissionRequester requester = PermissionRequester.getInstance();
        // Code 11 has no adapter on this ROM.
        assertFalse(requester.isRomAdapted(11));
        requester.requestPermission(11);
        // The one-argument request shows no toast.
        assertNull(ShadowToast.getLatestToast());

        requester.requestPermission(11, true);
        // The two-argument form with true shows this toast for code 11.
        assertEquals("该权限暂未适配", ShadowToast.getTextOfLatestToast());
        // No screen is started for code 11 in either case.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private ActivityController<RequestPermissionActivity> startRequestActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent must be aimed at RequestPermissionActivity, and the activity is then
        // built from it.
        assertEquals(RequestPermissionActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RequestPermissionActivity.class, started).setup();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end so the latest broadcast with this action is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }
}
