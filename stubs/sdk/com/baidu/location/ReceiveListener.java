/*
 * Stand-in for the location SDK's receive callback (stubs/: the SDK itself can't be had here).
 * It is handed the position as {"content":{"point":{"x":longitude,"y":latitude}}}.
 */
package com.baidu.location;

public interface ReceiveListener {
	void onReceive(String strData);
}
