/*
 * Plain holder for one audio message. It stores the sender's id and name, the audio and head image
 * URLs, and the publish time as strings. Every field starts as null, so getters return null until
 * a setter or constructor fills them.
 */
package com.dalbetix.hushuo.model;

public class AudioMessage {
	private String member_id = null;
	private String member_name = null;
	private String audio_url = null;
	private String head_url = null;
	private String publish_time = null;
	private String type = null;
	private String owner = null;
	private String id;
	
	public AudioMessage() {
		
	}
	
	public AudioMessage(String member_name, String publish_time) {
		this.member_name = member_name;
		this.publish_time = publish_time;
	}
	
	/**
	 * type and owner are set only by this constructor, and this class has no getters for them.
	 */
	public AudioMessage(String member_name, String publish_time, String type, String owner) {
		this.member_name = member_name;
		this.publish_time = publish_time;
		this.type = type;
		this.owner = owner;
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
	
	public void setHeadUrl(String hurl) {
		this.head_url = hurl;
	}
	
	public String getHeadUrl() {
		return head_url;
	}
	
	public void setPublishTime(String ptime) {
		this.publish_time = ptime;
	}
	
	public String getPublishTime() {
		return publish_time;
	}
}
