/*
 * Shows the device position on a map beside the user's stored parking point, and lets the user
 * store, replace or clear that point on a server. Fixes from the network and GPS providers reach
 * onLocationChanged, which keeps mPosition current, moves the camera unless the user has moved the
 * map, and enables the button. The button, or a confirmed long press, runs ReverseGeocodingTask on
 * a point; when the device Geocoder gives nothing usable the web geocoder is tried, and a found
 * address leads to setGeoLocation, which posts the point and applies the server's result to the
 * shared current user, the marker and the button icon. Location updates are registered in setUpMap
 * and removed in onPause, onStop, on a long press and after a successful store, and
 * followDeviceAgain restarts them. The flags manualLocation, mapTouched and cameraUpdated are
 * shared by these callbacks to pick which point is sent and whether the camera follows fixes.
 */
package com.selronia.app.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragmentLocation extends MyFragment implements LocationListener, GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback {

    private LocationManager locationManager;

    /**
     * Zero time and zero distance ask each provider for updates as often as it delivers them, for
     * any movement at all.
     */
    private static final long MIN_TIME = 0;
    private static final float MIN_DISTANCE = 0;

    /**
     * The point that setGeoLocation sends: the stored parking point from onCreate, a long-pressed
     * point, or a copy of mPosition when the point was not hand-picked.
     */
    private LatLng position = null;
    /**
     * Latest device fix, set only in onLocationChanged; null until the first fix, which keeps the
     * loading dialog up on resume and makes the button show loc_data_not_available.
     */
    private LatLng mPosition = null;

    private MaterialDialog pgDialog;

    /**
     * Address text from the last reverse geocoding, posted by setGeoLocation and stored on the
     * user when the server accepts the point.
     */
    private String address;

    private MainActivity mainActivity;

    private ConnectivityManager conManager;

    FloatingActionButton fab;

    ParkingApp parkingApp;

    /**
     * The parked-vehicle marker; it is removed before each new one is added, so at most one is on
     * the map.
     */
    com.google.android.gms.maps.model.Marker marker;

    private GoogleMap mMap;
    /**
     * True between a confirmed long press and the next server answer or failure; while set,
     * setGeoLocation sends position instead of copying mPosition into it.
     */
    private boolean manualLocation = false;

    /**
     * Once set, onLocationChanged stops moving the camera to new fixes; a long press or a cleared
     * point resets it.
     */
    private boolean mapTouched = false;

    /**
     * Starts true so the first camera move is not taken as a user gesture.
     */
    private boolean cameraUpdated = true;

    @Override
    public void onCameraMoveStarted(int reason) {
        // onLocationChanged sets cameraUpdated just before animating, so the move that animation
        // starts only clears the flag; any later move while the flag is false counts as the user
        // moving the map.
        if(!cameraUpdated){
            mapTouched = true;
        }
        cameraUpdated = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored parking point of the current user is the starting value of position when
        // ParkingApp reports the vehicle as located.
        parkingApp = ((ParkingApp) ParkingApp.context);
        if (ParkingApp.isLocated()) {
            this.position = parkingApp.getCurrentUser().getLatLng();
        }
        mainActivity = (MainActivity) getActivity();
        mainActivity.invalidateOptionsMenu();
        conManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationManager = (LocationManager) ParkingApp.context.getSystemService(Context.LOCATION_SERVICE);
        // Without this the fragment's onCreateOptionsMenu is never called, so the share item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_location, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view, button or click handler is
        // made.
        if (container == null) {
            return null;
        } else {
            View v = inflater.inflate(R.layout.fragment_map, container, false);
            mainActivity.setMyTitle(R.string.location);
            fab = (FloatingActionButton) v.findViewById(R.id.fab_map);
            fab.show();
            // Kept disabled until onLocationChanged receives the first fix.
            fab.setEnabled(false);

            // Icon by state: orange when located, green when the user state is REQUESTED, red when
            // it is ACCEPTED, plain when not located; setUpMap repeats this once the map is ready.
            if (ParkingApp.isLocated()) {
                fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_orange_fab));
                if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED) {
                    fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_green_fab));
                }
                if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED) {
                    fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_red_fab));
                }
            } else {
                fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_fab));
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click proceeds only when Utils.checkEnableGPS and
                    // Utils.checkConnectivity both return true; the point geocoded is the latest
                    // device fix, not a long-pressed one.
                    if (Utils.checkEnableGPS(MapFragmentLocation.this.mainActivity)) {
                        if (Utils.checkConnectivity(conManager)) {
                            if(mPosition != null){
                                pgDialog = new MaterialDialog.Builder(mainActivity).
                                        content(R.string.loading).progress(true, 0).show();
                                // The loading dialog stays up until the geocoding chain ends; each
                                // end of that chain dismisses pgDialog.
                                new ReverseGeocodingTask().execute(mPosition);
                            }else{
                                Utils.showDialog(R.string.loc_data_not_available, mainActivity);
                            }

                        } else {
                            Utils.showDialog(R.string.conn_not_available, mainActivity);
                        }
                    }
                }
            });
            return v;
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // When located, the bounds take in the parked marker as well as the new fix, so the camera
        // frames both with 100 pixels of padding.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (ParkingApp.isLocated()) {
            // Reads the marker that setUpMap adds whenever ParkingApp reports the vehicle as
            // located.
            builder.include(marker.getPosition());
        }
        if (location != null) {
            // pgDialog may be null or already closed here; any exception from dismiss is swallowed
            // so the fix is still handled.
            try {
                pgDialog.dismiss();
            } catch (Exception e) {
            }
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            this.mPosition = new LatLng(location.getLatitude(), location.getLongitude());
            if (ParkingApp.isLocated() && !mapTouched) {
                cameraUpdated = true;
                CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                mMap.animateCamera(cu);
            } else if(!mapTouched) {
                cameraUpdated = true;
                // Not located: zoom straight to the fix, three levels below the map's maximum, so
                // a maximum of 21 gives zoom 18.
                mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(mPosition, mMap.getMaxZoomLevel() - 3));
            }

            // From now on mPosition is set, so the button has a point to geocode.
            fab.setEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called once the map from onViewCreated is ready; later resumes call setUpMap from
        // onResume instead.
        mMap = googleMap;
        if (mMap != null) {
            setUpMap();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.action_share:
                // Sharing needs a stored point, so when none is stored only a toast is shown and
                // the share screen is not opened.
                if (!ParkingApp.isLocated()) {
                    Utils.showCustomToast(R.string.vehicle_not_located, mainActivity.getApplicationContext());
                } else {
                    mainActivity.setMyTitle(getString(R.string.share));
                    android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.container, new ShareFragment());
                    fragmentTransaction.commit();
                }
        }
        // Returns true for every item, so the menu event is reported as handled even for ids other
        // than action_share.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // pgDialog may be null or already dismissed; the exception is swallowed on purpose.
        try {
            pgDialog.dismiss();
        } catch (Exception e) {
        }
        // Stops fixes while the fragment is not in the foreground; setUpMap registers them again
        // on resume.
        locationManager.removeUpdates(MapFragmentLocation.this);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again, as the fragment may now sit in a newly created activity.
        mainActivity = (MainActivity) getActivity();
        try {
            // With no fix yet, a loading dialog that a touch outside cannot cancel stays up until
            // onLocationChanged dismisses it.
            if (mPosition == null) {
                pgDialog = new MaterialDialog.Builder(mainActivity).
                        content(R.string.loading).progress(true, 0).canceledOnTouchOutside(false).show();
            }
            // On the first resume the map may not be ready yet; onMapReady then runs setUpMap
            // instead.
            if (mMap != null) {
                setUpMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            pgDialog.dismiss();
        } catch (Exception e) {
        }
        // Same clean-up as onPause; dismissing and removing updates a second time is harmless.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The map is requested asynchronously from the child fragment with id locationmap;
        // onMapReady receives it.
        if (mMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.locationmap)).getMapAsync(this);
        }
    }

    private void cancelParking() {



        // Posts the user token and an idb of -1 to the ocancel endpoint; a success response is
        // ignored and only a failure shows a toast.
        String url = parkingApp.getHost() + "/ocancel";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showCustomToast(R.string.user_data_not_updated, mainActivity.getApplicationContext());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put("token", parkingApp.getToken());
                params.put("idb", String.valueOf(-1));
                return params;
            }

        };

        // Adding request to request queue
        mainActivity.getQueue().add(jsonObjReq);

    }

    /**
     * Fallback to the web geocoding service when the device Geocoder gives nothing usable. Only
     * the first result's formatted_address is used. No result and request errors close the loading
     * dialog, show address_not_found and end a hand-picked store.
     */
    private void getLocationFromCoordinates(LatLng position) {
        String url;
        // The web geocoder host can be overridden by the parking.geocoder system property and
        // otherwise defaults to the public Google Maps host; the coordinates go into the latlng
        // query parameter.
        url = System.getProperty("parking.geocoder", "https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=+" +
                position.latitude + "," + position.longitude + "&sensor=false";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        try {
                            json = new JSONObject(response);
                            // An empty results array makes getJSONObject(0) throw a JSONException,
                            // which takes the not-found branch below.
                            String formatted_address = json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                            pgDialog.dismiss();
                            if (formatted_address != null && !formatted_address.equals("")) {
                                address = formatted_address;
                                setGeoLocation();
                            } else {
                                address = getResources().getString(R.string.address_not_found);
                                Utils.showCustomToast(R.string.address_not_found, mainActivity);
                                followDeviceAgain();
                            }
                        } catch (JSONException e) {
                            pgDialog.dismiss();
                            Utils.showCustomToast(R.string.address_not_found, mainActivity);
                            followDeviceAgain();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pgDialog.dismiss();
                Utils.showCustomToast(R.string.address_not_found, mainActivity);
                followDeviceAgain();
            }
        })
                ;
        mainActivity.getQueue().add(jsonObjReq);
    }

    /**
     * After a store that did not go through, and after a clear: a hand-picked point is dropped, so
     * the button uses the device fix again, and the live updates that a long press stopped restart
     * if the screen shows (else setUpMap restarts them).
     */
    private void followDeviceAgain() {
        // Clearing the flag makes the next setGeoLocation copy mPosition into position instead of
        // keeping the long-pressed point.
        manualLocation = false;
        if (isResumed()) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    /**
     * Made with an empty arguments bundle; the fragment reads no arguments.
     */
    public static MapFragmentLocation newInstance() {
        MapFragmentLocation fragment = new MapFragmentLocation();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void setGeoLocation() {
        // Posts one transaction to endpoint tr/103, with a five-entry list in pt_dat and five
        // values in lst_dat: user id, latitude, longitude, address and time.
        String url = parkingApp.getHost() + "/tr/103";

        final ArrayList<Integer> pt_dat = new ArrayList<>();
        ArrayList<Object> lst_dat = new ArrayList<>();
        pt_dat.add(0);
        pt_dat.add(1);
        pt_dat.add(1);
        pt_dat.add(1);
        pt_dat.add(1);

        lst_dat.add(parkingApp.getCurrentUser().getUserId());

        // Already located and no hand-picked point: the request carries -200 for both coordinates
        // and an empty address instead of a point.
        if (ParkingApp.isLocated() && !manualLocation) {
            lst_dat.add(-200);
            lst_dat.add(-200);
            lst_dat.add("");
        } else {
            if(!manualLocation){
                // Not hand-picked: the device fix becomes the point to send, so position matches
                // mPosition when the answer arrives.
                this.position = this.mPosition;
            }
            lst_dat.add(position.latitude);
            lst_dat.add(position.longitude);
            try {
                // The address goes URL-encoded as UTF-8; if encoding throws, an empty string is
                // sent in its place.
                lst_dat.add(URLEncoder.encode(address, "utf-8"));
            } catch (Exception e) {
                lst_dat.add("");
            }
        }

        Calendar now = Calendar.getInstance();
        // Day and month are unpadded while hour and minute have two digits, and Calendar.MONTH is
        // zero-based, hence the +1; day 5, month index 2, 9:07 gives 5-3-, then the year, then
        // _09:07.
        String needed_date = now.get(Calendar.DATE) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR) + "_" +
                String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", now.get(Calendar.MINUTE));

        lst_dat.add(needed_date);

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int result;

                        result = Utils.parseTransactionResultInteger(response);
                        pgDialog.dismiss();
                        // Any user state of REQUESTED or above has its alarms removed once the
                        // server answers, whatever the result.
                        if (parkingApp.getCurrentUser().getStateId() >= ParkingApp.USER_STATE_REQUESTED) {
                            Utils.removeAlarms(ParkingApp.context);
                        }

                        manualLocation = false;

                        // Result 2 stores position and address as the user's parking point, sets
                        // the state to LOCATED and stops live updates so later fixes don't move
                        // the camera.
                        if (result == 2) {
                            parkingApp.getCurrentUser().setLat(position.latitude);
                            parkingApp.getCurrentUser().setLon(position.longitude);
                            parkingApp.setLocated(true);
                            parkingApp.getCurrentUser().setAddress(address);

                            // A state above LOCATED is cancelled on the server before being
                            // lowered to LOCATED.
                            if(parkingApp.getCurrentUser().getStateId() > ParkingApp.USER_STATE_LOCATED){
                                cancelParking();
                            }
                            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_LOCATED);
                            locationManager.removeUpdates(MapFragmentLocation.this);

                            Utils.showCustomToast(R.string.loc_ok_add,
                                    mainActivity.getApplicationContext());

                            // The fragment may have been detached while the request ran; map and
                            // button are only touched when it is still added.
                            if (isAdded()) {
                                if (marker != null) {
                                    marker.remove();
                                }
                                MarkerOptions markerOptions;
                                if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                                    markerOptions = new MarkerOptions().
                                            position(parkingApp.getCurrentUser().getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_m));
                                } else if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                                    markerOptions = new MarkerOptions().
                                            position(parkingApp.getCurrentUser().getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_b));
                                } else {
                                    markerOptions = new MarkerOptions().
                                            position(parkingApp.getCurrentUser().getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange));
                                }
                                marker = mMap.addMarker(markerOptions);
                                fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_orange_fab));
                            }
                        } else if(result == 1){
                            cameraUpdated = false;
                            mapTouched = false;
                            parkingApp.getCurrentUser().setLat(-200);
                            parkingApp.getCurrentUser().setLon(-200);
                            parkingApp.setLocated(false);
                            parkingApp.getCurrentUser().setAddress("");
                            // As with result 2, a state above LOCATED is cancelled on the server
                            // before the state drops to BASIC.
                            if(parkingApp.getCurrentUser().getStateId() > ParkingApp.USER_STATE_LOCATED){
                                cancelParking();
                            }
                            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_BASIC);
                            Utils.showCustomToast(R.string.loc_ok_rem,
                                    mainActivity.getApplicationContext());
                            if (isAdded()) {
                                if (marker != null) {
                                    marker.remove();
                                }
                                fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_fab));
                                followDeviceAgain();
                            }

                        } else {
                            Utils.showCustomToast(R.string.loc_ko,
                                    mainActivity.getApplicationContext());
                            followDeviceAgain();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pgDialog.dismiss();
                // Only when still added, so no toast or update request follows a detached
                // fragment.
                if (isAdded()) {
                    Utils.showCustomToast(R.string.no_updated,
                            mainActivity.getApplicationContext());
                    followDeviceAgain();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Utils.createXmlRequest builds the single params field from the entry count,
                // pt_dat and lst_dat, so both lists must keep matching order and length.
                params.put("params", Utils.createXmlRequest(pt_dat.size(), pt_dat, lst_dat));
                return params;
            }

        };

        // Adding request to request queue
        mainActivity.getQueue().add(jsonObjReq);
    }

    /**
     * Reverse geocodes one point off the main thread with the device Geocoder; onPostExecute then
     * either stores the address or hands the point to getLocationFromCoordinates.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

        /**
         * Kept so onPostExecute can hand the same point to the web geocoder.
         */
        LatLng latLng;
        /**
         * Holds the exception thrown by getFromLocation; doInBackground then returns null.
         */
        Exception e;

        @Override
        protected String doInBackground(LatLng... coordinate) {

            Geocoder gc;
            List<Address> addresses = null;
            String address = "";
            gc = new Geocoder(mainActivity);

            this.latLng = coordinate[0];

            try {
                // Asks for at most one address for the point.
                addresses = gc.getFromLocation(this.latLng.latitude, this.latLng.longitude, 1);
            } catch (Exception e) {
                this.e = e;
                return null;
            }

            // No addresses leaves address empty, so onPostExecute falls back to the web geocoder.
            if (addresses != null && addresses.size() > 0) {
                Address addr = addresses.get(0);

                if ((addr.getMaxAddressLineIndex() > 0 && addr.getAddressLine(0).equals("null")) ||
                        (addr.getLocality() == null || addr.getLocality().equals("null")) ||
                        (addr.getCountryName() == null || addr.getCountryName().equals("null"))) {
                    return null;
                }


                if (addr.getMaxAddressLineIndex() > 0) {
                    address = String.format("%s, %s, %s",
                            // If there's a street address, add it
                            addr.getAddressLine(0),
                            // Locality is usually a city
                            addr.getLocality(),
                            // The country of the address
                            addr.getCountryName());
                } else {
                    address = String.format("%s, %s, %s",
                            // No street address: empty first part
                            "",
                            // Locality is usually a city
                            addr.getLocality(),
                            // The country of the address
                            addr.getCountryName());
                }

            }

            return address;
        }

        @Override
        protected void onPostExecute(String result) {


            if (result != null) {
                pgDialog.dismiss();

                // An empty text before the first comma, as in ", City, Country" or an empty
                // result, sends the point to the web geocoder; a street part such as "Main St 1,
                // City, Country" is stored directly.
                if (!result.split(",")[0].equals("")) {
                    address = result;
                    setGeoLocation();
                } else {
                    getLocationFromCoordinates(new LatLng(latLng.latitude, latLng.longitude));
                }

            } else {
                // A null result, from a Geocoder exception or a rejected address, also goes to the
                // web geocoder; the loading dialog stays open until it answers.
                getLocationFromCoordinates(new LatLng(latLng.latitude, latLng.longitude));
            }

        }
    }

    private void setUpMap() {

        // Hides the built-in zoom, toolbar and compass controls; the button is the only control
        // this screen adds.
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // setUpMap runs on each resume, so the previous marker is removed before a new one is
        // added.
        if (marker != null) {
            marker.remove();
        }

        if (ParkingApp.isLocated()) {

            MarkerOptions markerOptions = new MarkerOptions().
                    position(parkingApp.getCurrentUser().getLatLng());
            marker = mMap.addMarker(markerOptions);
            // The orange icon by vehicle type is set first, then replaced with green for REQUESTED
            // or red for ACCEPTED; the button icon follows the same order.
            if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_b));
            } else if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_m));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange));
            }
            fab.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_action_location_2_orange_fab));
            if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED) {
                if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green_b));
                } else if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green_m));
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green));
                }
                fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_green_fab));
            }
            if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED) {
                if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));
                } else if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));
                }
                fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_red_fab));
            }
        } else {
            fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_location_2_fab));
        }

        // Updates are registered on each call, as onPause removed them.
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

        // Shows the device's own position layer; the platform requires a granted location
        // permission for this call.
        mMap.setMyLocationEnabled(true);

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // A tap counts as the user moving the map, so the camera stops following fixes.
                mapTouched = true;
            }
        });

        // Lets onCameraMoveStarted tell user pans apart from the camera moves that
        // onLocationChanged starts.
        mMap.setOnCameraMoveStartedListener(this);

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(final LatLng latLng) {
                        // Updates stop while the dialog is open so new fixes don't move the camera
                        // or replace mPosition; mapTouched is reset so the camera can follow again
                        // later.
                        locationManager.removeUpdates(MapFragmentLocation.this);
                        mapTouched = false;
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
                        builder.title(R.string.new_location)
                                .content(R.string.custom_location)
                                .icon(getResources().getDrawable(R.mipmap.ic_action_location_black));

                        builder.positiveText(R.string.ok)
                                .negativeText(R.string.cancel);

                        builder.callback(new MaterialDialog.ButtonCallback() {
                                      @Override
                                      public void onNegative(MaterialDialog dialog) {
                                          super.onNegative(dialog);
                                          // Cancelling the dialog only restarts the updates;
                                          // position and manualLocation are left unchanged.
                                          locationManager.requestLocationUpdates(
                                                  LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, MapFragmentLocation.this);
                                          locationManager.requestLocationUpdates(
                                                  LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, MapFragmentLocation.this);
                                      }

                                      @Override
                                      public void onPositive(MaterialDialog dialog) {
                                          super.onPositive(dialog);
                                          // The pressed point becomes position and manualLocation
                                          // is set, so setGeoLocation sends this point rather than
                                          // the device fix.
                                          position = latLng;
                                          manualLocation = true;
                                          if (Utils.checkConnectivity(conManager)) {
                                              pgDialog = new MaterialDialog.Builder(mainActivity).
                                                      content(R.string.loading).progress(true, 0).show();
                                              new ReverseGeocodingTask().execute(position);
                                          } else {
                                              // Without a connection the hand-picked point is
                                              // dropped at once and updates restart before the
                                              // dialog is shown.
                                              followDeviceAgain();
                                              Utils.showDialog(R.string.conn_not_available, mainActivity);
                                          }
                                      }
                                  }
                        );

                        builder.show();
                    }
                }
        );
    }
}
