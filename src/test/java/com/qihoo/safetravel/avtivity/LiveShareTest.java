/*
 * Tests for live location sharing, built on LocationTestBase, which supplies the signed-in user,
 * family setup, device placement, the push API and waitFor. open() goes through the same static
 * jump call the app uses, then builds the activity from the intent that call started, so extras
 * match exactly. layOut forces a measure and layout of the member picker, because its view holders
 * do not exist until then; pick taps one of those rows. pushed scans a user's push queue for a
 * JSON message of a given type, which is how start (6) and end (7) of a share are observed.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.norbelix.mobile.lbs.location.QHLocationManagerTest;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.MapViewTest;
import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.LocationHandler;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationRealSendService;
import com.qihoo.safetravel.location.LocationTestBase;
import com.ralnevan.mobile.ApmProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Live location sharing, opened as the home screen opens it when the family is not empty. */
public class LiveShareTest extends LocationTestBase {

    @After
    public void tearDown() {
        // the screen re-keys the shared SignatureUtil; the next run of the app starts with the manifest's key
        SignatureUtil.instance.init(app, "YOUR_LBS_KEY");
    }

    private LocationRealSendActivity open() {
        // The jump call only starts an activity on the application; the test captures that intent
        // next instead of building its own.
        LocationRealSendActivity.jumpLocationRealSendActivity(app, AccountUtil.getQid(), AccountUtil.getIcon());
        LocationRealSendActivity screen = Robolectric.buildActivity(LocationRealSendActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The screen's map views get their surfaces here; later marker and camera checks run
        // against this map.
        MapViewTest.giveSurfaces(screen.getWindow().getDecorView());
        return screen;
    }

    /** Lays the picker out wide enough for every row (as a wide screen would). */
    private static RecyclerView layOut(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Exact 2000 × 300 specs lay out every row at once; without this,
        // findViewHolderForAdapterPosition returns null for rows not yet bound.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 2000, 300);
        return recycler;
    }

    /** Taps the picker's row at position. */
    private static void pick(Activity screen, int position) {
        // Throws if the position has no laid-out row, so positions must be within the adapter's
        // count.
        layOut(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private boolean pushed(String qid, int type) {
        // Iterates a copy of the queue, so pushes added during the scan do not disturb the loop.
        for (String push : new ArrayList<>(api.user(qid).queue)) {
            // Every queued push must be a JSON object with an integer "type"; any other message
            // would throw here.
            if (new JsonParser().parse(push).getAsJsonObject().get("type").getAsInt() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickAMemberShareShowsTimePositionAndViewersAndEndStopsIt() throws Exception {
        placeDevice(39.9841, 116.3070);
        // The certificate next to the keystore is registered with the map handler together with
        // the app key and package name, so the map server accepts this app's requests.
        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
        HostServer.<LocationHandler>handler("api.map.example").registerApp("YOUR_MAP_APP_KEY", app.getPackageName(), cert);
        // Index 0 is the sharer and index 1 the member who receives pushes; clearing that member's
        // queue means pushed() only sees messages from this share.
        String[] ab = family("13912345631", "13912345632");
        loadFamily();
        api.user(ab[1]).queue.clear();

        LocationRealSendActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selectpanel).getVisibility());
        pick(screen, 0);
        screen.findViewById(R.id.select_ok).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.selectpanel).getVisibility());
        Intent start = startedService(LocationRealSendService.class);
        // The service is built from the captured intent and started by hand, since Robolectric
        // does not run started services itself.
        Robolectric.buildService(LocationRealSendService.class, start).create().startCommand(0, 1);
        waitFor(() -> pushed(ab[1], 6));
        // A new share shows a full 60-minute countdown.
        assertEquals("60:00", ((TextView) screen.findViewById(R.id.timeleft)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sharestate).getVisibility());
        MapCtrl map = ((MapView) screen.findViewById(R.id.mapview)).getMap();
        waitFor(() -> Math.abs(map.getMyLocationMarker().getPosLat() - 39.98) < 0.01);
        // The device was placed at 116.3070, within the 0.02 tolerance of 116.30, so the camera
        // follows the device's own position.
        assertEquals(116.30, map.getCameraPosition().targetLng, 0.02);

        // B opens A's position: the next report names the viewer, whose avatar shows
        api.user(ab[0]).watchers.add(ab[1]);
        // Lets the next location report happen; the report now carries the viewer added just
        // above.
        QHLocationManagerTest.later(5);
        waitFor(() -> ((ViewGroup) screen.findViewById(R.id.pile_layout)).getChildCount() == 1);

        screen.findViewById(R.id.iv_call).performClick();
        // button1 is the dialog's positive button; confirming ends the share, closes the screen
        // and clears the auto-start flag.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(LocationRealSendService.needAudoStart());
        waitFor(() -> pushed(ab[1], 7));
    }

    @Test
    public void aSixthMemberCannotBePicked() throws Exception {
        placeDevice(39.9841, 116.3070);
        String me = signIn("13912345633");
        List<Family> family = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Family member = new Family();
            member.qid = me;
            member.familyqid = "q" + i;
            member.nickname = "member " + i;
            family.add(member);
        }
        // Six members q0 to q5 are written straight to the database, one more than the picker
        // allows.
        GreenDaoHelper.getIns().createFamilyUsersList(family);
        LocationRealSendActivity screen = open();
        for (int i = 0; i < 6; i++) {
            pick(screen, i);
        }
        RecyclerView recycler = layOut(screen);
        assertEquals("最多选择5个联系人", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) {
            // The first five rows show the selected drawable; the sixth tap was refused with the
            // toast and its row stays unselected.
            int state = i < 5 ? R.drawable.contact_selected : R.drawable.contact_unselected;
            assertEquals(state, shadowOf(((android.widget.ImageView) recycler.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.state)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void withNoFamilyTheEntryOpensTheShareScreenWhoseSmsCarriesAShortLinkToThisPosition() throws Exception {
        Robolectric.setupContentProvider(ApmProvider.class);
        placeDevice(39.9841, 116.3070);
        signIn("13912345634");
        LocationShareActivity screen = Robolectric.buildActivity(LocationShareActivity.class, new Intent(app, LocationShareActivity.class)).setup().get();
        // tapped until the screen has a fix (before it, a toast says the position is not known yet)
        Intent[] sms = {null};
        // Each retry taps the bar again and then polls for up to 50 rounds of 10 ms (about 0.5 s)
        // for a started activity, since taps before a fix only toast.
        waitFor(() -> {
            screen.findViewById(R.id.ll_bottombar).performClick();
            for (int i = 0; i < 50 && sms[0] == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
                sms[0] = shadowOf(app).getNextStartedActivity();
            }
            return sms[0] != null;
        });
        assertEquals(Intent.ACTION_SENDTO, sms[0].getAction());
        // The body must be exactly the jz string formatted with an empty argument, followed by an
        // http short link whose path is one or more word characters.
        assertTrue(sms[0].getStringExtra("sms_body"), sms[0].getStringExtra("sms_body")
                .matches(java.util.regex.Pattern.quote(app.getString(com.qihoo.magic.saferide.R.string.jz, "")) + "http://s\\.so\\.com/\\w+"));
    }
}
