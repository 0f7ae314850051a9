/*
 * Tests the screen that stores where the car is. Each test registers a user, opens the main screen
 * and reaches MapFragmentLocation with the location permission and GPS provider set as it needs.
 * It then feeds GPS fixes through the location manager's shadow or calls the map's long-click
 * listener directly. Results are checked in three places: the app state (ParkingApp.isLocated and
 * the current user), the map's markers, and the server's own record fetched by user token. Failure
 * paths are produced by taking the network away, pointing the app's host field elsewhere, or
 * changing the user id.
 */
package com.selronia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selronia.app.AppTestSupport;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** Job 9: storing and clearing where the car is, from a GPS fix or a long-pressed point. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The location manager whose shadow sets the GPS provider on or off and delivers simulated
     * fixes.
     */
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Kept so a test can pause and resume the main activity, as leaving and coming back would.
     */
    private ActivityController<MainActivity> opened;

    @Test
    public void fixStoresTheCarAndSecondPressClearsIt() throws Exception {
        MainActivity a = main("ann", true, true);
        a.findViewById(R.id.main_location).performClick();
        MapFragmentLocation f = screen(a);
        View fab = a.findViewById(R.id.fab_map);
        // The button stays disabled until a first fix arrives.
        assertFalse(fab.isEnabled());
        fix(40.4169, -3.7035);
        assertTrue(fab.isEnabled());

        fab.performClick();
        assertTrue(idleUntil(ParkingApp::isLocated));
        ParkingApp p = (ParkingApp) ParkingApp.context;
        // The address is the one the store answer gives for that point, and it also reaches the
        // server record.
        assertEquals("Puerta del Sol 1, 28013 Madrid, Spain", p.getCurrentUser().getAddress());
        assertEquals(ParkingApp.USER_STATE_LOCATED, p.getCurrentUser().getStateId());
        JSONObject user = user(p);
        assertEquals(40.4169, user.getDouble("Lat"), 1e-9);
        assertEquals("Puerta del Sol 1, 28013 Madrid, Spain", user.getString("Address"));
        GoogleMap map = map(f);
        assertEquals(1, map.markers.size());
        // A stored car is shown by one marker with the orange location icon.
        assertEquals(R.mipmap.ic_action_location_orange, map.markers.get(0).icon.resourceId);

        // With a car stored, the same button clears it: the state falls back to basic, the marker
        // goes and a toast confirms.
        fab.performClick();
        assertTrue(idleUntil(() -> !ParkingApp.isLocated()));
        assertEquals(ParkingApp.USER_STATE_BASIC, p.getCurrentUser().getStateId());
        assertEquals(app.getString(R.string.loc_ok_rem), ShadowToast.getTextOfLatestToast());
        assertEquals(0, map.markers.size());
        // The server record holds -200 as latitude once the car is cleared.
        assertEquals(-200, user(p).getDouble("Lat"), 0);
    }

    @Test
    public void longPressFromTheDrawerStoresThatPointAfterItsDialog() throws Exception {
        MainActivity a = main("bea", true, true);
        drawerItem(a, ParkingApp.NAVMENU_LOCATION);
        MapFragmentLocation f = screen(a);

        // Calling the listener directly stands in for a long press at that point, which opens a
        // confirmation dialog before anything is stored.
        map(f).onMapLongClickListener.onMapLongClick(new LatLng(40.4155, -3.7074));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.new_location), d.getTitleView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(idleUntil(ParkingApp::isLocated));
        JSONObject user = user((ParkingApp) ParkingApp.context);
        assertEquals(40.4155, user.getDouble("Lat"), 1e-9);
        assertEquals("Plaza Mayor 3, 28012 Madrid, Spain", user.getString("Address"));
        // Compared exactly, since the marker is placed at the picked LatLng itself.
        assertEquals(40.4155, map(f).markers.get(0).getPosition().latitude, 0);
    }

    @Test
    public void noPermissionAsksAndGpsOffPrompts() throws Exception {
        MainActivity a = main("cid", false, false);
        a.findViewById(R.id.main_location).performClick();
        // Without the permission, the first press only asks for it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.main_location).performClick();
        // Idled so the dialog shown after the second press exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.enable_gps), d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the GPS dialog opens the system location settings, and the map screen is not
        // opened.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragmentLocation);
    }

    @Test
    public void anAnswerOtherThanStoredOrClearedShowsLocKo() throws Exception {
        MainActivity a = main("dan", true, true);
        a.findViewById(R.id.main_location).performClick();
        screen(a);
        fix(40.4179, -3.7143);
        // A user id that the server does not know (as after the server lost its data)
        ((ParkingApp) ParkingApp.context).getCurrentUser().setUserId(999);
        // The store is sent with the unknown id, and its answer is neither stored nor cleared.
        a.findViewById(R.id.fab_map).performClick();
        assertTrue(idleUntil(() -> app.getString(R.string.loc_ko).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ParkingApp.isLocated());
    }

    @Test
    public void afterLeavingOrAPickNotStoredTheButtonStoresTheLatestFix() throws Exception {
        MainActivity a = main("eve", true, true);
        a.findViewById(R.id.main_location).performClick();
        // Left and back before the map is ready
        a.getSupportFragmentManager().executePendingTransactions();
        // Pausing and resuming before the map is ready must not stop the screen from receiving
        // fixes.
        opened.pause().resume();
        MapFragmentLocation f = screen(a);
        fix(40.4169, -3.7035);

        // A point confirmed while offline is not kept for the button
        map(f).onMapLongClickListener.onMapLongClick(new LatLng(40.4179, -3.7143));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself offline while the pick is confirmed; the
        // saved network is restored right after.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(cm).setActiveNetworkInfo(online);

        // Nor is one whose store fails (the server can't be reached)
        ParkingApp p = (ParkingApp) ParkingApp.context;
        String host = ReflectionHelpers.getField(p, "host");
        ReflectionHelpers.setField(p, "host", "http://127.0.0.1:1");
        map(f).onMapLongClickListener.onMapLongClick(new LatLng(40.4179, -3.7143));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(idleUntil(() -> app.getString(R.string.no_updated).equals(ShadowToast.getTextOfLatestToast())));
        ReflectionHelpers.setField(p, "host", host);

        // Left and back after the first fix: the screen still follows the device
        opened.pause().resume();
        fix(40.4155, -3.7074);
        // The press must store the last fix (40.4155, -3.7074), not either long-pressed point
        // (40.4179, -3.7143).
        a.findViewById(R.id.fab_map).performClick();
        assertTrue(idleUntil(ParkingApp::isLocated));
        JSONObject user = user(p);
        assertEquals(40.4155, user.getDouble("Lat"), 1e-9);
        assertEquals("Plaza Mayor 3, 28012 Madrid, Spain", user.getString("Address"));
    }

    /** A registered user whose app has loaded it: Splash, then the main screen with its menu. */
    private MainActivity main(String nick, boolean permission, boolean gps) throws Exception {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        opened = openMain(register(nick, "#FF0000", 1).split("@")[0]);
        return opened.get();
    }

    private MapFragmentLocation screen(MainActivity a) {
        assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragmentLocation));
        MapFragmentLocation f = (MapFragmentLocation) a.getSupportFragmentManager().findFragmentById(R.id.container);
        // A set long-click listener is the sign that the fragment's map is ready.
        assertTrue(idleUntil(() -> map(f).onMapLongClickListener != null));
        return f;
    }

    private GoogleMap map(MapFragmentLocation f) {
        return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.locationmap)).map;
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // Both wall time and elapsed-realtime are set so the fix carries a current timestamp on
        // either clock. The looper is idled so the app's listeners have handled the fix when this
        // returns.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject user(ParkingApp p) throws Exception {
        // Reads the server's record for the user's token and returns the first entry of its
        // Vehicle array, which holds Lat and Address.
        return new JSONObject(get("/user/" + p.getToken())).getJSONArray("Vehicle").getJSONObject(0);
    }
}
