package com.selronia.app.fragments;

import a.a.e.h;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.f;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class TrackFragment extends MyFragment implements LocationListener, e {
    
    private static final long MIN_TIME = 0;
    private static final float MIN_DISTANCE = 0;
    a.a.a.c mWebSocketClient;
    LatLngBounds bounds = null;
    LatLng position = null;
    private LocationManager locationManager;
    private c mMap;
    private ParkingApp parkingApp;

    private HashMap<String, String> markers;

    private ConnectivityManager conManager;

    public TrackFragment() {

        markers = new HashMap<String, String>();
    }

    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI("ws://tracking.example:7080");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new a.a.a.c(uri) {
            @Override
            public void onOpen(h handshake) {
                Log.i("Websocket", "Opened");
                mWebSocketClient.send(String.valueOf(parkingApp.getUser_2().getUserId())); //Send UserId to server
            }

            @Override
            public void onMessage(final String message) {


                TrackFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LatLng point = new LatLng(Double.valueOf(message.toString().split("%")[0]), Double.valueOf(message.toString().split("%")[1]));
                            LatLngBounds.a_2 builder = new LatLngBounds.a_2();

                            builder.a(point);
                            parkingApp.setLastTrackingPos(point);
                            if (position != null) {
                                builder.a(position);
                                bounds = builder.a();

                                mMap.b();
                                MarkerOptions options = new MarkerOptions().a(point);
                                com.google.android.gms.maps.model.c newMarker = mMap.a(options);
                                newMarker.a("");
                                if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_BICI) {
                                    newMarker.a(com.google.android.gms.maps.model.b.a(R.mipmap.ic_action_location_red_b));
                                } else if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_MOTO) {
                                    newMarker.a(com.google.android.gms.maps.model.b.a(R.mipmap.ic_action_location_red_m));
                                } else {
                                    newMarker.a(com.google.android.gms.maps.model.b.a(R.mipmap.ic_action_location_red));
                                }

                                com.google.android.gms.maps.a_2 cu = com.google.android.gms.maps.b.a(bounds, 100);
                                mMap.b(cu);
                            }
                        } catch (Exception ignore) {
                        }
                    }

                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "Closed " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Websocket", "Error " + ex.getMessage());
            }
        };
        mWebSocketClient.connect();
    }

    private void setUpMap() {
        mMap.b();

        mMap.c().a(false);
        mMap.c().c(false);
        mMap.c().b(false);

        locationManager = (LocationManager) ParkingApp.context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

        mMap.a(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parkingApp = (ParkingApp) getActivity().getApplicationContext();

        conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track, container, false);
    }

    @Override
    public void onLocationChanged(Location location) {


        position = new LatLng(location.getLatitude(), location.getLongitude());
        if (parkingApp.getLastTrackingPos() == null) {
            mMap.b(com.google.android.gms.maps.b.a(position, mMap.a() - 3));
        } else {


            if (bounds == null) {
                if (parkingApp.getLastTrackingPos() != null) {
                    LatLngBounds.a_2 builder = new LatLngBounds.a_2();

                    builder.a(parkingApp.getLastTrackingPos());

                    builder.a(position);

                    bounds = builder.a();
                    mMap.b();

                    MarkerOptions options = new MarkerOptions().a(parkingApp.getLastTrackingPos());
                    com.google.android.gms.maps.model.c newMarker = mMap.a(options);
                    newMarker.a("");
                    if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_BICI) {
                        newMarker.a(com.google.android.gms.maps.model.b.a(R.mipmap.ic_action_location_red_b));
                    } else if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_MOTO) {
                        newMarker.a(com.google.android.gms.maps.model.b.a(R.mipmap.ic_action_location_red_m));
                    } else {
                        newMarker.a(com.google.android.gms.maps.model.b.a(R.mipmap.ic_action_location_red));
                    }

                    com.google.android.gms.maps.a_2 cu = com.google.android.gms.maps.b.a(bounds, 100);
                    mMap.b(cu);
                }
            }
        }

        if (mWebSocketClient == null || mWebSocketClient.getReadyState() == a.a.c_2.a_2.CLOSED) {
            connectWebSocket();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            setUpMap();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.trackmap);
            mapFragment.a(this);
        }
        if (parkingApp.getLastTrackingPos() == null) {
            f.a_2 builder = new f.a_2(getActivity());
            builder.b(R.string.tracking_info);
            builder.d(R.string.ok);
            builder.d();
        }
    }

    @Override
    public void onMapReady(c googleMap) {
        this.mMap = googleMap;
        if (mMap != null) {
            setUpMap();

        }
    }
}
