/*
 * Checks FamilyModel.fetchFamilyList in its two modes. The local mode returns the rows already in
 * the family table. The network mode builds rows from the server's family list and each member's
 * reported position, replaces the table with them, and adds a first chat record for the member
 * just added.
 */
package com.qihoo.safetravel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.qihoo.safetravel.greendao.GreenDaoHelperTest.newProcess;

import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.AddFamilyRequest;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class FamilyModelTest extends ApiTestBase {

    /** Keeps what the model reported. */
    static class Listened implements FamilyModel.Listener<List<Family>> {
        /**
         * Both fields are volatile so the test thread polling in waitFor sees what the callback
         * wrote.
         */
        volatile List<Family> list;
        volatile boolean failed;

        @Override
        public void onSucceeded(int op, List<Family> obj) {
            list = obj;
        }

        @Override
        public void onFailed(int op) {
            failed = true;
        }
    }

    @Test
    public void dbRowsFirstThenServerContactsAndCardsReplaceTheTableAndTheNewFamilyGetsItsChat() throws Exception {
        // A fresh helper singleton before any sign-in, so the database opened later belongs to the
        // account signed in at that point.
        newProcess();
        UserPre userPre = new UserPre();
        // B signs in first so it exists on the server before A invites it by phone.
        String b = signIn("13900000002");
        String a = signIn("13900000001");
        Got<AddContactResponse> invited = new Got<>();
        userPre.addFamily("13900000002", invited);
        invited.ok();
        signIn("13900000002");
        Got<AddFamilyRequest> accepted = new Got<>();
        userPre.acceptFamily(a, 1, accepted);
        accepted.ok();
        signIn("13900000001");
        // The server now holds a position and address for B, which the network load must copy into
        // B's family row.
        api.report(b, 39.98, 116.30, "Home St 1");

        Family stale = new Family();
        stale.qid = a;
        stale.familyqid = "2000000999";
        // A row the server does not know: the local load returns it as stored, and the network
        // load must drop it.
        GreenDaoHelper.getIns().createFamilyUsersList(Arrays.asList(stale));
        Listened local = new Listened();
        FamilyModel.getInstance().fetchFamilyList(local, false);
        assertEquals(Arrays.asList(stale), local.list);

        // B became family: SafeMainActivity.onAccepted stores its qid, then reloads from the net
        Pref.setString("add_contact_id", b);
        Listened net = new Listened();
        FamilyModel.getInstance().fetchFamilyList(net, true);
        waitFor(() -> net.list != null || net.failed);

        // Only B remains: the table was replaced, not merged with the stale row.
        assertEquals(1, net.list.size());
        Family f = net.list.get(0);
        assertEquals(b, f.familyqid);
        assertEquals(a, f.qid);
        assertEquals("13900000002", f.phonenum);
        assertEquals("39.98", f.latitude);
        // The longitude arrives as the string 116.3, the reported 116.30 without its trailing
        // zero.
        assertEquals("116.3", f.longitude);
        assertEquals("Home St 1", f.address);
        assertEquals(api.user(b).locTime, (long) f.lastUpdateTime);
        assertEquals(2, f.currentState);
        List<Family> stored = GreenDaoHelper.getIns().getFamilyList();
        // The stored table holds exactly what the listener was given.
        assertEquals(Arrays.asList(f), stored);
        assertEquals("Home St 1", stored.get(0).address);

        @SuppressWarnings("unchecked")
        List<ChatRecord> chats = GreenDaoHelper.getIns().getChatListByQidAndTime(b, System.currentTimeMillis() + 1000, 10);
        assertEquals(1, chats.size());
        assertEquals("我们已经成为家人了，以后多多联系哦~", chats.get(0).message);
        assertEquals(4, chats.get(0).type);
        assertEquals(a, chats.get(0).toqid);
        // The pending add_contact_id is removed once its first chat record has been written.
        assertNull(Pref.getString("add_contact_id", null));
    }
}
