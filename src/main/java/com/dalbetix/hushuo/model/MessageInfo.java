/*
 * Record of one message between two members: sender and recipient ids and names, text content,
 * audio URL, sender head image, publish time, type, send type and a message count. Numeric fields
 * default to 0 and strings to null. The ten-argument constructor maps server-style names onto
 * these fields. The setters and getters then read and write the same fields.
 */
package com.dalbetix.hushuo.model;

public class MessageInfo {
	/**
	 * Only the ten-argument constructor assigns id, and there is no setter, so other instances
	 * report 0.
	 */
	private int id;
	private int from_id = 0;
	private int to_id = 0;
	private String friend = null;
	private String from_name = null;
	private String to_name = null;
	private String member_id = null;
	private String member_name = null;
	private String audio_url = null;
	private String from_head_url = null;
	private String publish_time = null;
	private int type = 0;
	private int send_type = 0;
	private String message_content = null;
	/**
	 * Filled only through setMessageCount; no constructor sets it.
	 */
	private int messageCount = 0;
	
	public MessageInfo() {
		
	}
	
	public MessageInfo(String member_name, String publish_time) {
		this.member_name = member_name;
		this.publish_time = publish_time;
	}
	
	/**
	 * The argument order is content, then type, then send type, which differs from the field
	 * order.
	 */
	public MessageInfo(String member_name, String publish_time, String message_content, int type, int send_type) {
		this.member_name = member_name;
		this.publish_time = publish_time;
		this.type = type;
		this.send_type = send_type;
		this.message_content = message_content;
	}
	
	/**
	 * Maps created_at to publish_time, text_zh_cn to message_content and from_pay_url to
	 * audio_url. type, member_id and member_name stay at their defaults.
	 */
	public MessageInfo(int id, int from, String from_name, int to, String to_name, String created_at, String text_zh_cn, String from_pay_url, String from_head_url, int send_type ) {
		this.id = id;
		this.from_id = from;
		this.from_name = from_name;
		this.to_id = to;
		this.to_name = to_name;
		this.publish_time = created_at;
		this.message_content = text_zh_cn;
		this.audio_url = from_pay_url;
		this.from_head_url = from_head_url;
		this.send_type = send_type;
		
	}
	
	public int getId() {
		return id;
	}
	
	public void setFrom(int from) {
		this.from_id = from;
	}
	
	public int getFrom() {
		return from_id;
	}

	/**
	 * Sets to_id; setToName sets to_name.
	 */
	public void setTo(int to) {
		this.to_id = to;
	}
	
	public int getTo() {
		return to_id;
	}
	
	public void setFromName(String from_name) {
		this.from_name = from_name;
	}
	
	public String getFromName() {
		return from_name;
	}
	
	public void setToName(String to_name) {
		this.to_name = to_name;
	}
	
	public String getToName() {
		return to_name;
	}
	
	public void setMemberId(String mid) {
		this.member_id = mid;
	}
	
	public String getMemberId() {
		return member_id;
	}
	
	public void setMemberName(String mname) {
		this.member_name = mname;
	}
	
	public String getMemberName() {
		return member_name;
	}
	
	public void setAudioUrl(String aurl) {
		this.audio_url = aurl;
	}
	
	public String getAudioUrl() {
		return audio_url;
	}
	
	/**
	 * Writes from_head_url, the same field the ten-argument constructor fills with the sender's
	 * image.
	 */
	public void setHeadUrl(String hurl) {
		this.from_head_url = hurl;
	}
	
	public String getHeadUrl() {
		return from_head_url;
	}
	
	public void setPublishTime(String ptime) {
		this.publish_time = ptime;
	}
	
	public String getPublishTime() {
		return publish_time;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public void setMessageContent(String mcontent) {
		this.message_content = mcontent;
	}
	
	public String getMessageContent() {
		return message_content;
	}
	
	public void setSendType(int stype) {
		this.send_type = stype;
	}
	
	public int getSendType() {
		return send_type;
	}
	
	public void setMessageCount(int mcount) {
		this.messageCount = mcount;
	}
	
	public int getMessageCount() {
		return messageCount;
	}
}
