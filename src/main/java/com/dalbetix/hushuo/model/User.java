/*
 * Holds a user entry shown in lists: numeric id, screen name, head image URL, location, audio URL,
 * the text of the last post, and the full source JSON as text. String fields default to "" and the
 * id to 0. AddFriend fills these from search results.
 */
package com.dalbetix.hushuo.model;

public class User {
	/**
	 * AddFriend stores the entire JSON object of the user here as a string.
	 */
	private String userInfo = "";
	
	private String headimage_url = "";
	private int user_id = 0;
	private String user_name = "";
	private String location = "";
	private String publish_time = "";
	private String audio_url = "";
	/**
	 * Text of the user's latest status. It stays "" when the source has no status.
	 */
	private String lastHushuoName = "";
	
	public User () {;}
	
	/**
	 * Sets only the name and location; the id stays 0.
	 */
	public User (String userName, String location) {
		this.user_name = userName;
		this.location = location;
	}
	
	public void setUserInfo(String userInfo) {
		this.userInfo =  userInfo;
	}
	
	public void setHeadimage(String headimage) {	
		this.headimage_url = headimage;
	}
	
	public String getHeadimage() {
		return headimage_url;
	}
	
	public void setUserName(String userName) {
		this.user_name = userName;
	}
	
	public String getUserName() {
		return user_name;
	}
	
	public void setUserId(int userId) {
		this.user_id = userId;
	}
	
	public void setLastHushuoName(String lastHushuoName) {
		this.lastHushuoName = lastHushuoName;
	}
	
	public String getUserInfo() {
		return userInfo;
	}
	
	public int getUserId() {
		return user_id;
	}
	
	public void setUserLocation(String userLocation) {
		this.location = userLocation;
	}
	
	public String getUserLocation() {
		return location;
	}
	
	public void setAudioUrl(String audioUrl) {
		this.audio_url = audioUrl;
	}
	
	public String getAudioUrl() {
		return audio_url;
	}
	
	public String getLastHushuoName() {
		return lastHushuoName;
	}
}
