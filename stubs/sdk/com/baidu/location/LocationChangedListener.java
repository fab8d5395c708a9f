/*
 * Stand-in for the location SDK's change callback (stubs/: the SDK itself can't be had here).
 */
package com.baidu.location;

public interface LocationChangedListener {
	void onLocationChanged();
}
