/*
 * Holds a conversation summary as four strings; the empty constructor leaves all of them null for
 * the setters to fill, the other sets all at once.
 */
package com.syvenia.db;

/**
 * One messageSession row: the conversation with one friend and the body of its latest message.
 */
public class MessageSession {
	private String sessionId;
	private String friendUserId;
	private String friendDisplayName;
	/**
	 * Only one body is kept; setLatestMsgBody replaces it as a whole.
	 */
	private String latestMsgBody;

	public MessageSession() {
	}

	/**
	 * Arguments follow field order: session id, friend id, display name, latest body; all are
	 * strings, so two swapped arguments still compile.
	 */
	public MessageSession(String sessionId, String friendUserId,
			String friendDisplayName, String latestMsgBody) {
		this.sessionId = sessionId;
		this.friendUserId = friendUserId;
		this.friendDisplayName = friendDisplayName;
		this.latestMsgBody = latestMsgBody;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getFriendUserId() {
		return friendUserId;
	}

	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}

	public String getFriendDisplayName() {
		return friendDisplayName;
	}

	public void setFriendDisplayName(String friendDisplayName) {
		this.friendDisplayName = friendDisplayName;
	}

	public String getLatestMsgBody() {
		return latestMsgBody;
	}

	public void setLatestMsgBody(String latestMsgBody) {
		this.latestMsgBody = latestMsgBody;
	}
}
