/*
 * Exercises the per-account store of family rows, chat records and emergency contacts. The store
 * is tested both in the process that hosts the preference provider and from a simulated second
 * process that reaches it through a binder. setUp starts the provider, signs in as 1001 and clears
 * the helper singleton; tearDown leaves the other process and resets the helper. The static
 * builders here (signIn, newProcess, family, push, contact) are reused by other tests to reach the
 * same state.
 */
package com.qihoo.safetravel.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.bean.ChatPushMessage;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.mobilesafe.ipcpref.OtherProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GreenDaoHelperTest {

    @Before
    public void setUp() throws Exception {
        OtherProcess.startProvider();
        signIn("1001");
        // Clearing the singleton after signing in means the next getIns() starts from a new helper
        // under the signed-in account, not one built for an earlier qid.
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        OtherProcess.leave();
        GreenDaoHelper.reset();
    }

    /** Signed in as qid, as the sign-in stores it. */
    public static void signIn(String qid) {
        AccountUtil.store(RuntimeEnvironment.getApplication(), new QihooAccount(qid, qid, "q", "t", null, null, null));
    }

    /** A process starts without the helper its predecessor built. */
    public static void newProcess() throws Exception {
        // With the private static ins set to null, GreenDaoHelper.getIns() has no instance to
        // return and must build one, as it would at a process start.
        Field ins = GreenDaoHelper.class.getDeclaredField("ins");
        ins.setAccessible(true);
        ins.set(null, null);
    }

    static Family family(String owner, String familyqid, String nick) {
        Family f = new Family();
        f.qid = owner;
        f.familyqid = familyqid;
        f.nickname = nick;
        return f;
    }

    static ChatRecord push(String from, String to, String text, long time) {
        ChatPushMessage m = new ChatPushMessage();
        m.qid = from;
        m.toqid = to;
        // groupid joins sender and receiver with a hyphen, e.g. a push from 2002 to 1001 gets
        // 2002-1001.
        m.groupid = from + "-" + to;
        m.message = text;
        m.time = time;
        return new ChatRecord(m);
    }

    static QuickContacts contact(String phone, String nick) {
        QuickContacts c = new QuickContacts();
        c.phone = phone;
        c.nick = nick;
        return c;
    }

    private static String texts(List<ChatRecord> records) {
        StringBuilder sb = new StringBuilder();
        for (ChatRecord r : records) {
            sb.append(r.message).append(' ');
        }
        // trim drops the trailing space, so three records give "m3 m2 m1" and an empty list gives
        // an empty string.
        return sb.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private void everyOperation() {
        GreenDaoHelper db = GreenDaoHelper.getIns();
        // The row owned by 9999 belongs to another account, so getFamilyList for the signed-in
        // 1001 returns only the two rows owned by 1001.
        db.createFamilyUsersList(Arrays.asList(family("1001", "2002", "Bob"), family("1001", "2003", "Cy"),
                family("9999", "2004", "of another account")));
        assertEquals(2, db.getFamilyList().size());
        db.updateFamilyRemark("2002", "Dad");
        assertEquals("Dad", db.getFamily("2002").getNicknameNotNull());
        db.delFamily("2003");
        assertNull(db.getFamily("2003"));
        assertEquals(Arrays.asList(family("1001", "2002", null)), db.getFamilyList());

        for (int i = 1; i <= 3; i++) {
            db.addChatMessage(push("2002", "1001", "m" + i, 1000L * i));
        }
        // A message the signed-in user sends is not counted as unread: three pushes plus this one
        // still give three unread.
        ChatRecord mine = new ChatRecord("hi", "2002", "Dad");
        mine.sendTime = 4000L;
        db.addChatMessage(mine);
        assertEquals(3, db.getUnreadMessageSize("2002"));
        assertEquals(3, db.getAllUnreadMessage("1001").size());
        // With time 4000 and limit 2 the descending query returns the two newest records at or
        // before 4000: hi at 4000, then m3 at 3000.
        assertEquals("hi m3", texts(db.getChatListByQidAndTimeDes("2002", 4000L, 2)));
        // At 2999 the m3 record at 3000 falls outside, leaving m2 and m1, newest first.
        assertEquals("m2 m1", texts(db.getChatListByQidAndTime("2002", 2999L, 10)));
        db.updateMessageRead("2002");
        assertEquals(0, db.getUnreadMessageSize("2002"));
        assertEquals(1, ((ChatRecord) db.getChatListByQidAndTime("2002", 2999L, 10).get(0)).isUnRead);
        db.removeChatMessage(mine);
        // Removing the sent message leaves only the three pushes.
        assertEquals("m3 m2 m1", texts(db.getChatListByQidAndTime("2002", 5000L, 10)));

        db.addEmergency(contact("13800000000", "Mum"));
        db.addEmergency(contact("13900000000", "Dad"));
        // The latest added contact is the one returned: after Mum then Dad, getEmergency gives
        // Dad.
        assertEquals("Dad", db.getEmergency().nick);
        db.delEmergency(db.getEmergency());
        assertNull(db.getEmergency());
        // The database file name is the signed-in qid followed by travelsafe_db, so each account
        // has its own file.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("1001travelsafe_db").exists());
    }

    @Test
    public void everyOperationStoresAndReadsBackInTheProviderProcess() {
        everyOperation();
    }

    @Test
    public void everyOperationThroughTheBinderFromAnotherProcess() {
        // enter moves the test into the simulated second process, so every helper call below goes
        // through the binder; tearDown leaves it again.
        OtherProcess.enter();
        everyOperation();
    }

    @Test
    public void anotherAccountGetsItsOwnDbAfterResetAndARepeatedPushIsStoredOnce() {
        GreenDaoHelper db = GreenDaoHelper.getIns();
        db.createFamilyUsersList(Arrays.asList(family("1001", "2002", "Bob")));
        db.addChatMessage(push("2002", "1001", "once", 1000L));
        // Same sender, receiver and time as the previous push: the second one replaces the first
        // instead of adding a row, so only "once again" is listed.
        db.addChatMessage(push("2002", "1001", "once again", 1000L));
        assertEquals("once again", texts(db.getChatListByQidAndTime("2002", 5000L, 10)));

        signIn("3003");
        GreenDaoHelper.reset();
        // The db handle obtained before the reset now serves account 3003, which has no family
        // rows and gets its own database file.
        assertEquals(0, db.getFamilyList().size());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("3003travelsafe_db").exists());
        signIn("1001");
        GreenDaoHelper.reset();
        // Signing back in as 1001 and resetting again brings back Bob from the first account's
        // file.
        assertEquals("Bob", db.getFamilyList().get(0).nickname);
    }
}
