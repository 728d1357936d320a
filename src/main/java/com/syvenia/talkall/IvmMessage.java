/*
 * Turns a message into its wire text with getString and splits received text back into messages
 * with parseMsgArray; the two agree on field order, and the parser ignores n rather than checking
 * it.
 */
package com.syvenia.talkall;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One message of the text server's wire format:
 * ivmmsgv1:<type>:<n>:<fromID>:<toID>:<sendTime>:|<body>|ivmmsgend
 * where type is text, pic, voice or movie and n is the length of the whole message in UTF-8
 * bytes, n's own digits included (the login HttpConnService sends carries 77, the length it has
 * with a ten-character id). The body may itself hold ':' and '|'; it ends at the next
 * "|ivmmsgend". m_bStatus is not part of the text; the senders set it to false.
 */
public class IvmMessage {

	private static final String HEAD = "ivmmsgv1:";
	private static final String TAIL = "|ivmmsgend";

	public String m_strType;
	public String m_strFromID;
	public String m_strToID;
	public String m_strSendTime;
	public String m_strMsgBody;
	public boolean m_bStatus;

	public String getString() {
		String rest = ":" + m_strFromID + ":" + m_strToID + ":" + m_strSendTime + ":|" + m_strMsgBody + TAIL;
		// Byte count of everything except n itself; for type text, ids a and b, time 1 and body hi
		// this is 34.
		int length = (HEAD + m_strType + ":" + rest).getBytes(StandardCharsets.UTF_8).length;
		// Adding n's digits can make n one digit longer, so count again until it holds.
		int n = length;
		// Loops until n equals the byte count plus its own digit count: 34 gives 36 and stops; 98
		// gives 100, then 101, which holds.
		while (length + String.valueOf(n).length() != n) {
			n = length + String.valueOf(n).length();
		}
		return HEAD + m_strType + ":" + n + rest;
	}

	/**
	 * Every whole message in content, in order. A read may hold several messages, the end of one
	 * cut off by the previous read, a cut-off last one and trailing NUL characters from the
	 * buffer: only text from a head to its tail becomes a message, the rest is dropped.
	 */
	public static ArrayList<IvmMessage> parseMsgArray(String content) {
		ArrayList<IvmMessage> msgArray = new ArrayList<IvmMessage>();
		int start = content.indexOf(HEAD);
		while (start >= 0) {
			int end = content.indexOf(TAIL, start);
			if (end < 0) {
				break;
			}
			// ivmmsgv1, type, n, fromID, toID, sendTime, then "|" and the whole body.
			String[] fields = content.substring(start, end).split(":", 7);
			// From, to and time must not contain ':', or the fields shift and the last no longer
			// starts with '|', which drops the message; for ivmmsgv1:text:36:a:b:1:|hi the body is
			// hi.
			if (fields.length == 7 && fields[6].startsWith("|")) {
				IvmMessage msg = new IvmMessage();
				msg.m_strType = fields[1];
				msg.m_strFromID = fields[3];
				msg.m_strToID = fields[4];
				msg.m_strSendTime = fields[5];
				msg.m_strMsgBody = fields[6].substring(1);
				msgArray.add(msg);
			}
			// The next search starts past this tail, so a head inside a parsed body is not read
			// again.
			start = content.indexOf(HEAD, end + TAIL.length());
		}
		return msgArray;
	}
}
