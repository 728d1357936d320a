/*
 * Robolectric test of the chat message table. It saves messages for two friends, then checks two
 * things: a limited load returns the newest messages in ascending id order, and each friend's last
 * saved message type is reported, with -1 for a friend with no messages.
 */
package com.syvenia.db;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvenia.talkall.Host;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageDAOTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private static ChatMessage message(String friendUserID, String msgID, int type) {
		ChatMessage msg = new ChatMessage();
		msg.setFriendUserID(friendUserID);
		msg.setMsgID(msgID);
		msg.setMsgInOrOut(1);
		msg.setType(type);
		msg.setTextContent("body " + msgID);
		return msg;
	}

	@Test
	public void loadsTheNewestMessagesOldestFirstAndTellsTheNewestType() {
		ChatMessageDAO dao = new ChatMessageDAO(RuntimeEnvironment.getApplication());
		// Six type-0 messages 1001..1006 go in, then one for another friend, then 1007 of type 1.
		// So the newest five for abc101 are 1003..1007, and the last of them has type 1.
		for (int i = 1; i <= 6; i++) {
			dao.SaveMessage(message("abc101", "100" + i, 0));
		}
		dao.SaveMessage(message("abc202", "2001", 3));
		dao.SaveMessage(message("abc101", "1007", 1));

		// ChatActivity first shows 5, then asks for more than there are.
		List<ChatMessage> shown = dao.getMessageById("abc101", 5);
		assertEquals(5, shown.size());
		for (int i = 0; i < 5; i++) {
			assertEquals("100" + (i + 3), shown.get(i).getMsgID());
		}
		assertEquals(Integer.valueOf(1), shown.get(4).getType());
		// Asking for 8 when abc101 has only 7 returns all 7, with no padding.
		assertEquals(7, dao.getMessageById("abc101", 5 + 3).size());

		assertEquals(1, dao.getMsgType("abc101"));
		assertEquals(3, dao.getMsgType("abc202"));
		assertEquals(-1, dao.getMsgType("abc303"));
	}
}
