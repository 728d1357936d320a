/*
 * Checks the ivmmsgv1 wire format of IvmMessage. getString builds a message whose third colon
 * field is its own byte length, and parseMsgArray reads such text back into messages. One test
 * round-trips a message whose body holds colons, bars and a two-byte character. The other feeds a
 * 1024-byte read buffer shaped like the service's reads and expects back only the whole messages
 * in it.
 */
package com.syvenia.talkall;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IvmMessageTest {

	/**
	 * Fills every wire field; m_bStatus is set false but takes no part in the strings compared.
	 */
	private static IvmMessage message(String type, String from, String to, String time, String body) {
		IvmMessage msg = new IvmMessage();
		msg.m_strType = type;
		msg.m_strFromID = from;
		msg.m_strToID = to;
		msg.m_strSendTime = time;
		msg.m_strMsgBody = body;
		msg.m_bStatus = false;
		return msg;
	}

	@Test
	public void parseMsgArrayReadsBackWhatGetStringWrites() {
		// The login HttpConnService writes by hand has this form, its length included.
		assertEquals("ivmmsgv1:text:77:ivm1234567:TTTTTTTTTT:1366343322.723076:|......Kjh|ivmmsgend",
				message("text", "ivm1234567", "TTTTTTTTTT", "1366343322.723076", "......Kjh").getString());

		String body = "http://www.media.example/youcast/mediamessages/ivm1_1.mp3|4'' a:b|c é";
		String wire = message("voice", "ivm1", "ivm2", "1700000000000", body).getString();
		// The length field counts the UTF-8 bytes of the whole string, not its chars: é takes two
		// bytes, so a char count would come out one short here.
		assertEquals(String.valueOf(wire.getBytes(StandardCharsets.UTF_8).length), wire.split(":")[2]);

		ArrayList<IvmMessage> read = IvmMessage.parseMsgArray(wire);
		assertEquals(1, read.size());
		IvmMessage msg = read.get(0);
		assertEquals("voice", msg.m_strType);
		assertEquals("ivm1", msg.m_strFromID);
		assertEquals("ivm2", msg.m_strToID);
		assertEquals("1700000000000", msg.m_strSendTime);
		assertEquals(body, msg.m_strMsgBody);
	}

	@Test
	public void aReadBufferGivesItsWholeMessagesOnly() throws Exception {
		String first = message("text", "ivm1", "ivm2", "1", "hi: there").getString();
		String second = message("pic", "ivm3", "ivm2", "2", "http://www.media.example/p_small.png").getString();
		String third = message("text", "ivm1", "ivm2", "3", "cut off").getString();
		// As HttpConnService reads: 1024 bytes, a tail of an earlier message in front, the last
		// one cut off, the rest of the buffer NULs.
		byte[] data = ("d|ivmmsgend" + first + second + third.substring(0, 30)).getBytes(StandardCharsets.UTF_8);
		byte[] buffer = new byte[1024];
		System.arraycopy(data, 0, buffer, 0, data.length);

		ArrayList<IvmMessage> read = IvmMessage.parseMsgArray(new String(buffer, "UTF-8"));
		assertEquals(2, read.size());
		assertEquals("hi: there", read.get(0).m_strMsgBody);
		assertEquals("pic", read.get(1).m_strType);
		assertEquals("ivm3", read.get(1).m_strFromID);
		assertEquals("http://www.media.example/p_small.png", read.get(1).m_strMsgBody);
	}
}
