/*
 * Robolectric tests that drive MainActivity as a user would, against the replacement server that
 * AppTestSupport starts for the class. Each test registers fresh users on the server through
 * user(), may give them a stored car location with locate() or an accepted hand-over with
 * handOver(), and then opens the app with open(). Views are driven through click, drawerItem, tap
 * and pick, which idle the main looper afterwards. Assertions that depend on Volley answers wait
 * through idleUntil, and toast() does the same for toasts. The opened field keeps the latest
 * controller so a test can destroy the screen while a call is still in flight.
 */
package com.selronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.fragments.EventFragment;
import com.selronia.app.fragments.HelpPagerFragment;
import com.selronia.app.fragments.MapFragment;
import com.selronia.app.fragments.MapFragmentLocation;
import com.selronia.app.fragments.MenuFragment;
import com.selronia.app.fragments.RequestPagerFragment;
import com.selronia.app.fragments.SettingsFragment;
import com.selronia.app.fragments.ShareFragment;
import com.selronia.app.model.MyAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.selronia.server.ReplacementServer;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;


/** Main screen and drawer, event list, settings and rating, run as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    /**
     * A past date in the same form as the far-future one used in the rating test, so the app
     * treats a challenge at this time as already over.
     */
    private static final String PAST = "1-1-2020_10:00";
    /**
     * Tests write codes, token and settings straight onto the running application object before
     * and after opening screens.
     */
    private final ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
    /**
     * Set on every open(), so it always refers to the most recently opened main screen.
     */
    private ActivityController<MainActivity> opened;

    /** A registered user: token, activation code, install code, user id. */
    private static String[] user(String nick) throws Exception {
        // register answers "token@activation@install"; the token is then used to read the user's
        // first vehicle, whose UserId is the user's id.
        String codes = register(nick, "#3366FF", 2);
        String id = new JSONObject(get("/user/" + codes.split("@")[0])).getJSONArray("Vehicle").getJSONObject(0).getString("UserId");
        // Appending the id and splitting gives four parts, e.g. "t@a@i" + "@42" becomes
        // {"t","a","i","42"}. Index 3 is the id, and the indexes only line up while none of the
        // codes contains '@'.
        return (codes + "@" + id).split("@");
    }

    private static void locate(String[] u) throws Exception {
        // The id is boxed as an Integer so tr sends it with type 0; the coordinates and the
        // already plus-encoded street are sent with type 1, and the event list later shows the
        // street as "Gran Via 1".
        tr(103, Integer.valueOf(u[3]), 40.42, -3.70, "Gran+Via+1", PAST);
    }

    /** An owner who offered the spot for PAST and accepted the searcher's request. */
    private static String[] handOver(String[] searcher, String nick) throws Exception {
        String[] owner = user(nick);
        // The owner's car must be located before the spot is offered for PAST.
        locate(owner);
        post("/ochallenge", "token", owner[0], "challenge", PAST, "date", PAST);
        // The requested vehicle id is 1000 plus the owner's user id, e.g. owner id 7 gives "1007".
        post("/vehiclerequest", "token", searcher[0], "vehicle", String.valueOf(1000 + Integer.parseInt(owner[3])), "date", PAST);
        // The accept names the searcher by user id, which completes the hand-over that the rating
        // and vehicle-change tests depend on.
        post("/vehicleaccept", "token", owner[0], "idb", searcher[3]);
        return owner;
    }

    /** Stores the user's codes as the register screen does and starts the app from the launcher. */
    private MainActivity open(String[] u) throws Exception {
        // Both codes are set before openMain, which saves the preferences and then starts the
        // splash screen with the token.
        app.setActivationCode(u[1]);
        app.setInstallCode(u[2]);
        opened = openMain(u[0]);
        return opened.get();
    }

    private static Fragment container(MainActivity main) {
        // The fragment in the main container is the screen currently shown, so the tests identify
        // screens by its class.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling runs the fragment transaction the click posted, so the caller can check
        // container() right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void backToMenu(MainActivity main) {
        main.onBackPressed();
        // Waits up to ten seconds for the menu to be back in the container.
        assertTrue(idleUntil(() -> container(main) instanceof MenuFragment));
    }

    /** The shown dialog with this text, or null. */
    private static MaterialDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that have since been dismissed, so only those
            // still showing count. The cast means every dialog shown during a test must be a
            // MaterialDialog.
            if (d.isShowing() && ((MaterialDialog) d).getContentView().getText().toString().equals(text)) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    private static void toast(int res) {
        // Toasts here follow server answers, so this waits up to ten seconds for the latest toast
        // to carry the resource's text.
        assertTrue(idleUntil(() -> RuntimeEnvironment.getApplication().getString(res).equals(ShadowToast.getTextOfLatestToast())));
    }

    private SettingsFragment settings(MainActivity main) {
        // The device's notification sound, which the ringtone setting names and plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Settings are reached through the drawer entry, the same way a user would open them.
        drawerItem(main, ParkingApp.NAVMENU_SETTINGS);
        return (SettingsFragment) container(main);
    }

    private static void tap(SettingsFragment f, String key) {
        // The preference screen's rows sit in the standard android list. Category rows are not
        // Preferences, hence the instanceof check before the keys are compared.
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The key is used as the message, so a missing preference names itself in the failure.
        throw new AssertionError(key);
    }

    /** Taps row i of the list of the latest dialog. */
    private static MaterialDialog pick(int i) {
        // The list dialog that tap just opened is the latest one created.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView l = d.getListView();
        // A row view built by the adapter is passed to the click instead of null.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so callers can press its action buttons after the pick.
        return d;
    }

    // Job 8

    @Test
    public void menuButtonsOpenTheirScreensAndBackReturnsToTheMenu() throws Exception {
        // Location permission and an enabled GPS provider are set before the app opens, so the
        // location button can open its map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] ann = user("ann");
        locate(ann);
        MainActivity main = open(ann);
        click(main, R.id.main_location);
        assertTrue(container(main) instanceof MapFragmentLocation);
        backToMenu(main);
        click(main, R.id.main_share);
        assertTrue(container(main) instanceof ShareFragment);
        backToMenu(main);
        click(main, R.id.main_requests);
        assertTrue(container(main) instanceof RequestPagerFragment);
        assertEquals(main.getString(R.string.requests), main.getSupportActionBar().getTitle());
        // After the first wait the second one only checks that the search list loads too.
        assertTrue(idleUntil(() -> settled(main))); // the lists have loaded, as a person sees them
        backToMenu(main);
        click(main, R.id.main_mysearch);
        assertTrue(container(main) instanceof RequestPagerFragment);
        assertTrue(idleUntil(() -> settled(main)));
        backToMenu(main);
    }

    /**
     * Drawer rows by flat position: 8 opens help, 6 sends an invitation, and the favourites group
     * expands to list stored addresses.
     */
    @Test
    public void drawerOpensSectionsFavouritesInviteAndHelp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The favourite is written to the local database before the activity starts, so the drawer
        // loads it as its only child.
        new DatabaseHandler(app).create(new MyAddress("Calle Mayor 5, Madrid", 40.415, -3.707, "Work", true));
        String[] bob = user("bob");
        locate(bob);
        MainActivity main = open(bob);
        DrawerLayout dl = main.findViewById(R.id.drawer_layout);
        dl.openDrawer(Gravity.START);
        settleDrawer(dl);
        ExpandableListView list = main.findViewById(R.id.left_drawer);
        ImageView location = list.getChildAt(ParkingApp.NAVMENU_LOCATION).findViewById(R.id.explist_icon);
        // Bob's car was located before opening, and the location row shows the orange icon.
        assertEquals(R.mipmap.ic_action_location_2_orange, shadowOf(location.getDrawable()).getCreatedFromResId());

        drawerItem(main, 8);
        assertTrue(container(main) instanceof HelpPagerFragment);
        assertEquals("Help", main.getSupportActionBar().getTitle());
        ImageView first = container(main).getView().findViewById(R.id.indicator_1);
        assertEquals(R.mipmap.ic_pageindicator_current, shadowOf(first.getDrawable()).getCreatedFromResId());
        TextView page = container(main).getView().findViewById(R.id.help_text2);
        assertEquals(main.getString(R.string.help_wellcome2), page.getText().toString());

        drawerItem(main, 6);
        // Inviting starts a chooser over a share intent whose text ends with the user's activation
        // code, and the help screen stays in the container.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_with) + " " + bob[1], share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(container(main) instanceof HelpPagerFragment);

        drawerItem(main, ParkingApp.NAVMENU_FAVOURITES);
        assertTrue(list.isGroupExpanded(ParkingApp.NAVMENU_FAVOURITES));
        assertEquals("Work", ((MyAddress) list.getExpandableListAdapter().getChild(ParkingApp.NAVMENU_FAVOURITES, 0)).getName());
        // With the favourites group expanded, the flat position right after it is its first child,
        // "Work".
        list.performItemClick(null, ParkingApp.NAVMENU_FAVOURITES + 1, 0);
        settleDrawer(dl);
        assertTrue(container(main) instanceof MapFragment);
        assertEquals("Work", app.getAddress().getName());
    }

    /**
     * A user without a located car gets the "not located" dialog from both the menu button and the
     * drawer entry and stays on the menu. Back must be pressed twice within two seconds to exit,
     * and back with no network shows a dialog instead of leaving.
     */
    @Test
    public void shareNeedsALocatedCarAndBackRules() throws Exception {
        MainActivity main = open(user("cid"));
        click(main, R.id.main_share);
        assertTrue(dialog(main.getString(R.string.vehicle_not_located)) != null);
        // Clearing the dialog record makes the next lookup match only the dialog shown by the
        // drawer entry.
        ShadowDialog.reset();
        drawerItem(main, ParkingApp.NAVMENU_SHARE);
        assertTrue(dialog(main.getString(R.string.vehicle_not_located)) != null);
        assertTrue(container(main) instanceof MenuFragment);

        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the menu measures the two seconds on the wall clock
        // The earlier press is now too old, so this counts as a fresh first press and the activity
        // keeps running.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        MainActivity other = open(user("dee"));
        click(other, R.id.main_requests);
        // A null active network makes the app treat the connection as unavailable.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        other.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The text is read through main, which shares resources with other.
        assertTrue(dialog(main.getString(R.string.conn_not_available)) != null);
        assertTrue(container(other) instanceof RequestPagerFragment);
    }

    // Job 16

    private static RecyclerView events(MainActivity main) {
        return container(main).getView().findViewById(R.id.ef_event_list);
    }

    private static void pull(MainActivity main) {
        // Robolectric cannot perform the swipe, so the layout's private refresh listener is
        // fetched and called directly. Unlike a real pull, this does not set the spinner to
        // refreshing.
        SwipeRefreshLayout srl = container(main).getView().findViewById(R.id.ef_swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
    }

    @Test
    public void eventListShowsTheActionsAndPullRefreshes() throws Exception {
        String[] eve = user("eve");
        MainActivity main = open(eve);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_event_list));
        assertTrue(idleUntil(() -> container(main) instanceof EventFragment && events(main).getAdapter() != null));
        assertEquals(main.getString(R.string.event_list), main.getSupportActionBar().getTitle());
        // A newly registered user has exactly one event.
        assertEquals(1, events(main).getAdapter().getItemCount());
        locate(eve);
        pull(main);
        // Locating the car adds a second event that a refresh picks up, and it is shown in the
        // first row.
        assertTrue(idleUntil(() -> events(main).getAdapter().getItemCount() == 2));
        View row = events(main).getChildAt(0);
        assertEquals("Car location stored: Gran Via 1", ((TextView) row.findViewById(R.id.el_text)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.el_date)).getText().toString().isEmpty());
    }

    @Test
    public void aRefreshThatFailsStopsTheSpinner() throws Exception {
        MainActivity main = open(user("ivo"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_event_list));
        assertTrue(idleUntil(() -> container(main) instanceof EventFragment && events(main).getAdapter() != null));
        SwipeRefreshLayout srl = container(main).getView().findViewById(R.id.ef_swipe_container);
        // Stopping the server makes the refresh call fail. The finally block restarts it so the
        // class's remaining tests still reach a server.
        ReplacementServer.stop();
        try {
            srl.setRefreshing(true); // as the pull gesture does before it calls the listener
            pull(main);
            // The spinner must go off even though the call failed.
            assertTrue(idleUntil(() -> !srl.isRefreshing()));
        } finally {
            ReplacementServer.start(0);
        }
    }

    /**
     * The server sends no events for the token "expired", so the screen shows the "no events"
     * text. A refresh with the real token hides that text and shows the list again.
     */
    @Test
    public void emptyEventListShowsNoEventsUntilARefreshFindsSome() throws Exception {
        String[] fay = user("fay");
        MainActivity main = open(fay);
        app.setToken("expired");
        app.savePreferences();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_event_list));
        shadowOf(Looper.getMainLooper()).idle();
        TextView none = main.findViewById(R.id.ef_no_req);
        assertTrue(idleUntil(() -> none.getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.no_events), none.getText().toString());
        app.setToken(fay[0]);
        app.savePreferences();
        pull(main);
        assertTrue(idleUntil(() -> none.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, events(main).getVisibility());
        assertEquals(1, events(main).getAdapter().getItemCount());

        // An empty answer that comes after the screen is gone
        app.setToken("expired");
        app.savePreferences();
        // The screen is destroyed before the empty answer arrives. The test passes when the queue
        // settles without the late answer throwing.
        pull(main);
        opened.pause().stop().destroy();
        assertTrue(idleUntil(() -> settled(main)));
    }

    // Job 17

    @Test
    public void vehicleTypeAndColourAreSentAndShownAndCodesCopied() throws Exception {
        String[] gus = user("gus");
        MainActivity main = open(gus);
        SettingsFragment f = settings(main);
        tap(f, "type");
        // The motorbike row is picked; the server then stores TypeId 15 for it, and the drawer
        // header shows the motorbike shadow icon.
        pick(ParkingApp.TYPE_MOTO);
        toast(R.string.user_data_updated);
        ImageView shadow = main.findViewById(R.id.dh_shadow);
        assertEquals(R.mipmap.ic_vehicle_moto_shadow, shadowOf(shadow.getDrawable()).getCreatedFromResId());

        // Clearing the toast record makes the next toast() wait for the colour update, not find
        // the type update.
        ShadowToast.reset();
        tap(f, "color");
        // The colour chooser is a dialog fragment tagged "color_chooser" whose custom view is a
        // grid. Grid position 1 is the colour stored as "#FF0000".
        MaterialDialog chooser = (MaterialDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("color_chooser")).getDialog();
        ((GridView) chooser.getCustomView()).performItemClick(null, 1, 1);
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        toast(R.string.user_data_updated);
        assertEquals("#FF0000", app.getCurrentUser().getColor());
        JSONObject stored = new JSONObject(get("/user/" + gus[0])).getJSONArray("Vehicle").getJSONObject(0);
        assertEquals("15", stored.getString("TypeId"));
        assertEquals("#FF0000", stored.getString("Color"));

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping each code preference copies that code to the clipboard.
        tap(f, "activation_code");
        assertEquals(gus[1], clipboard.getText().toString());
        tap(f, "install_code");
        assertEquals(gus[2], clipboard.getText().toString());
        toast(R.string.copied_to_clipboard);
    }

    @Test
    public void vehicleChangeAnsweredAfterTheScreenIsGoneIsKept() throws Exception {
        MainActivity main = open(user("jan"));
        tap(settings(main), "type");
        ListView types = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row is clicked without idling, so the update call is still in flight when the screen
        // is destroyed. Its answer must still raise the toast and set type 15 on the current user.
        types.performItemClick(types.getAdapter().getView(ParkingApp.TYPE_MOTO, null, types), ParkingApp.TYPE_MOTO, ParkingApp.TYPE_MOTO);
        opened.pause().stop().destroy();
        toast(R.string.user_data_updated);
        assertEquals(15, app.getCurrentUser().getTypeId());
    }

    @Test
    public void notificationSwitchAndSettingsAreSavedAndReadBackAfterARestart() throws Exception {
        String[] hal = user("hal");
        SettingsFragment f = settings(open(hal));
        // These preferences depend on the notification switch: the first tap turns it off and
        // disables them all, and the second turns it back on.
        String[] dependent = {"headsup", "ringtone", "vibration", "light", "light_color"};
        tap(f, "notification");
        for (String key : dependent) {
            assertFalse(key, f.findPreference(key).isEnabled());
        }
        tap(f, "notification");
        for (String key : dependent) {
            assertTrue(key, f.findPreference(key).isEnabled());
        }
        // Heads-up turns on and vibration off, the second light colour is picked, and turning
        // light off disables the colour choice again.
        tap(f, "headsup");
        tap(f, "vibration");
        tap(f, "light_color");
        pick(1);
        tap(f, "light");
        assertFalse(f.findPreference("light_color").isEnabled());
        tap(f, "ringtone");
        // Row 0 of the ringtone list is saved as the "silent" ringtone once OK is pressed.
        pick(0).getActionButton(DialogAction.POSITIVE).performClick();
        tap(f, "radius");
        // Radius row 3 is read back as 2000 m, gap row 2 as 15 and search-view row 1 as "list".
        pick(3);
        tap(f, "gap");
        pick(2);
        tap(f, "searchview");
        pick(1);

        app.onCreate(); // the app starts again and reads its settings back
        app.savePreferences();
        assertTrue(app.isHeadsup());
        assertFalse(app.isVibration());
        assertFalse(app.isLight());
        assertEquals("#FFFF0000", app.getNotColor());
        assertEquals(app.getString(R.string.silent), app.getRingtone());
        assertEquals(2000, app.getRadius());
        assertEquals(15, app.getGap());
        assertEquals("list", app.getSearchview());
        // Reopening the settings screen shows the values saved above.
        SettingsFragment again = settings(open(hal));
        assertTrue(((CheckBoxPreference) again.findPreference("headsup")).isChecked());
        assertEquals("2000", ((ListPreference) again.findPreference("radius")).getValue());
        assertEquals("#FFFF0000", ((ListPreference) again.findPreference("light_color")).getValue());
        assertFalse(again.findPreference("light_color").isEnabled());
    }

    private static long playing(List<ShadowMediaPlayer> players) {
        // Counts the previews currently playing, i.e. players in the STARTED state.
        return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    @Test
    public void ringtonePreviewsStopEachOtherAndWithTheDialog() throws Exception {
        SettingsFragment f = settings(open(user("quin")));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created from here on is recorded, so previews started by the dialog can
        // be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The ring stream is given a non-zero volume before the previews are played.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        tap(f, "ringtone");
        pick(1);
        assertEquals(1, playing(players));
        // Picking again stops the earlier preview, so one player is still playing.
        pick(1);
        assertEquals(1, playing(players));
        pick(1).getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog stops the last preview too.
        assertEquals(0, playing(players));
    }

    /**
     * A user whose car is located, or who has an accepted hand-over, gets the cant_change_data
     * dialog instead of a colour or type change.
     */
    @Test
    public void vehicleChangeRefusedWhileLocatedOrAccepted() throws Exception {
        String[] ian = user("ian");
        locate(ian);
        SettingsFragment f = settings(open(ian));
        String refused = app.getString(R.string.cant_change_data);
        tap(f, "color");
        assertTrue(dialog(refused) != null);
        // Clearing the dialog record keeps the colour refusal from satisfying the type check.
        ShadowDialog.reset();
        tap(f, "type");
        assertTrue(dialog(refused) != null);

        String[] jo = user("jo");
        handOver(jo, "kit");
        ShadowDialog.reset();
        f = settings(open(jo));
        tap(f, "type");
        assertTrue(dialog(refused) != null);
        JSONObject stored = new JSONObject(get("/user/" + jo[0])).getJSONArray("Vehicle").getJSONObject(0);
        // The refused change leaves the server with type 2, the type registered in user().
        assertEquals("2", stored.getString("TypeId"));
    }

    // Job 18

    @Test
    public void ratingAfterTheHandOverIsSent() throws Exception {
        String[] lea = user("lea");
        String[] owner = handOver(lea, "max");
        // A past challenge and the owner's id are set before opening, so the main screen asks for
        // a rating at start.
        app.setChallenge(PAST);
        app.setIds(Integer.parseInt(owner[3]));
        MainActivity main = open(lea);
        dialog(main.getString(R.string.user_rating)).getActionButton(DialogAction.POSITIVE).performClick();
        toast(R.string.user_data_updated);
        // After a successful rating the challenge becomes empty and the stored id goes back to -1.
        assertEquals("", app.getChallenge());
        assertEquals(-1, app.getIds());
        JSONObject rated = new JSONObject(get("/user/" + owner[0])).getJSONArray("Vehicle").getJSONObject(0);
        // The owner's record now counts one success out of one hand-over.
        assertEquals("1", rated.getString("Success"));
        assertEquals("1", rated.getString("Times"));
    }

    @Test
    public void ratingWaitsForTheTimeAndShowsRefusals() throws Exception {
        String[] ned = user("ned");
        String[] owner = handOver(ned, "ora");
        String rating = app.getString(R.string.user_rating);
        // The challenge time has not yet come, so no rating dialog appears.
        app.setChallenge("1-1-2099_10:00");
        app.setIds(Integer.parseInt(owner[3]));
        open(ned);
        assertNull(dialog(rating));

        // -1: no hand-over with that user
        app.setChallenge(PAST);
        // Pia never took part in a hand-over with ned, so the server refuses the rating and the
        // app shows "not updated".
        app.setIds(Integer.parseInt(user("pia")[3]));
        open(ned);
        dialog(rating).getActionButton(DialogAction.POSITIVE).performClick();
        toast(R.string.user_data_not_updated);

        // another answer: a message id, whose text /tr/124 gives
        tr(121, ned[0], Integer.valueOf(owner[3]), "dev", 1, "en");
        // Ned has already rated the owner through the /tr/121 call above, so the server's answer
        // is a message id. The negative button also sends a rating, and the text fetched for that
        // id is shown in a dialog.
        ShadowDialog.reset();
        app.setChallenge(PAST);
        app.setIds(Integer.parseInt(owner[3]));
        open(ned);
        dialog(rating).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(idleUntil(() -> dialog("You have already rated this hand-over.") != null));
    }
}
