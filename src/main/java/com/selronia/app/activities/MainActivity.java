/*
 * Hosts one content container and a left navigation drawer, and swaps fragments into
 * R.id.container in response to drawer picks, toolbar actions, layout click handlers, back
 * presses, launch intent extras and local broadcasts. Drawer clicks only record the choice and
 * close the drawer. onDrawerClosed then navigates, and onDrawerOpened reloads the favourites from
 * the database and rebuilds the drawer list. Server calls share one Volley queue aimed at the host
 * held by the ParkingApp application object: a points refresh that can also bring back the menu, a
 * rating submission and a message lookup. Shared state such as the current user, the chosen
 * address, the located flag and the challenge lives on ParkingApp, and is carried across
 * recreation by onSaveInstanceState and onRestoreInstanceState. When no user is present, the
 * activity starts SplashActivity and ends the process.
 */
package com.selronia.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selronia.app.R;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.fragments.EventFragment;
import com.selronia.app.fragments.HelpPagerFragment;
import com.selronia.app.fragments.LoginFragment;
import com.selronia.app.fragments.MapFragment;
import com.selronia.app.fragments.MapFragmentLocation;
import com.selronia.app.fragments.MenuFragment;
import com.selronia.app.fragments.MySearchFragment;
import com.selronia.app.fragments.RequestPagerFragment;
import com.selronia.app.fragments.SearchFragment;
import com.selronia.app.fragments.SettingsFragment;
import com.selronia.app.fragments.ShareFragment;
import com.selronia.app.fragments.TrackFragment;
import com.selronia.app.model.MenuEntry;
import com.selronia.app.model.MyAddress;
import com.selronia.app.model.Vehicle;
import com.selronia.app.utils.CustomColorChooserDialog;
import com.selronia.app.utils.ExpandableListAdapter;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the colour callback so a CustomColorChooserDialog delivers its choice here;
 * onColorSelection forwards it to the SettingsFragment in the container.
 */
public class MainActivity extends AppCompatActivity implements CustomColorChooserDialog.ColorCallback {
    /**
     * Request code handed to the Play services error dialog that checkPlayServices shows.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the location permission; onRequestPermissionsResult matches on this value
     * to pick its toasts.
     */
    private static int REQUEST_LOCATION = 1;
    /**
     * Window, in milliseconds, within which a second back press on the menu screen leaves the
     * activity.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Time of the first back press on the menu. It starts at 0, so 0 + 2000 is always in the past
     * and the first press only shows the exit toast.
     */
    private long mBackPressed;

    DrawerLayout mDrawerLayout;
    ExpandableListView mLeftDrawerList;

    ExpandableListAdapter listAdapter;

    /**
     * Group entries of the drawer list, rebuilt by loadData on create and on every drawer open.
     */
    List<MenuEntry> listDataHeader;
    /**
     * Children per group; every group maps to an empty list except the favourites group, which
     * maps to mList.
     */
    HashMap<MenuEntry, List<MyAddress>> listDataChild;

    private ActionBarDrawerToggle mDrawerToggle;

    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    /**
     * Group position of the drawer entry last chosen; selectNavigationItem switches on it after
     * the drawer closes.
     */
    private int mPosition = ParkingApp.NAVMENU_SEARCH;
    /**
     * Set by a group click (or a search action while the drawer is open) that should navigate;
     * onDrawerClosed acts on it and clears it.
     */
    private boolean mNavigationItemClicked = false;
    /**
     * Index into mList of the favourite tapped in the drawer; stays -1 until a child is clicked.
     */
    private int mChildPosition = -1;
    /**
     * Set by a child click; onDrawerClosed checks it only when no group navigation is pending,
     * then clears it.
     */
    private boolean mNavigationChildClicked = false;

    TextView tvNick;
    ImageView ivColor;
    ImageView ivShadow;

    ParkingApp parkingApp;
    RequestQueue queue;
    private ConnectivityManager conManager;

    /**
     * Favourite addresses read from the database; the same list backs the favourites children, so
     * child positions index into it.
     */
    List<MyAddress> mList;

    /**
     * Rating dialog builder. It is assigned only in userRating and never reset to null, so the
     * rating prompt appears at most once per activity instance.
     */
    com.afollestad.materialdialogs.MaterialDialog.Builder mBuilder = null;

    DatabaseHandler db;

    /**
     * Last title set through setMyTitle. Opening the drawer overwrites the toolbar title with the
     * app name, and this value puts the title back when nothing is chosen.
     */
    private String lastTitle = "";

    /**
     * Raised by onBackPressed on screens other than the menu; the points listener in getCoins
     * reads it to decide whether to show the menu, then clears it.
     */
    private boolean backPressed = false;

    /**
     * Looks up the text for a message id on the server and shows it. title true shows a branded
     * dialog (from onCreate); false shows a warning dialog (from sendRating).
     */
    private void getAndShowMessage(int messageId, boolean title) {
        String url = parkingApp.getHost() + "/tr/124";

        // Each entry of types describes the value at the same index in values, so both lists must
        // keep the same length and order.
        final ArrayList<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(0);
        types.add(1);

        final ArrayList<Object> values = new ArrayList<>();
        values.add(parkingApp.getToken());
        values.add(messageId);
        values.add(Locale.getDefault().getLanguage());

        StringRequest tcpReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty result string means there is nothing to show, and no dialog appears.
                String message = Utils.parseTransactionResultString(response);

                if (!message.equals("")) {
                    if (title) {
                        com.afollestad.materialdialogs.MaterialDialog.Builder mBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(MainActivity.this);

                        // Colours single characters of the title: each span covers start to end
                        // exclusive, so 2–3 colours index 2, 4–5 index 4, and 5–6 index 5.
                        Spannable wordtoSpan = new SpannableStringBuilder("Parkwise");
                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbd00")), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#00e086")), 4, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ff245a")), 5, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        mBuilder.positiveText(R.string.ok);
                        mBuilder.title(wordtoSpan);
                        mBuilder.icon(getResources().getDrawable(R.mipmap.icon_color));
                        mBuilder.content(message);
                        mBuilder.show();
                    } else {
                        Utils.showDialog(R.string.warning, message, MainActivity.this);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // A failed lookup is dropped without any dialog or toast.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The typed values are sent as one XML string in a single form field named
                // "params".
                params.put("params", Utils.createXmlRequest(types.size(), types, values));
                return params;
            }
        };

        queue.add(tcpReq);
    }

    /**
     * Fetches the user's state id and points, stores them on the current user, and can put the
     * menu back in the container. It needs a user; without one it hands over to SplashActivity and
     * ends the process.
     */
    private void getCoins() {
        if (parkingApp.getCurrentUser() != null) {
            String url = parkingApp.getHost() + "/points/" + parkingApp.getCurrentUser().getUserId();
            final Response.Listener<String> pointsListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Expects an object whose "result" array holds at least one element
                        // carrying "ustate_id" and "points". Only the first element is read, and a
                        // missing key throws into the catch, which leaves the old values.
                        JSONObject jObject = new JSONObject(response);
                        JSONArray array = jObject.getJSONArray("result");
                        JSONObject jsonObject = array.getJSONObject(0);
                        parkingApp.getCurrentUser().setUStateId(jsonObject.getInt("ustate_id"));
                        parkingApp.getCurrentUser().setPoints(jsonObject.getInt("points"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The menu is swapped in only on first launch (empty container) or after a
                    // back press marked backPressed, also when the reply can't be read (the points
                    // already loaded stay). Otherwise the points refresh leaves the current screen
                    // alone. The flag is reset so that only one refresh navigates.
                    if (getSupportFragmentManager().findFragmentById(R.id.container) == null || backPressed) {
                        Fragment fragment = new MenuFragment();

                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        mFragmentTransaction.replace(R.id.container, fragment);
                        mFragmentTransaction.commit();
                        setMyTitle(R.string.app_name);
                        backPressed = false;
                    }
                }
            };
            StringRequest tcpReq = new StringRequest(Request.Method.GET, url, pointsListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is taken as a reply that can't be read.
                    pointsListener.onResponse("");
                }
            });
            // getQueue clears the Volley cache first, so this GET reaches the server instead of
            // replaying an older cached points reply.
            getQueue().add(tcpReq);
        } else {
            // Same exit as onCreate uses when no user is loaded: show the splash screen, close
            // this activity and stop the process.
            Intent mIntent = new Intent(this, SplashActivity.class);
            startActivity(mIntent);
            finish();
            System.exit(0);
        }
    }

    /**
     * Rebuilds the drawer data from navMenuTitles and navMenuIcons, which share indexes, so both
     * arrays and mList must be loaded first and a current user must exist.
     */
    private void loadData() {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        for (int i = 0; i < navMenuTitles.length; i++) {
            // Entry 7 is left out when the user's state id is 10, so every later title moves up
            // one group position; selectNavigationItem compensates for this.
            if (i == 7) {
                if (!(parkingApp.getCurrentUser().getUStateId() == 10)) {
                    listDataHeader.add(new MenuEntry(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
                }
            } else {
                listDataHeader.add(new MenuEntry(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
            }
        }

        // One empty list instance is shared by every header other than favourites.
        List<MyAddress> empty = new ArrayList<>();

        for (int i = 0; i < listDataHeader.size(); i++) {
            // The favourites test uses the position after the skip above, which is also the group
            // position the list view reports in its click callbacks.
            if (i != ParkingApp.NAVMENU_FAVOURITES) {
                listDataChild.put(listDataHeader.get(i), empty);
            } else {
                listDataChild.put(listDataHeader.get(i), mList);
            }
        }
    }

    /**
     * Asks for a runtime permission. When the system says a rationale should be shown, an
     * explanation dialog comes first and the system prompt follows its yes button.
     */
    private void requestPermission(final String permission, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            com.afollestad.materialdialogs.MaterialDialog.Builder build = new com.afollestad.materialdialogs.MaterialDialog.Builder(this);
            build.content(R.string.location_explanation);
            build.positiveText(R.string.yes);
            // The dialog cannot be dismissed by tapping outside or pressing back, so the yes
            // button is the only way out and always leads to the request.
            build.cancelable(false);
            build.callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                    super.onPositive(dialog);

                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
                }
            });
            build.show();
        } else {
            // No explanation needed; request the permission directly.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Navigates to the drawer group stored in mPosition. It is called from onDrawerClosed, so the
     * replacement happens after the drawer animation ends.
     */
    private void selectNavigationItem() {
        Fragment fragment = null;
        switch (mPosition) {
            case 0:
                // Without the permission this only asks for it. onRequestPermissionsResult just
                // shows a toast, so the user must pick the entry again after granting.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
                } else if (Utils.checkEnableGPS(this)) {
                    fragment = new MapFragmentLocation();
                } else {
                    Utils.displayPromptForEnablingGPS(this);
                }
                break;
            case 1:
                fragment = new ShareFragment();
                break;
            case 2:
                fragment = new SearchFragment();
                break;
            case 4:
                fragment = new RequestPagerFragment();
                break;
            case 5:
                fragment = new SettingsFragment();
                break;
            case 6:
                // Shares the activation code through the system chooser instead of swapping a
                // fragment. The fragment stays null, so the container and selection are left
                // unchanged.
                String subject = getString(R.string.share_with) + " " + parkingApp.getActivationCode();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(Intent.createChooser(sharingIntent, "Share with friends"));
                // The title is restored here because onDrawerOpened set it to the app name and the
                // null fragment skips setMyTitle below.
                getSupportActionBar().setTitle(lastTitle);
                break;
            case 7:
                // With state id 10, entry 7 is hidden, so group 7 is the entry that follows it,
                // which opens help.
                if (!(parkingApp.getCurrentUser().getUStateId() == 10)) {
                    fragment = new LoginFragment();
                } else {
                    fragment = new HelpPagerFragment();
                }
                break;
            case 8:
                fragment = new HelpPagerFragment();
                break;
        }

        // The fragment stays null for case 0 without permission or GPS, for case 6, and for any
        // position with no case, so nothing is replaced and the title keeps the app name.
        if (fragment != null) {
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
            mLeftDrawerList.setItemChecked(mPosition, true);
            mLeftDrawerList.setSelection(mPosition);

            // Entry 7 is hidden in this state, so the following titles are shifted by one
            if (parkingApp.getCurrentUser().getUStateId() == 10 && fragment instanceof HelpPagerFragment) {
                setMyTitle(navMenuTitles[mPosition + 1]);
            } else {
                setMyTitle(navMenuTitles[mPosition]);
            }
        }
    }

    /**
     * Opens the map on the favourite at mChildPosition. The index stays valid because mList was
     * reloaded and the adapter rebuilt from it on the same drawer open.
     */
    private void selectNavigationItemChild() {
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
        } else {
            Fragment fragment = null;
            fragment = MapFragment.newInstance(mList.get(mChildPosition).getLatLng());
            // The chosen favourite is stored on ParkingApp, where onSaveInstanceState also picks
            // it up.
            parkingApp.setAddress(mList.get(mChildPosition));
            if (fragment != null) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, fragment);
                mFragmentTransaction.commit();
            }

            setMyTitle(R.string.search_title);
            // A favourite counts as a search, so later drawer logic treats the search entry as
            // current.
            mPosition = ParkingApp.NAVMENU_SEARCH;
        }
    }

    /**
     * Asks the user for a rating and sends the answer through sendRating. It does nothing if the
     * dialog was already built once.
     */
    private void userRating() {
        if (mBuilder == null) {
            mBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this);
            mBuilder.content(R.string.user_rating);
            mBuilder.positiveText(R.string.yes);
            mBuilder.negativeText(R.string.no);
            mBuilder.cancelable(false);
            mBuilder.icon(getResources().getDrawable(R.mipmap.ic_action_star_10_black));
            mBuilder.callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
                    super.onNegative(dialog);
                    // A no answer sends 0.
                    sendRating(0);
                }

                @Override
                public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                    super.onPositive(dialog);
                    // A yes answer sends 1.
                    sendRating(1);
                }
            });
            mBuilder.show();
        }
    }

    /**
     * Checks Play services. A result of 0 means they are available. For a resolvable problem it
     * shows the system's error dialog; otherwise it finishes the given activity. Both failure
     * paths return false.
     */
    public boolean checkPlayServices(Activity activity) {
        com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Prompts for a rating once the moment in the challenge string has passed. The string must
     * have the form day-month-year_hour:minute, with a one-based month that is shifted to
     * Calendar's zero-based month.
     */
    public void checkRating() {
        if (parkingApp.getCurrentUser() != null && !parkingApp.getChallenge().equals("")) {
            String[] array = parkingApp.getChallenge().split("_");
            String[] sDateTime = array[1].split(":");

            Calendar currentTime = Calendar.getInstance();
            // For a time part of "14:30", HOUR_OF_DAY becomes 14 and MINUTE 30. Seconds and
            // milliseconds keep the current clock's values.
            currentTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(sDateTime[0]));
            currentTime.set(Calendar.MINUTE, Integer.valueOf(sDateTime[1]));

            String[] sDate = array[0].split("-");
            Integer day = Integer.valueOf(sDate[0]);
            Integer month = Integer.valueOf(sDate[1]) - 1;

            currentTime.set(Calendar.DATE, day);
            currentTime.set(Calendar.MONTH, month);
            currentTime.set(Calendar.YEAR, Integer.valueOf(sDate[2]));

            Long alarmTime = currentTime.getTimeInMillis();

            // A challenge still in the future does nothing. An empty challenge, as sendRating
            // leaves it, skips the whole check.
            if (alarmTime < System.currentTimeMillis()) {
                userRating();
            }
        }
    }

    /**
     * Clears the whole Volley cache before every use, so requests sent through this getter are not
     * answered from cached replies.
     */
    public RequestQueue getQueue() {
        queue.getCache().clear();
        return queue;
    }

    @Override
    public void onBackPressed() {
        // The drawer is closed on every back press, and the navigation below still runs.
        mDrawerLayout.closeDrawers();
        // When offline, back only shows a dialog and the screen stays.
        if (!Utils.checkConnectivity(conManager)) {
            Utils.showDialog(R.string.conn_not_available, this);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment) {
            Fragment fragment = new SearchFragment();
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventFragment) {
            Fragment fragment = new RequestPagerFragment();
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
            setMyTitle(R.string.requests);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrackFragment) {
            Fragment fragment = RequestPagerFragment.newInstance(0);
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
            setMyTitle(R.string.requests);
        } else {
            // Every back press that reaches here may trigger the rating prompt.
            checkRating();
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment) {
                // Example: a first press at 10000 ms stores it. A second press at 11500 is before
                // 12000 and exits; a press at 12500 shows the toast again and restarts the window.
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Utils.showCustomToast(R.string.exit_back, getApplicationContext());
                    mBackPressed = System.currentTimeMillis();
                }
            } else {
                // On other screens, going back to the menu waits for the points refresh in
                // getCoins, which returns to the menu whether or not that request succeeds.
                backPressed = true;
                getCoins();
            }
        }
    }

    /**
     * Opens the map with no preset target. The stored address is cleared so the map has none to
     * show, and the connection, permission and GPS checks must all pass first.
     */
    public void onClickCurrentPos(View target) {
        if (!Utils.checkConnectivity(conManager)) {
            Utils.showDialog(R.string.conn_not_available, this);
        } else if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
        } else if (Utils.checkEnableGPS(this)) {
            parkingApp.setAddress(null);
            Fragment fragment = MapFragment.newInstance(null);
            if (fragment != null) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, fragment);
                mFragmentTransaction.commit();
            }
        } else {
            Utils.displayPromptForEnablingGPS(this);
        }
    }

    /**
     * Shows the vehicle location screen when permission and GPS allow it, and marks the location
     * entry as current.
     */
    public void onClickLocation(View target) {
        Fragment fragment = null;
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
        } else if (Utils.checkEnableGPS(this)) {
            fragment = new MapFragmentLocation();
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
            setMyTitle(navMenuTitles[ParkingApp.NAVMENU_LOCATION]);
            mPosition = ParkingApp.NAVMENU_LOCATION;
        } else {
            Utils.displayPromptForEnablingGPS(this);
        }
    }

    /**
     * Opens the requests pager on page 1, the same page the "sent" launch extra selects.
     */
    public void onClickMySearch(View target) {
        Fragment fragment = RequestPagerFragment.newInstance(1);
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mFragmentTransaction.replace(R.id.container, fragment);
        mFragmentTransaction.commit();
        setMyTitle(navMenuTitles[ParkingApp.NAVMENU_REQUESTS]);
        mPosition = ParkingApp.NAVMENU_HELP;
    }

    /**
     * Opens the requests pager on page 0, the same page the "inbox" launch extra selects.
     */
    public void onClickRequests(View target) {
        Fragment fragment = RequestPagerFragment.newInstance(0);
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mFragmentTransaction.replace(R.id.container, fragment);
        mFragmentTransaction.commit();
        setMyTitle(navMenuTitles[ParkingApp.NAVMENU_REQUESTS]);
        mPosition = ParkingApp.NAVMENU_HELP;
    }

    public void onClickSearch(View target) {
        Fragment fragment = new SearchFragment();
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mFragmentTransaction.replace(R.id.container, fragment);
        mFragmentTransaction.commit();
        setMyTitle(navMenuTitles[ParkingApp.NAVMENU_SEARCH]);
        mPosition = ParkingApp.NAVMENU_SEARCH;
    }

    /**
     * Sharing needs a located vehicle, the same guard the drawer applies to its share entry.
     */
    public void onClickShare(View target) {
        if (!ParkingApp.isLocated()) {
            Utils.showDialog(R.string.warning, R.string.vehicle_not_located, this);
        } else {
            Fragment fragment = new ShareFragment();
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
            setMyTitle(navMenuTitles[ParkingApp.NAVMENU_SHARE]);
            mPosition = ParkingApp.NAVMENU_SHARE;
        }
    }

    /**
     * Assumes the container holds a SettingsFragment. Any other fragment there makes the cast
     * throw.
     */
    @Override
    public void onColorSelection(CustomColorChooserDialog dialog, int selectedColor) {
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.onColorSelection(selectedColor);
    }

    /**
     * Setup order matters. The user check runs before anything reads getCurrentUser, and mList,
     * navMenuTitles and navMenuIcons are loaded before loadData reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is locked to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_drawer_layout);

        // Called only for its side effect here; a failed check shows the dialog or finishes the
        // activity.
        checkPlayServices(this);

        conManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        queue = Volley.newRequestQueue(this);

        parkingApp = (ParkingApp) getApplicationContext();

        ivColor = (ImageView) findViewById(R.id.dh_color);
        ivShadow = (ImageView) findViewById(R.id.dh_shadow);
        tvNick = (TextView) findViewById(R.id.dh_nick);

        // Without a user the process ends here, so the code below can rely on getCurrentUser() being set.
        if (parkingApp.getCurrentUser() != null) {
            setUserData();
        } else {
            Intent mIntent = new Intent(this, SplashActivity.class);
            startActivity(mIntent);
            finish();
            System.exit(0);
        }

        // Pending alarms are cleared and one is scheduled again from the user's challenge, only
        // when that challenge is non-empty.
        Utils.removeAlarms(ParkingApp.context);
        if (parkingApp.getCurrentUser() != null) {
            if (parkingApp.getCurrentUser().getChallenge() != null && !parkingApp.getCurrentUser().getChallenge().equals("")) {
                Utils.setAlarm(ParkingApp.context, parkingApp.getCurrentUser().getChallenge());
            }
        }

        checkRating();

        db = new DatabaseHandler(parkingApp);
        // The favourites are read before loadData, which attaches them to the favourites group.
        mList = db.read("", -1);

        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mLeftDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);

        loadData();

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        mLeftDrawerList.setAdapter(listAdapter);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Group clicks only record what should happen. Closing the drawer triggers onDrawerClosed,
        // which performs the navigation.
        mLeftDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                checkRating();
                // Share is refused while the vehicle is not located; the drawer stays open and
                // nothing is queued.
                if (groupPosition == ParkingApp.NAVMENU_SHARE && (!ParkingApp.isLocated())) {
                    Utils.showDialog(R.string.warning, R.string.vehicle_not_located, MainActivity.this);
                    mNavigationItemClicked = false;
                } else if (groupPosition == ParkingApp.NAVMENU_FAVOURITES) {
                    mNavigationItemClicked = false;
                } else {
                    mPosition = groupPosition;
                    mNavigationItemClicked = true;
                    mDrawerLayout.closeDrawers();
                }
                // Returning false lets the list view handle the click as well, which is what
                // expands the favourites group.
                return false;
            }
        });

        mLeftDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                checkRating();
                // Records the child position for selectNavigationItemChild; the group position is
                // not stored because only favourites has children.
                mNavigationChildClicked = true;
                mChildPosition = childPosition;
                mDrawerLayout.closeDrawers();
                return false;
            }
        });

        // The toggle links the toolbar button to the drawer, and its two callbacks drive
        // navigation and drawer refresh.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                if (mNavigationItemClicked) {
                    selectNavigationItem();
                } else if (mNavigationChildClicked) {
                    selectNavigationItemChild();
                } else {
                    // With nothing chosen, the title that was shown before opening comes back.
                    setMyTitle(lastTitle);
                }
                mNavigationChildClicked = false;
                mNavigationItemClicked = false;
                // Favourites are collapsed after every close, so the next open starts with the
                // group folded.
                mLeftDrawerList.collapseGroup(ParkingApp.NAVMENU_FAVOURITES);
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment) {
                    SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                    // The search screen's location button is hidden while the drawer covers the
                    // screen.
                    fragment.hideLocationButton();
                }

                // Favourites are reread and the adapter rebuilt on each open, so addresses saved
                // elsewhere show up, and child indexes match mList.
                mList = db.read("", -1);

                loadData();
                mLeftDrawerList.invalidateViews();

                listAdapter = new ExpandableListAdapter(MainActivity.this, listDataHeader, listDataChild);
                mLeftDrawerList.setAdapter(listAdapter);

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the soft keyboard; when nothing has focus a null token is passed.
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                        getCurrentFocus().getWindowToken(), 0);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();

        // getStringExtra returns null when the extra is absent, which the null checks below cover.
        String fragName = "";
        try {
            fragName = intent.getStringExtra("fragment");
        } catch (Exception ex) {
        }

        Fragment fragment = null;

        Boolean startFrag = false;

        if (fragName != null && fragName.equals("search")) {
            fragment = new SearchFragment();
            startFrag = true;

            setMyTitle(R.string.search_title);
        } else if (fragName != null && fragName.equals("sent")) {
            fragment = RequestPagerFragment.newInstance(1);
            startFrag = true;
            setMyTitle(R.string.requests);
        } else if (fragName != null && fragName.equals("inbox")) {
            fragment = RequestPagerFragment.newInstance(0);
            startFrag = true;
            setMyTitle(R.string.requests);
        } else if (fragName != null && fragName.equals("help")) {
            fragment = HelpPagerFragment.newInstance(0);
            startFrag = true;
            setMyTitle(R.string.info);
            // The help start also opens the drawer.
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            // The default start screen is not committed here. getCoins puts the menu in place once
            // the points request is answered or fails.
            getCoins();
            fragment = null;
        }

        if (startFrag) {
            if (fragment != null) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, fragment);
                mFragmentTransaction.commit();
            }
        }

        // A message id of 1 means nothing is pending. Any other id is fetched and shown once, then
        // set to 1 so it is not shown again.
        if (parkingApp.getCurrentUser().getMessageId() != 1) {
            getAndShowMessage(parkingApp.getCurrentUser().getMessageId(), true);
            parkingApp.getCurrentUser().setMessageId(1);
        }
    }

    /**
     * Handles a new intent for this running instance. It reads the same extras as onCreate but has
     * no "help" case. An unknown value, a missing value or missing extras (the null bundle throws
     * into the catch) all lead to the menu.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();

        String fragName = "";
        try {
            fragName = bundle.getString("fragment");
        } catch (Exception ex) {
        }

        Fragment fragment = null;

        if (fragName != null && fragName.equals("search")) {
            fragment = new SearchFragment();
            setMyTitle(R.string.search_title);
        } else if (fragName != null && fragName.equals("sent")) {
            fragment = RequestPagerFragment.newInstance(1);
            setMyTitle(R.string.requests);
        } else if (fragName != null && fragName.equals("inbox")) {
            fragment = RequestPagerFragment.newInstance(0);
            setMyTitle(R.string.requests);
        } else {
            fragment = new MenuFragment();
            setMyTitle(R.string.app_name);
        }

        if (fragment != null) {
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.replace(R.id.container, fragment);
            mFragmentTransaction.commit();
        }
    }

    /**
     * Handles toolbar actions. The drawer toggle gets the first chance so the home button opens
     * and closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.action_track) {
            // Track and event list do nothing while the drawer is open, and both fall through to
            // the superclass call.
            if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                fragment = new TrackFragment();

                if (fragment == null)
                    return false;

                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, fragment);
                mFragmentTransaction.commit();
                setMyTitle(R.string.track);
            }
        } else if (item.getItemId() == R.id.action_event_list) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                fragment = new EventFragment();

                if (fragment == null)
                    return false;

                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, fragment);
                mFragmentTransaction.commit();
                setMyTitle(R.string.event_list);
            }
        } else if (item.getItemId() == R.id.action_search) {
            if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                fragment = new SearchFragment();

                if (fragment == null)
                    return false;

                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, fragment);
                mFragmentTransaction.commit();
                setMyTitle(R.string.search_title);
                mPosition = ParkingApp.NAVMENU_SEARCH;
            } else {
                mNavigationItemClicked = true;
                mPosition = ParkingApp.NAVMENU_SEARCH;
                mDrawerLayout.closeDrawers();
            }
            // Only the search action reports the item as handled here.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the current screen when a broadcast arrives. It is registered in onResume for the
     * action "MainActivity" and removed in onPause, so it acts only while the activity is in the
     * foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof RequestPagerFragment) {
                // The pager is rebuilt on page 1 unless the fragment its child manager finds at
                // R.id.pager is a MySearchFragment, in which case page 0 is used.
                int position = 1;
                RequestPagerFragment f = (RequestPagerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (f.getChildFragmentManager().findFragmentById(R.id.pager) instanceof MySearchFragment) {
                    position = 0;
                }

                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, RequestPagerFragment.newInstance(position));
                mFragmentTransaction.commit();
            } else if (intent.getStringExtra("message").equals("refresh")) {
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment || getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment || getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragmentLocation) {
                    FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    mFragmentTransaction.replace(R.id.container, new MenuFragment());
                    mFragmentTransaction.commit();
                    setMyTitle(R.string.app_name);
                }
            } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, new MenuFragment());
                mFragmentTransaction.commit();
            } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragmentLocation) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, new MapFragmentLocation());
                mFragmentTransaction.commit();
            } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                mFragmentTransaction.replace(R.id.container, new ShareFragment());
                mFragmentTransaction.commit();
            }
        }
    };

    @Override
    protected void onPause() {
        try {
            // onResume skips registering when no user is present, and unregistering a receiver
            // that is not registered throws IllegalArgumentException, which the catch absorbs.
            unregisterReceiver(mMessageReceiver);
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after the state is restored so the toolbar's drawer indicator matches
        // whether the drawer is open.
        mDrawerToggle.syncState();
    }

    /**
     * Only reports the outcome with a toast. No navigation is resumed, so the user repeats the
     * action that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // The result counts as granted only when exactly one result came back and it is a
            // grant.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.showCustomToast(R.string.permissions_location_granted, this);
            } else {
                Utils.showCustomToast(R.string.permissions_not_granted, this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        if (parkingApp == null)
            parkingApp = (ParkingApp) getApplicationContext();

        // The user saved by onSaveInstanceState is put back on ParkingApp.
        parkingApp.setUser((Vehicle) inState.getSerializable("user"));
        try {
            // The address keys are written only when an address existed, so without them the
            // address is left as it is.
            String address = inState.getString("address");
            String name = inState.getString("name");
            Boolean favourite = inState.getBoolean("favourite");
            Double lat = inState.getDouble("lat");
            Double lng = inState.getDouble("lon");
            MyAddress myAddress = new MyAddress(address, lat, lng, name, favourite);
            // getDouble and getBoolean return 0.0 and false for absent keys, so the address is
            // applied only when "lat" was saved.
            if (inState.containsKey("lat"))
                parkingApp.setAddress(myAddress);
        } catch (Exception e) {
        }
        // The located flag is restored; it is false when the key is absent.
        parkingApp.setLocated(inState.getBoolean("located"));
    }

    /**
     * Checks Play services and the user on every resume. Without a user it leaves for the splash
     * screen and ends the process. Otherwise it listens for broadcasts and refreshes the header
     * and rating check.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkPlayServices(this);

        if (parkingApp == null || parkingApp.getCurrentUser() == null) {
            Intent mIntent = new Intent(ParkingApp.context, SplashActivity.class);
            startActivity(mIntent);

            try {
                finish();
                System.exit(0);
            } catch (Exception ex) {

            }
        } else {
            // The receiver listens for broadcasts whose action is "MainActivity".
            registerReceiver(mMessageReceiver, new IntentFilter("MainActivity"));
            // The drawer header is redrawn because colour, type or rating may have changed while
            // the activity was paused.
            setUserData();
            checkRating();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what onRestoreInstanceState reads back. The address is stored as separate fields
        // under "address", "name", "favourite", "lat" and "lon".
        super.onSaveInstanceState(outState);

        outState.putSerializable("user", parkingApp.getCurrentUser());

        if (parkingApp.getAddress() != null) {
            outState.putString("address", parkingApp.getAddress().getAddress());
            outState.putString("name", parkingApp.getAddress().getName());
            outState.putBoolean("favourite", parkingApp.getAddress().isFavourite());
            outState.putDouble("lat", parkingApp.getAddress().getLatLng().latitude);
            outState.putDouble("lon", parkingApp.getAddress().getLatLng().longitude);
        }
        outState.putBoolean("located", ParkingApp.isLocated());
    }

    /**
     * rating is 1 for a yes answer and 0 for a no answer.
     */
    public void sendRating(final int rating) {
        // Posts the rating answer to the server together with the token, the current ids, the
        // device MAC address from Utils and the language.
        String url = parkingApp.getHost() + "/tr/121";

        // Five type entries pair by index with the five values added below.
        final ArrayList<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(0);
        types.add(1);
        types.add(0);
        types.add(1);

        final ArrayList<Object> values = new ArrayList<>();
        values.add(parkingApp.getToken());
        // getIds is read here, before setIds below, so the request still carries the old ids.
        values.add(parkingApp.getIds());
        values.add(Utils.getMacAddress(ParkingApp.context));
        values.add(rating);
        values.add(Locale.getDefault().getLanguage());

        // Local rating state is reset before the request is sent, whatever the reply. Clearing the
        // challenge stops checkRating from prompting again.
        parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);
        parkingApp.setChallenge("");
        parkingApp.setIds(ParkingApp.DEFAULT_IDS);
        // The cleared challenge and ids are persisted at once.
        parkingApp.savePreferences();

        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

            // The menu, if shown, is told to update its search display to the reset state.
            if (fragment instanceof MenuFragment) {
                ((MenuFragment) fragment).updateMySearch();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StringRequest tcpReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A positive result means success and -1 means failure. Any other value, such as 0
                // or another negative number, is treated as a message id and looked up for a
                // warning dialog.
                int nRet = Utils.parseTransactionResultInteger(response);

                if (nRet > 0) {
                    Utils.showCustomToast(R.string.user_data_updated, getApplicationContext());
                } else if (nRet == -1) {
                    Utils.showCustomToast(R.string.user_data_not_updated, getApplicationContext());
                } else {
                    getAndShowMessage(nRet, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the same toast as a -1 reply, although local state was
                // already reset above.
                Utils.showCustomToast(R.string.user_data_not_updated, getApplicationContext());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("params", Utils.createXmlRequest(types.size(), types, values));
                return params;
            }
        };
        queue.add(tcpReq);
    }

    /**
     * Sets the toolbar title from a string resource and stores the resolved text in lastTitle for
     * onDrawerClosed.
     */
    public void setMyTitle(int id) {
        getSupportActionBar().setTitle(id);
        lastTitle = getString(id);
    }

    /**
     * Same as the resource version for a plain string.
     */
    public void setMyTitle(String title) {
        getSupportActionBar().setTitle(title);
        lastTitle = title;
    }

    /**
     * Fills the drawer header: the car icon is drawn in the user's colour using the icon index for
     * the vehicle type, with its shadow behind it, then the star rating and the nick.
     */
    public void setUserData() {
        ivColor.setImageBitmap(Utils.getImageWithMask(this, Utils.getMask(Color.parseColor(parkingApp.getCurrentUser().getColor())), parkingApp.getCarIconsColorP().getResourceId(parkingApp.getType(), -1)));
        ivShadow.setImageDrawable(getResources().getDrawable(parkingApp.getCarIconsShadowP().getResourceId(parkingApp.getType(), -1)));
        ivColor.setScaleType(ImageView.ScaleType.CENTER);

        ImageView navStar1 = (ImageView) findViewById(R.id.dh_star_1);
        ImageView navStar2 = (ImageView) findViewById(R.id.dh_star_2);
        ImageView navStar3 = (ImageView) findViewById(R.id.dh_star_3);
        ImageView navStar4 = (ImageView) findViewById(R.id.dh_star_4);
        ImageView navStar5 = (ImageView) findViewById(R.id.dh_star_5);

        // The success ratio is scaled to five stars and rounded to halves. Example: 7 successes in
        // 10 times gives 0.7 × 10 = 7, which rounds to 7, and 7 / 2 gives 3.5. Zero successes in
        // zero times gives NaN, which rounds to 0.
        double roundRating = Math.round(parkingApp.getCurrentUser().getSuccess() * 1.0 / parkingApp.getCurrentUser().getTimes() * 5 * 2) / 2.0f;

        // Only the stars named in the matching branch get a new image; the other stars keep the
        // image they already had. A value of 0 matches no branch.
        if (roundRating == 0.5) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (roundRating == 1) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (roundRating == 1.5) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (roundRating == 2) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (roundRating == 2.5) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (roundRating == 3) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (roundRating == 3.5) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (roundRating == 4) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        } else if (roundRating == 4.5) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        } else if (roundRating == 5) {
            navStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            navStar5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }

        TextView navTxtStars = (TextView) findViewById(R.id.dh_txtStars);
        // The numeric rating is shown next to the stars, for example "3.5".
        navTxtStars.setText(String.valueOf(roundRating));
        tvNick.setText(parkingApp.getCurrentUser().getNick());
    }
}
