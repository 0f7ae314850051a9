/*
 * Shows the current user's incoming requests as a list and, once one is accepted, a detail card
 * for that single request with its place on a map. onResume, pull-to-refresh and getData all
 * reload through getRequests, which either fills the RecyclerView or calls fillRequestData,
 * depending on the shared user state held by ParkingApp. Accepting goes through acceptRequest,
 * which on success moves the request to index 0 of the shared requests list and switches to the
 * detail view; sendMessage and the dismiss button then read that index. The map arrives
 * asynchronously in onMapReady, and fillRequestData runs both after data arrives and after the map
 * is ready, so the marker is drawn by whichever of the two comes last. Every network call is a
 * Volley StringRequest added to MainActivity's queue, and its listener updates views and state
 * when the reply comes back.
 */
package com.selronia.app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.model.Request;
import com.selronia.app.utils.RequestAdapter;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the map-ready callback for its MapView and as the listener handed to each RequestAdapter
 * it creates; onAcceptRequest and onDismissRequest are its entry points from outside.
 */
public class RequestFragment extends MyFragment implements OnMapReadyCallback, RequestAdapter.OnAcceptClickListener {

    public RecyclerView listView;
    /**
     * Saved by onCreateOptionsMenu so getRequests can hide items after a fetch without rebuilding
     * the menu.
     */
    Menu menu;
    private ParkingApp parkingApp;
    public RequestAdapter mAdapter;
    private TextView tvNoReq;
    private TextView tvNick;
    private TextView tvDate;
    private TextView tvStars;
    ImageView ivColor;
    ImageView ivShadow;
    /**
     * Holds the last parsed server list and is replaced on every successful fetch; in the accepted
     * state index 0 is the request being shown.
     */
    private ArrayList<Request> requests;
    private Button btnDismiss;
    private ImageView ivStar1, ivStar2, ivStar3, ivStar4, ivStar5;
    LinearLayout ll;
    CardView mapCard;
    private ScrollView scrollView;
    /**
     * Stays null until onMapReady, and fillRequestData skips the marker while it is null.
     */
    private GoogleMap mMap;
    private MapView mapView;
    /**
     * Position of the drawn marker, set again on each fillRequestData once the map exists.
     */
    private LatLng destination = null;
    /**
     * Index picked in the message dialog, or -1 while nothing is picked.
     */
    int message = -1;
    SwipeRefreshLayout srl;

    /**
     * POSTs the token and the requester's user id (idb) to /vehicleaccept. The last tracking
     * position is cleared before the request is sent, whatever the reply. A positive integer reply
     * means accepted; -1 gets its own error toast, and any other value or a network error reports
     * that data was not updated, leaving the list on screen.
     */
    private void acceptRequest(final Request request) {
        parkingApp.setLastTrackingPos(null);
        String updateUrl = parkingApp.getHost() + "/vehicleaccept";
        final StringRequest updateRequest = new StringRequest(com.android.volley.Request.Method.POST, updateUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                int result = Utils.parseJsonInt(response);
                if (result > 0) {
                    // The list is dropped because only the accepted request's details are shown
                    // from here on; the accepted request is put at index 0, where sendMessage and
                    // the dismiss button read it. Dismissing in the accepted state takes the
                    // /ocancel path, which never reads mAdapter.
                    mAdapter = null;
                    requests.remove(request);
                    requests.add(0, request);
                    // Switches from the list to the detail card, and pull-to-refresh is disabled
                    // so a swipe does not reload over the accepted view.
                    ll.setVisibility(View.VISIBLE);
                    mapCard.setVisibility(View.VISIBLE);
                    // Only while attached, because getActivity() returns null after detach.
                    if (isAdded())
                        getActivity().invalidateOptionsMenu();
                    scrollView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    srl.setEnabled(false);
                    // getRequests, onMapReady and onCreateOptionsMenu all branch on this state, so
                    // it has to be set here for later reloads to keep the detail view.
                    parkingApp.getCurrentUser().setStateId(parkingApp.USER_STATE_ACCEPTED);
                    parkingApp.setTrackingVehicleType(request.getTypeId());
                    fillRequestData(request);
                } else if (result == -1) {
                    Utils.showCustomToast(R.string.error_acuerdo, ParkingApp.context);

                } else {
                    Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields: the session token and idb, the user id of the request's
                // sender.
                Map<String, String> params = new HashMap<>();
                params.put("token", parkingApp.getToken());
                params.put("idb", String.valueOf(request.getUserId()));
                return params;
            }
        };
        ((MainActivity) getActivity()).getQueue().add(updateRequest);
    }

    /**
     * Fills the detail card for one request: nick, start time, star rating, tinted vehicle icon
     * and, when the map exists, a destination marker. It can run several times for the same
     * screen, so stars are reset and the map is cleared before drawing.
     */
    private void fillRequestData(Request request) {
        tvNoReq.setVisibility(View.GONE);
        tvNick.setText(request.getNick());
        // The start time comes from the current user's challenge string, not from the request; it
        // is read as day-month-year, an underscore, then hour:minute. A challenge lacking those
        // separators throws ArrayIndexOutOfBoundsException, and a non-numeric piece throws
        // NumberFormatException.
        String challenge = parkingApp.getCurrentUser().getChallenge();
        String[] parts = challenge.split("_");
        String datePart = parts[0];
        String timePart = parts[1];
        String[] dateSplit = datePart.split("-");
        String[] timeSplit = timePart.split(":");
        // Starts from now, so seconds and milliseconds keep the current values; only year, month,
        // day, hour and minute are overwritten.
        Calendar start = Calendar.getInstance();

        start.set(Calendar.YEAR, Integer.valueOf(dateSplit[2]));
        // Calendar months are zero-based, so a month piece of 3 is stored as 2, which is
        // Calendar.MARCH.
        start.set(Calendar.MONTH, Integer.valueOf(dateSplit[1]) - 1);
        start.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateSplit[0]));
        start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeSplit[0]));
        start.set(Calendar.MINUTE, Integer.valueOf(timeSplit[1]));
        tvDate.setText(DateFormat.format(getResources().getString(R.string.date_hour_format), start.getTime()));

        // success ratio on a 0-5 scale, rounded to the nearest half star
        double stars = Math.round((1.0 * request.getSuccess() / request.getTimes() * 5) * 2) / 2f;
        // Exact comparison works because the rating is always a multiple of 0.5, which a double
        // holds exactly. A rating of 0, including the NaN case when success and times are both 0,
        // matches no branch. All five start empty, as in the layout, so stars drawn for an earlier
        // request do not stay.
        for (ImageView s : new ImageView[]{ivStar1, ivStar2, ivStar3, ivStar4, ivStar5})
            s.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_0_grey));
        // Each whole star gets the star_10 icon and a trailing half gets the star_5 icon; for 3.5,
        // stars one to three are full and star four is half. A ratio above 5, or the huge value
        // that Math.round gives for Infinity when times is 0 and success is above 0, matches no
        // branch and leaves all stars empty.
        if (stars == 0.5) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (stars == 1) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (stars == 1.5) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (stars == 2) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (stars == 2.5) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (stars == 3) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (stars == 3.5) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (stars == 4) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (stars == 4.5) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (stars == 5) {
            ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            ivStar5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }
        // Prints the double itself, so a rating of 3 shows as "3.0".
        tvStars.setText(String.valueOf(stars));

        // The icon is tinted with the request's colour string, which Color.parseColor rejects with
        // IllegalArgumentException if it is unrecognised. The icon and shadow resources are looked
        // up by the request's type id, with -1 when the entry holds no resource.
        ivColor.setImageBitmap(Utils.getImageWithMask(getActivity(), Utils.getMask(Color.parseColor(request.getColor())), parkingApp.getCarIconsColor().getResourceId(request.getTypeId(), -1)));
        ivShadow.setImageDrawable(getResources().getDrawable(parkingApp.getCarIconsShadow().getResourceId(request.getTypeId(), -1)));
        ivColor.setScaleType(ImageView.ScaleType.CENTER);

        // The marker is added only once the map is ready. Details filled before onMapReady are
        // filled again there.
        if (mMap != null) {
            // Clearing first stops repeated fills from stacking markers.
            mMap.clear();
            mapCard.setVisibility(View.VISIBLE);
            getActivity().invalidateOptionsMenu();
            destination = new LatLng(request.getLatitude(), request.getLongitude());
            MarkerOptions marker = new MarkerOptions().position(destination);
            // TYPE_BICI and TYPE_MOTO requests get their own marker icon; every other type uses
            // the default red one.
            if (request.getTypeId() == parkingApp.TYPE_BICI)
                marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));
            else if (request.getTypeId() == parkingApp.TYPE_MOTO)
                marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
            else
                marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));

            com.google.android.gms.maps.model.Marker destinationMarker = mMap.addMarker(marker);
            // Centres on the marker without changing the zoom level.
            mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(destinationMarker.getPosition()));
        }
    }

    /**
     * GETs /requests2/ followed by the current user's id, and updates the screen according to the
     * user's state.
     */
    private void getRequests() {
        String getURL = parkingApp.getHost() + "/requests2/" + parkingApp.getCurrentUser().getUserId();
        final ArrayList<String> fields = new ArrayList<>();
        fields.add("UserId");
        fields.add("Date");
        fields.add("Nick");
        fields.add("Times");
        fields.add("Success");
        fields.add("Failure");
        fields.add("Latitude");
        fields.add("Longitude");
        fields.add("TypeId");
        fields.add("Color");
        StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, getURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The field names tell the parser which JSON keys to read into each Request. A
                // null result leaves the screen untouched, but the refresh spinner is still
                // stopped below. A reply after the fragment has left is dropped.
                if (!isAdded())
                    return;
                // The returned list replaces the field, so every later reader of requests sees
                // this fetch.
                requests = (ArrayList<Request>) Utils.parseJSonString("Request", fields, response);
                if (requests != null) {

                    // Not accepted: the list view is used. Accepted: the first entry is shown in
                    // the detail card.
                    if (parkingApp.getCurrentUser().getStateId() != parkingApp.USER_STATE_ACCEPTED) {
                        // Empty list: only the no-requests text stays visible, the app-wide
                        // has-requests flag is cleared and pull-to-refresh is disabled, so the
                        // next reload comes from onResume or getData.
                        if (requests.size() == 0) {
                            tvNoReq.setVisibility(View.VISIBLE);
                            parkingApp.setHasRequests(false);
                            tvNoReq.setText(R.string.no_requests);
                            listView.setVisibility(View.GONE);
                            ll.setVisibility(View.GONE);
                            mapCard.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                            srl.setEnabled(false);
                        } else {
                            tvNoReq.setVisibility(View.GONE);
                            ll.setVisibility(View.GONE);
                            mapCard.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            srl.setEnabled(true);
                            // A new adapter is made on every fetch, with this fragment passed as
                            // its listener.
                            mAdapter = new RequestAdapter(requests, RequestFragment.this, "request", parkingApp);
                            listView.setAdapter(mAdapter);
                        }
                    } else {
                        if (parkingApp.getCurrentUser().getStateId() == parkingApp.USER_STATE_ACCEPTED && requests != null) {
                            // The marker appears now only if the map is already ready; otherwise
                            // onMapReady fills the card again.
                            if (requests.size() > 0) {
                                fillRequestData(requests.get(0));
                            } else {
                                // Accepted, but the server lists nothing. The card is hidden and
                                // the state falls back: to USER_STATE_REQUESTED if the challenge
                                // time is still ahead, otherwise to USER_STATE_BASIC. In both
                                // cases the message and track items are hidden directly on the
                                // saved menu.
                                ll.setVisibility(View.GONE);
                                mapCard.setVisibility(View.GONE);
                                scrollView.setVisibility(View.GONE);
                                tvNoReq.setVisibility(View.VISIBLE);
                                tvNoReq.setText(R.string.no_requests);
                                parkingApp.setHasRequests(false);
                                if (!parkingApp.getCurrentUser().getChallenge().equals("") && Utils.challengeToMillis(parkingApp.getCurrentUser().getChallenge()) > System.currentTimeMillis()) {
                                    parkingApp.getCurrentUser().setStateId(parkingApp.USER_STATE_REQUESTED);
                                    menu.findItem(R.id.action_message).setVisible(false);
                                    menu.findItem(R.id.action_track).setVisible(false);
                                } else {
                                    parkingApp.getCurrentUser().setStateId(parkingApp.USER_STATE_BASIC);
                                    menu.findItem(R.id.action_message).setVisible(false);
                                    menu.findItem(R.id.action_track).setVisible(false);
                                }
                            }
                        }
                    }
                }
                // Runs whether or not parsing produced a list, so the spinner stops after any
                // reply handled while attached.
                srl.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure after the fragment has left is ignored; otherwise the connection
                // dialog is shown, the menu rebuilt and the spinner stopped.
                if (!isAdded())
                    return;
                Utils.showDialog(R.string.conn_not_available, getActivity());
                getActivity().invalidateOptionsMenu();
                srl.setRefreshing(false);
            }
        });
        ((MainActivity) getActivity()).getQueue().add(getRequest);
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static RequestFragment newInstance(Menu menu) {
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a predefined message, given by its index in R.array.messages, to the sender of the
     * request at index 0. Once the challenge time has passed, only a timeout warning is shown.
     */
    private void sendMessage(final int message) {
        long challenge = Utils.challengeToMillis(parkingApp.getCurrentUser().getChallenge());
        long current = Calendar.getInstance().getTimeInMillis();
        if (challenge <= current) {
            Utils.showDialog(R.string.warning, R.string.message_timeout, getActivity());
        } else {
            // Every value goes in the path: token, this device's MAC address from Utils, the
            // recipient's user id, the message index and a trailing 1.
            String getURL = parkingApp.getHost() + "/gpush/" + parkingApp.getToken() + "/" + Utils.getMacAddress(getActivity()) + "/" + requests.get(0).getUserId() + "/" + String.valueOf(message) + "/1";
            StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, getURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A reply of 1 means delivered, -2 gets its own not-sent toast, and any other
                    // value or a network error shows the generic failure toast.
                    int r = Utils.parseJsonInt(response);
                    if (r == 1) {
                        Utils.showCustomToast(R.string.message_ok, ParkingApp.context);
                    } else if (r == -2) {
                        Utils.showCustomToast(R.string.message_not_sent, ParkingApp.context);
                    } else {
                        Utils.showCustomToast(R.string.message_ko, ParkingApp.context);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showCustomToast(R.string.message_ko, ParkingApp.context);
                }
            });
            ((MainActivity) getActivity()).getQueue().add(getRequest);
        }
    }

    /**
     * Public reload hook that does the same as a pull-to-refresh.
     */
    public void getData() {
        getRequests();
    }

    /**
     * Listener entry from RequestAdapter, handed straight to acceptRequest.
     */
    @Override
    public void onAcceptRequest(Request request) {
        acceptRequest(request);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ParkingApp.context is cast to ParkingApp here, and that object supplies the host, the
        // token and the user state used throughout.
        parkingApp = (ParkingApp) ParkingApp.context;
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_requests_2, menu);
        // Message and track show only in the accepted state. Track also needs tracking allowed and
        // a challenge no more than TRACKING_ADVANCE milliseconds ahead of now; a challenge further
        // ahead keeps it hidden.
        if (parkingApp.getCurrentUser().getStateId() != parkingApp.USER_STATE_ACCEPTED) {
            menu.findItem(R.id.action_message).setVisible(false);
            menu.findItem(R.id.action_track).setVisible(false);
        } else {
            if (parkingApp.getCurrentUser().getTracking() != parkingApp.TRACKING_ALLOWED ||
                    Utils.challengeToMillis(parkingApp.getCurrentUser().getChallenge()) > System.currentTimeMillis() + Utils.TRACKING_ADVANCE) {
                menu.findItem(R.id.action_track).setVisible(false);
            }
        }
        // Kept for getRequests, which hides items on this menu directly.
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mysearch2, container, false);

        listView = (RecyclerView) rootView.findViewById(R.id.request_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        tvNoReq = (TextView) rootView.findViewById(R.id.req_no_req);
        ll = (LinearLayout) rootView.findViewById(R.id.req_rl_data);
        mapCard = (CardView) rootView.findViewById(R.id.map_cardview);

        srl = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads through getRequests, whose listeners stop the spinner.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRequests();
            }
        });

        mapView = (MapView) rootView.findViewById(R.id.req_map);
        tvNick = (TextView) rootView.findViewById(R.id.req_txt_nick);
        tvDate = (TextView) rootView.findViewById(R.id.req_txt_hour);
        TextView tvAddress = (TextView) rootView.findViewById(R.id.fm_txt_address);
        // The layout's address line is not used on this screen, so it is hidden.
        tvAddress.setVisibility(View.GONE);
        ivStar1 = (ImageView) rootView.findViewById(R.id.req_star_1);
        ivStar2 = (ImageView) rootView.findViewById(R.id.req_star_2);
        ivStar3 = (ImageView) rootView.findViewById(R.id.req_star_3);
        ivStar4 = (ImageView) rootView.findViewById(R.id.req_star_4);
        ivStar5 = (ImageView) rootView.findViewById(R.id.req_star_5);
        tvStars = (TextView) rootView.findViewById(R.id.req_txtStars);
        btnDismiss = (Button) rootView.findViewById(R.id.req_btn_dismiss);
        ivColor = (ImageView) rootView.findViewById(R.id.req_imgColor);
        ivShadow = (ImageView) rootView.findViewById(R.id.req_imgShadow);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        // Dismiss is refused with a warning once the challenge time has passed; otherwise it acts
        // on the request at index 0, which in the accepted state is the one shown.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long challenge = Utils.challengeToMillis(parkingApp.getCurrentUser().getChallenge());
                long current = Calendar.getInstance().getTimeInMillis();
                if (challenge <= current) {
                    Utils.showDialog(R.string.warning, R.string.challenge_timeout, getActivity());
                } else {
                    onDismissRequest(requests.get(0));
                }
            }
        });
        // The MapView is started by hand with no saved state and resumed at once; getMapAsync
        // later calls onMapReady on this fragment.
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
        // In the accepted state the visibilities are left as inflated until getRequests or
        // onMapReady fills the card.
        if (parkingApp.getCurrentUser().getStateId() != parkingApp.USER_STATE_ACCEPTED) {
            listView.setVisibility(View.VISIBLE);
            srl.setEnabled(true);
            mapCard.setVisibility(View.GONE);
            ll.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Not accepted: a transaction POST to /tr/116 declines the given request. Accepted: a POST to
     * /ocancel cancels the current user's acceptance.
     */
    @Override
    public void onDismissRequest(final Request request) {
        if (parkingApp.getCurrentUser().getStateId() != parkingApp.USER_STATE_ACCEPTED) {
            String webUrl = parkingApp.getHost() + "/tr/116";
            // one type code per value below
            final ArrayList<Integer> types = new ArrayList<>();
            // The codes pair with the values by position: 1 for the token and 0 for each of the
            // two user ids.
            types.add(1);
            types.add(0);
            types.add(0);
            final ArrayList<Object> values = new ArrayList<>();
            values.add(parkingApp.getToken());
            values.add(request.getUserId());
            values.add(parkingApp.getCurrentUser().getUserId());
            StringRequest xmlRequest = new StringRequest(com.android.volley.Request.Method.POST, webUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A transaction result of 1 means success, and only then, if the adapter now
                    // holds no items, is the empty state shown; any other result changes nothing
                    // on screen.
                    if (Utils.parseTransactionResultInteger(response) == 1) {
                        if (mAdapter.getItemCount() == 0) {
                            tvNoReq.setVisibility(View.VISIBLE);
                            parkingApp.setHasRequests(false);
                            tvNoReq.setText(R.string.no_requests);
                            listView.setVisibility(View.GONE);
                            srl.setEnabled(false);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showDialog(R.string.conn_not_available, getActivity());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Utils.createXmlRequest builds one XML string from the count, the types and
                    // the values, which is sent as the single form field params.
                    params.put("params", Utils.createXmlRequest(types.size(), types, values));
                    return params;
                }
            };
            ((MainActivity) getActivity()).getQueue().add(xmlRequest);
        } else {
            String servletURL = parkingApp.getHost() + "/ocancel";
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, servletURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    int r = Utils.parseJsonInt(response);
                    // A positive reply returns the user to USER_STATE_REQUESTED, hides the detail
                    // card and shows the no-requests text.
                    if (r > 0) {
                        Utils.showCustomToast(R.string.user_data_updated, ParkingApp.context);
                        parkingApp.getCurrentUser().setStateId(parkingApp.USER_STATE_REQUESTED);
                        scrollView.setVisibility(View.GONE);
                        ll.setVisibility(View.GONE);
                        mapCard.setVisibility(View.GONE);
                        if (isAdded())
                            getActivity().invalidateOptionsMenu();

                        tvNoReq.setVisibility(View.VISIBLE);
                        parkingApp.setHasRequests(false);
                        tvNoReq.setText(R.string.no_requests);
                    } else {
                        Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showCustomToast(R.string.user_data_not_updated, ParkingApp.context);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", parkingApp.getToken());
                    // idb here is the current user's own id, unlike acceptRequest, which sends the
                    // requester's id.
                    params.put("idb", String.valueOf(parkingApp.getCurrentUser().getUserId()));
                    return params;
                }
            };
            ((MainActivity) getActivity()).getQueue().add(stringRequest);

        }
    }

    /**
     * MapsInitializer runs before any BitmapDescriptorFactory use in fillRequestData, because mMap
     * is only set afterwards. The card is filled here if the accepted request was loaded before
     * the map was ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(ParkingApp.context);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        mMap = googleMap;
        if (parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED && requests != null && requests.size() > 0) {
            fillRequestData(requests.get(0));
        }
    }

    /**
     * Only the message item opens anything: a single-choice dialog over R.array.messages. Every
     * item, that one included, still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_message) {
            // Reset so that a choice from an earlier dialog cannot be sent.
            message = -1;
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.send_message)
                    .items(R.array.messages)
                    .icon(getActivity().getResources().getDrawable(R.mipmap.speaker_push_black))
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        // With alwaysCallSingleChoiceCallback this runs on every tap, so message
                        // always holds the latest pick; returning true accepts the tap as the
                        // selection.
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            dialog.setSelectedIndex(which);
                            message = which;
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback()
                    .positiveText(R.string.send)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Send is refused with a toast until an item is picked.
                            // autoDismiss(false) keeps the dialog open in that case, so each
                            // button dismisses it itself.
                            if (message != -1) {
                                sendMessage(message);
                                dialog.dismiss();
                            } else
                                Utils.showCustomToast(R.string.select_message, getActivity().getApplicationContext());
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .autoDismiss(false).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads on every resume, so coming back to the screen shows the current requests and state.
     */
    @Override
    public void onResume() {
        super.onResume();
        getRequests();
    }
}
