/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (no usable
 * package here, and no map renderer): a support fragment showing a MapView stand-in, whose
 * GoogleMap getMapAsync hands to the callback on the main looper. The public map field is the
 * stand-in's test hook.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    public final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        MapView.deliver(map, callback);
    }
}
