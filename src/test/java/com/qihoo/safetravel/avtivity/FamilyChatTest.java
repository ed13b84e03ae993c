/*
 * Drives a family member's chat, NewChatActivity with ChatActivity embedded through its
 * LocalActivityManager, and FamilySetActivity, against HostServer through ApiTestBase's api. setUp
 * installs the certificate as the app's signature, creates two linked users (me and mum), reports
 * mum's location and loads the family. Screens are opened through open(), which records each
 * controller so closeScreens can destroy any still alive. The client side is read from the chat's
 * private adapter by reflection and from GreenDaoHelper. The server side is read from
 * api.user(...) queues, watchers, remarks and family sets. waitFor is used wherever the result
 * arrives on another thread.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.MapViewTest;
import com.qihoo.magic.R;
import com.qihoo.magic.host.ApiHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.GreenDaoHelperTest;
import com.qihoo.safetravel.model.FamilyModel;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo.safetravel.push.QPushHandlerService;
import com.qihoo.safetravel.view.ChatListAdapter;
import com.qihoo.safetravel.view.emoji.SpanEmoji;
import com.qihoo.safetravel.view.pullrefreshview.PullToRefreshListView;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A family member's chat (NewChatActivity with the embedded ChatActivity) and the family settings
 * (FamilySetActivity), opened as the home screen and the profile open them, signed in through the
 * app against the stand-in server.
 */
public class FamilyChatTest extends ApiTestBase {
    /**
     * Until a remark is set, this number is what the chat header and the name field show; it is
     * also the number the dial intent carries.
     */
    private static final String PHONE_MUM = "13900000012";

    private final Application app = RuntimeEnvironment.getApplication();
    private String me;
    private String mum;
    /**
     * Controllers in opening order, so index 0 is the first screen a test opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        GreenDaoHelperTest.newProcess();
        // the map SDK checks the app's signing certificate
        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("magic.host.keystore")).resolveSibling("server.cer"));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(cert)};
        // family returns the two qids in the order the phone numbers are given: me first, mum
        // second.
        String[] ab = family("13900000011", PHONE_MUM);
        me = ab[0];
        mum = ab[1];
        // The location is reported before the family is loaded, so mum's data already includes a
        // place when the chat opens.
        api.report(mum, 39.9965, 116.4803, "望京东路8号");
        loadFamily();
    }

    @After
    public void closeScreens() throws Exception {
        // A screen the test already destroyed itself is skipped, so its lifecycle is not run
        // twice.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        SignatureUtil.instance.init(app, "YOUR_LBS_KEY");
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Mum's chat, opened with the intent of the home list's row (FamilyListAdapter). */
    private NewChatActivity openChat() {
        // The intent comes from NewChatActivity.getStartIntent with mum's qid.
        return open(NewChatActivity.class, NewChatActivity.getStartIntent(app, mum));
    }

    private static ChatActivity chatOf(NewChatActivity screen) {
        // The chat list lives in the embedded activity, reached through the private
        // LocalActivityManager field as its current activity.
        LocalActivityManager embedded = ReflectionHelpers.getField(screen, "mLocalActivityManager");
        return (ChatActivity) embedded.getCurrentActivity();
    }

    private static ChatListAdapter adapterOf(ChatActivity chat) {
        return ReflectionHelpers.getField(chat, "mAdapterChat");
    }

    /**
     * Message texts in the adapter's order: oldest first, as the m5 and m14 checks show.
     */
    private static List<String> shown(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (ChatRecord r : adapterOf(chat).getDataList()) {
            texts.add(r.message);
        }
        return texts;
    }

    private List<ChatRecord> stored(String text) {
        List<ChatRecord> found = new ArrayList<>();
        // Reads up to 100 of mum's stored records older than Long.MAX_VALUE, which here means all
        // of them, and keeps only those with exactly this text.
        for (Object r : GreenDaoHelper.getIns().getChatListByQidAndTimeDes(mum, Long.MAX_VALUE, 100)) {
            if (text.equals(((ChatRecord) r).message)) {
                found.add((ChatRecord) r);
            }
        }
        return found;
    }

    /**
     * Counts messages the server received with exactly this text, so a resend that posted twice
     * would show up as 2.
     */
    private int posted(String text) {
        int n = 0;
        for (JsonObject m : api.messages) {
            n += text.equals(m.get("message").getAsString()) ? 1 : 0;
        }
        return n;
    }

    /** The row of the list item at position, as the list shows it. */
    private static View row(ChatActivity chat, int position) {
        // getView with a null convertView builds a fresh row from the item's current state,
        // independent of what is on screen.
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.comment_input)).setText(text);
        // Fills the input, then presses send, the same way a user would.
        chat.findViewById(R.id.tv_commit_bottom).performClick();
    }

    /**
     * One gesture at x=100: a down, ten moves in equal steps 10ms apart, and an up at 120ms. For
     * 20 to 400, each step moves 38px.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void openingTheChatWatchesTheMemberShowsWhereSheIsAndTheHistoryTenAtATime() throws Exception {
        // The 3ms pause gives each message a later timestamp, so ordering by time keeps m0 to m14
        // in sequence.
        for (int i = 0; i < 15; i++) {
            api.post(mum, me, "m" + i, "", 1);
            Thread.sleep(3);
        }
        waitFor(() -> GreenDaoHelper.getIns().getChatListByQidAndTimeDes(mum, Long.MAX_VALUE, 100).size() == 15);
        // she has moved since the home list loaded her card
        api.report(mum, 39.9087, 116.4605, "建国门外大街1号");
        // The chat is opened only after me's server queue is empty.
        waitFor(() -> api.user(me).queue.isEmpty());

        NewChatActivity screen = openChat();
        // Opening the chat makes the server list me among mum's watchers; destroying the screen
        // removes me again.
        waitFor(() -> api.user(mum).watchers.contains(me));
        assertEquals(PHONE_MUM, ((TextView) screen.findViewById(R.id.tv_family_name)).getText().toString());
        MapCtrl map = ((MapView) screen.findViewById(R.id.mv_contant_mapview)).getMap();
        MapViewTest.giveSurfaces(screen.getWindow().getDecorView());
        // The camera has to reach the newer report, not the location from setUp.
        waitFor(() -> Math.abs(map.getCameraPosition().targetLng - 116.4605) < 1e-9);
        assertEquals(39.9087, map.getCameraPosition().targetLat, 1e-9);

        ChatActivity chat = chatOf(screen);
        // Of 15 messages, only the newest ten (m5 to m14) are shown at first, oldest at the top.
        assertEquals("m5", shown(chat).get(0));
        assertEquals("m14", shown(chat).get(9));
        assertEquals(10, shown(chat).size());
        // scrolled back to the top, the user pulls the list down
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // The list is put at its top and the layout is allowed to settle, because the pull below
        // has to start from the top to trigger a refresh.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        drag(chat.findViewById(R.id.newchat_pullToRefresh_list), 20, 400);
        // The pull loads the remaining five: 15 in all, m0 now first, and the refresh indicator is
        // stopped.
        assertEquals(15, shown(chat).size());
        assertEquals("m0", shown(chat).get(0));
        assertFalse(((PullToRefreshListView) chat.findViewById(R.id.newchat_pullToRefresh_list)).isRefreshing());

        // This static flag is true only while the chat is open. Destroying the outer screen also
        // destroys the embedded chat, which clears the flag.
        assertTrue(QPushHandlerService.isShowChatActivity);
        opened.get(0).pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        waitFor(() -> !api.user(mum).watchers.contains(me));
        assertTrue(chat.isDestroyed());
        assertFalse(QPushHandlerService.isShowChatActivity);
    }

    @Test
    public void aMessageShowsPendingThenSentIsStoredAndReachesTheMemberAnEmptyOneIsNotSent() throws Exception {
        ChatActivity chat = chatOf(openChat());
        // A whitespace-only message adds no row.
        type(chat, "   ");
        assertTrue(shown(chat).isEmpty());

        type(chat, "hello mum");
        assertEquals("", ((EditText) chat.findViewById(R.id.comment_input)).getText().toString());
        // The new row's spinner stays visible until the send is confirmed (isSend 1), and is then
        // hidden.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.newchat_progressbar_listitem_my_text_loading).getVisibility());
        waitFor(() -> adapterOf(chat).getItem(0).isSend == 1);
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.newchat_progressbar_listitem_my_text_loading).getVisibility());
        assertEquals(1, stored("hello mum").size());
        assertEquals(1, stored("hello mum").get(0).isSend);
        // mum reads it from her queue on the server
        List<String> queue = api.user(mum).queue;
        // The newest entry in mum's queue is the push for this message; openPush decodes it as mum
        // would read it.
        String push = ApiHandler.openPush(mum, queue.get(queue.size() - 1));
        assertTrue(push, push.contains("hello mum"));
        assertEquals(1, posted("hello mum"));
        assertEquals(1, shown(chat).size());

        // a percent sign is plain text too
        type(chat, "100% home");
        waitFor(() -> adapterOf(chat).getItem(1).isSend == 1);
        // Posted exactly once, with its text unchanged.
        assertEquals(1, posted("100% home"));
    }

    @Test
    public void withTheServerDownTheMessageFailsAndTheResendPanelSendsItOnce() throws Exception {
        ChatActivity chat = chatOf(openChat());
        // The server is stopped inside try so that finally restarts it even if an assertion fails,
        // keeping later steps and tests unaffected.
        HostServer.stop();
        try {
            type(chat, "are you there");
            waitFor(() -> adapterOf(chat).getItem(0).isSend == 0);
            // A failed send shows the error toast and the failure icon, and is stored with isSend
            // 0.
            assertEquals(app.getString(R.string.send_chat_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.newchat_imgView_listitem_my_text_fail).getVisibility());
            assertEquals(0, stored("are you there").get(0).isSend);
        } finally {
            HostServer.start();
        }
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // Clicking the failed row brings up the resend panel, and tv_submit confirms it. The
        // resend updates the same record and row: one post, one record, one row.
        list.performItemClick(row(chat, 0), 0, 0);
        chat.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> adapterOf(chat).getItem(0).isSend == 1);
        assertEquals(1, posted("are you there"));
        assertEquals(1, stored("are you there").size());
        assertEquals(1, stored("are you there").get(0).isSend);
        assertEquals(1, shown(chat).size());
    }

    @Test
    public void aResendTheServerRefusesKeepsTheMessageAsFailed() throws Exception {
        ChatActivity chat = chatOf(openChat());
        HostServer.stop();
        try {
            type(chat, "still family?");
            waitFor(() -> adapterOf(chat).getItem(0).isSend == 0);
        } finally {
            HostServer.start();
        }
        // meanwhile the server no longer has them as family
        api.user(me).family.remove(mum);
        api.user(mum).family.remove(me);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        list.performItemClick(row(chat, 0), 0, 0);
        chat.findViewById(R.id.tv_submit).performClick();
        // Both failures show the same text, so a toast count of 2 is what tells the resend's toast
        // apart from the first.
        waitFor(() -> app.getString(R.string.send_chat_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && ShadowToast.shownToastCount() == 2);
        // Nothing reached the server, and both the stored record and the row stay failed.
        assertEquals(0, posted("still family?"));
        assertEquals(1, stored("still family?").size());
        assertEquals(0, stored("still family?").get(0).isSend);
        assertEquals(0, adapterOf(chat).getItem(0).isSend);
    }

    @Test
    public void aMessageFromTheMemberAppearsOnceAndIsStoredOnce() throws Exception {
        ChatActivity chat = chatOf(openChat());
        api.post(mum, me, "on my way", "", 1);
        waitFor(() -> shown(chat).contains("on my way"));
        // About half a second of looper runs gives a second delivery of the same message time to
        // appear before the single row is counted.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(1, shown(chat).size());
        // as her text, not as a notice
        TextView text = (TextView) row(chat, 0).findViewById(R.id.newchat_emojiView_listitem_my_text);
        assertEquals("on my way", text.getText().toString());
        assertEquals(1, stored("on my way").size());
        // seen in the open chat: not counted unread on the home list
        assertEquals(0, GreenDaoHelper.getIns().getUnreadMessageSize(mum));
    }

    @Test
    public void theEmojiPagerInsertsAndDeletesAndAQuickReplyFillsTheInput() throws Exception {
        ChatActivity chat = chatOf(openChat());
        EditText input = (EditText) chat.findViewById(R.id.comment_input);
        // The emoji button shows the emoji panel, whose pager has 4 pages.
        chat.findViewById(R.id.emoji_sina).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.newchat_include_emoji).getVisibility());
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) chat.findViewById(R.id.emojis_pager);
        assertEquals(4, pager.getAdapter().getCount());
        GridView page = (GridView) pager.findViewById(R.id.Emoji_GridView);
        // The first cell inserts U+1F600 as text carrying one SpanEmoji. Cell 23 removes it again,
        // leaving the input empty.
        page.performItemClick(page.getChildAt(0), 0, 0);
        assertEquals(new String(Character.toChars(0x1f600)), input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), SpanEmoji.class).length);
        page.performItemClick(page.getChildAt(23), 23, 23);
        assertEquals("", input.getText().toString());

        // Switching to quick replies hides the emoji panel. Picking the second reply fills the
        // input, puts the cursor at its end and hides the reply panel.
        chat.findViewById(R.id.iv_keyboard_and_quick_reply).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.newchat_include_emoji).getVisibility());
        ShadowLooper.idleMainLooper();
        RecyclerView replies = (RecyclerView) chat.findViewById(R.id.rcv_quick_reply_list);
        replies.getChildAt(1).performClick();
        assertEquals("I'm on my way.", input.getText().toString());
        assertEquals(input.length(), input.getSelectionEnd());
        assertEquals(View.GONE, chat.findViewById(R.id.newchat_include_quick_reply).getVisibility());
    }

    @Test
    public void refreshAsksTheMemberOnlyOnlineAndTheDialButtonDialsHer() throws Exception {
        NewChatActivity screen = openChat();
        // The queue size is taken before the click, so the new entry can be told apart; it must be
        // a push that names me.
        int queued = api.user(mum).queue.size();
        screen.findViewById(R.id.vw_refresh_location).performClick();
        waitFor(() -> api.user(mum).queue.size() == queued + 1);
        assertTrue(ApiHandler.openPush(mum, api.user(mum).queue.get(queued)).contains(me));
        waitFor(() -> "请求已发出，请稍后".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Every network is marked disconnected. The click then only shows the no-network toast
            // and queues nothing; finally reconnects them for the following steps and tests.
            for (NetworkInfo network : cm.getAllNetworkInfo()) {
                shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
            }
            screen.findViewById(R.id.vw_refresh_location).performClick();
            assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
            assertEquals(queued + 1, api.user(mum).queue.size());
        } finally {
            for (NetworkInfo network : cm.getAllNetworkInfo()) {
                shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
            }
        }

        // The button opens the dialer with mum's number rather than placing the call.
        screen.findViewById(R.id.iv_make_call).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + PHONE_MUM, dial.getDataString());
    }

    /** FamilySetActivity as the chat's "more" button opens it. */
    private FamilySetActivity openSettings(NewChatActivity chat) {
        chat.findViewById(R.id.iv_more).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        return open(FamilySetActivity.class, intent);
    }

    @Test
    public void renamingTheMemberStoresTheRemarkAndKeepsHerChatOpenAnEmptyNameIsRefused() throws Exception {
        NewChatActivity chat = openChat();
        FamilySetActivity settings = openSettings(chat);
        EditText name = (EditText) settings.findViewById(R.id.ev_nickname);
        assertEquals(PHONE_MUM, name.getText().toString());
        settings.findViewById(R.id.set_connector).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_edit).getVisibility());

        // Clearing the name and submitting is refused: the edit panel stays open.
        settings.findViewById(R.id.v_clear).performClick();
        settings.findViewById(R.id.tv_submit_edit).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_edit).getVisibility());

        name.setText("Mum");
        settings.findViewById(R.id.tv_submit_edit).performClick();
        // The remark is stored both locally and on the server, and the edit panel is then hidden
        // as INVISIBLE.
        waitFor(() -> "Mum".equals(GreenDaoHelper.getIns().getFamily(mum).remark));
        assertEquals("Mum", api.user(me).remarks.get(mum));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.rl_edit).getVisibility());
        // what the home list shows when it reloads the family on the change it is told of
        List<Family> home = new ArrayList<>();
        // The listener collects whatever the family list fetch delivers, so the remark the home
        // list would show can be checked.
        FamilyModel.getInstance().fetchFamilyList(new FamilyModel.Listener<List<Family>>() {
            @Override
            public void onSucceeded(int op, List<Family> obj) {
                home.addAll(obj);
            }

            @Override
            public void onFailed(int op) {
            }
        }, false);
        waitFor(() -> !home.isEmpty());
        assertEquals("Mum", home.get(0).remark);
        ShadowLooper.idleMainLooper();
        // Renaming leaves the chat open.
        assertFalse(chat.isFinishing());
    }

    @Test
    public void removingTheMemberDeletesHerRowAndClosesHerChatUnlessTheServerIsDown() throws Exception {
        NewChatActivity chat = openChat();
        FamilySetActivity settings = openSettings(chat);
        // With the server down, the delete fails: the failure toast is shown, the local row is
        // kept and settings stays open.
        HostServer.stop();
        try {
            settings.findViewById(R.id.tv_del).performClick();
            settings.findViewById(R.id.tv_submit).performClick();
            waitFor(() -> app.getString(R.string.del_user_unsuccess).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertNotNull(GreenDaoHelper.getIns().getFamily(mum));
            assertFalse(settings.isFinishing());
        } finally {
            HostServer.start();
        }

        // The same delete with the server up closes settings, shows the success toast, removes mum
        // on the server and locally, and also finishes her chat.
        settings.findViewById(R.id.tv_del).performClick();
        settings.findViewById(R.id.tv_submit).performClick();
        waitFor(settings::isFinishing);
        assertEquals(app.getString(R.string.del_user_success), ShadowToast.getTextOfLatestToast());
        assertFalse(api.user(me).family.contains(mum));
        assertNull(GreenDaoHelper.getIns().getFamily(mum));
        waitFor(chat::isFinishing);
    }

    @Test
    public void theProfileEditsYourOwnNickname() throws Exception {
        // as the profile (SelfActivity) opens it
        Intent intent = new Intent(app, FamilySetActivity.class).putExtra("qid", me).putExtra("name", "").putExtra("type", 2);
        FamilySetActivity settings = open(FamilySetActivity.class, intent);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_edit).getVisibility());
        settings.findViewById(R.id.tv_submit_edit).performClick();
        // An empty nickname is refused with a toast, and nothing is saved.
        assertEquals("修改昵称不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) settings.findViewById(R.id.ev_nickname)).setText("Dad");
        settings.findViewById(R.id.tv_submit_edit).performClick();
        waitFor(settings::isFinishing);
        // The new nickname is saved under user_nick in Pref and also on the server.
        assertEquals("Dad", Pref.getString("user_nick", null));
        assertEquals("Dad", api.user(me).nick);
    }
}
