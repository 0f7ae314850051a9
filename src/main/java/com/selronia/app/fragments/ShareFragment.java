/*
 * Lets the user choose a date and time, checks that it falls after now plus the user's time delay,
 * and posts it with a token to the host's /ochallenge endpoint. A cancel button posts to /ocancel
 * instead. The fragment and its two nested picker dialogs share static state: the userDate
 * calendar, the year/month/day/hour/minute fields and the two labels. onCreateView must therefore
 * run before either picker opens. Each successful server reply updates the current user's state,
 * resets the alarms, swaps the visible buttons and redraws the map marker in the matching colour.
 * When the map is ready, the marker is coloured by the user's state and vehicle type.
 */
package com.selronia.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment itself receives the map through onMapReady. It takes the map from a MapView that it
 * drives by hand rather than from a map fragment.
 */
public class ShareFragment extends MyFragment implements OnMapReadyCallback  {

    /**
     * These static fields hold the chosen date and time. They are written in onCreateView and by
     * the nested pickers, and read when the share request builds its parameters. month is
     * zero-based, as in Calendar.MONTH.
     */
    private static int year;
    private static int month;
    private static int day;
    /**
     * The progress dialog is created by a button handler just before a request is queued. Both the
     * response and the error listeners dismiss it, so every request path must set it first.
     */
    private MaterialDialog pgDialog;
    private static int minute;
    private static int hour;
    private LinearLayout llButtons;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private static int TIMEOUT_MINS = 1;
    /**
     * Request code passed to requestPermission and matched again in onRequestPermissionsResult.
     */
    private static int REQUEST_LOCATION = 1;
    /**
     * These labels are static so that the static nested picker dialogs can update them directly
     * after a choice.
     */
    private static TextView tvHour;
    private static TextView tvDate;
    /**
     * Fetched again in onAttach, onCreate and onCreateView. The button handlers pass it to
     * Utils.checkConnectivity before any network call.
     */
    private ConnectivityManager conManager;
    LinearLayout ll;
    /**
     * Holds the moment the user has chosen. It is recreated at the current time in each
     * onCreateView, filled from the stored challenge when one applies, and read and written by
     * both pickers. The send and update handlers compare it against now plus the delay.
     */
    public static Calendar userDate;
    private TextView tvAddress;
    /**
     * The user's current map marker. It is removed and replaced after a successful share or cancel
     * so that only one marker is shown.
     */
    com.google.android.gms.maps.model.Marker marker;
    /**
     * Assigned in onMapReady. The share and cancel response listeners add markers to it, so those
     * listeners rely on the map having been ready first.
     */
    private GoogleMap mMap;
    private ParkingApp parkingApp;
    private MapView mapView;
    Button btnSend;
    Button btnUpdate;
    Button btnCancel;

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static ShareFragment newInstance() {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShareFragment() {
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Gets the connectivity service as soon as an activity is attached.
        conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is reached through the static context field and cast to
        // ParkingApp; later code reads the current user from it.
        parkingApp = (ParkingApp)ParkingApp.context;
        getActivity().invalidateOptionsMenu();
        conManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without this call onCreateOptionsMenu would not run, and menu_common would not be
        // inflated for this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_common, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A snapshot of now. It supplies the default field values and label text when there is no
        // stored challenge to restore.
        final Calendar ca= Calendar.getInstance();
        final Date today = ca.getTime();
        // Resetting userDate to now drops any earlier selection unless the state-based branch
        // below restores it from the challenge.
        userDate = Calendar.getInstance();
        final View view = inflater.inflate(R.layout.fragment_share, container, false);
        llButtons = (LinearLayout) view.findViewById(R.id.fs_btn_layout);
        ((MainActivity)getActivity()).setMyTitle(R.string.share);
        ll = (LinearLayout)view.findViewById(R.id.fs_ll_data);
        if (isAdded()) {
            conManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        tvAddress = (TextView)view.findViewById(R.id.share_txt_loc);
        // Shows a placeholder text when the user has no location; otherwise it shows the address
        // held for the current user.
        if (!ParkingApp.isLocated()) {
            tvAddress.setText(R.string.no_loc_data);
        } else {
            tvAddress.setText(parkingApp.getCurrentUser().getAddress());
        }
        // The MapView lifecycle is forwarded by hand: created and resumed here, then paused and
        // destroyed in onDestroyView. getMapAsync later calls onMapReady on this fragment.
        mapView = (MapView) view.findViewById(R.id.fav_map);
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
        tvHour = (TextView)view.findViewById(R.id.txt_hour);
        tvDate = (TextView)view.findViewById(R.id.txt_date);
        // In the requested or accepted state, the date and time come from the stored challenge,
        // not from now. The string is split on "_" into a date part and a time part, then on "-"
        // and ":".
        if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED || parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED) {
            // Challenge is stored as "d-M-yyyy_H:m"
            String challenge = parkingApp.getCurrentUser().getChallenge();
            String[] parts = challenge.split("_");
            String[] timeParts = parts[1].split(":");
            // userTime only feeds the two labels; userDate receives the same fields so that the
            // pickers and the time check start from the stored moment.
            Calendar userTime = Calendar.getInstance();
            hour = Integer.valueOf(timeParts[0]);
            userTime.set(Calendar.HOUR_OF_DAY, hour);
            userDate.set(Calendar.HOUR_OF_DAY, hour);
            minute = Integer.valueOf(timeParts[1]);
            userTime.set(Calendar.MINUTE, minute);
            userDate.set(Calendar.MINUTE, minute);
            String[] dateParts = parts[0].split("-");
            // The stored month is one-based. Subtracting 1 gives the Calendar index, so "3"
            // becomes index 2.
            month = Integer.valueOf(dateParts[1]) - 1;
            day = Integer.valueOf(dateParts[0]);
            userTime.set(Calendar.DAY_OF_MONTH, day);
            userDate.set(Calendar.DAY_OF_MONTH, day);
            userTime.set(Calendar.MONTH, month);
            userDate.set(Calendar.MONTH, month);
            year = Integer.valueOf(dateParts[2]);
            userTime.set(Calendar.YEAR, year);
            userDate.set(Calendar.YEAR, year);
            // Both labels are formatted with pattern strings taken from resources, so their layout
            // depends on those resources.
            tvHour.setText(DateFormat.format(getResources().getString(R.string.hour_format), userTime.getTime()));
            tvDate.setText(DateFormat.format(getResources().getString(R.string.date_format), userTime.getTime()));
        } else {
            // With no stored challenge, every field takes its value from the snapshot taken at the
            // top of this method.
            minute = ca.get(Calendar.MINUTE);
            hour = ca.get(Calendar.HOUR_OF_DAY);
            day = ca.get(Calendar.DAY_OF_MONTH);
            month = ca.get(Calendar.MONTH);
            year = ca.get(Calendar.YEAR);
            tvHour.setText(DateFormat.format(getResources().getString(R.string.hour_format), today));
            tvDate.setText(DateFormat.format(getResources().getString(R.string.date_format), today));
        }
        ((ImageButton)view.findViewById(R.id.fs_btn_hour)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is shown through the child fragment manager, so it belongs to this
                // fragment; it reads and writes the shared static state.
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getChildFragmentManager(), "timePicker");
            }
        });
        ((ImageButton)view.findViewById(R.id.fs_btn_date)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getChildFragmentManager(), "datePicker");
            }
        });
        ((ImageButton)view.findViewById(R.id.fs_btn_address)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the location screen requires fine-location permission and enabled GPS.
                // Each missing condition leads to its own prompt instead of the navigation.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // When both checks pass, the title is changed and MapFragmentLocation replaces
                    // this fragment in the container.
                    if (Utils.checkEnableGPS(getActivity())) {
                        ((MainActivity)getActivity()).setMyTitle(getString(R.string.location));
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.container, new MapFragmentLocation()).commit();
                    } else {
                        Utils.displayPromptForEnablingGPS(getActivity());
                    }
                } else {
                    // Asking for the permission
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
                }
            }
        });
        // The send button and the llButtons row are shown or hidden according to the user's state,
        // here and again after btnCancel is found.
        btnSend = (Button)view.findViewById(R.id.btn_share_parking);
        // A user who already has a request (requested or accepted) sees the llButtons row instead
        // of the send button.
        if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED || parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED) {
            btnSend.setVisibility(View.GONE);
            llButtons.setVisibility(View.VISIBLE);
        }
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check that the user is located
                if (ParkingApp.isLocated()) {
                    // User is located, continue
                    if (Utils.checkConnectivity(conManager)) {
                        // The chosen time must be later than now plus the user's time delay
                        Calendar ca = Calendar.getInstance();
                        Long msNow = ca.getTimeInMillis();
                        // The earliest allowed moment is now plus the user's delay converted from
                        // minutes to milliseconds. For example, a delay of 15 gives 15 × 60 × 1000
                        // = 900000 ms.
                        Long alertTime = msNow + (parkingApp.getCurrentUser().getTimeDelay() * 60 * 1000);
                        // The comparison is strict, so a chosen time exactly equal to now plus the
                        // delay is rejected with the wrong-date dialog.
                        if (alertTime < userDate.getTimeInMillis()) {
                            // The dialog must exist before shareParking runs, because both of its
                            // listeners call dismiss on it.
                            pgDialog = new MaterialDialog.Builder(getActivity())
                                    .content(R.string.loading)
                                    .progress(true, 0)
                                    .show();
                            shareParking();
                        } else {
                            // Uses this fragment's own warning dialog, not the Utils version.
                            showDialog(R.string.wrong_date, getActivity());
                        }
                    } else {
                        // No connection available
                        Utils.showDialog(R.string.conn_not_available, getActivity());
                    }
                } else {
                    // User not located
                    // Return to the menu
                    Utils.showDialog(R.string.warning, R.string.criterios_vencidos, getActivity());
                    ((MainActivity)getActivity()).setMyTitle(R.string.app_name);
                    // When the user has no location, a warning is shown and MenuFragment replaces
                    // this screen.
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .replace(R.id.container, new MenuFragment()).commit();

                }
            }
        });
        // The update button repeats the send checks and calls the same shareParking. A second
        // share therefore replaces the alarms and the stored challenge.
        btnUpdate = (Button)view.findViewById(R.id.btn_update_parking);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check that the user is located
                if (ParkingApp.isLocated()) {
                    // User is located, continue
                    if (Utils.checkConnectivity(conManager)) {
                        // The chosen time must be later than now plus the user's time delay
                        Calendar ca = Calendar.getInstance();
                        Long msNow = ca.getTimeInMillis();
                        Long alertTime = msNow + (parkingApp.getCurrentUser().getTimeDelay() * 60 * 1000);
                        if (alertTime < userDate.getTimeInMillis()) {
                            pgDialog = new MaterialDialog.Builder(getActivity())
                                    .content(R.string.loading)
                                    .progress(true, 0)
                                    .show();
                            shareParking();
                        } else {
                            showDialog(R.string.wrong_date, getActivity());
                        }
                    } else {
                        // No connection available
                        Utils.showDialog(R.string.conn_not_available, getActivity());
                    }
                } else {
                    // User not located
                    // Return to the menu
                    Utils.showDialog(R.string.warning, R.string.criterios_vencidos, getActivity());
                    ((MainActivity)getActivity()).setMyTitle(R.string.app_name);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .replace(R.id.container, new MenuFragment()).commit();

                }
            }
        });
        btnCancel = (Button)view.findViewById(R.id.btn_cancel_parking);
        // A user in the located or basic state sees only the send button. Other states keep the
        // layout's own visibility, apart from the branch above.
        if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_LOCATED || parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_BASIC) {
            llButtons.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParkingApp.isLocated()) {
                    // User is located, continue
                    if (Utils.checkConnectivity(conManager)) {
                        // Cancelling skips the date check; it needs only a location and a
                        // connection.
                        pgDialog = new MaterialDialog.Builder(getActivity())
                                .content(R.string.loading)
                                .progress(true, 0)
                                .show();
                        cancelParking();
                    } else {
                        // No connection available
                        Utils.showDialog(R.string.conn_not_available, getActivity());
                    }
                } else {
                    // User not located
                    // Return to the menu
                    Utils.showDialog(R.string.warning, R.string.criterios_vencidos, getActivity());
                    ((MainActivity)getActivity()).setMyTitle(R.string.app_name);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .replace(R.id.container, new MenuFragment()).commit();

                }
            }
        });
        return view;
    }

    // Shows the user's location with a marker coloured by state and vehicle type
    @Override
    public void onMapReady(GoogleMap mMap) {
        // Initialises the Maps library before BitmapDescriptorFactory is used for the marker
        // icons.
        MapsInitializer.initialize(ParkingApp.context);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // The marker sits at the current user's LatLng and starts orange, with an icon variant
        // picked by vehicle type: _b for TYPE_BICI, _m for TYPE_MOTO, the plain icon otherwise.
        marker = mMap.addMarker(new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng()));
        if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_b));
        } else if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_m));
        } else {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange));
        }
        // A requested state overrides the orange icon with green, keeping the same per-type
        // variant.
        if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED) {
            if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green_b));
            } else if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green_m));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green));
            }
        }
        // An accepted state overrides it with red; a user in neither state keeps the orange icon.
        if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED) {
            if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));
            } else if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));
            }
        }
        // Centres the camera on the marker without changing the zoom.
        mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition()));
        // The map is stored so the share and cancel listeners can add replacement markers.
        this.mMap = mMap;
        mMap.setOnMarkerClickListener(markerClickListener);
    }


    // Consume marker clicks so nothing happens
    public GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker clickedMarker) {
            // Returning true marks the click as handled, so the map's default marker-click
            // behaviour does not run.
            return true;
        }
    };

    /**
     * When Android reports that a rationale should be shown, a dialog that cannot be dismissed
     * explains the request first. The system prompt appears only after its positive button is
     * pressed; otherwise the permission is requested at once.
     */
    private void requestPermission(final String permission, final int myRequest) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(R.string.location_explanation);
            builder.positiveText(R.string.yes);
            builder.cancelable(false);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{permission}, myRequest);
                }
            });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{permission}, myRequest);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only REQUEST_LOCATION is handled here. A grant shows a toast and does not open the
        // location screen, so the user has to tap the address button again.
        if (requestCode == REQUEST_LOCATION) {
            // Success requires exactly one result and that result granted; an empty array counts
            // as a denial.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.showCustomToast(R.string.permissions_location_granted, getActivity());
            } else {
                Utils.showCustomToast(R.string.permissions_not_granted, getActivity());
            }
        } else {
            // Any other request code is passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, a user in the basic state is sent back to MenuFragment.
        // This is the only place that checks the current user for null.
        if (parkingApp.getCurrentUser() != null) {
            if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_BASIC) {
                ((MainActivity) getActivity()).setMyTitle(R.string.app_name);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.container, new MenuFragment()).commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view created and resumed in onCreateView is released with the view.
        if (mapView != null) {
            mapView.onPause();
            mapView.onDestroy();
        }
    }

    /**
     * Posts the chosen moment to host + "/ochallenge". The form parameters are built in getParams,
     * and the request goes to the activity's Volley queue.
     */
    private void shareParking() {
        String url = parkingApp.getHost() + "/ochallenge";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A positive status from parseResultStatus counts as success; zero or a
                        // negative value shows the not-updated toast.
                        int res = Utils.parseResultStatus(response);
                        // The dialog is dismissed before the result is checked, so it closes on
                        // success and on failure alike.
                        pgDialog.dismiss();
                        if (res > 0) {
                            // Remove previous alarms
                            Utils.removeAlarms(ParkingApp.context);
                            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_REQUESTED);
                            // The stored challenge is not zero-padded. For example, hour 9 and
                            // minute 5 give "9:5", which the split-and-valueOf restore in
                            // onCreateView reads back as 9 and 5.
                            parkingApp.getCurrentUser().setChallenge(day + "-" + (month + 1) + "-" + year + "_" + hour + ":" + minute);
                            // After a successful share, the send button is hidden and the
                            // llButtons row is shown, matching the requested state.
                            btnSend.setVisibility(View.GONE);
                            llButtons.setVisibility(View.VISIBLE);
                            Utils.setAlarm(ParkingApp.context, parkingApp.getCurrentUser().getChallenge());
                            if (marker != null) {
                                marker.remove();
                            }
                            // The marker is rebuilt in green for the requested state, with the
                            // same per-type icon variants as in onMapReady.
                            MarkerOptions mo = null;
                            if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                                mo = new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green_m));
                            } else if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                                mo = new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green_b));
                            } else {
                                mo = new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_green));
                            }
                            // A green marker for the user
                            marker = mMap.addMarker(mo);
                            Utils.showCustomToast(R.string.user_data_updated, ParkingApp.context);
                        } else {
                            Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error, the dialog is closed and the not-updated
                        // toast is shown; the user's state stays unchanged.
                        pgDialog.dismiss();
                        Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Calendar ca = Calendar.getInstance();
                params.put("token", parkingApp.getToken());
                // The challenge is sent as day-month-year_HH:mm, with a one-based month and a
                // padded time. For example, hour 9 and minute 5 give "09:05".
                params.put("challenge", day + "-" + (month + 1) + "-" + year + "_" + String.format("%02d", hour) + ":" + String.format("%02d", minute));
                // The device's current date and time are sent in the same layout, zero-padded the
                // same way.
                params.put("date", ca.get(Calendar.DAY_OF_MONTH) + "-" + (ca.get(Calendar.MONTH) + 1) + "-" + ca.get(Calendar.YEAR) + "_" + String.format("%02d", ca.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", ca.get(Calendar.MINUTE)));
                return params;
            }
        };
        ((MainActivity)getActivity()).getQueue().add(postRequest);
    }

    /**
     * Posts the token to host + "/ocancel" with idb set to -1. Success returns the user to the
     * located state.
     */
    private void cancelParking() {
        String url = parkingApp.getHost() + "/ocancel";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is parsed with parseJsonInt rather than parseResultStatus; a
                        // value above zero counts as success.
                        int res = Utils.parseJsonInt(response);
                        pgDialog.dismiss();
                        if (res > 0) {
                            Utils.showCustomToast(R.string.user_data_updated, ParkingApp.context);
                            // Remove previous alarms
                            Utils.removeAlarms(ParkingApp.context);
                            // On success, the state becomes located, the send button returns and
                            // both labels show now. userDate and the static fields keep their
                            // earlier values.
                            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_LOCATED);
                            llButtons.setVisibility(View.GONE);
                            btnSend.setVisibility(View.VISIBLE);
                            tvHour.setText(DateFormat.format(parkingApp.getResources().getString(R.string.hour_format), new Date()));
                            tvDate.setText(DateFormat.format(parkingApp.getResources().getString(R.string.date_format), new Date()));
                            if (marker != null) {
                                marker.remove();
                            }
                            MarkerOptions mo = null;
                            // The marker is rebuilt in orange, the colour onMapReady uses for a
                            // user in neither the requested nor the accepted state.
                            if (parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_MOTO) {
                                mo = new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_m));
                            } else if(parkingApp.getCurrentUser().getTypeId() == ParkingApp.TYPE_BICI) {
                                mo = new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange_b));
                            } else {
                                mo = new MarkerOptions().position(parkingApp.getCurrentUser().getLatLng())
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_orange));
                            }

                            // An orange marker for the user
                            marker = mMap.addMarker(mo);

                        } else {
                            Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pgDialog.dismiss();
                        Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", parkingApp.getToken());
                // The cancel form always carries -1 for idb alongside the token.
                params.put("idb", String.valueOf(-1));
                return params;
            }
        };
        ((MainActivity)getActivity()).getQueue().add(postRequest);
    }

    /**
     * Shows a warning-titled dialog with the given message resource and an OK button that only
     * closes it.
     */
    private void showDialog(int mess, Activity act) {
        new MaterialDialog.Builder(act)
                .title(R.string.warning)
                .content(mess)
                .positiveText(act.getResources().getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Opens at the date held in the static userDate, so it depends on ShareFragment.onCreateView
     * having created that calendar.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = userDate.get(Calendar.YEAR);
            int month = userDate.get(Calendar.MONTH);
            int day = userDate.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), R.style.datepicker, this, year, month, day);
            // Below API 21 (Lollipop), the dialog window gets a transparent background.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dpd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return dpd;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            userDate.set(Calendar.YEAR, year);
            ShareFragment.year = year;
            userDate.set(Calendar.MONTH, month);
            ShareFragment.month = month;
            userDate.set(Calendar.DAY_OF_MONTH, day);
            ShareFragment.day = day;
            // The date label is redrawn from userDate, so it keeps the hour and minute already
            // chosen.
            tvDate.setText(DateFormat.format(getResources().getString(R.string.date_format), userDate.getTime()));
        }
    }

    /**
     * Opens at the hour and minute of userDate, in 24-hour or 12-hour mode following the device
     * setting.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the user's chosen time as the default values for the picker
            int hour = userDate.get(Calendar.HOUR_OF_DAY);
            int minute = userDate.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog tpd = new TimePickerDialog(getActivity(), R.style.timepicker, this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
            // Below API 21 (Lollipop), the dialog window gets a transparent background, as in the
            // date picker.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                tpd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return tpd;
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            userDate.set(Calendar.HOUR_OF_DAY, hour);
            ShareFragment.hour = hour;
            userDate.set(Calendar.MINUTE, minute);
            ShareFragment.minute = minute;
            // The hour label is formatted from userDate with the resource pattern, as in
            // onCreateView.
            tvHour.setText(DateFormat.format(getResources().getString(R.string.hour_format), userDate.getTime()));
        }
    }

}
