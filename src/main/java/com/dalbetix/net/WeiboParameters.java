package com.dalbetix.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters in the order they were added; a null value is sent as empty.
 */
public class WeiboParameters {
	/**
	 * Parallel lists keep the order of adding and allow duplicate keys; add grows both together.
	 */
	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value == null ? "" : value);
	}

	public int size() {
		return keys.size();
	}

	public String getKey(int index) {
		return keys.get(index);
	}

	public String getValue(int index) {
		return values.get(index);
	}
}
