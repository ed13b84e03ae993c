/*
 * Runs UserPre and ChatPresenter calls end to end against the API that ApiTestBase serves. It
 * checks their results and the server state that `api` exposes. Each call gets a Got through run,
 * which starts the call and hands back the same Got, so a test can chain ok() for success or
 * await() for an error answer. Tests change the acting user with signIn between steps. Pushes
 * queued for a user are read back from api.user(qid).queue, and ApiHandler.openPush decodes them
 * for that user.
 */
package com.qihoo.safetravel.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.magic.DockerApplication;
import com.qihoo.safetravel.net.AddressManager;
import com.qihoo.magic.host.ApiHandler;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.AddFamilyRequest;
import com.qihoo.safetravel.net.bean.BaseRequestBean;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.qihoo.safetravel.net.bean.DefaultLocationShare;
import com.qihoo.safetravel.net.bean.EmergencyListBean;
import com.qihoo.safetravel.net.bean.FamilyInfoList;
import com.qihoo.safetravel.net.bean.FriendsListBean;
import com.qihoo.safetravel.net.bean.LoginRequestInfo;
import com.qihoo.safetravel.net.bean.SendMsgBean;
import com.qihoo.safetravel.net.bean.UpdateFamilyBean;
import com.qihoo.safetravel.net.bean.UserLoginBean;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

public class UserPreTest extends ApiTestBase {
    private final UserPre userPre = new UserPre();

    /**
     * Makes the two numbers each other's family and returns their qids, first number first; tests
     * index it as ab[0] and ab[1].
     */
    private String[] family() throws Exception {
        return family("13900000001", "13900000002");
    }

    @Test
    public void getTokenReturnsTheTokenBeanOfTheSignedInQid() throws Exception {
        String qid = signIn("13900000001");
        // signIn leaves the server's encToken for that user in the enc_token preference.
        assertEquals(api.user(qid).encToken, Pref.getString("enc_token", null));

        LoginRequestInfo info = run(g -> userPre.fetchToken(qid, "13900000001", g), new Got<LoginRequestInfo>()).ok();
        assertEquals(api.user(qid).encToken, info.data.token);
        assertEquals(api.user(qid).ryToken, info.data.rytoken);
        assertEquals("13900000001", info.data.phone);
    }

    @Test
    public void inviteAcceptListRemarkDelete() throws Exception {
        // Both accounts are signed in once, the first number last, so the invite below is sent as
        // that user.
        String b = signIn("13900000002");
        String a = signIn("13900000001");
        // The invite answers with state 1. It is recorded in B's invitesFrom and queues a push to
        // B whose decoded payload names A.
        assertEquals(1, run(g -> userPre.addFamily("13900000002", g), new Got<AddContactResponse>()).ok().state);
        assertTrue(api.user(b).invitesFrom.contains(a));
        assertEquals(a, new JSONObject(ApiHandler.openPush(b, api.user(b).queue.get(0))).getString("qid"));

        // Only B may accept, so the acting user switches to B before acceptFamily; after it, each
        // side lists the other.
        signIn("13900000002");
        run(g -> userPre.acceptFamily(a, 1, g), new Got<AddFamilyRequest>()).ok();
        assertEquals(a, run(g -> userPre.fetchFamilyList(g), new Got<FriendsListBean>()).ok().contacts.get(0).qid);
        signIn("13900000001");
        assertEquals(b, run(g -> userPre.fetchFamilyList(g), new Got<FriendsListBean>()).ok().contacts.get(0).qid);
        assertEquals(b, run(g -> userPre.fetchFamilyInfo(g), new Got<FamilyInfoList>()).ok().familyInfoList.get(0).qid);

        // The remark set here becomes the contact's remark. delFamily then empties both the family
        // list and the family info.
        run(g -> userPre.updateFamilyNickName(b, "Dad", g), new Got<UpdateFamilyBean>()).ok();
        assertEquals("Dad", run(g -> userPre.fetchFamilyList(g), new Got<FriendsListBean>()).ok().contacts.get(0).remark);
        run(g -> userPre.delFamily(b, g), new Got<UpdateFamilyBean>()).ok();
        assertTrue(run(g -> userPre.fetchFamilyList(g), new Got<FriendsListBean>()).ok().contacts.isEmpty());
        assertTrue(run(g -> userPre.fetchFamilyInfo(g), new Got<FamilyInfoList>()).ok().familyInfoList.isEmpty());
    }

    @Test
    public void updateAttrChangesWhatGetTokenAndContactInfoReturn() throws Exception {
        String[] ab = family();
        signIn("13900000002");
        // The avatar sent is a base64 string. Later checks compare against the avatar the server
        // returned, not the string sent.
        UserLoginBean me = run(g -> userPre.updateUserAttr("Bo", "aGVsbG8=", g), new Got<UserLoginBean>()).ok();
        assertEquals("Bo", me.nick);

        // fetchToken reflects the new nick and icon. A, signing in next, sees them as the
        // contact's name and icon.
        LoginRequestInfo info = run(g -> userPre.fetchToken(ab[1], "13900000002", g), new Got<LoginRequestInfo>()).ok();
        assertEquals("Bo", info.data.nick);
        assertEquals(me.avatar, info.data.icon);
        signIn("13900000001");
        FriendsListBean list = run(g -> userPre.fetchFamilyList(g), new Got<FriendsListBean>()).ok();
        assertEquals("Bo", list.contacts.get(0).name);
        assertEquals(me.avatar, list.contacts.get(0).icon);
    }

    @Test
    public void emergencyContactAndDefaultShare() throws Exception {
        signIn("13900000001");
        // The boolean chooses between adding and removing: false adds the number to the emergency
        // list, and true removes it again.
        run(g -> userPre.setEmergencyContact("13800000000", false, g), new Got<BaseRequestBean>()).ok();
        assertEquals("13800000000", run(g -> userPre.getEmergencyContact(g), new Got<EmergencyListBean>()).ok().emergency.get(0).phone);
        run(g -> userPre.setEmergencyContact("13800000000", true, g), new Got<BaseRequestBean>()).ok();
        assertTrue(run(g -> userPre.getEmergencyContact(g), new Got<EmergencyListBean>()).ok().emergency.isEmpty());

        // The share flag maps to the DISABLED and ENABLED constants that getLocationShare reports.
        run(g -> userPre.setLocationShare(false, g), new Got<Object>()).ok();
        assertEquals(DefaultLocationShare.LOCATION_SHARE_DISABLED, run(g -> userPre.getLocationShare(g), new Got<DefaultLocationShare>()).ok().state);
        run(g -> userPre.setLocationShare(true, g), new Got<Object>()).ok();
        assertEquals(DefaultLocationShare.LOCATION_SHARE_ENABLED, run(g -> userPre.getLocationShare(g), new Got<DefaultLocationShare>()).ok().state);
    }

    @Test
    public void postMessageToFamilyIsQueuedToOthersRefused() throws Exception {
        String[] ab = family();
        ChatPresenter chat = new ChatPresenter();
        // Sending to family stores the message in api.messages. It also queues a push to the
        // receiver that carries the text, the same msgid the sender got back, and the sender's
        // qid.
        SendMsgBean sent = run(g -> chat.sendMessage("到家了", ab[1], g), new Got<SendMsgBean>()).ok();
        assertEquals("到家了", api.messages.get(0).get("message").getAsString());
        // The newest push is the last entry of B's queue; earlier entries come from setting up the
        // family.
        JSONObject push = new JSONObject(ApiHandler.openPush(ab[1], api.user(ab[1]).queue.get(api.user(ab[1]).queue.size() - 1)));
        assertEquals("到家了", push.getString("message"));
        assertEquals(sent.msgid, push.getString("msgid"));
        assertEquals(ab[0], push.getString("qid"));

        // await() is used instead of ok() because this call is expected to fail: the qid is not
        // family.
        Got<SendMsgBean> refused = run(g -> chat.sendMessage("hi", "2000009999", g), new Got<SendMsgBean>()).await();
        // The refusal arrives as code 65532 with no bean, and api.messages still holds only the
        // first message.
        assertEquals(65532, refused.code);
        assertNull(refused.bean);
        assertEquals(1, api.messages.size());
    }

    @Test
    public void getContactLocReturnsTheLastReportedPosition() throws Exception {
        String[] ab = family();
        api.report(ab[1], 39.98, 116.30, "Home St 1");
        api.report(ab[1], 39.99, 116.31, "Work Rd 2");
        // Of the two reports, the later one is returned, with its coordinates as strings and type
        // "2".
        ContactLocationInfo loc = run(g -> userPre.getContactLocById(ab[1], g), new Got<ContactLocationInfo>()).ok();
        assertEquals("39.99", loc.location.latitude);
        assertEquals("116.31", loc.location.longitude);
        assertEquals("Work Rd 2", loc.location.addr);
        assertEquals("2", loc.type);

        // the refresh button's call: no callback, no class; the contact is asked to report
        HashMap<String, Object> ask = new HashMap<>();
        // The endpoint takes the qid as a String array.
        ask.put("qid", new String[] {ab[1]});
        // The queue size is noted first so that the new push's index is known.
        int queued = api.user(ab[1]).queue.size();
        // Both the callback and the result class are null, so completion can only be seen on the
        // server.
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), AddressManager.refreshLoc, ask, null, null);
        // Polled with waitFor, since there is no callback to await.
        waitFor(() -> api.user(ab[1]).queue.size() > queued);
        // The push asking the contact to report has type 10.
        assertEquals(10, new JSONObject(api.user(ab[1]).queue.get(queued)).getInt("type"));
    }

    /**
     * Lets a lambda that throws checked exceptions start a call.
     */
    interface Call<T> {
        void start(Got<T> got) throws Exception;
    }

    /**
     * Returns the Got it was given, so the caller can chain ok() or await() on the result.
     */
    static <T> Got<T> run(Call<T> call, Got<T> got) throws Exception {
        call.start(got);
        return got;
    }
}
