/*
 * Builds the main menu screen: four image buttons whose icons follow the current user's state,
 * plus an options menu that shows the user's points. onCreate reads the shared ParkingApp
 * application object. It turns the options menu on only when a user is present and that user's
 * getUStateId() is not 10; onPrepareOptionsMenu then writes getPoints() into the action_number
 * item. onCreateView inflates the buttons and picks their first icons. onResume, which the
 * framework runs after the view exists, calls updateGUI to repaint them from getStateId().
 * updateMySearch lets other code reset the search icon to neutral.
 */
package com.selronia.app.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.utils.Utils;

public class MenuFragment extends MyFragment {

    /**
     * Application object, cast from the application context, that holds the current user and the
     * location flag read by every method here.
     */
    ParkingApp parkingApp;

    ImageButton ibLocation;
    ImageButton ibShare;
    ImageButton ibRequest;
    ImageButton ibMySearch;

    /**
     * Set by the last onPrepareOptionsMenu call; its title is the user's points as text.
     */
    MenuItem myItem;

    private ConnectivityManager conManager;

    public static MenuFragment newInstance(){
        return new MenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parkingApp = (ParkingApp) getActivity().getApplicationContext();

        getActivity().invalidateOptionsMenu();

        conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (parkingApp.getCurrentUser() != null && parkingApp.getCurrentUser().getUStateId() != 10) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main_menu_layout, container, false);

        ibLocation = (ImageButton) rootView.findViewById(R.id.main_location);
        // Neutral is the default and located users get amber, which the two state checks below can
        // override. Example: located and REQUESTED ends green, located and ACCEPTED ends red, and
        // not located stays neutral whatever the state.
        ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_neutro));

        if (ParkingApp.isLocated()){
            ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_ambar));
            if((parkingApp.getCurrentUser()!=null)&&(parkingApp.getCurrentUser().getStateId()==ParkingApp.USER_STATE_REQUESTED)) {
                ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_verde));
            }
            if((parkingApp.getCurrentUser()!=null)&&(parkingApp.getCurrentUser().getStateId()==ParkingApp.USER_STATE_ACCEPTED)) {
                ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_rojo));
            }
        }

        ibShare = (ImageButton) rootView.findViewById(R.id.main_share);
        ibRequest =  (ImageButton) rootView.findViewById(R.id.main_requests);

        ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_neutro));
        ibRequest.setImageDrawable(getResources().getDrawable(R.mipmap.request_neutro));

        // Share turns green for REQUESTED, and ACCEPTED turns both share and request red; any
        // other state, or no user, leaves both neutral.
        if((parkingApp.getCurrentUser()!=null)&&(parkingApp.getCurrentUser().getStateId()==ParkingApp.USER_STATE_REQUESTED)) {
            ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_verde));
        }
        else if((parkingApp.getCurrentUser()!=null)&&(parkingApp.getCurrentUser().getStateId()==ParkingApp.USER_STATE_ACCEPTED)) {
            ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_rojo));
            ibRequest.setImageDrawable(getResources().getDrawable(R.mipmap.request_rojo));
        }

        ibMySearch = (ImageButton) rootView.findViewById(R.id.main_mysearch);
        // The search icon is chosen by getSearchId(), not getStateId(), compared against
        // USER_STATE_ACCEPTED.
        if((parkingApp.getCurrentUser()!=null)&&(parkingApp.getCurrentUser().getSearchId()==ParkingApp.USER_STATE_ACCEPTED)) {
            ibMySearch.setImageDrawable(getResources().getDrawable(R.mipmap.mysearch_rojo));
        }
        else {
            ibMySearch.setImageDrawable(getResources().getDrawable(R.mipmap.mysearch_neutro));
        }

        // The view is still returned when offline; the dialog only warns.
        if (!Utils.checkConnectivity(conManager)) {
            Utils.showDialog(R.string.conn_not_available, getActivity());
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId()==R.id.action_coin){
        }

        // Returning true marks every item as handled by this fragment.
        return true;
    }

    /**
     * Only called once the menu has been enabled in onCreate, which required getCurrentUser() to be
     * non-null. Shows the user's points as the action_number title.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        myItem = menu.findItem(R.id.action_number);
        myItem.setTitle(String.valueOf(parkingApp.getCurrentUser().getPoints()));
    }

    public void onResume(){
        super.onResume();

        // Repaints the icons each time the fragment comes back to the foreground, since the user's
        // state may have changed while it was away.
        updateGUI();
    }

    /**
     * Repaints the request, share and location icons from getStateId() alone, ignoring
     * isLocated(); a state outside the four listed leaves them as they were. The search icon is
     * only ever set to red here, and updateMySearch is the way back to neutral.
     */
    public void updateGUI(){
        try{
            if(parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_BASIC){
                ibRequest.setImageDrawable(getResources().getDrawable(R.mipmap.request_neutro));
                ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_neutro));
                ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_neutro));
            }
            else if(parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_LOCATED){
                ibRequest.setImageDrawable(getResources().getDrawable(R.mipmap.request_neutro));
                ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_neutro));
                ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_ambar));
            }
            else if(parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED){
                ibRequest.setImageDrawable(getResources().getDrawable(R.mipmap.request_neutro));
                ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_verde));
                ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_verde));
            }
            else if(parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED){
                ibRequest.setImageDrawable(getResources().getDrawable(R.mipmap.request_rojo));
                ibShare.setImageDrawable(getResources().getDrawable(R.mipmap.share_rojo));
                ibLocation.setImageDrawable(getResources().getDrawable(R.mipmap.location_rojo));
            }

            if(parkingApp.getCurrentUser().getSearchId() == ParkingApp.USER_STATE_ACCEPTED){
                ibMySearch.setImageDrawable(getResources().getDrawable(R.mipmap.mysearch_rojo));
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Needs onCreateView to have run first, since ibMySearch is assigned there.
     */
    public void updateMySearch() {
        ibMySearch.setImageDrawable(getResources().getDrawable(R.mipmap.mysearch_neutro));
    }
}
