/*
 * Checks that actions taken as one user reach the other user's app as pushes. An invite, a chat, a
 * deletion, a home reminder or a share is queued on the server. When the receiving user signs in,
 * or the application starts with a saved token, the app takes the queue over the IM connection.
 * QPushHandlerService then stores each push, posts notifications and rebroadcasts it through
 * ReceiverObservable. Tests record those rebroadcasts in `seen` through observe(), and set which
 * screens count as visible through pages(). newProcess resets the database helper and the
 * NotificationCenter singleton before each test, so no rows or notifications carry over.
 */
package com.qihoo.safetravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.host.AccountHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.config.AddContactSettingConfig;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.GreenDaoHelperTest;
import com.qihoo.safetravel.model.MessageCenterModel;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.SendMsgBean;
import com.qihoo.safetravel.net.bean.UpdateFamilyBean;
import com.qihoo.safetravel.net.bean.UserRemindSetBean;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo.safetravel.notification.NotificationCenter;
import com.qihoo.safetravel.presenter.ChatPresenter;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo360.accounts.api.auth.AccountApiTest.Calls;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.SendSmsCode;
import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.i.ISendSmsCodeListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import io.rong.imlib.RongIMClient;

/** Pushes made through the stand-in server as another user reach the signed-in app over the IM. */
public class QPushHandlerServiceTest extends ApiTestBase {
    private static final String PHONE_A = "13912345601";
    private static final String PHONE_B = "13912345602";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserPre userPre = new UserPre();
    /** Broadcasts seen by this test's observers. */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        GreenDaoHelperTest.newProcess();
        // Nulling the static sInstance leaves no NotificationCenter held over from an earlier
        // test.
        ReflectionHelpers.setStaticField(NotificationCenter.class, "sInstance", null);
    }

    @Test
    public void inviteIsKeptNotifiedAndRebroadcast() throws Exception {
        // A signs in first so that its account exists; then B invites A's number.
        String a = signIn(PHONE_A);
        pages(false, false);
        String b = signIn(PHONE_B);
        Got<AddContactResponse> invited = new Got<>();
        userPre.addFamily(PHONE_A, invited);
        invited.ok();
        // Observers are registered before A signs in again. Delivery starts with that sign-in, and
        // a broadcast sent earlier would be missed.
        observe(PushActionType.PUSH_TYPE_ADDCONTACT);

        assertEquals(a, signIn(PHONE_A));
        // Delivery is asynchronous, so the test polls instead of asserting at once.
        waitFor(() -> !seen.isEmpty());
        assertEquals(b, new JSONObject(content(0)).getString("qid"));
        // The invite is also saved in AddContactSettingConfig for later listing.
        assertEquals(b, AddContactSettingConfig.readAddContactMsg().get(0).qid);
        // The title is B's phone followed by fixed text.
        assertEquals(PHONE_B + "请求添加你为好友", title(NotificationCenter.ID_ADD_CONTACT));
    }

    @Test
    public void chatFromFamilyIsStoredAndNotifiedUnlessTheChatIsOpen() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        loadFamily();
        pages(false, false);
        // send() posts as B and signs A back in, which is when the message arrives.
        send("hi");
        waitFor(() -> chats(ab[1]).size() == 1);
        assertEquals("hi", chats(ab[1]).get(0).message);
        // The notification id comes from createNotifyId on B's family row, so each contact has its
        // own notification.
        int id = QPushHandlerService.createNotifyId(GreenDaoHelper.getIns().getFamily(ab[1]));
        assertEquals(PHONE_B, title(id));

        // With the chat screen shown, the second message is stored, but the notification still
        // shows the first text.
        pages(false, true);
        send("hi again");
        waitFor(() -> chats(ab[1]).size() == 2);
        assertEquals("hi", text(id));
        // Counted rather than looked up, so a message stored twice would fail the test.
        int stored = 0;
        for (ChatRecord r : chats(ab[1])) {
            stored += "hi again".equals(r.message) ? 1 : 0;
        }
        assertEquals(1, stored);
    }

    @Test
    public void deletedContactLeavesTheFamilyAndTheMessageCenterTellsIt() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        loadFamily();
        // The observer must be in place before A signs in, when the deletion is delivered.
        observe(PushActionType.PUSH_TYPE_DELETE_CONTACT);
        signIn(PHONE_B);
        Got<UpdateFamilyBean> deleted = new Got<>();
        userPre.delFamily(ab[0], deleted);
        deleted.ok();

        signIn(PHONE_A);
        waitFor(() -> !seen.isEmpty());
        // B's row leaves A's family table.
        assertNull(GreenDaoHelper.getIns().getFamily(ab[1]));
        // The deletion's entry is the last item in the message center; it has type 100 and B's
        // phone as its title.
        MessageItem item = MessageCenterModel.readMsgList().get(MessageCenterModel.readMsgList().size() - 1);
        assertEquals(100, item.msgType);
        assertEquals(PHONE_B, item.title);
        // the chat and contact screens close when the content is the removed contact's qid
        assertEquals(ab[1], content(0));
    }

    @Test
    public void homeReminderAndLiveShareUpdateTheFamilyRowAndAddTheirChatRecords() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        loadFamily();
        pages(false, false);
        signIn(PHONE_B);
        // The reminder, set as B for A, has type "2", stat "1", a point and a range of 200.
        HashMap<String, Object> home = new HashMap<>();
        home.put("type", "2");
        home.put("stat", "1");
        home.put("latitude", "39.98");
        home.put("longitude", "116.30");
        home.put("range", "200");
        home.put("reminder", new String[] {ab[0]});
        Got<UserRemindSetBean> set = new Got<>();
        userPre.setRemind(home, set);
        set.ok();
        // The reported position lies within a few ten-thousandths of a degree of the reminder's
        // point.
        api.report(ab[1], 39.9801, 116.3001, "Home St 1");
        // B also starts sharing.
        api.share(ab[1], true);

        signIn(PHONE_A);
        // currentState becomes 1 once the share start is handled, and remindType becomes 100.
        waitFor(() -> GreenDaoHelper.getIns().getFamily(ab[1]).currentState == 1);
        assertEquals(100, GreenDaoHelper.getIns().getFamily(ab[1]).remindType);
        // "到家了" (type 1) and "发起了位置分享" (type 3)
        List<Integer> types = new ArrayList<>();
        for (ChatRecord r : chats(ab[1])) {
            types.add(r.type);
        }
        // Sorted, so the check holds whichever record arrived first.
        Collections.sort(types);
        assertEquals(Arrays.asList(1, 3), types);

        api.share(ab[1], false);
        // Ending the share moves the row to currentState 2.
        waitFor(() -> GreenDaoHelper.getIns().getFamily(ab[1]).currentState == 2);
    }

    @Test
    public void signingInElsewhereTellsTheOtherLoginObservers() throws Exception {
        signIn(PHONE_A);
        observe(AccountUtil.LOGIN_OTHER_LOGIN);
        // Signing the same phone in from another client makes the app broadcast LOGIN_OTHER_LOGIN.
        signInElsewhere(PHONE_A);
        waitFor(() -> !seen.isEmpty());
        assertEquals(AccountUtil.LOGIN_OTHER_LOGIN, seen.get(0).getAction());
    }

    @Test
    public void signedOutNothingIsTakenFromTheQueueUntilTheNextSignIn() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        // Waits until pushes from setting up the family are taken, so that afterwards the queue
        // holds only the share push.
        waitFor(() -> api.user(ab[0]).queue.isEmpty());
        AccountUtil.logout(app);
        // Lets the main-thread work posted by logout run.
        ShadowLooper.idleMainLooper();
        api.share(ab[1], true);
        // About a second of looper turns and sleeps gives any fetch the chance to happen; the one
        // push must still be queued.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(1, api.user(ab[0]).queue.size());

        // After the next sign-in, the held share start is delivered with B's qid.
        observe(PushActionType.PUSH_LOCATION_REAL_SHARE_START);
        signIn(PHONE_A);
        waitFor(() -> !seen.isEmpty());
        assertEquals(ab[1], new JSONObject(content(0)).getString("qid"));
    }

    @Test
    public void aSavedTokenConnectsAtTheApplicationsStart() throws Exception {
        String[] ab = family(PHONE_A, PHONE_B);
        // the process ends, and its IM connection with it
        RongIMClient.disconnect();
        api.share(ab[1], true);
        observe(PushActionType.PUSH_LOCATION_REAL_SHARE_START);
        // onCreate must reconnect from the saved token alone, take the queue and deliver the
        // share.
        app.onCreate();
        waitFor(() -> !seen.isEmpty());
        assertTrue(api.user(ab[0]).queue.isEmpty());
    }

    /** As the home screen (onStart/onStop) and the chat screen tell whether they are shown. */
    private void pages(boolean main, boolean chat) {
        // Both broadcasts require the package's IPC_BROADCAST permission, as the receivers expect.
        String permission = app.getPackageName() + ".permissions.IPC_BROADCAST";
        app.sendBroadcast(new Intent(QPushHandlerService.MIAN_PAGE).putExtra(QPushHandlerService.MIAN_PAGE_STATE, main), permission);
        app.sendBroadcast(new Intent(QPushHandlerService.CHAT_PAGE).putExtra(QPushHandlerService.CHAT_PAGE_STATE, chat), permission);
        // Idling runs the receivers, so the page state is set before the test's next step.
        ShadowLooper.idleMainLooper();
    }

    private void observe(String action) {
        ReceiverObservable.getReceiverObservable(app).addObserver(action, (o, data) -> seen.add((Intent) data));
    }

    private String content(int i) {
        return seen.get(i).getStringExtra(PushActionType.PUSH_TYPE_CONTENT);
    }

    /** B sends message to A; A signs in again. */
    private void send(String message) throws Exception {
        // A's qid is read before switching users, because send() signs in as B.
        String a = AccountUtil.getQid();
        signIn(PHONE_B);
        Got<SendMsgBean> sent = new Got<>();
        new ChatPresenter().sendMessage(message, a, sent);
        sent.ok();
        signIn(PHONE_A);
    }

    @SuppressWarnings("unchecked")
    private static List<ChatRecord> chats(String qid) {
        // Long.MAX_VALUE as the time bound takes records of any time, up to 10 of them.
        return GreenDaoHelper.getIns().getChatListByQidAndTimeDes(qid, Long.MAX_VALUE, 10);
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow returns the posted notification with that id; title() and text()
        // read its extras.
        return shadowOf(nm).getNotification(id);
    }

    private String title(int id) {
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text(int id) {
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Another device signs in as phone: SMS code and login through the account API, then the app API's getToken. */
    public static void signInElsewhere(String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Calls turns listener callbacks into records that await() waits for by method name,
        // returning their arguments.
        Calls calls = new Calls();
        new SendSmsCode.Builder(app).listener(calls.of(ISendSmsCodeListener.class)).build().send(phone);
        calls.await("onSmsCodeSuccess");
        // The account handler gives back the SMS code it issued for the phone.
        AccountHandler accounts = HostServer.handler("account.example");
        new Login(app, ClientAuthKey.getInstance(), calls.of(ILoginListener.class))
                .loginBySmsCode(phone, accounts.smsCode(phone));
        UserTokenInfo account = (UserTokenInfo) calls.await("onLoginSuccess")[0];
        // getToken is posted directly over HttpURLConnection, not through the app's request layer,
        // so the app sees another client signing in.
        String data = new JSONObject().put("qid", account.qid).put("phone", phone).toString();
        post("https://api.example/api/2/getToken", "qid=" + account.qid + "&token=" + account.mT
                + "&data=" + URLEncoder.encode(data, "UTF-8"));
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\A" delimiter reads the whole body as one token; an empty body makes next()
            // throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }
}
