/*
 * Drives the reminder screens end to end under Robolectric, which does not launch activities. Each
 * screen is therefore built by hand from the intent its opener started, and each result is fed
 * back with receiveResult. family() places the device, registers the app's certificate with the
 * map host handler, and creates two family accounts loaded as the home screen loads them.
 * openOffWork goes from the list to the off-work reminder and keeps the intent, so the result can
 * later be returned to the list. The tests then check what RemindSettingConfig keeps, what the
 * server holds and what a reopened screen shows.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.norbelix.mobile.lbs.map.MapViewTest;
import com.qihoo.magic.R;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;
import com.qihoo.safetravel.location.LocationTestBase;
import com.qihoo.safetravel.location.RemindSettingConfig;
import com.qihoo.safetravel.view.WheelView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** The arrival reminders, opened as the home screen opens them (LocationRemindActivity) with a family member. */
public class RemindTest extends LocationTestBase {
    /**
     * Account ids from family(): index 0 is the signed-in user A and index 1 is the member B.
     */
    private String[] ab;
    /** The intent the list last opened SetRemindActivity with. */
    private Intent opened;

    @After
    public void tearDown() {
        // the map search screen re-keys the shared SignatureUtil; the next run of the app starts with the manifest's key
        SignatureUtil.instance.init(app, "YOUR_LBS_KEY");
    }

    /** A and B in one family, loaded as the home screen loads it; signed in as A. */
    private void family() throws Exception {
        // The device position the location code reports, set before the family loads.
        placeDevice(39.9841, 116.3070);
        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
        // Registers this package and the certificate beside the keystore under the map app key, so
        // the map host handler knows the app the search screen runs in.
        HostServer.<LocationHandler>handler("api.map.example").registerApp("YOUR_MAP_APP_KEY", app.getPackageName(), cert);
        ab = family("13912345641", "13912345642");
        loadFamily();
    }

    private static <T extends Activity> T run(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drags a wheel to the item at index and lets go. */
    private static void spin(WheelView wheel, int index) {
        // Scrolls by index item heights, taking the height from the first child of the wheel's
        // inner layout; with 40-pixel items, index 7 scrolls to 280.
        wheel.scrollTo(0, index * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot end the drag. Idling half a second of looper time lets
        // the wheel settle on the item before the caller reads it.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Opens the off-work reminder from the list, as its row does. */
    private SetRemindActivity openOffWork(LocationRemindActivity list) {
        list.findViewById(R.id.off_work).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The list asks for the off-work reminder with request code 1; the same number keys the
        // reminder on the server and in RemindSettingConfig below.
        assertEquals(1, started.requestCode);
        opened = started.intent;
        // Kept in opened so the result can later be returned to the list against the intent the
        // list started.
        return run(SetRemindActivity.class, opened);
    }

    @Test
    public void setTheOffWorkReminderKeepItShowItAgainAndSendIt() throws Exception {
        family();
        LocationRemindActivity list = run(LocationRemindActivity.class, new Intent(app, LocationRemindActivity.class));
        SetRemindActivity set = openOffWork(list);
        // Turns the reminder on and marks the family member as someone to remind; the reminder
        // sent below lists B.
        set.findViewById(R.id.iv_set_switch).performClick();
        set.findViewById(R.id.rl_family_remind_info).performClick();

        set.findViewById(R.id.rl_remind_area).performClick();
        ViewGroup ranges = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_remind_area);
        assertEquals("100米", ((TextView) ranges.getChildAt(0)).getText().toString());
        // Child 0 reads 100米, and child 4 gives the range 500 that is sent below.
        ranges.getChildAt(4).performClick();

        // the work address: no place set yet, so the map search opens at its own default
        set.findViewById(R.id.rl_remind_location).performClick();
        ShadowActivity.IntentForResult search = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(2, search.requestCode);
        // There is no longitude extra because no place has been set yet.
        assertFalse(search.intent.hasExtra("longitude"));
        MapSearchActivity map = run(MapSearchActivity.class, search.intent);
        MapViewTest.giveSurfaces(map.getWindow().getDecorView());
        AutoCompleteTextView name = (AutoCompleteTextView) map.findViewById(R.id.search);
        name.setText("望京科");
        // Runs the delayed work queued by typing, so the suggestion list can fill.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(name::isPopupShowing);
        name.setListSelection(0);
        // Picks the first suggestion; the address sent below shows it was 望京科技园.
        name.performCompletion();
        map.findViewById(R.id.tv_select_confirm).performClick();
        // No data intent is passed back, yet the chosen address arrives, so SetRemindActivity gets
        // the place by means other than the result's extras.
        shadowOf(set).receiveResult(search.intent, shadowOf(map).getResultCode(), null);

        set.findViewById(R.id.rl_remind_timelimit).performClick();
        ShadowActivity.IntentForResult window = shadowOf(set).getNextStartedActivityForResult();
        SetRemindTimeLimitActivity time = run(SetRemindTimeLimitActivity.class, window.intent);
        // Hours index 7 with minutes index 0 gives the start that reads 08:00 below; hours 17 with
        // minutes 45 gives the end 18:45. The hours wheel's index is therefore one below the hour
        // it shows.
        spin((WheelView) time.findViewById(R.id.ww_timelimit_h), 7);
        spin((WheelView) time.findViewById(R.id.ww_timelimit_m), 0);
        // Switches the wheels to editing the end time.
        time.findViewById(R.id.tv_remind_end_time).performClick();
        spin((WheelView) time.findViewById(R.id.ww_timelimit_h), 17);
        spin((WheelView) time.findViewById(R.id.ww_timelimit_m), 45);
        assertEquals("到 下午18:45", text(time, R.id.tv_remind_end_time));
        time.findViewById(R.id.tv_selected_timelimit_confirm).performClick();
        shadowOf(set).receiveResult(window.intent, shadowOf(time).getResultCode(), null);
        assertEquals("08:00~18:45", text(set, R.id.tv_remind_time));

        set.findViewById(R.id.iv_back).performClick();
        // Back sets the screen's result, which is returned to the list by hand; saving and sending
        // follow from that.
        shadowOf(list).receiveResult(opened, shadowOf(set).getResultCode(), null);
        assertEquals("08:00~18:45", RemindSettingConfig.getOffWorkRemindTimeLimit());
        // Sending happens in the background, so the wait lasts until the server holds reminder 1
        // and the local committed flag is set.
        waitFor(() -> api.user(ab[0]).reminds.containsKey("1") && RemindSettingConfig.getCommitSetRemindState(1));
        JsonObject sent = api.user(ab[0]).reminds.get("1");
        assertEquals("1", sent.get("stat").getAsString());
        assertEquals("500", sent.get("range").getAsString());
        assertEquals("望京科技园", sent.get("addr").getAsString());
        assertEquals(ab[1], sent.getAsJsonArray("reminder").get(0).getAsString());

        // shown again on return
        SetRemindActivity again = openOffWork(list);
        assertEquals("500米", text(again, R.id.tv_area_distance));
        assertEquals("望京科技园", text(again, R.id.tv_local_company));
        assertEquals("08:00~18:45", text(again, R.id.tv_remind_time));
        // getCreatedFromResId tells which drawable resource each image was loaded from, so the
        // icons show the switch state and the member's state.
        assertEquals(R.drawable.icon_switch_on, shadowOf(((ImageView) again.findViewById(R.id.iv_set_switch)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_remind_selected, shadowOf(((ImageView) again.findViewById(R.id.iv_remind_user_status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theServersCopyIsReadBackIntoAnOpenReminderScreen() throws Exception {
        family();
        LocationRemindActivity list = run(LocationRemindActivity.class, new Intent(app, LocationRemindActivity.class));
        SetRemindActivity set = openOffWork(list);
        // The switch is turned on and the screen left at once, so reminder 1 is committed and
        // stored on the server as on.
        set.findViewById(R.id.iv_set_switch).performClick();
        set.findViewById(R.id.iv_back).performClick();
        shadowOf(list).receiveResult(opened, shadowOf(set).getResultCode(), null);
        waitFor(() -> RemindSettingConfig.getCommitSetRemindState(1) && api.user(ab[0]).reminds.containsKey("1"));

        // another device of the account switched it off: an open reminder screen shows the server's copy
        api.user(ab[0]).reminds.get("1").addProperty("stat", "0");
        // A fresh list and reminder screen; the wait ends once the switch image shows off, the
        // server's value.
        SetRemindActivity open = openOffWork(run(LocationRemindActivity.class, new Intent(app, LocationRemindActivity.class)));
        waitFor(() -> R.drawable.icon_switch_off == shadowOf(((ImageView) open.findViewById(R.id.iv_set_switch)).getDrawable()).getCreatedFromResId());
        // The server's value also replaces the stored off-work state.
        assertFalse(RemindSettingConfig.getOffWorkState());
    }
}
