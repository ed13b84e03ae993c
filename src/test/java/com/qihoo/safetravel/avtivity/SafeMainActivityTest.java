/*
 * Opens the home screen under Robolectric against the server and location stubs of
 * LocationTestBase. It checks sign-in, the family list, unread counts, the location line, adding
 * family, invites, signing in elsewhere and the entry buttons. Every home is built through home(),
 * which keeps its controller so closeHomes can pause and stop all of them, let pending replies
 * run, and then destroy them. The helpers read the laid-out family rows, wait for toasts, and idle
 * the main looper with short real sleeps so background threads can post back. The @Before clears
 * FamilyInviteDialog's static record of shown invites, and tests reset ShadowDialog before they
 * look for dialogs.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.bean.ChatPushMessage;
import com.qihoo.safetravel.config.AddContactSettingConfig;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationTestBase;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.BaseRequestBean;
import com.qihoo.safetravel.push.QPushHandlerServiceTest;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.view.AddFamilyDialog;
import com.qihoo.safetravel.view.FamilyInviteDialog;
import com.qihoo.safetravel.view.FamilyNotRegisteredDialog;
import com.qihoo360.accounts.ui.base.AppViewActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The home screen, opened as the app opens it, and what its user does there. */
public class SafeMainActivityTest extends LocationTestBase {
    /**
     * Numbers used to sign in. The family list names members by number, which shows(home, PHONE_B)
     * relies on.
     */
    private static final String PHONE_A = "13912345621";
    private static final String PHONE_B = "13912345622";
    /** The number of the phone book's contact 1 (SettingsScreensTest.Device). */
    private static final String PHONE_PICKED = "13812345678";
    /**
     * Signed in only in the invite test; in the add test it stays unregistered.
     */
    private static final String PHONE_C = "13912345623";

    @Before
    public void noDialogShown() {
        // FamilyInviteDialog records in a static set which invites it has shown; clearing it lets
        // each test's invites show again.
        ReflectionHelpers.<Set<String>>getStaticField(FamilyInviteDialog.class, "mShowRecord").clear();
    }

    /**
     * Every home built in a test, so closeHomes can close them all.
     */
    private final List<ActivityController<SafeMainActivity>> homes = new ArrayList<>();

    private SafeMainActivity home() {
        homes.add(Robolectric.buildActivity(SafeMainActivity.class).setup());
        // setup() runs create, start and resume; the last controller added is the one just built.
        return homes.get(homes.size() - 1).get();
    }

    /** The screens close, and what they asked of the server comes back before the next test. */
    @After
    public void closeHomes() throws Exception {
        // Pausing and stopping first, then idling before destroy, lets the requests made on
        // stopping return while the screens still exist.
        for (ActivityController<SafeMainActivity> home : homes) {
            home.pause().stop();
        }
        idle();
        for (ActivityController<SafeMainActivity> home : homes) {
            home.destroy();
        }
        idle();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The family rows shown (the list laid out), each row's view. */
    private static List<View> rows(Activity home) {
        // Measuring and laying the list out at a fixed 480 by 800 makes the adapter create the
        // rows that fit before they are read.
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcv_family_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a name view are skipped, so only family rows count.
            if (list.getChildAt(i).findViewById(R.id.tv_family_name) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * True if any row's name equals name; it calls rows, so the list is laid out again on each
     * call, which lets waitFor see updates.
     */
    private static boolean shows(Activity home, String name) {
        for (View row : rows(home)) {
            if (name.equals(text(row, R.id.tv_family_name))) {
                return true;
            }
        }
        return false;
    }

    private Dialog dialog() {
        // The most recently shown dialog; ShadowDialog.reset() before a step keeps an earlier
        // dialog from being returned.
        return ShadowDialog.getLatestDialog();
    }

    private void idle() throws Exception {
        // Thirty rounds of running due main-looper work and sleeping 10 ms each, about 300 ms of
        // real time, so results posted by background threads run in a later round.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void signedOutTheLoginIsAskedForCancellingItClosesTheHomeAndSigningInShowsTheFamily() throws Exception {
        family(PHONE_A, PHONE_B);
        // Got serves as UserPre's callback, and ok() yields its result, as the invite test uses
        // it. The emergency contact is set on the server before signing out.
        Got<BaseRequestBean> emergency = new Got<>();
        new UserPre().setEmergencyContact(PHONE_B, false, emergency);
        emergency.ok();
        // Signed out with a family and an emergency contact already on the server, so signing back
        // in must fetch both.
        AccountUtil.logout(app);

        SafeMainActivity home = home();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // The home asks for the login with request code 100; cancelling it closes the home.
        assertEquals(100, asked.requestCode);
        assertEquals(AppViewActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());

        SafeMainActivity again = home();
        asked = shadowOf(again).getNextStartedActivityForResult();
        // Before sign-in the add-family card shows, since no family has been loaded.
        assertEquals(View.VISIBLE, again.findViewById(R.id.cw_add_family_now).getVisibility());
        // signIn builds the login screen from the intent and signs in as A; its result is passed
        // back by hand.
        AppViewActivity screen = signIn(asked.intent, PHONE_A);
        shadowOf(again).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Both the family row and the stored emergency contact come from the server after sign-in.
        waitFor(() -> shows(again, PHONE_B) && GreenDaoHelper.getIns().getEmergency() != null);
        assertEquals(View.GONE, again.findViewById(R.id.cw_add_family_now).getVisibility());
        assertEquals(PHONE_B, GreenDaoHelper.getIns().getEmergency().phone);
    }

    @Test
    public void signedInTheStoredFamilyShowsAtOnceThenTheServersWithStateUnreadCountAndSharingSetting() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        // B's report becomes the row's state line, and defaultShare 0 on the server turns sharing
        // off.
        api.report(ab[1], 39.99, 116.31, "Work Rd 2");
        api.user(ab[0]).defaultShare = "0";
        Family stored = new Family();
        stored.qid = ab[0];
        stored.familyqid = ab[1];
        stored.nickname = "Old name";
        // A stored row whose nickname differs from the server's, so the name on screen shows which
        // list is displayed.
        GreenDaoHelper.getIns().createFamilyUsersList(new ArrayList<>(Collections.singletonList(stored)));
        ChatPushMessage chat = new ChatPushMessage();
        chat.qid = ab[1];
        chat.toqid = ab[0];
        chat.message = "hi";
        // One stored message from B to A, counted by the unread badge.
        GreenDaoHelper.getIns().addChatMessage(new ChatRecord(chat));

        // offline, the stored list is all there is
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the home can show only the stored list.
        shadowOf(cm).setActiveNetworkInfo(null);
        SafeMainActivity offline = home();
        idle();
        assertTrue(shows(offline, "Old name"));
        assertEquals("1", text(rows(offline).get(0), R.id.tv_num_new_msg));

        shadowOf(cm).setActiveNetworkInfo(network);
        SafeMainActivity home = home();
        // Online, the server's list replaces the stored one, with the row named by number, and the
        // server's defaultShare reaches the location_sharing_enabled pref. The default of true
        // means the wait needs an actual write of false.
        waitFor(() -> shows(home, PHONE_B) && !Pref.getBoolean("location_sharing_enabled", true));
        View row = rows(home).get(0);
        assertEquals("Work Rd 2", text(row, R.id.tv_state_desc));
        assertEquals("1", text(row, R.id.tv_num_new_msg));
        assertEquals(View.VISIBLE, home.findViewById(R.id.llt_need_permission_tip).getVisibility());
        // with sharing off there are no reminders
        home.findViewById(R.id.ll_location_notify).performClick();
        assertEquals("请先在设置中打开共享实时位置开关", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedTheHomeCountsEachMessageOfAMemberOnce() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        SafeMainActivity first = home();
        waitFor(() -> shows(first, PHONE_B));
        // Removed from homes because it is destroyed here, so closeHomes does not destroy it a
        // second time.
        homes.remove(0).pause().stop().destroy();
        SafeMainActivity home = home();
        waitFor(() -> shows(home, PHONE_B));
        api.post(ab[1], ab[0], "one", "", 1);
        // The badge appears for the first message; its text is kept so the wait below can see the
        // change made by the second message.
        waitFor(() -> rows(home).get(0).findViewById(R.id.tv_num_new_msg).getVisibility() == View.VISIBLE);
        String once = text(rows(home).get(0), R.id.tv_num_new_msg);
        api.post(ab[1], ab[0], "two", "", 1);
        waitFor(() -> !once.equals(text(rows(home).get(0), R.id.tv_num_new_msg)));
        // More looper rounds let any duplicate count land before the check that two messages read
        // 2.
        idle();
        assertEquals("2", text(rows(home).get(0), R.id.tv_num_new_msg));
    }

    @Test
    public void theAddressOfThisDevicesFixShowsAndIsRefreshedEveryTenSeconds() throws Exception {
        // Sets the device position; the home's address line must name the place around it.
        placeDevice(39.9841, 116.3070);
        signIn(PHONE_A);
        SafeMainActivity home = home();
        waitFor(() -> text(home, R.id.tv_current_location).contains("中关村"));

        // the device moves: its Wi-Fi sees another access point, near Tiananmen
        placeDevice(39.9055, 116.3976);
        // Advances the main looper's clock so the changed fix reaches the address line.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> text(home, R.id.tv_current_location).contains("天安门"));
        placeDevice(39.8949, 116.3220);
        // Nine seconds after the third fix the line still shows the old place; one more second
        // reaches the ten-second refresh, and the new address appears.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        idle();
        assertTrue(text(home, R.id.tv_current_location).contains("天安门"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> text(home, R.id.tv_current_location).contains("北京西站"));
    }

    @Test
    public void withoutTheLocationPermissionTheHomeSaysSo() throws Exception {
        // Unlike the address test, placeDevice is never called here, so the line ends on the
        // get_location_failed string.
        signIn(PHONE_A);
        SafeMainActivity home = home();
        waitFor(() -> text(home, R.id.tv_current_location).equals(home.getString(R.string.get_location_failed)));
    }

    /** Taps "add family now", types number and confirms; returns the dialog. */
    private AddFamilyDialog add(SafeMainActivity home, String number) {
        home.findViewById(R.id.llt_add_family_now_btn).performClick();
        AddFamilyDialog dialog = (AddFamilyDialog) dialog();
        ((TextView) dialog.findViewById(R.id.et_phone_number)).setText(number);
        dialog.findViewById(R.id.tv_confirm).performClick();
        return dialog;
    }

    private void toast(String text) throws Exception {
        // Waits for the toast, then resets, so the next call cannot match this same toast.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void addFamilyByANumberTypedOrPickedAndEachAnswerOfTheServer() throws Exception {
        // Two accounts: A, signed in after the picked contact's account, is the one adding family.
        String b = signIn(PHONE_PICKED);
        String a = signIn(PHONE_A);
        SafeMainActivity home = home();
        idle();
        // Clears the dialogs shown while opening, so dialog() returns the add dialog.
        ShadowDialog.reset();
        home.findViewById(R.id.llt_add_family_now_btn).performClick();
        AddFamilyDialog dialog = (AddFamilyDialog) dialog();
        // Confirm stays disabled while the number field is empty.
        assertFalse(dialog.findViewById(R.id.tv_confirm).isEnabled());

        // a number picked from the contacts (request 500) fills the field
        Robolectric.setupContentProvider(SettingsScreensTest.Device.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        dialog.findViewById(R.id.iv_add_from_phone_book).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(500, pick.requestCode);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        ShadowLooper.idleMainLooper();
        assertEquals(PHONE_PICKED, text(dialog.getWindow().getDecorView(), R.id.et_phone_number));
        dialog.findViewById(R.id.tv_confirm).performClick();
        toast(home.getString(R.string.has_send_add_info));
        // The invite reached the picked account, and only once.
        assertEquals(1, api.user(b).invitesFrom.size());

        // Each refusal, whether from input checks or the server, shows as a toast: a badly formed
        // number, A's own number, an existing member and a full list.
        add(home, "22345678901");
        toast(home.getString(R.string.input_num_error));
        add(home, PHONE_A);
        toast("不能添加自己为好友！");
        api.user(a).family.add(b);
        add(home, PHONE_PICKED);
        toast("该用户已经是您的好友！");
        api.user(a).family.clear();
        // A hundred members reach the limit.
        for (int i = 0; i < 100; i++) {
            api.user(a).family.add("other" + i);
        }
        add(home, PHONE_PICKED);
        toast("好友数量达到上限！");
        api.user(a).family.clear();

        // an unregistered number is invited by SMS
        add(home, PHONE_C);
        // An unregistered number brings up the not-registered dialog instead of a toast.
        waitFor(() -> dialog() instanceof FamilyNotRegisteredDialog);
        dialog().findViewById(R.id.layout_share_to_sms).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Its SMS option starts a SENDTO intent addressed to that number.
        assertEquals("smsto:" + PHONE_C, sms.getDataString());

        // no family yet: live share opens its first screen, reminders ask to add family
        home.findViewById(R.id.ll_location_sharing).performClick();
        assertEquals(LocationShareActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.ll_location_notify).performClick();
        assertTrue(dialog() instanceof AddFamilyDialog && dialog().isShowing());
    }

    @Test
    public void anInviteShowsOnResumeAcceptedItMakesFamilyDeclinedItDoesNot() throws Exception {
        signIn(PHONE_A);
        String b = signIn(PHONE_B);
        Got<AddContactResponse> invited = new Got<>();
        // B sends A an invite; the test expects state 1, and C does the same next.
        new UserPre().addFamily(PHONE_A, invited);
        assertEquals(1, invited.ok().state);
        String c = signIn(PHONE_C);
        invited = new Got<>();
        new UserPre().addFamily(PHONE_A, invited);
        assertEquals(1, invited.ok().state);
        String a = signIn(PHONE_A);
        // Once A is signed in again, both invites are stored locally before the home opens.
        waitFor(() -> AddContactSettingConfig.readAddContactMsg().size() == 2);

        ShadowDialog.reset();
        SafeMainActivity home = home();
        List<Dialog> invites = ShadowDialog.getShownDialogs();
        // Both invites show as dialogs when the home opens.
        assertEquals(2, invites.size());
        for (Dialog invite : invites) {
            boolean fromB = PHONE_B.equals(text(invite.getWindow().getDecorView(), R.id.tv_user_name));
            // Accepts B's invite and declines C's, telling them apart by the name shown.
            invite.findViewById(fromB ? R.id.tv_agree : R.id.tv_reject).performClick();
        }
        waitFor(() -> shows(home, PHONE_B) && api.user(a).invitesFrom.isEmpty());
        // Accepting makes B's family exactly A, and declining leaves C's family empty.
        assertEquals(Collections.singleton(a), api.user(b).family);
        assertTrue(api.user(c).family.isEmpty());
        assertEquals(1, rows(home).size());
        // Handled invites are removed from the stored list.
        assertTrue(AddContactSettingConfig.readAddContactMsg().isEmpty());
    }

    @Test
    public void signedInElsewhereThePanelShowsAndFifteenSecondsLaterTheAccountIsSignedOut() throws Exception {
        signIn(PHONE_A);
        SafeMainActivity home = home();
        idle();
        // Takes the oldest queued request off, so the check at the end looks past anything started
        // on opening.
        shadowOf(home).getNextStartedActivityForResult();
        // Delivers the push saying that A signed in elsewhere.
        QPushHandlerServiceTest.signInElsewhere(PHONE_A);
        waitFor(() -> home.findViewById(R.id.tv_other_login_submit) != null);
        assertTrue(home.findViewById(R.id.tv_other_login_submit).isShown());
        // After fourteen seconds the account is still signed in; the fifteenth second signs it
        // out.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(AccountUtil.isLogin(app));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(AccountUtil.isLogin(app));
        // signed out, the home screen asks for the login again
        waitFor(() -> {
            // Peeks rather than takes, so waitFor can test the queue again and again.
            ShadowActivity.IntentForResult asked = shadowOf(home).peekNextStartedActivityForResult();
            return asked != null && asked.requestCode == 100;
        });
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        family(PHONE_A, PHONE_B);
        SafeMainActivity home = home();
        waitFor(() -> shows(home, PHONE_B));
        // Takes an activity started while loading, so each click below is matched to its own
        // screen.
        shadowOf(home).getNextStartedActivity();
        int[] entries = {R.id.iv_main_setting, R.id.iv_current_user_avatar, R.id.iv_main_msg, R.id.ll_location_sharing,
                R.id.ll_location_notify};
        Class<?>[] screens = {MainSettingsActivity.class, SelfActivity.class, MessageCenterActivity.class,
                LocationRealSendActivity.class, LocationRemindActivity.class};
        // Entries and screens pair by index.
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // SOS with no emergency contact: the panel sets one from the family first
        home.findViewById(R.id.ll_sos).performClick();
        // With no emergency contact yet, SOS opens the panel for choosing one instead of the help
        // screen.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_add_emergency_contact).getVisibility());
        ListView family = (ListView) home.findViewById(R.id.ll_family_list);
        assertEquals(2, family.getAdapter().getCount());
        // Picking item 0 and submitting makes B the emergency contact, as the server check below
        // shows.
        family.performItemClick(null, 0, 0);
        home.findViewById(R.id.tv_add_familynum_submit).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(OneKeyHelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The server's emergency list for the current account holds only B.
        assertEquals(Collections.singletonList(PHONE_B), api.user(AccountUtil.getQid()).emergency);
        home.findViewById(R.id.ll_sos).performClick();
        // With a contact set, SOS now starts OneKeyHelpEnterActivity directly.
        assertEquals(OneKeyHelpEnterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
