/*
 * Runs the SOS flow under Robolectric: the countdown screen that opens the help screen after five
 * seconds unless cancelled, the help screen's emergency text carrying a short link to the device's
 * fix, and its dial buttons. The help helper chains what a test needs first: place the device,
 * sign in, grant SEND_SMS, run the countdown and build the help screen from the intent the
 * countdown started. Sent texts are read off the shadow SmsManager, whose last-sent record is
 * cleared before every test. The test fires the texts' PendingIntents itself, standing in for the
 * radio's reply, and then idles the main looper so the screen reacts.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.norbelix.mobile.lbs.location.QHLocationManagerTest;
import com.qihoo.magic.R;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.host.ShortUrlHandler;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationTestBase;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.view.EmergencySetPanel;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.ralnevan.mobile.ApmProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SOS, as the home screen starts it (OneKeyHelpEnterActivity.start): the countdown, the help SMS and the dial buttons. */
public class SosTest extends LocationTestBase {
    /**
     * The signed-in account's number, distinct from the contact numbers the tests text.
     */
    private static final String PHONE = "13912345621";

    /** The process's start: the performance monitor's provider, which NetworkManager's traced requests need. */
    @Before
    public void processStart() {
        Robolectric.setupContentProvider(ApmProvider.class);
        // the shadow keeps the last test's text
        sms().clearLastSentTextMessageParams();
    }

    private ShadowSmsManager sms() {
        // The shadow of the default SmsManager, the one the screens send through.
        return shadowOf(SmsManager.getDefault());
    }

    /** The countdown screen, as the home screen starts it. */
    private Activity enter() {
        // setup() runs the lifecycle through resume, starting the countdown on the main looper.
        return Robolectric.buildActivity(OneKeyHelpEnterActivity.class, new Intent(app, OneKeyHelpEnterActivity.class)).setup().get();
    }

    /**
     * Runs the countdown's main-looper passes one at a time until it starts a screen or millis of the
     * wall clock (which it reads) have passed; it reposts at once until its time is up. Returns the
     * time taken.
     */
    private static long tick(Activity enter, long millis) throws InterruptedException {
        // Each pass advances the shadow clock 10 ms, runs up to ten queued main-looper tasks, then
        // sleeps 10 ms of real time, because the countdown reads the wall clock. The cap of ten
        // keeps a task that reposts at once from spinning forever in one pass.
        // peekNextStartedActivity leaves the intent queued for the caller. Example: the countdown
        // finishes after about 5000 ms, so tick(enter, 10000) returns a value of at least 5000.
        long start = System.currentTimeMillis();
        while (shadowOf(enter).peekNextStartedActivity() == null && System.currentTimeMillis() - start < millis) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Thread.sleep(10);
        }
        return System.currentTimeMillis() - start;
    }

    /** The help screen the countdown opened, signed in, with the SMS permission and the device placed. */
    private OneKeyHelpActivity help() throws Exception {
        // The device is placed first so the help screen can get a fix as soon as it starts.
        placeDevice(39.9841, 116.3070);
        signIn(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Activity enter = enter();
        // Six seconds leaves margin over the five-second countdown.
        tick(enter, 6000);
        // The countdown's own intent builds the help screen, so any extras it set are kept.
        Intent opened = shadowOf(enter).getNextStartedActivity();
        return Robolectric.buildActivity(OneKeyHelpActivity.class, opened).setup().get();
    }

    /** "Call" on a screen with no emergency contact opens the panel; the user enters phone and sets it. */
    private static void setContact(OneKeyHelpActivity help, String phone) {
        // With no emergency contact stored, "call" opens the number panel rather than dialing.
        help.findViewById(R.id.rl_call_her).performClick();
        View panel = help.findViewById(R.id.rl_evaluationcriterionpanel);
        ((EditText) panel.findViewById(R.id.et_connector_phone_num)).setText(phone);
        panel.findViewById(R.id.tv_submit).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theCountdownOpensTheHelpScreenAfterFiveSecondsAndCancelStopsIt() throws Exception {
        Activity enter = enter();
        // The countdown must not finish early: at least 5000 ms of real time.
        assertTrue(tick(enter, 10000) >= 5000);
        assertTrue(enter.isFinishing());
        assertEquals(OneKeyHelpActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());

        Activity cancelled = enter();
        tick(cancelled, 1000);
        cancelled.findViewById(R.id.tv_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // tick returns only when time runs out, so a value of at least 6000 shows nothing was
        // started during the whole wait.
        assertTrue(tick(cancelled, 6000) >= 6000);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }

    @Test
    public void withNoContactThePanelAsksForOneAndTheFirstFixTextsItTheShortLinkToThisPosition() throws Exception {
        OneKeyHelpActivity help = help();
        // the first visit shows the intro panel; with no emergency contact, "call" asks for one
        assertEquals(View.VISIBLE, help.findViewById(R.id.rl_first_show_panel).getVisibility());
        // The number is entered with a country prefix and spaces; the text below goes to its
        // eleven-digit form 13912345699.
        setContact(help, "+86 139 1234 5699");
        assertEquals(View.GONE, help.findViewById(R.id.rl_evaluationcriterionpanel).getVisibility());
        help.findViewById(R.id.tv_first_submit).performClick();

        // Sending waits for the fix and runs asynchronously, so this polls for the text.
        waitFor(() -> sms().getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("13912345699", sent.getDestinationAddress());
        String title = app.getString(com.qihoo.magic.saferide.R.string.cu);
        // The text must be the title string, one space and a short link, and nothing else; the
        // failure message shows the whole text.
        Matcher link = Pattern.compile(Pattern.quote(title) + " (http://s\\.so\\.com/\\w+)").matcher(sent.getText());
        assertTrue(sent.getText(), link.matches());
        // Redirects are not followed so the short link's own 302 answer and its Location header
        // can be checked; the latitude 39.9841 placed above appears there as a=39.98.
        HttpURLConnection conn = (HttpURLConnection) new URL(link.group(1)).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        assertTrue(conn.getHeaderField("Location"), conn.getHeaderField("Location")
                .startsWith("https://chuxing.360.cn/landing/emergency.html?a=39.98"));

        // Firing the sent intent with RESULT_OK plays a successful send; idling runs the screen's
        // receiver, which shows the toast and the status line.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.send_msg_success), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.has_send_msg_to_your_connector), text(help, R.id.tv_send_msg_unsuccess));
        assertEquals(View.VISIBLE, help.findViewById(R.id.rl_send_msg).getVisibility());
    }

    @Test
    public void theIntroSubmitAfterTheFirstFixTextsOnceAndTheNextFixSendsNoSecondText() throws Exception {
        OneKeyHelpActivity help = help();
        setContact(help, "13912345699");
        // The fix is stored before the intro submit, so this covers a submit that comes after the
        // first fix.
        waitFor(() -> ReflectionHelpers.getField(help, "mLastLocation") != null);
        help.findViewById(R.id.tv_first_submit).performClick();
        waitFor(() -> sms().getLastSentTextMessageParams() != null);
        sms().getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // the user moves on; the next fix comes from there
        Object first = ReflectionHelpers.getField(help, "mLastLocation");
        // The device moves 0.002 degrees north, so the next fix differs from the first.
        placeDevice(39.9861, 116.3070);
        // Each poll lets later fixes arrive, then compares references: a new location object means
        // a new fix was taken.
        waitFor(() -> {
            QHLocationManagerTest.later(10);
            return ReflectionHelpers.getField(help, "mLastLocation") != first;
        });
        // no second text: the screen still tells of the first one
        assertEquals(View.GONE, help.findViewById(R.id.tv_location).getVisibility());
        assertEquals(app.getString(R.string.has_send_msg_to_your_connector), text(help, R.id.tv_send_msg_unsuccess));
    }

    @Test
    public void aLaterVisitPausedBeforeTheFirstFixTextsOnceItIsBack() throws Exception {
        signIn(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // the intro and the contact were set on an earlier visit
        Pref.setBoolean(OneKeyHelpActivity.FIRST_IN, false);
        Pref.getDefaultSharedPreferences().edit().putString("connect_phone_num", "13912345699").commit();
        ActivityController<OneKeyHelpActivity> help = Robolectric.buildActivity(OneKeyHelpActivity.class,
                new Intent(app, OneKeyHelpActivity.class)).setup();
        // the location prompt covers the screen before any fix; the user allows it and comes back
        help.pause();
        placeDevice(39.9841, 116.3070);
        help.resume();
        waitFor(() -> {
            QHLocationManagerTest.later(10);
            return sms().getLastSentTextMessageParams() != null;
        });
        assertEquals("13912345699", sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void withTheShortenerUnreachableTheLongLinkGoesInPartsAndTheLastPartTellsTheScreen() throws Exception {
        OneKeyHelpActivity help = help();
        setContact(help, "13912345699");
        // The short-link handler is marked down, so shortening fails and the long link goes out
        // instead, too long for a single text.
        HostServer.<ShortUrlHandler>handler("s.so.com").down = true;
        help.findViewById(R.id.tv_first_submit).performClick();
        waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);

        ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
        assertTrue(String.join("", sent.getParts()).contains("https://chuxing.360.cn/landing/emergency.html?a=39.98"));
        // One sent intent and one delivery intent accompany each part.
        int parts = sent.getParts().size();
        assertTrue(parts > 1);
        assertEquals(parts, sent.getSentIntents().size());
        assertEquals(parts, sent.getDeliveryIntents().size());
        List<PendingIntent> sentIntents = sent.getSentIntents();
        // the last part's intent is the screen's own: its failure shows at once
        sentIntents.get(parts - 1).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.send_msg_unsuccess), text(help, R.id.tv_send_msg_unsuccess));
        assertEquals(View.GONE, help.findViewById(R.id.tv_location).getVisibility());
    }

    @Test
    public void withoutTheSmsPermissionNothingIsSentAndTheScreenSaysSo() throws Exception {
        // SEND_SMS is never granted in this test.
        placeDevice(39.9841, 116.3070);
        signIn(PHONE);
        OneKeyHelpActivity help = Robolectric.buildActivity(OneKeyHelpActivity.class, new Intent(app, OneKeyHelpActivity.class)).setup().get();
        help.findViewById(R.id.tv_first_submit).performClick();
        // The status row appears asynchronously; waiting for it shows the attempt finished without
        // sending anything.
        waitFor(() -> help.findViewById(R.id.rl_send_msg).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.send_msg_unsuccess), text(help, R.id.tv_send_msg_unsuccess));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void theDialButtonsOpenTheDialerFor110And120And122AndTheContact() throws Exception {
        placeDevice(39.9841, 116.3070);
        signIn(PHONE);
        OneKeyHelpActivity help = Robolectric.buildActivity(OneKeyHelpActivity.class, new Intent(app, OneKeyHelpActivity.class)).setup().get();
        // the contact as the home screen's panel sets it
        new EmergencySetPanel((ViewStub) help.findViewById(R.id.vs_connector), help, new UserPre()).setEmergencyContact("13912345698", false);
        waitFor(() -> GreenDaoHelper.getIns().getEmergency() != null);
        // Buttons and numbers are paired by index; each click must start a DIAL intent, which
        // opens the dialer without placing the call.
        int[] buttons = {R.id.rl_call_police, R.id.rl_call_120, R.id.rl_call_122, R.id.rl_call_her};
        String[] numbers = {"tel:110", "tel:120", "tel:122", "tel:13912345698"};
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            Intent dial = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(numbers[i], dial.getDataString());
        }
    }
}
