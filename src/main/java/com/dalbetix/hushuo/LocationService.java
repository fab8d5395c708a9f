package com.dalbetix.hushuo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location helper bound to an Activity, which it needs for startActivityForResult.
 */
public final class LocationService {
    private Activity ctx;

    public LocationService(Activity ctx) {
        this.ctx = ctx;
    }
    public void openGPSSettings() {//Hushuo - If there is no gps or network available to
    	//detect location, open the settings so the user can enable either of them.
       LocationManager alm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
       // Returns when either provider is enabled; the settings screen opens only when both are
       // off.
       if ( alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || alm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) ) {
           return;
       }
       // Opens the security settings screen. The result comes back with request code 0.
       Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
       ctx.startActivityForResult(intent, 0);
    }

    public boolean getGPSServiceEnabled() {
        LocationManager alm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        return isGPSEnabled;
    }

    public Location getLocation() {
    	//Hushuo - Get Location by criteria
        LocationManager alm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // With enabledOnly true, this can return null when no provider matches; the location is
        // then unknown.
        String provider = alm.getBestProvider(criteria, true);
        Location location = provider == null ? null : alm.getLastKnownLocation(provider);
        if (location == null)
        {
        	// Retries with coarse accuracy, which more providers meet.
        	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        	provider = alm.getBestProvider(criteria, true);
        	location = provider == null ? null : alm.getLastKnownLocation(provider);
        }
        return location;
    }
}
