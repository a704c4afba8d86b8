// Plain stand-in for Google Maps (play-services-maps before 17 is not served here): no map is drawn.
// The my-location layer is fed from Android's LocationManager; with no map drawn, there is no camera to move.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager locationManager;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setMyLocationEnabled(boolean enabled) {
        locationManager.removeUpdates(locationListener);
        if (enabled) {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * The update is ignored in this stub, unlike Google Maps, where moveCamera repositions the
     * map's camera.
     */
    public void moveCamera(CameraUpdate update) {
    }
}
