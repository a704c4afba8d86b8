// Plain stand-in for Google Maps (play-services-maps before 17 is not served here): no map is drawn.
// It hands its GoogleMap to the callback once it is attached, and stops the my-location layer when destroyed.
package com.google.android.gms.maps;

import android.content.Context;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback callback;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        this.callback = callback;
        if (map != null) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        map = new GoogleMap(context);
        if (callback != null) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map.setMyLocationEnabled(false);
    }
}
