/*
 * Shows the device's own location and a remotely tracked point on one map, keeping the camera
 * framed around both. Once the map is ready, setUpMap registers this fragment for network and GPS
 * fixes. Each fix updates position and, when there is no socket client or the last one has closed,
 * opens a websocket that sends the user id and then receives positions as text. Each incoming
 * position is saved on the application object through setLastTrackingPos, drawn as a single marker
 * with a vehicle-type icon, and fitted together with position into bounds. Pausing or stopping
 * removes the location listener and closes the socket; resuming with a ready map registers again,
 * so the next fix reconnects.
 */
package com.selronia.app.fragments;

import org.java_websocket.handshake.ServerHandshake;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class TrackFragment extends MyFragment implements LocationListener, OnMapReadyCallback {
    
    /**
     * Zero for both time and distance asks each provider for updates as often as it produces them,
     * with no minimum interval and no minimum movement.
     */
    private static final long MIN_TIME = 0;
    private static final float MIN_DISTANCE = 0;
    org.java_websocket.client.WebSocketClient mWebSocketClient;
    /**
     * Box around the tracked point and the device's position. onLocationChanged frames the camera
     * only while this is null, so once either path has built it, later fixes leave the camera
     * alone and only incoming messages refit it.
     */
    LatLngBounds bounds = null;
    /**
     * The device's latest fix. It stays null until the first onLocationChanged, and onMessage
     * draws nothing while it is null.
     */
    LatLng position = null;
    private LocationManager locationManager;
    private GoogleMap mMap;
    private ParkingApp parkingApp;

    private HashMap<String, String> markers;

    private ConnectivityManager conManager;

    public TrackFragment() {

        markers = new HashMap<String, String>();
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // The endpoint comes from the parking.tracking system property, with the built-in URI
            // as the fallback. On a malformed value no new client is made, and the next fix tries
            // again because the null-or-CLOSED check still holds.
            uri = new URI(System.getProperty("parking.tracking", "ws://tracking.example:7080"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.i("Websocket", "Opened");
                // Runs on the socket's own thread once the handshake completes; the first frame
                // sent is the current user's id as text.
                mWebSocketClient.send(String.valueOf(parkingApp.getCurrentUser().getUserId())); //Send UserId to server
            }

            @Override
            public void onMessage(final String message) {
                // The socket closes asynchronously, so a message can still come after the
                // fragment has left its activity; it is dropped then.
                android.app.Activity activity = TrackFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                // Map calls must run on the main thread, so parsing and drawing are posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A message is read as latitude and longitude split on '%', so
                            // "40.41%-3.70" gives 40.41 and -3.70. Text without a '%' or with a
                            // non-number throws, and the catch below drops that message.
                            LatLng point = new LatLng(Double.valueOf(message.split("%")[0]), Double.valueOf(message.split("%")[1]));
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            builder.include(point);
                            // The point is saved before the position check, so it is kept even
                            // without a fix of the device; onLocationChanged later reads it to
                            // draw the marker and frame the camera.
                            parkingApp.setLastTrackingPos(point);
                            // Only with the device's fix can the box hold two points; until then
                            // the message only updates the stored point.
                            if (position != null) {
                                builder.include(position);
                                bounds = builder.build();

                                // Clearing first leaves only the newest tracked marker on the map.
                                mMap.clear();
                                MarkerOptions options = new MarkerOptions().position(point);
                                com.google.android.gms.maps.model.Marker newMarker = mMap.addMarker(options);
                                newMarker.setTitle("");
                                // The icon follows the tracking vehicle type: TYPE_BICI and
                                // TYPE_MOTO get their own red icons, and any other type gets the
                                // plain one.
                                if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_BICI) {
                                    newMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));
                                } else if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_MOTO) {
                                    newMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
                                } else {
                                    newMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));
                                }

                                // 100 pixels of padding keep both points away from the map edges.
                                com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 100);
                                mMap.animateCamera(cu);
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
        // connect returns at once; onOpen and the other callbacks arrive later on the socket's
        // thread.
        mWebSocketClient.connect();
    }

    /**
     * Called from onMapReady, and from onResume when a map is held. It resets the map's controls
     * and registers this fragment with both providers, so fixes from either one reach
     * onLocationChanged and overwrite position.
     */
    private void setUpMap() {
        mMap.clear();

        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        locationManager = (LocationManager) ParkingApp.context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is read and written for the current user, the last tracked
        // position and the vehicle type.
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
        // With no tracked point yet, every fix recenters on the device at three levels below the
        // map's maximum zoom; for example, a maximum of 21 gives zoom 18.
        if (parkingApp.getLastTrackingPos() == null) {
            mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, mMap.getMaxZoomLevel() - 3));
        } else {


            // This block runs only while no bounds exist yet, so only the first fix after a
            // tracked point is known frames both points here.
            if (bounds == null) {
                if (parkingApp.getLastTrackingPos() != null) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    builder.include(parkingApp.getLastTrackingPos());

                    builder.include(position);

                    bounds = builder.build();
                    mMap.clear();

                    // The marker goes on the stored tracked point, not on the device, which the
                    // my-location layer already shows.
                    MarkerOptions options = new MarkerOptions().position(parkingApp.getLastTrackingPos());
                    com.google.android.gms.maps.model.Marker newMarker = mMap.addMarker(options);
                    newMarker.setTitle("");
                    if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_BICI) {
                        newMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));
                    } else if (parkingApp.getTrackingVehicleType() == ParkingApp.TYPE_MOTO) {
                        newMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
                    } else {
                        newMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));
                    }

                    com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 100);
                    mMap.animateCamera(cu);
                }
            }
        }

        // A client that is still connecting or open is kept. Once a pause has closed it, the first
        // fix after returning opens a new one.
        if (mWebSocketClient == null || mWebSocketClient.getReadyState() == org.java_websocket.WebSocket.READYSTATE.CLOSED) {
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
        // Before getMapAsync has delivered a map, onMapReady runs setUpMap itself, so nothing is
        // registered here.
        if (mMap != null) {
            setUpMap();
        }

    }

    /**
     * The null guards cover a fragment stopped before the map set up the location manager or
     * before any fix opened a socket.
     */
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

    /**
     * Removing the listener and closing the socket here stops fixes and messages while the
     * fragment is not in front; onResume registers again.
     */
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
            // The map is a child fragment in the inflated layout, so it is looked up through the
            // child fragment manager, and onMapReady receives it asynchronously.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.trackmap);
            mapFragment.getMapAsync(this);
        }
        // The info dialog is shown only while the application holds no tracked position.
        if (parkingApp.getLastTrackingPos() == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(R.string.tracking_info);
            builder.positiveText(R.string.ok);
            builder.show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        if (mMap != null) {
            setUpMap();

        }
    }
}
