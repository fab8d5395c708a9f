package com.dalbetix.net;

/**
 * Login state: the name (nickname or e-mail) and password sent with every request.
 */
public class AccessToken {
	private String name;
	private String password;

	/**
	 * Both parts go into the Basic Authorization header that Weibo builds for each request.
	 */
	public AccessToken(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
