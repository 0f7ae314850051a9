/*
 * Exercises the two request pages of the main screen, received and sent, with users built on the
 * server through HTTP helpers from the support class. The static helpers create a located spot
 * offered at a chosen time, a searcher's request for it, and an accepted hand-over, then open the
 * app as one user on the wanted page. Tests wait on the main looper with idleUntil until lists
 * fill or state settles, then click rows and buttons and check the app's state, alarms, dialogs,
 * toasts and the other party's event log on the server. Several helpers reach into views or
 * library fields by reflection to drive refresh and read menus, dialogs and star icons.
 */
package com.selronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.MapView;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.fragments.MySearchFragment;
import com.selronia.app.fragments.RequestFragment;
import com.selronia.app.utils.RequestAdapter;
import com.selronia.app.utils.TrackingService;
import com.selronia.app.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Jobs 13 and 14: the requests received (page 0) and sent (page 1), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends AppTestSupport {
    /**
     * One hour in milliseconds, 60 × 60 × 1000, used as an offset for the offered time.
     */
    private static final long HOUR = 3600000;

    @Test
    public void inboxListsDismissesAcceptsMessagesAndCancels() throws Exception {
        String[] owner = spot("Ana", HOUR);
        ask("Bea", owner[1]);
        MainActivity main = open(owner[0], R.id.main_requests);
        RequestFragment inbox = page(main, RequestFragment.class);
        // rows gives -1 until the list has an adapter, so the wait covers both the load and the
        // single request appearing.
        assertTrue(idleUntil(() -> rows(inbox.listView) == 1));
        assertEquals("Bea", text(inbox.listView.getChildAt(0), R.id.lrr_txt_name));

        String[] searcher = ask("Cris", owner[1]);
        // Cris's request is made after the page loaded, so only a pull-to-refresh can show it.
        refresh(inbox.getView());
        assertTrue(idleUntil(() -> rows(inbox.listView) == 2));
        // Row 0 is Bea's, the earlier request; after the server drops it, one item stays in the
        // adapter.
        inbox.listView.getChildAt(0).findViewById(R.id.lrr_btn_dismiss).performClick();
        assertTrue(idleUntil(() -> settled(main)));
        assertFalse(server("/requests2/" + owner[1]).contains("Bea"));
        assertEquals(1, inbox.mAdapter.getItemCount());

        ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
        // Accepting the remaining request, Cris's, switches the page to the accepted view whose
        // map marker sits at the spot's latitude set in spot().
        inbox.listView.getChildAt(0).findViewById(R.id.lrr_btn_accept).performClick();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED));
        View v = inbox.getView();
        assertEquals("Cris", text(v, R.id.req_txt_nick));
        assertEquals(View.VISIBLE, v.findViewById(R.id.req_rl_data).getVisibility());
        MapView map = v.findViewById(R.id.req_map);
        assertEquals(40.4168, map.map.markers.get(0).getPosition().latitude, 1e-6);

        message(main, R.id.action_message);
        assertTrue(idleUntil(() -> settled(main)));
        assertTrue(events(searcher).contains("Message 1 from Ana"));
        assertEquals(main.getString(R.string.message_ok), ShadowToast.getTextOfLatestToast());

        // Dismissing the accepted request returns the owner to the requested state, shows the
        // empty text and records a cancel event for the searcher.
        v.findViewById(R.id.req_btn_dismiss).performClick();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED));
        assertEquals(main.getString(R.string.no_requests), text(v, R.id.req_no_req));
        assertTrue(events(searcher).contains("Ana cancelled your accepted request"));
    }

    @Test
    public void messageRightAfterAcceptingGoesToTheAcceptedRequester() throws Exception {
        String[] owner = spot("Nora", HOUR);
        String[] first = ask("Omar", owner[1]);
        String[] second = ask("Pia", owner[1]);
        MainActivity main = open(owner[0], R.id.main_requests);
        RequestFragment inbox = page(main, RequestFragment.class);
        assertTrue(idleUntil(() -> rows(inbox.listView) == 2));
        // Requests are listed in the order sent, so Pia is row 1; accepting her and messaging at
        // once must reach her and not Omar, the first row.
        assertEquals("Pia", text(inbox.listView.getChildAt(1), R.id.lrr_txt_name));
        inbox.listView.getChildAt(1).findViewById(R.id.lrr_btn_accept).performClick();
        ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED));
        message(main, R.id.action_message);
        assertTrue(idleUntil(() -> settled(main)));
        assertTrue(events(second).contains("Message 1 from Nora"));
        assertFalse(events(first).contains("Message 1 from Nora"));
    }

    @Test
    public void rowReusedForALowerRatedRequestShowsOnlyItsStars() throws Exception {
        String[][] rated = handOver("Rita", "Xavi", HOUR);
        // Rita, the owner of a finished hand-over, gets this call with code 121 from Xavi before
        // asking for Olga's spot, so her row shows a different star icon than Sam's.
        tr(121, rated[1][0], Integer.valueOf(rated[0][1]), "dev", 1, "en");
        String[] owner = spot("Olga", HOUR);
        ask("Sam", owner[1]);
        // Rita asks for Olga's spot with the same vehicle id rule that ask() uses.
        post("/vehiclerequest", "token", rated[0][0], "vehicle", String.valueOf(1000 + Integer.parseInt(owner[1])), "date", when(0));
        RequestFragment inbox = page(open(owner[0], R.id.main_requests), RequestFragment.class);
        assertTrue(idleUntil(() -> rows(inbox.listView) == 2));
        View row = inbox.listView.getChildAt(1);
        assertEquals(R.mipmap.ic_action_star_10_yellow, star(row));
        // Rebinding Rita's row holder to position 0, Sam's request, must reset the star icon as
        // well as the name.
        inbox.mAdapter.bindViewHolder((RequestAdapter.ViewHolder) inbox.listView.getChildViewHolder(row), 0); // as scrolling reuses it
        assertEquals("Sam", text(row, R.id.lrr_txt_name));
        assertEquals(R.mipmap.ic_action_star_0_grey, star(row));
    }

    @Test
    public void inboxEmptyAndDismissAfterTimeRefused() throws Exception {
        String[] alone = spot("Fede", HOUR);
        RequestFragment empty = page(open(alone[0], R.id.main_requests), RequestFragment.class);
        assertTrue(idleUntil(() -> empty.getString(R.string.no_requests).equals(text(empty.getView(), R.id.req_no_req))));

        // A negative offset puts the accepted time an hour in the past; dismissing then only shows
        // the timeout dialog, and the server still lists Hugo's request.
        String[] late = handOver("Gala", "Hugo", -HOUR)[0];
        RequestFragment accepted = page(open(late[0], R.id.main_requests), RequestFragment.class);
        assertTrue(idleUntil(() -> "Hugo".equals(text(accepted.getView(), R.id.req_txt_nick))));
        accepted.getView().findViewById(R.id.req_btn_dismiss).performClick();
        assertEquals(accepted.getString(R.string.challenge_timeout), dialogText());
        assertTrue(get("/requests2/" + late[1]).contains("Hugo"));
    }

    @Test
    public void sentAcceptedShowsSpotNavigatesMessagesAndCancels() throws Exception {
        String[][] users = handOver("Ines", "Juan", HOUR);
        String[] owner = users[0], searcher = users[1];
        MainActivity main = open(searcher[0], R.id.main_mysearch);
        MySearchFragment sent = page(main, MySearchFragment.class);
        assertTrue(idleUntil(() -> "Ines".equals(text(sent.getView(), R.id.req_txt_nick))));
        ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
        // The address comes from the spot's "Puerta+del+Sol", read back with spaces.
        assertEquals("Puerta del Sol", text(sent.getView(), R.id.fm_txt_address));
        String challenge = new JSONObject(get("/user/" + owner[0])).getJSONArray("Vehicle").getJSONObject(0).getString("Challenge");
        assertEquals(challenge, app.getChallenge());
        assertEquals(Integer.parseInt(owner[1]), app.getIds());
        // The tracking alarm is set 15 minutes before the challenge time: for a challenge at 18:30
        // it fires at 18:15.
        assertEquals(Utils.challengeToMillis(challenge) - 15 * 60000, alarms(main).peekNextScheduledAlarm().triggerAtTime);

        assertTrue(idleUntil(() -> !((MapView) sent.getView().findViewById(R.id.req_map)).map.markers.isEmpty()));
        menu(main).performIdentifierAction(R.id.action_navigate, 0);
        assertEquals("google.navigation:q=40.4168,-3.7038", shadowOf(main).getNextStartedActivity().getDataString());
        // From here Robolectric starts only activities it can resolve, so the second navigate
        // finds no maps app and shows the not-installed dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(main).performIdentifierAction(R.id.action_navigate, 0);
        assertEquals(main.getString(R.string.maps_not_installed), dialogText());

        message(main, R.id.action_message);
        assertTrue(idleUntil(() -> settled(main)));
        assertTrue(events(owner).contains("Message 1 from Juan"));

        // Cancelling the accepted search clears the challenge, removes the alarm, stops
        // TrackingService and records a cancel event for the owner.
        sent.getView().findViewById(R.id.req_btn_dismiss).performClick();
        assertTrue(idleUntil(() -> app.getChallenge().isEmpty()));
        assertEquals(main.getString(R.string.no_searches), text(sent.getView(), R.id.req_no_req));
        assertNull(alarms(main).peekNextScheduledAlarm());
        assertEquals(TrackingService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(events(owner).contains("Juan cancelled the accepted request"));
    }

    @Test
    public void sentListDismissesAndEmptyShowsNoSearches() throws Exception {
        String[] owner = spot("Kai", HOUR);
        String[] searcher = ask("Lola", owner[1]);
        MySearchFragment sent = page(open(searcher[0], R.id.main_mysearch), MySearchFragment.class);
        assertTrue(idleUntil(() -> rows(sent.listView) == 1));
        assertEquals("Puerta del Sol", text(sent.listView.getChildAt(0), R.id.lrr_txt_address));
        sent.listView.getChildAt(0).findViewById(R.id.lrr_btn_dismiss).performClick();
        assertTrue(idleUntil(() -> sent.getString(R.string.no_searches).equals(text(sent.getView(), R.id.req_no_req))));
        // The server's sent list for the searcher is left with an empty Request array.
        assertEquals("{\"Request\":[]}", get("/mysearch/" + searcher[1]));
    }

    @Test
    public void sentPageTappedAndLeftBeforeItsListReplies() throws Exception {
        String[][] users = handOver("Quim", "Rosa", HOUR);
        ActivityController<MainActivity> opened = openMain(users[1][0]);
        MainActivity main = opened.get();
        main.findViewById(R.id.main_mysearch).performClick();
        // The pages are made at once, as a first layout makes them, before any reply can come
        main.getSupportFragmentManager().executePendingTransactions();
        View pager = main.findViewById(R.id.pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1000, 2000);
        // The accepted search's dismiss button before the search has loaded does nothing
        page(main, MySearchFragment.class).getView().findViewById(R.id.req_btn_dismiss).performClick();
        // The activity is destroyed while the page's reply is still pending; after everything
        // settles the owner must have no cancel event.
        opened.pause().stop().destroy();
        assertTrue(idleUntil(() -> settled(main)));
        assertFalse(events(users[0]).contains("cancelled"));
    }

    /**
     * Formats now plus the offset in milliseconds without zero padding: 5 March 2030 at 18:30
     * becomes "5-3-2030_18:30".
     */
    static String when(long offset) {
        return new SimpleDateFormat("d-M-yyyy_HH:mm").format(new Date(System.currentTimeMillis() + offset));
    }

    /** A user whose located spot is offered at now + offset: {token, userId}. */
    static String[] spot(String nick, long offset) throws Exception {
        // Records the spot's position and address with call 103, then offers it at now plus
        // offset.
        String[] u = user(nick);
        tr(103, Integer.parseInt(u[1]), "40.4168", "-3.7038", "Puerta+del+Sol", when(0));
        post("/ochallenge", "token", u[0], "challenge", when(offset), "date", when(0));
        return u;
    }

    /** A user who sent a request for the owner's spot: {token, userId}. */
    static String[] ask(String nick, String ownerId) throws Exception {
        String[] u = user(nick);
        // The vehicle id sent is 1000 plus the owner's user id: owner "7" gives "1007".
        post("/vehiclerequest", "token", u[0], "vehicle", String.valueOf(1000 + Integer.parseInt(ownerId)), "date", when(0));
        return u;
    }

    /** An owner and a searcher whose request for the spot at now + offset the owner accepted. */
    static String[][] handOver(String ownerNick, String searcherNick, long offset) throws Exception {
        String[] owner = spot(ownerNick, offset), searcher = ask(searcherNick, owner[1]);
        // The owner accepts the searcher by the searcher's user id, sent as "idb".
        post("/vehicleaccept", "token", owner[0], "idb", searcher[1]);
        return new String[][]{owner, searcher};
    }

    static String[] user(String nick) throws Exception {
        // The session token is the part before '@'; the user id is read from the first Vehicle
        // entry the server returns for that token.
        String token = register(nick, "#3366CC", 3).split("@")[0];
        return new String[]{token, new JSONObject(get("/user/" + token)).getJSONArray("Vehicle").getJSONObject(0).getString("UserId")};
    }

    /**
     * The server's event log for this user, addressed by user id and token.
     */
    static String events(String[] u) {
        return server("/actions/" + u[1] + "/" + u[0]);
    }

    /**
     * Rethrows any failure unchecked, so it can be called where checked exceptions are not
     * allowed.
     */
    static String server(String path) {
        try {
            return get(path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the app as the user (splash, then the main screen) and taps a button of the menu. */
    static MainActivity open(String token, int button) {
        // Waits until the container's fragment holds two child fragments, the received and sent
        // pages.
        MainActivity main = openMain(token).get();
        main.findViewById(button).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments().size() == 2);
        return main;
    }

    static ShadowAlarmManager alarms(MainActivity main) {
        return shadowOf(main.getSystemService(AlarmManager.class));
    }

    /**
     * Searches the child fragments of the container's fragment; fails the test if none is of the
     * type.
     */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * -1 while no adapter is set, otherwise the number of row views laid out.
     */
    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getChildCount();
    }

    /**
     * The resource id the first star ImageView's drawable was created from.
     */
    static int star(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.lrr_star_1)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Content text of the latest dialog, which must be a MaterialDialog.
     */
    static String dialogText() {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        return d.getContentView().getText().toString();
    }

    /** The action bar's menu, once the posted rebuilds have run. */
    static Menu menu(MainActivity main) {
        // Idling 100 ms first lets posted menu rebuilds run, so the returned menu reflects the
        // current page and state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Pull to refresh: the listener the fragment gave the SwipeRefreshLayout. */
    static void refresh(View root) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly refreshes without a swipe gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.swipe_container))).onRefresh();
    }

    /** Picks the second set message in the menu item's dialog and sends it. */
    static void message(MainActivity main, int item) {
        // Opens the item's dialog from the action bar menu, then clicks list position 1 with a
        // view built from the dialog's adapter before confirming.
        menu(main).performIdentifierAction(item, 0);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }
}
