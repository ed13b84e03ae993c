/*
 * Tests the message centre list, which MessageCenterModel reads, changes and writes back as a
 * whole. Each test starts the preference provider and signs in as 1001. OtherProcess.enter and
 * leave switch between the simulated push-service process and the main one.
 */
package com.qihoo.safetravel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.qihoo.safetravel.greendao.GreenDaoHelperTest.signIn;

import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo360.mobilesafe.ipcpref.OtherProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterModelTest {

    @Before
    public void setUp() {
        OtherProcess.startProvider();
        signIn("1001");
    }

    @After
    public void tearDown() {
        OtherProcess.leave();
    }

    private static void add(String title, int type) {
        // add reads the whole stored list, appends one item and saves all of it, so two adds must
        // not run at the same time or one item is lost.
        List<MessageItem> list = MessageCenterModel.readMsgList();
        MessageItem item = new MessageItem();
        item.title = title;
        item.msgType = type;
        item.time = System.currentTimeMillis();
        list.add(item);
        MessageCenterModel.saveMsgList(list);
    }

    @Test
    public void addListAndMarkAllRead() {
        // the push service adds from its own process, the message centre reads in the main one
        OtherProcess.enter();
        add("Bob", MessageItem.TYPE_FAMILY_REJECT_ME);
        add("Cy", MessageItem.TYPE_FAMILY_DELETE_ME);
        OtherProcess.leave();

        List<MessageItem> list = MessageCenterModel.readMsgList();
        assertEquals(2, list.size());
        // Items keep insertion order: Cy, added second, is at index 1.
        assertEquals("Cy", list.get(1).title);
        // A newly added item starts unread.
        assertFalse(list.get(0).isRead);

        // Marking read means setting the flag on every item and saving the whole list back.
        for (MessageItem msg : list) {
            msg.isRead = true;
        }
        MessageCenterModel.saveMsgList(list);
        for (MessageItem msg : MessageCenterModel.readMsgList()) {
            assertTrue(msg.isRead);
        }
    }

    @Test
    public void eachAccountHasItsOwnList() {
        add("Bob", MessageItem.TYPE_FAMILY_REJECT_ME);
        signIn("2002");
        // The list is kept per signed-in account, so 2002 sees none while 1001 still has its one
        // item.
        assertEquals(0, MessageCenterModel.readMsgList().size());
        signIn("1001");
        assertEquals(1, MessageCenterModel.readMsgList().size());
    }
}
