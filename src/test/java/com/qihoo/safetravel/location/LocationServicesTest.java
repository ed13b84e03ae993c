/*
 * Runs the position-report and live-share services end to end against the host server. Each test
 * places the device at fixed coordinates, signs accounts in through the app and links them as
 * family. Each service is then built from the intent the app itself last started for it. Results
 * are read back from the server's user records, from the JSON entries in IM push queues, and from
 * broadcasts collected by observe.
 */
package com.qihoo.safetravel.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.qihoo.magic.host.ApiHandler;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The position report and the live share, each started as the app starts it. */
public class LocationServicesTest extends LocationTestBase {
    private static final String PHONE_A = "13912345611";
    private static final String PHONE_B = "13912345612";

    /** Runs the service the app last started of cls, as the device would. */
    private <T extends Service> T run(Class<T> cls) {
        Intent intent = startedService(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        // create() then startCommand(0, 1) delivers that intent to onStartCommand after creation,
        // as the system does for a started service.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** The push types waiting in user qid's IM queue. */
    private List<Integer> pushes(String qid) {
        List<Integer> types = new ArrayList<>();
        // The queue is copied before iterating so it can be read while the app is still appending
        // to it; each entry is JSON whose integer type field is collected.
        for (String push : new ArrayList<>(api.user(qid).queue)) {
            types.add(new JsonParser().parse(push).getAsJsonObject().get("type").getAsInt());
        }
        return types;
    }

    @Test
    public void signedInWithSharingOnThePositionIsReportedForTheFamily() throws Exception {
        placeDevice(39.9841, 116.3070);
        String[] ab = family(PHONE_A, PHONE_B);
        // the sign-in started the report service
        run(LocationReportService.class);
        ApiHandler.User a = api.user(ab[0]);
        // waitFor keeps idling the main looper until the server has a latitude for A, however the
        // report is scheduled.
        waitFor(() -> a.latitude != null);
        // A 0.01 degree tolerance absorbs any conversion between the placed coordinate and the
        // reported one.
        assertEquals(39.9841, Double.parseDouble(a.latitude), 0.01);

        // Signing in as B and asking for A's location through UserPre checks that the report is
        // visible to A's family.
        signIn(PHONE_B);
        Got<ContactLocationInfo> loc = new Got<>();
        new UserPre().getContactLocById(ab[0], loc);
        assertTrue(loc.ok().location.addr.contains("中关村"));
    }

    @Test
    public void withSharingOffOrSignedOutNothingIsReported() throws Exception {
        placeDevice(39.9841, 116.3070);
        String a = signIn(PHONE_A);
        Pref.setBoolean("location_sharing_enabled", false);
        LocationReportService service = run(LocationReportService.class);
        // With sharing disabled in Pref, the service stops itself rather than reporting.
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());

        Pref.setBoolean("location_sharing_enabled", true);
        com.qihoo.magic.account.AccountUtil.logout(app);
        // Starting it again after logout queues a new intent for run to pick up; signed out, the
        // service also stops itself.
        LocationReportService.onStartLocReportService(app);
        assertTrue(org.robolectric.Shadows.shadowOf(run(LocationReportService.class)).isStoppedBySelf());
        // About half a second of idling and sleeping gives any stray report time to reach the
        // server before asserting that A has no latitude.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(api.user(a).latitude);
    }

    @Test
    public void aLiveShareTellsItsMembersBroadcastsItsStateAndEndsWhenItsTimeIsUp() throws Exception {
        placeDevice(39.9841, 116.3070);
        String[] ab = family(PHONE_A, PHONE_B);
        // Clearing B's queue leaves only the pushes this share sends, so the push-type checks
        // below see nothing older.
        api.user(ab[1]).queue.clear();
        for (String action : new String[] {"real_share_state", "real_share_xy", "real_share_peple", "real_share_end"}) {
            observe(action);
        }
        LocationRealSendService.commandStartShare(app, new ArrayList<>(Collections.singletonList(ab[1])));
        run(LocationRealSendService.class);
        // needAudoStart is true while a share is running and false again once it has ended.
        assertTrue(LocationRealSendService.needAudoStart());
        // The first state broadcast shows the full share time left, 60:00.
        assertEquals("60:00", last("real_share_state").getStringExtra("timeLeft"));
        // B must receive push type 6 once the share starts, alongside the first people broadcast.
        waitFor(() -> last("real_share_peple") != null && pushes(ab[1]).contains(6));
        assertEquals(39.9841, last("real_share_xy").getDoubleExtra("x", 0), 0.01);
        assertEquals(116.3070, last("real_share_xy").getDoubleExtra("y", 0), 0.01);
        // Nobody watches A yet, so the people broadcast carries an empty qid list.
        assertEquals(Collections.emptyList(), last("real_share_peple").getStringArrayListExtra("qids"));

        // B opens A's position; the next report tells who looks
        api.user(ab[0]).watchers.add(ab[1]);
        // Advancing the main looper by SEND_INTERVAL runs the next send, whose reply carries the
        // server's watcher list for A.
        ShadowLooper.idleMainLooper(LocationRealSendService.SEND_INTERVAL, TimeUnit.MILLISECONDS);
        waitFor(() -> last("real_share_peple").getStringArrayListExtra("qids").contains(ab[1]));

        // Advancing by SHARE_TIME uses up the share; B then receives push type 7 and the end
        // broadcast is sent.
        ShadowLooper.idleMainLooper(LocationRealSendService.SHARE_TIME, TimeUnit.MILLISECONDS);
        waitFor(() -> last("real_share_end") != null && pushes(ab[1]).contains(7));
        assertFalse(LocationRealSendService.needAudoStart());
    }
}
