/*
 * Lets the user find an address and open it on the map. Typing filters stored addresses into a
 * RecyclerView, and tapping one opens the map directly. Submitting the text geocodes it first with
 * the device Geocoder and, when that yields nothing, with a web geocoding request queued on the
 * activity's Volley queue. A successful geocode stores the address through DatabaseHandler, sets
 * it on the application object and replaces the container with a MapFragment. The options menu
 * edits the time gap and radius preferences through single-choice dialogs. Views, db and the list
 * are set up in onCreateView, and the listeners and callbacks rely on that having run.
 */
package com.selronia.app.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.model.MyAddress;
import com.selronia.app.utils.AddressAdapter;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends MyFragment implements AddressAdapter.OnMyAddressClickListener {

    /**
     * Not updated in place: each text change builds a new adapter and sets it on the list.
     */
    public AddressAdapter mAdapter;
    private ParkingApp parkingApp;
    DatabaseHandler db;
    public RecyclerView listView;
    /**
     * Holds the rows currently shown; the initial empty list is overwritten in onCreateView and on
     * each keystroke.
     */
    private ArrayList<MyAddress> mList = new ArrayList();
    ImageButton imageButton;

    /**
     * Shown when the search field gains focus or is clicked, and hidden when a search starts, an
     * address is picked, a menu item is used or the fragment detaches.
     */
    Button btnSearch;

    /**
     * A new progress dialog is created for each search, so a second search replaces the reference
     * to the first; the geocoding callbacks dismiss whatever this field holds when they run.
     */
    MaterialDialog pgDialog;

    /**
     * Static, so it needs no fragment instance; it opens its own DatabaseHandler on the
     * application context and passes the filter text and 30 to read, casting the result to
     * ArrayList.
     */
    public static ArrayList<MyAddress> getItemsFromDb(String citySearch) {
        DatabaseHandler db = new DatabaseHandler(ParkingApp.context);
        return (ArrayList<MyAddress>) db.read(citySearch, 30);
    }

    public EditText mAutoComplete;

    private void getLocationFromString(String city) {
        // The base comes from the parking.geocoder system property, falling back to the hard-coded
        // host. Spaces, tabs, newlines and non-breaking spaces each become %20 and other
        // characters pass unchanged, e.g. "Main St\tNorth" becomes "Main%20St%20North".
        String url = System.getProperty("parking.geocoder", "https://maps.google.com") + "/maps/api/geocode/json?address=" + city.replaceAll(" ", "%20").replaceAll("\t", "%20").replaceAll("\n", "%20").replaceAll("\u00A0", "%20") + "&sensor=false";

        StringRequest request = new StringRequest(Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the dialog also closes when the body cannot
                        // be parsed.
                        pgDialog.dismiss();
                        LatLng latLng = null;
                        double lng;
                        double lat;
                        try {
                            JSONObject resp = new JSONObject(response);
                            // Reads the first result's geometry.location; an empty results array
                            // or a missing key throws JSONException, which leaves latLng null and
                            // leads to the not-found toast.
                            lng = ((JSONArray) resp.get("results")).getJSONObject(0)
                                    .getJSONObject("geometry").getJSONObject("location")
                                    .getDouble("lng");
                            lat = ((JSONArray) resp.get("results")).getJSONObject(0)
                                    .getJSONObject("geometry").getJSONObject("location")
                                    .getDouble("lat");
                            latLng = new LatLng(lat, lng);

                        } catch (JSONException e) {
                        }
                        if (latLng != null) {
                            // The field's text at the moment the response arrives is used as the
                            // address text, both for the stored row and for the object given to
                            // parkingApp.
                            MyAddress a = new MyAddress(mAutoComplete.getText().toString(), latLng.latitude, latLng.longitude,
                                    "", false);
                            db.create(new MyAddress(mAutoComplete.getText().toString(), latLng.latitude, latLng.longitude,
                                    "", false));
                            parkingApp.setAddress(a);
                            MapFragment f = MapFragment.newInstance(latLng);
                            // Navigation to the map happens only when newInstance returns a
                            // fragment, and only while this screen shows.
                            if (f != null && isResumed()) {
                                getFragmentManager().beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .replace(R.id.container, f).commit();
                            }

                        } else {
                            // Uses the application context, so this branch does not depend on the
                            // fragment still having an activity.
                            Utils.showCustomToast(R.string.not_found, ParkingApp.context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pgDialog.dismiss();
                        // The error dialog needs the activity, so it is skipped once the fragment
                        // is no longer added; the progress dialog is dismissed regardless.
                        if (isAdded()) {
                            Utils.showDialog(R.string.conn_not_available, getActivity());
                        }
                    }
                });

        ((MainActivity) getActivity()).getQueue().add(request);
    }

    /**
     * The arguments bundle is empty; it is attached so getArguments returns a bundle rather than
     * null.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {
    }

    /**
     * Depends on onCreateView having run, since btnSearch is assigned there.
     */
    public void hideLocationButton() {
        btnSearch.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onClickAddress(MyAddress address) {
        // Closes the keyboard before leaving the screen; the picked address already holds
        // coordinates, so no geocoding happens on this path.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAutoComplete.getWindowToken(), 0);
        btnSearch.setVisibility(View.GONE);
        MapFragment f = MapFragment.newInstance(address.getLatLng());
        parkingApp.setAddress(address);
        // Unlike the geocoding callbacks, there is no isResumed check here, because the click
        // comes from the list on screen.
        if (f != null) {
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.container, f).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static context is cast to ParkingApp, so it must hold the application instance
        // before this fragment is created.
        parkingApp = (ParkingApp) ParkingApp.context;
        getActivity().invalidateOptionsMenu();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        // db must exist before any geocode succeeds, since both success paths write to it.
        db = new DatabaseHandler(ParkingApp.context);
        // An empty filter loads the initial list.
        mList = getItemsFromDb("");
        mAutoComplete = ((EditText) rootView.findViewById(R.id.edt_search));
        mAutoComplete.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rereads the database with the full current text on every change; listView is
                // assigned further down, before any typing can fire this.
                mList = getItemsFromDb(s.toString());
                mAdapter = new AddressAdapter(mList, SearchFragment.this);
                listView.setAdapter(mAdapter);
            }
        });
        mAdapter = new AddressAdapter(mList, SearchFragment.this);
        listView = ((RecyclerView) rootView.findViewById(R.id.list_results));
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(mAdapter);
        btnSearch = (Button) rootView.findViewById(R.id.fs_btn_search);
        imageButton = (ImageButton) rootView.findViewById(R.id.btn_search);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the keyboard search action below: close the keyboard, hide the
                // button, then geocode or prompt when the field is empty.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mAutoComplete.getWindowToken(), 0);
                btnSearch.setVisibility(View.GONE);
                // Only exactly empty text is rejected; whitespace-only text such as "  " is still
                // sent to the geocoder.
                if (!mAutoComplete.getText().toString().equals("")) {
                    pgDialog = new MaterialDialog.Builder(getActivity())
                            .content(R.string.loading)
                            .progress(true, 0)
                            .show();
                    // Starts with the on-device Geocoder; GeocodingTask itself falls back to the
                    // web request when that finds nothing.
                    new GeocodingTask().execute(mAutoComplete.getText().toString());
                } else {
                    Utils.showCustomToast(R.string.search_hint, getActivity().getApplicationContext());
                }
            }
        });
        mAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true only for the search action consumes it, so other editor actions
                // keep their default handling.
                boolean existAction = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mAutoComplete.getWindowToken(), 0);
                    btnSearch.setVisibility(View.GONE);
                    if (!mAutoComplete.getText().toString().equals("")) {
                        pgDialog = new MaterialDialog.Builder(getActivity())
                                .content(R.string.loading)
                                .progress(true, 0)
                                .show();
                        new GeocodingTask().execute(mAutoComplete.getText().toString());
                    } else {
                        Utils.showCustomToast(R.string.search_hint, getActivity().getApplicationContext());
                    }
                    existAction = true;
                }
                return existAction;
            }
        });

        mAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Brings back the button hidden by a search or selection; a click while the field
                // already has focus is covered by the click listener below.
                if (hasFocus && btnSearch.getVisibility() == View.GONE)
                    btnSearch.setVisibility(View.VISIBLE);
            }
        });
        mAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnSearch.getVisibility() == View.GONE)
                    btnSearch.setVisibility(View.VISIBLE);
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reads mAutoComplete and btnSearch, so this relies on onCreateView having run for this
        // instance.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAutoComplete.getWindowToken(), 0);
        btnSearch.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The result of the superclass call is ignored; this method returns true for every item,
        // including ones it does not handle.
        super.onOptionsItemSelected(item);
        btnSearch.setVisibility(View.GONE);
        int i = 0;

        // gap_values must line up index-for-index with gap_string, because the index picked from
        // the displayed list reads gapValues. For example, with values {"5","15","30"} and a
        // current gap of 15, gapIndex is 1.
        final String[] gapValues = getResources().getStringArray(R.array.gap_values);
        // Stays -1 when no entry matches the stored gap, so the dialog opens with nothing
        // preselected; with duplicate entries the last match wins because the loop does not break.
        int gapIndex = -1;
        for (i = 0; i < gapValues.length; i++) {
            if (gapValues[i].equals(String.valueOf(this.parkingApp.getGap()))) {
                gapIndex = i;
            }
        }

        // Must line up index-for-index with radius_string, just as gap_values does with
        // gap_string.
        final String[] radiusValues = getResources().getStringArray(R.array.radius);
        int radiusIndex = -1;
        for (i = 0; i < radiusValues.length; i++) {
            // Compared as decimal text, so an entry "500" matches a radius of 500, while "0500"
            // would not.
            if (radiusValues[i].equals(String.valueOf(parkingApp.getRadius()))) {
                radiusIndex = i;
            }
        }

        if (item.getItemId() == R.id.action_time_gap) {

            new MaterialDialog.Builder(getActivity()).title(R.string.gap).icon(getResources().getDrawable(R.mipmap.ic_action_time_gap)).items(R.array.gap_string)
                    .itemsCallbackSingleChoice(gapIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {

                            // Integer.valueOf throws NumberFormatException for an entry that is
                            // not a plain integer; the new value is saved at once.
                            parkingApp.setGap(Integer.valueOf(gapValues[which]));
                            parkingApp.savePreferences();
                            materialDialog.dismiss();
                            // With alwaysCallSingleChoiceCallback this runs on each tap, so one
                            // tap saves and closes without a confirm button.
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback().negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog materialDialog) {
                            super.onNegative(materialDialog);
                            materialDialog.dismiss();
                        }
                    }).show();

        } else if (item.getItemId() == R.id.action_radius) {
            new MaterialDialog.Builder(getActivity()).title(R.string.radius).icon(getResources().getDrawable(R.mipmap.ic_action_radius)).items(R.array.radius_string)
                    .itemsCallbackSingleChoice(radiusIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                            // Same flow as the gap dialog: parse the value at the chosen index,
                            // save the preferences and close.
                            parkingApp.setRadius(Integer.valueOf(radiusValues[which]));
                            parkingApp.savePreferences();
                            materialDialog.dismiss();
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback().negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog materialDialog) {
                            super.onNegative(materialDialog);
                            materialDialog.dismiss();
                        }
                    }).show();
        }
        return true;
    }

    private class GeocodingTask extends AsyncTask<String, Void, LatLng> {

        @Override
        protected LatLng doInBackground(String... city) {
            // Stays null when the geocoder throws or finds nothing; onPostExecute treats null as
            // the signal for the web fallback.
            LatLng res = null;
            Geocoder coder = new Geocoder(getActivity());
            List<Address> address;
            try {
                // Asks for up to five matches but uses only the first; an empty list makes get(0)
                // throw, and the catch turns that into a null result.
                address = coder.getFromLocationName(city[0], 5);
                if (address != null) {
                    Address location = address.get(0);
                    res = new LatLng(location.getLatitude(), location.getLongitude());
                }
            } catch (Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(LatLng ln) {
            if (ln != null) {
                // Same storing and navigation as the web success path, with the progress dialog
                // dismissed after the state updates.
                MyAddress a = new MyAddress(mAutoComplete.getText().toString(), ln.latitude, ln.longitude,
                        "", false);
                db.create(new MyAddress(mAutoComplete.getText().toString(), ln.latitude, ln.longitude,
                        "", false));
                parkingApp.setAddress(a);
                pgDialog.dismiss();
                MapFragment f = MapFragment.newInstance(ln);
                // The result can arrive after the user has left the screen, so the transaction is
                // only committed while the fragment is resumed.
                if (f != null && isResumed()) {
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .replace(R.id.container, f).commit();
                }
            } else if (isAdded()) {
                // The device geocoder found nothing; fall back to the web geocoding service
                getLocationFromString(mAutoComplete.getText().toString());
            }
        }
    }
}
