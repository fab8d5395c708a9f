/*
 * Holds the data for one audio post: audio and uploader ids, uploader name and head image URL,
 * title, label, publish time, audio URL, duration, distance, comment count and play count. String
 * fields start as "" and counts as 0, so getters on an unfilled object return empty values rather
 * than null. Equality depends only on the audio id.
 */
package com.dalbetix.hushuo.model;

import org.json.JSONObject;

public class Audio {
	private int audio_id;
	private int user_id;
	private String headimage_url = "";
	private String member_name = "";
	private String audio_name = "";
	private String audio_label = "";
	private String publish_time = "";
	private String audio_url = "";
	private int audio_duration = 0;
	private int distance = 0;
	private int comments_count = 0;
	private int play_count = 0;

	
	/**
	 * Public, and never assigned in this class, so it is null unless a caller sets it.
	 */
	public JSONObject innerObject;

	public Audio() {
	}
	
	public Audio(int audio_id){
		this.setId(audio_id);
	}

	/**
	 * The first argument fills member_name; the id stays 0.
	 */
	public Audio(String memebername, String audio_name) {
		this.member_name = memebername;
		this.audio_name = audio_name;
	}
	
	/**
	 * Two Audio objects are equal when their ids match, whatever their other fields hold. For
	 * example, two posts with id 7 and different names are equal. Any other type falls back to
	 * Object's identity comparison.
	 */
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof Audio) {
			Audio audio = (Audio)object;
			isEqual = audio.getId().equals(this.getId());
		} else {
			isEqual = super.equals(object);
		}
		return isEqual;
	}
	
	/**
	 * Returns the primitive id boxed as an Integer, so it is never null and equals compares
	 * values.
	 */
	public Integer getId() {
		return audio_id;
	}

	public void setId(int aud_id) {
		this.audio_id = aud_id;
	}

	public void setUserId(int user_id) {
		this.user_id = user_id;
	}
	
	public int getUserId() {
		return user_id;
	}
	
	public void setHeadimage(String headimage) {
		this.headimage_url = headimage;
	}

	public String getHeadimage() {
		return headimage_url;
	}

	public void setMemberName(String member_name) {
		this.member_name = member_name;
	}

	public String getMemberName() {
		return member_name;
	}

	public void setAudioName(String audioname) {
		this.audio_name = audioname;
	}

	public String getAudioName() {
		return audio_name;
	}
	
	public void setAudioLabel(String audio_label) {
		this.audio_label = audio_label;
	}
	
	public String getAudioLabel() {
		return audio_label;
	}

	public void setAudioUrl(String audio_url) {
		this.audio_url = audio_url;
	}

	public String getAudioUrl() {
		return audio_url;
	}

	public void setPublishTime(String publish_time) {
		this.publish_time = publish_time;
	}

	public String getPublishTime() {
		return publish_time;
	}
	
	public void setDuration(int audio_duration){
		this.audio_duration = audio_duration;
	}
	
	public int getDuration(){
		return audio_duration;
	}
	
	public void setDistance(int distance){
		this.distance = distance;
	}
	
	public int getDistance(){
		return distance;
	}
	
	public void setCommentsCount(int comments_count){
		this.comments_count = comments_count;
	}
	
	public int getCommentsCount(){
		return comments_count;
	}
	
	public void setPlayCount(int play_count){
		this.play_count = play_count;
	}
	
	public int getPlayCount() {
		return play_count;
	}
	
	
}
