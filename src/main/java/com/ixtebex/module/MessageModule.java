/*
 * Mutable message bean whose fields are filled either through setters or by fromJson. fromJson
 * reads the sender, name, title, text, link and time from a JSON object and always marks the
 * message as received; the one-argument form also fixes the type to 2, the conversation type in
 * the class comment. msgCount is never set by fromJson and stays 0 there.
 */
package com.ixtebex.module;

import org.json.JSONObject;

/**
 * 消息：1 系统消息，2 会话消息，3 活动通知。isReceived 1 为收到的，0 为我发出未确认，2 为我发出已送达。
 */
public class MessageModule {
	private int mId;
	private String cmpId;
	private String cmpName;
	private String mTitle;
	private String mContent;
	private String msgUrl;
	/**
	 * One of the type codes in the class comment (1, 2 or 3).
	 */
	private int mType;
	/**
	 * Direction and delivery state, using the codes in the class comment.
	 */
	private int isReceived;
	private long timestamp;
	/**
	 * Held for the caller to fill; neither fromJson overload touches it.
	 */
	private int msgCount;

	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public String getCmpId() {
		return cmpId;
	}

	public void setCmpId(String cmpId) {
		this.cmpId = cmpId;
	}

	public String getCmpName() {
		return cmpName;
	}

	public void setCmpName(String cmpName) {
		this.cmpName = cmpName;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public void setMsgUrl(String msgUrl) {
		this.msgUrl = msgUrl;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public int getIsReceived() {
		return isReceived;
	}

	public void setIsReceived(int isReceived) {
		this.isReceived = isReceived;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	/** UDP 620 的 msgList：他人发来的会话消息 */
	public static MessageModule fromJson(JSONObject jobject) {
		// Type 2 is the conversation type from the class comment, used for messages from other
		// people.
		return fromJson(jobject, 2);
	}

	/**
	 * Keys: id (sender), name, title, msg (text), url, ts (ms). A missing ts takes the current
	 * time. The message is marked as received.
	 */
	public static MessageModule fromJson(JSONObject jobject, int type) {
		MessageModule mm = new MessageModule();
		mm.setmType(type);
		mm.setIsReceived(1);
		// optString with a null default leaves the field null when the key is missing, instead of
		// an empty string.
		mm.setCmpId(jobject.optString("id", null));
		mm.setCmpName(jobject.optString("name", null));
		mm.setmTitle(jobject.optString("title", null));
		mm.setmContent(jobject.optString("msg", null));
		mm.setMsgUrl(jobject.optString("url", null));
		// A missing or non-numeric ts falls back to the time of parsing, so message order follows
		// arrival then.
		mm.setTimestamp(jobject.optLong("ts", System.currentTimeMillis()));
		return mm;
	}
}
