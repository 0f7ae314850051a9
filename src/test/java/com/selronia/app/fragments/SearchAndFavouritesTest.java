/*
 * Drives the main screen under Robolectric to check searching for parking spots by typed address,
 * by the device's position and from saved addresses, sending requests for the spots found,
 * filtering results, and starring favourite addresses. Each test first seeds server data with
 * offerSpot and the registration helpers, or local rows through db(). It then opens MainActivity
 * with openMainWithGps, reaches the search screen with openSearch, and polls with idleUntil until
 * the shown fragment and the map's markers reach the expected state. The static opened controller
 * keeps the activity last opened so a test can pause, resume or destroy it midway.
 */
package com.selronia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selronia.app.AppTestSupport;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.model.MyAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 11 (searching for a spot, sending a request) and 12 (favourite addresses). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchAndFavouritesTest.DeviceGeocoder.class)
public class SearchAndFavouritesTest extends AppTestSupport {

    /**
     * The device's geocoder finds nothing, so the app asks the web geocoder. (Robolectric's own
     * Geocoder waits 60 s in getFromLocationName for a location service that never answers.)
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Answers every forward lookup at once with an empty list, whatever name and maximum are
         * passed, so no address is ever found on the device.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return new ArrayList<>();
        }

        /**
         * Reverse lookups likewise return nothing, so the address text checked in
         * starAtCurrentFixReverseGeocodesFirst cannot come from the device geocoder.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return new ArrayList<>();
        }
    }

    /**
     * Only the activity opened last is kept; each openMainWithGps call overwrites it, and tests
     * use it to pause, resume or destroy that activity.
     */
    private static ActivityController<MainActivity> opened;

    /**
     * A new handler is built on each call over the application context, so tests can seed rows
     * before the activity opens and read what the app stored after it acts.
     */
    private static DatabaseHandler db() {
        return new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** Opens the main screen as that user, with the location permission granted and the GPS on. */
    private static MainActivity openMainWithGps(String token) throws Exception {
        // Permission and GPS provider are set on the shadows before openMain, so both are already
        // in place when the activity starts.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        opened = openMain(token);
        return opened.get();
    }

    /**
     * Keeps the part of register's answer before the first "@"; for example "abc@xyz" yields
     * "abc".
     */
    private static String token(String nick) throws Exception {
        return register(nick, "#3366FF", 0).split("@")[0];
    }

    private static JSONObject user(String token) throws Exception {
        // Fetches the user's record from the server and returns the first entry of its "Vehicle"
        // array, where tests read UserId and VehicleId.
        return new JSONObject(get("/user/" + token)).getJSONArray("Vehicle").getJSONObject(0);
    }

    /** Another user parks at the point and offers the spot from the given minutes on. */
    private static String offerSpot(String nick, double lat, double lon, int minutes) throws Exception {
        // A fresh user is registered for each offer, so every spot has its own owner and name
        // shown on the marker dialog and in the list.
        String token = token(nick);
        tr(103, user(token).getInt("UserId"), lat, lon, "Street%20of%20" + nick, date(0));
        // The offer's challenge time is now plus the given minutes, posted with now as its date;
        // for example minutes 60 at 10:15 posts a challenge of 11:15.
        post("/ochallenge", "token", token, "challenge", date(minutes), "date", date(0));
        return token;
    }

    /**
     * Calendar.add rolls over hours, days and months, so 24 * 60 + 30 minutes gives the next day
     * half an hour later. The month is made 1-based, day and month are unpadded and the time is
     * zero-padded, so the 5th of the third month at 9:07 yields "5-3-", the year, then "_09:07".
     */
    private static String date(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c.get(Calendar.DATE) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + "_"
                + String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Null until a fragment has been placed in the container, which the instanceof checks in the
     * wait conditions handle.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The map sits in a SupportMapFragment nested in the shown fragment's child manager. Callers
     * test instanceof MapFragment first with && so this cast and lookup only run once the map
     * screen is shown.
     */
    private static GoogleMap map(MainActivity main) {
        return ((SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.locationmap)).map;
    }

    private static SearchFragment openSearch(MainActivity main) {
        // The search screen is reached through the options menu item rather than a direct fragment
        // transaction, so the activity's own handling is exercised.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // Fails the test if the search fragment never replaces the current one within idleUntil's
        // wait.
        assertTrue(idleUntil(() -> shown(main) instanceof SearchFragment));
        return (SearchFragment) shown(main);
    }

    /**
     * Only sets the text; savedAddressesFilterDeleteAndOpenMapWithoutSpots relies on the
     * saved-address list reacting to the change alone, with no button pressed.
     */
    private static EditText field(SearchFragment search, String text) {
        EditText field = search.getView().findViewById(R.id.edt_search);
        field.setText(text);
        return field;
    }

    /**
     * Leaves waiting for the result to the caller, since success, not-found and spot cases each
     * wait for something different.
     */
    private static void geocode(MainActivity main, String text) {
        SearchFragment search = openSearch(main);
        field(search, text);
        search.getView().findViewById(R.id.btn_search).performClick();
    }

    /** The search screen's current-position button; the map waits for the first location fix. */
    private static void searchAtPosition(MainActivity main) {
        // A non-null marker click listener is taken as the sign that the map screen is ready to
        // show a search.
        openSearch(main).getView().findViewById(R.id.fs_btn_search).performClick();
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment && map(main).onMarkerClickListener != null));
    }

    /** The device's location fix, which starts the search. */
    private static void fix(MainActivity main, double lat, double lon) {
        // The fix is delivered through the shadow LocationManager as the GPS provider enabled in
        // openMainWithGps; the wait ends once at least one marker is on the map.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertTrue(idleUntil(() -> !map(main).markers.isEmpty()));
    }

    /**
     * RecyclerView creates no child rows until it is measured and laid out, so without this pass
     * getChildAt returns null. The fixed 1000 x 3000 px box is tall enough for every row these
     * tests check.
     */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static MaterialDialog menuDialog(MainActivity main, int id) {
        // The item goes through onMenuItemSelected with the options-panel feature, the route a
        // real menu tap takes.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        return dialog();
    }

    /**
     * Returns whatever dialog was shown last, which is an older one if the action opened none; a
     * ClassCastException follows if that dialog is not a MaterialDialog.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(MaterialDialog d, int index) {
        // The row view is built from the adapter and clicked at its own index, so the dialog's
        // list-item callback receives that position; index 4 of the gap list is 60 minutes in
        // filterAndDragSearchAgain.
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
    }

    private static boolean toastIs(MainActivity main, int text) {
        // False when no toast has been shown, since equals(null) is false.
        return main.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private static int star(View row) {
        // Yields the resource id the star drawable was created from, which tests compare against
        // mipmap ids.
        return shadowOf(((ImageView) row.findViewById(R.id.lrr_star_1)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void searchByAddressShowsSpotsAndSendsRequests() throws Exception {
        // The spot lies next to the searched place, so two markers means the searched point plus
        // that one spot, with the spot at index 1.
        offerSpot("sol", 40.4171, -3.7033, 60);
        MainActivity main = openMainWithGps(token("seeker"));
        geocode(main, "Puerta del Sol");
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment && map(main).markers.size() == 2));
        // One stored row shows the searched address was saved locally.
        assertEquals(1, db().read("Puerta del Sol", 30).size());
        map(main).onMarkerClickListener.onMarkerClick(map(main).markers.get(1));
        assertEquals("sol", text(dialog().getCustomView(), R.id.miw_txt_name));
        assertEquals("Street of sol", text(dialog().getCustomView(), R.id.miw_txt_address));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(idleUntil(() -> toastIs(main, R.string.request_ok)));
        // The map button toggles to the list view: the map is hidden and the list shows one row
        // for the single spot.
        shown(main).getView().findViewById(R.id.fab_map).performClick();
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.locationmap).getVisibility());
        RecyclerView list = laidOut(shown(main).getView(), R.id.search_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // A second request for the same spot is refused as repeated (-11)
        list.getChildAt(0).findViewById(R.id.lrr_btn_dismiss).performClick();
        assertTrue(idleUntil(() -> toastIs(main, R.string.request_repeated)));
    }

    @Test
    public void savedAddressesFilterDeleteAndOpenMapWithoutSpots() throws Exception {
        // Nine addresses are stored in total, eight "Calle n" rows and one plaza, yet the list
        // first shows 7.
        for (int i = 0; i < 8; i++) {
            db().create(new MyAddress("Calle " + i, 40.61, -3.70, "", false));
        }
        db().create(new MyAddress("Plaza Mayor 3", 40.6155, -3.7074, "", false));
        ((ParkingApp) RuntimeEnvironment.getApplication()).setSearchview("list");
        MainActivity main = openMainWithGps(token("lister"));
        SearchFragment search = openSearch(main);
        assertEquals(7, laidOut(search.getView(), R.id.list_results).getAdapter().getItemCount());
        // Lower-case "calle 7" matching "Calle 7" shows the filter ignores case.
        field(search, "calle 7");
        RecyclerView list = laidOut(search.getView(), R.id.list_results);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // The row is gone from the database at once, with no confirmation step.
        assertEquals(0, db().read("Calle 7", 30).size());
        field(search, "mayor");
        list = laidOut(search.getView(), R.id.list_results);
        assertEquals("Plaza Mayor 3", text(list.getChildAt(0), R.id.txt_address));
        // Tapping a saved address with no spots nearby gives one marker at that address, plus the
        // no-results notice and the list instead of the map.
        list.getChildAt(0).performClick();
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment && map(main).markers.size() == 1));
        assertEquals(40.6155, map(main).markers.get(0).getPosition().latitude, 1e-9);
        View view = shown(main).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.map_no_search).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.search_list).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.locationmap).getVisibility());
    }

    @Test
    public void deleteTappedTwiceRemovesOnlyThatAddress() throws Exception {
        db().create(new MyAddress("Calle Alcala 1", 40.42, -3.70, "", false));
        db().create(new MyAddress("Calle Atocha 2", 40.41, -3.70, "", false));
        MainActivity main = openMainWithGps(token("twice"));
        // Row 0 is "Calle Atocha 2", the address created second, as the remaining row proves, so
        // the list shows newer rows first.
        View delete = laidOut(openSearch(main).getView(), R.id.list_results).getChildAt(0).findViewById(R.id.btn_delete);
        delete.performClick();
        // The second click on the same button must not delete the next row that moves into its
        // place.
        delete.performClick(); // again, while the row is being removed
        List<MyAddress> left = db().read("", 30);
        assertEquals(1, left.size());
        assertEquals("Calle Alcala 1", left.get(0).getAddress());
    }

    @Test
    public void currentPositionSearchesAtFirstFix() throws Exception {
        // The spot is offered about 0.0001° from where the fix will land.
        offerSpot("near", 40.4300, -3.7100, 30);
        MainActivity main = openMainWithGps(token("here"));
        searchAtPosition(main);
        fix(main, 40.4301, -3.7101);
        assertTrue(idleUntil(() -> map(main).markers.size() == 2));
        // Marker 0 sits at the device's fix and marker 1 at the spot.
        assertEquals(40.4301, map(main).markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void leavingBeforeTheFirstFixSearchesAtTheFixOnReturn() throws Exception {
        offerSpot("back", 40.4400, -3.7200, 30);
        MainActivity main = openMainWithGps(token("returner"));
        searchAtPosition(main);
        // Pausing and resuming before any fix must not lose the pending position search.
        opened.pause().resume();
        fix(main, 40.4401, -3.7201);
        assertTrue(idleUntil(() -> map(main).markers.size() == 2));
    }

    @Test
    public void geocodingAnsweredAfterTheScreenIsGoneStillSavesTheAddress() throws Exception {
        // settled is read before and after the activity is destroyed; the address must still be
        // stored afterwards.
        MainActivity main = openMainWithGps(token("leaver"));
        geocode(main, "Puerta del Sol");
        // The device geocoder found nothing and the web geocoder has been asked
        assertTrue(idleUntil(() -> !settled(main)));
        // The activity is fully destroyed while the web geocoder's answer is still pending.
        opened.pause().stop().destroy();
        assertTrue(idleUntil(() -> settled(main)));
        assertEquals(1, db().read("Puerta del Sol", 30).size());
    }

    @Test
    public void listRowReusedForALowerRatedSpotShowsOnlyItsStars() throws Exception {
        // The owner is requested, accepted and then offers again, so this spot carries a rating
        // while "unrated" comes from a fresh user.
        String owner = offerSpot("rated", 40.5001, -3.7001, 30);
        String seeker = token("rater");
        post("/vehiclerequest", "token", seeker, "vehicle", user(owner).getString("VehicleId"), "date", date(0));
        post("/vehicleaccept", "token", owner, "idb", user(seeker).getString("UserId"));
        tr(121, seeker, user(owner).getInt("UserId"), "dev", 1, "en");
        post("/ochallenge", "token", owner, "challenge", date(30), "date", date(0));
        offerSpot("unrated", 40.5002, -3.7002, 30);
        MainActivity main = openMainWithGps(token("viewer"));
        searchAtPosition(main);
        // One point near both spots; three markers means the device's position plus both spots.
        fix(main, 40.5, -3.70);
        assertTrue(idleUntil(() -> map(main).markers.size() == 3));
        shown(main).getView().findViewById(R.id.fab_map).performClick();
        RecyclerView list = laidOut(shown(main).getView(), R.id.search_list);
        View row = list.getChildAt(0);
        // Row 0 shows the rated spot's yellow star.
        assertEquals(R.mipmap.ic_action_star_10_yellow, star(row));
        // Rebinding row 0's holder to position 1 checks that the stars from the first binding do
        // not remain when the row is reused.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1); // as scrolling reuses it
        assertEquals("unrated", text(row, R.id.lrr_txt_name));
        assertEquals(R.mipmap.ic_action_star_0_grey, star(row));
    }

    @Test
    public void filterAndDragSearchAgain() throws Exception {
        // "soon" and "tomorrow" lie beside the saved address; "far" lies about 0.1° farther north
        // and is not among the first three markers.
        offerSpot("soon", 40.8001, -3.7001, 60);
        offerSpot("tomorrow", 40.8002, -3.7002, 24 * 60 + 30);
        offerSpot("far", 40.9001, -3.7001, 24 * 60 + 30);
        db().create(new MyAddress("North 1", 40.80, -3.70, "", false));
        MainActivity main = openMainWithGps(token("filterer"));
        laidOut(openSearch(main).getView(), R.id.list_results).getChildAt(0).performClick();
        // Three markers are the saved address plus "soon" and "tomorrow".
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment && map(main).markers.size() == 3));
        MapFragment mapFragment = (MapFragment) shown(main);
        MaterialDialog filter = menuDialog(main, R.id.action_filter);
        filter.getCustomView().findViewById(R.id.df_btn_date).performClick();
        // The wait's result is not asserted; the cast below fails if the picker never appears.
        idleUntil(() -> mapFragment.getChildFragmentManager().findFragmentByTag("datePicker") != null);
        Calendar c = Calendar.getInstance();
        // onDateSet takes a zero-based month, which Calendar.MONTH already gives, and the date is
        // moved to tomorrow.
        c.add(Calendar.DATE, 1);
        ((MapFragment.DatePickerFragment) mapFragment.getChildFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        filter.getCustomView().findViewById(R.id.df_btn_gap).performClick();
        pick(dialog(), 4); // 60 minutes
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        // With tomorrow's date and a 60-minute gap, only "tomorrow" remains beside the user's own
        // marker.
        assertTrue(idleUntil(() -> map(main).markers.size() == 2));
        assertEquals(40.8002, map(main).markers.get(1).getPosition().latitude, 1e-9);
        Marker me = map(main).markers.get(0);
        // Dragging the user's marker north and ending the drag starts a new search there, which
        // finds "far" at 40.9001.
        me.setPosition(new LatLng(40.90, -3.70));
        map(main).onMarkerDragListener.onMarkerDragEnd(me);
        assertTrue(idleUntil(() -> map(main).markers.size() == 2 && map(main).markers.get(1).getPosition().latitude == 40.9001));
    }

    @Test
    public void searchMenuSavesGapAndRadius() throws Exception {
        MainActivity main = openMainWithGps(token("settler"));
        openSearch(main);
        // Picking indices 3 and 4 stores a gap of 30 and a radius of 5000, as the assertions below
        // require.
        pick(menuDialog(main, R.id.action_time_gap), 3);
        pick(menuDialog(main, R.id.action_radius), 4);
        ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
        assertEquals(30, app.getGap());
        assertEquals(5000, app.getRadius());
    }

    @Test
    public void searchErrors() throws Exception {
        // This owner accepts the seeker's request below, so the seeker already has an accepted
        // spot when searching.
        String owner = offerSpot("taken", 41.0, -3.0, 60);
        offerSpot("retiro", 40.4154, -3.6846, 60);
        String seeker = token("accepted");
        post("/vehiclerequest", "token", seeker, "vehicle", user(owner).getString("VehicleId"), "date", date(0));
        post("/vehicleaccept", "token", owner, "idb", user(seeker).getString("UserId"));
        MainActivity main = openMainWithGps(seeker);
        // The keyboard's search action is used here instead of the button; "Atlantis" must end in
        // the not-found toast.
        field(openSearch(main), "Atlantis").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(idleUntil(() -> toastIs(main, R.string.not_found)));
        geocode(main, "Retiro");
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment && map(main).markers.size() == 2));
        map(main).onMarkerClickListener.onMarkerClick(map(main).markers.get(1));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Requesting another spot while one is already accepted shows an explanation dialog
        // instead of a toast.
        assertEquals(main.getString(R.string.request_already_accepted), dialog().getContentView().getText().toString());
        MaterialDialog filter = menuDialog(main, R.id.action_filter);
        // Confirming the filter with its default time gives the bad-search dialog while the filter
        // dialog stays open.
        filter.getActionButton(DialogAction.POSITIVE).performClick(); // now, not later
        assertEquals(main.getString(R.string.bad_search), dialog().getContentView().getText().toString());
        assertTrue(filter.isShowing());
    }

    @Test
    public void starNamesAndUnstarsAddressStoredOnceWhateverItsCase() throws Exception {
        db().create(new MyAddress("Home 1", 40.0, -3.0, "Home", true));
        // The stored lower-case "plaza mayor" is matched by the search for "Plaza Mayor", so no
        // second row is added and the count stays at 2.
        db().create(new MyAddress("plaza mayor", 40.4155, -3.7074, "", false));
        MainActivity main = openMainWithGps(token("starrer"));
        geocode(main, "Plaza Mayor");
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment));
        assertEquals(2, db().read("", 30).size());
        MaterialDialog name = menuDialog(main, R.id.action_starred);
        // "HOME" clashes with the existing favourite name "Home", so names are compared without
        // case.
        name.getInputEditText().setText("HOME");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(toastIs(main, R.string.name_used));
        name = menuDialog(main, R.id.action_starred);
        name.getInputEditText().setText("Market");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(toastIs(main, R.string.fav_added));
        // A limit of -1 returns the favourites; the newly named one comes first.
        List<MyAddress> favourites = db().read("", -1);
        assertEquals(2, favourites.size());
        assertEquals("Market", favourites.get(0).getName());
        // A third starring of the same address removes the favourite, leaving only "Home".
        menuDialog(main, R.id.action_starred);
        assertTrue(toastIs(main, R.string.fav_removed));
        assertEquals(1, db().read("", -1).size());
    }

    @Test
    public void starAtCurrentFixReverseGeocodesFirst() throws Exception {
        MainActivity main = openMainWithGps(token("fixer"));
        searchAtPosition(main);
        fix(main, 40.4203, -3.7057);
        menuDialog(main, R.id.action_starred);
        // The favourite dialog's address field appears only once the reverse lookup has answered,
        // hence the wait.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.fav_text_address) != null));
        assertEquals("Gran Vía 28, 28013 Madrid, Spain", text(dialog().getCustomView(), R.id.fav_text_address));
        ((EditText) dialog().findViewById(R.id.fav_text_name)).setText("Work");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(toastIs(main, R.string.fav_added));
        List<MyAddress> favourites = db().read("", -1);
        assertEquals("Work", favourites.get(0).getName());
        // The favourite is stored at the fix's own coordinates.
        assertEquals(40.4203, favourites.get(0).getLatLng().latitude, 1e-9);
    }

    @Test
    public void drawerListsFavouritesAndOpensMap() throws Exception {
        MainActivity main = openMainWithGps(token("drawer"));
        // The favourite is created after the activity has opened, so the drawer must read it when
        // opened rather than at startup.
        db().create(new MyAddress("Plaza de Chueca 4", 40.4229, -3.6975, "Gym", true));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        idleUntil(() -> true);
        ExpandableListView list = main.findViewById(R.id.left_drawer);
        list.expandGroup(ParkingApp.NAVMENU_FAVOURITES);
        // The child's packed position is turned into the flat list position that getView and
        // performItemClick expect.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(ParkingApp.NAVMENU_FAVOURITES, 0));
        View row = list.getAdapter().getView(flat, null, list);
        assertEquals("Gym", text(row, R.id.lblListItem));
        // Clicking the row and closing the drawer must open the map with a marker at the
        // favourite's latitude.
        list.performItemClick(row, flat, 0);
        drawer.closeDrawer(Gravity.START, false);
        assertTrue(idleUntil(() -> shown(main) instanceof MapFragment && !map(main).markers.isEmpty()));
        assertEquals(40.4229, map(main).markers.get(0).getPosition().latitude, 1e-9);
    }
}
