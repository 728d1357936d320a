/*
 * Carries one message between ChatMessageDAO and the screens; the DAO reads each field from, and
 * writes it to, the column of the same name.
 */
package com.syvenia.db;

/**
 * One chatmessage row. msgInOrOut is 0 for a received message and 1 for a sent one; type is 0
 * text, 1 picture, 2 voice, 3 video. msgID is the send time in milliseconds, as text.
 */
public class ChatMessage {
	/**
	 * Text rather than a number, so two messages sent in the same millisecond get equal ids.
	 */
	private String msgID;
	private String friendUserID;
	/**
	 * Integer, not int: a ChatMessage built in code holds null here until set, and unboxing that
	 * null throws NullPointerException.
	 */
	private Integer msgInOrOut;
	/**
	 * Same null rule as msgInOrOut; messages read by the DAO always carry a number, since getInt
	 * yields a primitive.
	 */
	private Integer type;
	private String textContent;
	private String largeImage;
	/**
	 * The image fields come in pairs, a value and a file name, for the large and the small
	 * picture; each stays null unless set.
	 */
	private String largeImageFileName;
	private String smallImage;
	private String smallImageFileName;
	private String voiceFileName;

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getFriendUserID() {
		return friendUserID;
	}

	public void setFriendUserID(String friendUserID) {
		this.friendUserID = friendUserID;
	}

	public Integer getMsgInOrOut() {
		return msgInOrOut;
	}

	public void setMsgInOrOut(Integer msgInOrOut) {
		this.msgInOrOut = msgInOrOut;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public String getLargeImage() {
		return largeImage;
	}

	public void setLargeImage(String largeImage) {
		this.largeImage = largeImage;
	}

	public String getLargeImageFileName() {
		return largeImageFileName;
	}

	public void setLargeImageFileName(String largeImageFileName) {
		this.largeImageFileName = largeImageFileName;
	}

	public String getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}

	public String getSmallImageFileName() {
		return smallImageFileName;
	}

	public void setSmallImageFileName(String smallImageFileName) {
		this.smallImageFileName = smallImageFileName;
	}

	public String getVoiceFileName() {
		return voiceFileName;
	}

	public void setVoiceFileName(String voiceFileName) {
		this.voiceFileName = voiceFileName;
	}
}
