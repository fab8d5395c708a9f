/*
 * Stand-in for the location SDK's client (stubs/: the SDK itself can't be had here), a working
 * replacement over Android's own LocationManager. While started, getLocation takes the best last
 * known location and hands every receive listener {"content":{"point":{"x":lng,"y":lat}}}, then
 * tells the change listeners. The coordinate type is kept but not converted.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
	private final List<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
	private String coorType;
	private boolean started = false;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void addRecerveListener(ReceiveListener listener) {
		receiveListeners.add(listener);
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		changedListeners.add(listener);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void getLocation() {
		if (!started)
			return;
		Location best = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getAccuracy() < best.getAccuracy()))
					best = location;
			}
		} catch (SecurityException e) {
			return;
		}
		if (best == null)
			return;
		String data = "{\"content\":{\"point\":{\"x\":" + best.getLongitude() + ",\"y\":"
				+ best.getLatitude() + "}}}";
		for (ReceiveListener listener : new ArrayList<ReceiveListener>(receiveListeners))
			listener.onReceive(data);
		for (LocationChangedListener listener : new ArrayList<LocationChangedListener>(changedListeners))
			listener.onLocationChanged();
	}
}
