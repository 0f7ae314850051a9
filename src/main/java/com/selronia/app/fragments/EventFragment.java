/*
 * Shows the current user's events in a scrolling list fetched from the server. onCreateView builds
 * the list, opens a loading dialog and calls getEvents, which queues a Volley GET on
 * MainActivity's request queue. The response is parsed by Utils.parseJSonString into Evento
 * objects and either fills the list or shows the no-events text. A swipe refresh repeats the same
 * dialog-then-fetch pair, and the requests menu item replaces this fragment with
 * RequestPagerFragment.
 */
package com.selronia.app.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.model.Evento;
import com.selronia.app.utils.EventAdapter;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;

public class EventFragment extends MyFragment {

    private RecyclerView recyclerView;
    private EventAdapter adapter;
    private ParkingApp parkingApp;
    private TextView textNoResults;
    /**
     * Loading dialog shared with the request callbacks: each load assigns a new one just before
     * getEvents, and both callbacks dismiss it, so getEvents must never run before this is set.
     */
    MaterialDialog pgDialog;
    /**
     * Null until the first successful response; each response replaces it with a freshly parsed
     * list.
     */
    private ArrayList<Evento> eventos = null;
    SwipeRefreshLayout srl;
    private ConnectivityManager conManager;

    /**
     * Fetches the actions of the current user; the host, user id and token form the URL path. On
     * success the list is replaced, and on error the loading dialog and the refresh spinner stop.
     */
    private void getEvents() {

        String URL = parkingApp.getHost() + "/actions/"+parkingApp.getCurrentUser().getUserId() + "/" + parkingApp.getToken();


        StringRequest sr = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            public void onResponse(String response) {
                pgDialog.dismiss();

                ArrayList<String> order = new ArrayList<>();
                order.add("Date");
                order.add("Action");
                // The parser is given the type name "Evento" plus the two names above, and its
                // result is cast unchecked to an Evento list; the size check below reads it
                // without a null check.
                eventos = (ArrayList<Evento>) Utils.parseJSonString("Evento", order, response);

                if (eventos.size() > 0) {
                    textNoResults.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is built for each response rather than updating the old one,
                    // so a refresh swaps the whole list.
                    adapter = new EventAdapter(eventos);
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    textNoResults.setVisibility(View.VISIBLE);
                    textNoResults.setText(R.string.no_events);
                }
                // Runs in both branches, so the swipe spinner stops whether or not events came
                // back.
                srl.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pgDialog.dismiss();
                srl.setRefreshing(false);
            }
        });

        ((MainActivity) getActivity()).getQueue().add(sr);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is read from the static ParkingApp.context and cast, not taken
        // from this fragment's activity.
        parkingApp =  (ParkingApp) ParkingApp.context;
        getActivity().invalidateOptionsMenu();
        conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without this, onCreateOptionsMenu is never called and the requests item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_events, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // With no container nothing is inflated and no fetch starts, so the views and dialog
            // the callbacks use stay null.
            return null;
        }

        View view = inflater.inflate(R.layout.event_fragment, container, false);
        recyclerView =  (RecyclerView) view.findViewById(R.id.ef_event_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        textNoResults = (TextView) view.findViewById(R.id.ef_no_req);
        srl = (SwipeRefreshLayout) view.findViewById(R.id.ef_swipe_container);

        // Setup refresh listener which triggers new data loading
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe repeats the initial load: a fresh dialog first, then a new request.
                pgDialog =  new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
                getEvents();
            }
        });

        pgDialog =  new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
        getEvents();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean handled = false;

        // Only the requests item is handled; for any other item this returns false whatever the
        // superclass returned.
        if (item.getItemId() == R.id.action_requests) {
            RequestPagerFragment fragment = new RequestPagerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The RequestPagerFragment replaces whatever fills R.id.container, with a fade, and
            // the title then switches to the requests string.
            transaction.replace(R.id.container, fragment);
            transaction.commit();
            ((MainActivity) getActivity()).setMyTitle(R.string.requests);
            handled = true;
        }

        return handled;
    }

}
