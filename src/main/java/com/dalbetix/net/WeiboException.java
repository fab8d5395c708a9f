package com.dalbetix.net;

/**
 * A request that got no 2xx answer: the HTTP status (-1 when there was no connection) and the body.
 */
public class WeiboException extends Exception {
	private int statusCode = -1;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * Wraps I/O failures. The status stays -1 so callers can tell them from HTTP errors.
	 */
	public WeiboException(Exception cause) {
		super(cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
