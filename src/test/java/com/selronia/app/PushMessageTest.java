/*
 * Drives the app's push handling from the outside: each helper builds a service with a messaging
 * or instance-ID event intent and starts it once, and the tests then inspect Robolectric's shadow
 * notification manager, alarm manager, broadcast log and the app's settings and database. A
 * signed-in user is set up through the support class, and the main screen is checked as pushes
 * refresh it and as notification taps are delivered back to it. Notification IDs from the
 * messaging service tell which notification each push replaced or added. The token test reaches
 * into ReplacementServer's static state by reflection to read what the app uploaded.
 */
package com.selronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.activities.SplashActivity;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.fragments.MenuFragment;
import com.selronia.app.fragments.RequestPagerFragment;
import com.selronia.app.utils.MyFirebaseMessagingService;
import com.selronia.app.utils.MyInstanceIDListenerService;
import com.selronia.app.utils.Utils;
import com.selronia.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTestSupport {
    /**
     * Set when each test instance is made, so every test reads the application Robolectric set up
     * for that test and its own notification shadow.
     */
    private final ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void requestIsStoredListedRefreshesTheScreenOpensTheInboxAndDismissingClearsIt() throws Exception {
        // The part of register's result before '@' is used as the session token, and the main
        // screen opens for that returning user.
        ActivityController<MainActivity> main = signedIn("Bea");
        // Kept so the later wait can compare by identity: a request push replaces the screen with
        // a new MenuFragment instead of leaving the old one.
        Fragment menu = screen(main);

        // Two request pushes are sent so the single request notification must hold both lines, in
        // arrival order.
        push("Ana request");
        push("Cai request");
        assertEquals(3, app.getCurrentUser().getStateId());
        assertTrue(app.isHasRequests());
        idleUntil(() -> screen(main) != menu);
        assertTrue(screen(main) instanceof MenuFragment);
        assertNotSame(menu, screen(main));

        Notification n = notifications.getNotification(MyFirebaseMessagingService.NOTIFICATION_ID_REQUEST);
        // Both requests share NOTIFICATION_ID_REQUEST, so the second push rebuilds one inbox-style
        // notification whose text lines list every stored request.
        assertEquals(Arrays.asList("New request from Ana", "New request from Cai"),
                Arrays.stream(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).map(String::valueOf).collect(Collectors.toList()));
        assertEquals("Selronia", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The defaults a fresh app keeps: its ringtone as sound, vibration and lights on, blue
        // LED, default priority.
        assertEquals(app.getRingtone(), String.valueOf(n.sound));
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, n.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(Color.parseColor("#FF0000FF"), n.ledARGB);
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority);

        // With a signed-in user the tap opens MainActivity directly; the no-user test expects
        // SplashActivity instead.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivered as a new intent to the running activity, which must switch to the request
        // pager on its first page, the requests received.
        main.newIntent(tap);
        idleUntil(() -> screen(main) instanceof RequestPagerFragment);
        assertEquals(0, ((ViewPager) screen(main).getView().findViewById(R.id.pager)).getCurrentItem());

        // The delete intent fires when the notification is swiped away; idling the main looper
        // lets its work run before the database is read.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DatabaseHandler(app).readRequests().isEmpty());
    }

    @Test
    public void acceptThenCancelOrEndedOfferSetAndClearTheDealWithTheSettingsAsked() throws Exception {
        signedIn("Dan");
        // as the settings screen leaves them
        app.setHeadsup(true);
        app.setVibration(false);
        app.setLight(false);
        app.setRingtone("silent");
        app.savePreferences();

        // An accept carries the agreed time and an id: the app stores the time as its challenge,
        // the id in getIds, and schedules one alarm for the tracking service.
        push("Eva accept 24-12-2030_18:30 42");
        assertEquals(4, app.getCurrentUser().getSearchId());
        assertEquals("24-12-2030_18:30", app.getChallenge());
        assertEquals(42, app.getIds());
        assertEquals(1, trackingAlarms());
        Notification n = notifications.getNotification(MyFirebaseMessagingService.NOTIFICATION_ID_ACCEPT);
        assertEquals("Eva has accepted your request", text(n));
        assertEquals("sent", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("fragment"));
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertNull(n.sound);
        assertNull(n.vibrate);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(0, n.ledOnMS);

        // A cancel from the owner undoes the accept: challenge emptied, ids back to -1 and the
        // tracking alarm removed, and the tap now leads to the search page.
        push("Eva ocancel");
        assertEquals(1, app.getCurrentUser().getSearchId());
        assertEquals("", app.getChallenge());
        assertEquals(-1, app.getIds());
        assertEquals(0, trackingAlarms());
        n = notifications.getNotification(MyFirebaseMessagingService.NOTIFICATION_ID_OCANCEL);
        assertEquals("Eva has cancelled the agreement", text(n));
        assertEquals("search", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("fragment"));

        push("Eva ochallenge");
        assertEquals("Eva let the offered time pass: the offer has ended",
                text(notifications.getNotification(MyFirebaseMessagingService.NOTIFICATION_ID_CHALLENGE)));

        push("Eva bcancel");
        assertEquals(3, app.getCurrentUser().getStateId());
        assertEquals("Eva has cancelled the agreement", text(notifications.getNotification(MyFirebaseMessagingService.NOTIFICATION_ID_BCANCEL)));
        // Each of the four pushes uses its own notification ID, so all four stay shown together,
        // and each sent one broadcast with action "MainActivity".
        assertEquals(4, notifications.size());
        assertEquals(4, broadcasts());
    }

    @Test
    public void setMessagesWarningsAndFreeTextWithoutUserOpenSplashAndOffShowsNothing() {
        // No user is signed in here, so the tap goes through SplashActivity, which is handed the
        // page to open as the "fragment" extra.
        push("Fer message 1 1");
        Notification n = notifications.getNotification(0);
        assertEquals("Fer: I'm arriving", text(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("sent", tap.getStringExtra("fragment"));
        // An id with no set text still notifies, with just the sender's nick, and the tap goes to
        // the inbox; neither message push broadcast anything.
        push("Fer message 99");
        n = notifications.getNotification(0);
        assertEquals("Fer", text(n));
        assertEquals("inbox", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("fragment"));
        assertEquals(0, broadcasts());

        // Warnings and free text share notification ID 0 with messages, so each push replaces the
        // previous one; these two kinds broadcast, bringing the count to two.
        push("Fer warning 2");
        assertEquals("Fer\nRemember to rate the other driver.", text(notifications.getNotification(0)));
        push("Fer mensaje x hello");
        assertEquals("Fer\nhello", text(notifications.getNotification(0)));
        assertEquals(2, broadcasts());

        // push(null) sends an intent with no "mensaje" extra; neither it nor an empty string adds
        // a notification or a broadcast.
        push(null);
        push("");
        assertEquals(1, notifications.size());
        assertEquals(2, broadcasts());

        // With notifications turned off a request is still stored in the database, but no
        // notification is added.
        app.setNotification(false);
        app.savePreferences();
        push("Gil request");
        assertEquals(1, notifications.size());
        assertEquals(Arrays.asList("New request from Gil"), new DatabaseHandler(app).readRequests());
    }

    @Test
    public void messageAfterARequestToTheSameServiceShowsItsOwnText() {
        // The same service instance receives a request and then a message, with start ids 1 and 2,
        // so the second notification must not be built from the first command's data.
        Robolectric.buildService(MyFirebaseMessagingService.class, message("Ivo request")).create().startCommand(0, 1)
                .withIntent(message("Ivo message 1 1")).startCommand(0, 2);
        assertEquals("Ivo: I'm arriving", text(notifications.getNotification(0)));
    }

    @Test
    public void newPushTokenIsSentWithTheDeviceOnlyWithASession() throws Exception {
        // Only the token part of register's result is kept; the first refresh happens before it is
        // saved as the app's token.
        String token = register("Hal", "#0000FF", 1).split("@")[0];
        MyInstanceIDListenerService none = refreshToken();
        // Without a saved session token the refresh queues no request at all.
        assertEquals(0, pending(none));

        app.setToken(token);
        app.savePreferences();
        MyInstanceIDListenerService sent = refreshToken();
        assertEquals(1, pending(sent));
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // Polls ReplacementServer's stored user until the uploaded push token arrives; the device
        // field must carry the value Utils.getMacAddress gives for this app.
        assertTrue(idleUntil(() -> pushToken.equals(serverUser(token, "pushToken"))));
        assertEquals(Utils.getMacAddress(app), serverUser(token, "device"));
    }

    /**
     * The fragment currently shown in the main screen's container view.
     */
    private Fragment screen(ActivityController<MainActivity> main) {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Each call builds a new service instance, runs create and one start command with start id 1,
     * and returns it.
     */
    private MyFirebaseMessagingService push(String mensaje) {
        return Robolectric.buildService(MyFirebaseMessagingService.class, message(mensaje)).create().startCommand(0, 1).get();
    }

    /**
     * The extra is added only for a non-null text, so a null argument yields an event intent
     * without a "mensaje" extra.
     */
    private static Intent message(String mensaje) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        if (mensaje != null) {
            intent.putExtra("mensaje", mensaje);
        }
        return intent;
    }

    /** Registers a user on the server and opens the main screen as that returning user. */
    private ActivityController<MainActivity> signedIn(String nick) throws Exception {
        return openMain(register(nick, "#00FF00", 1).split("@")[0]);
    }

    /**
     * String.valueOf turns a missing text into the string "null", so a mismatch fails the
     * assertion instead of throwing.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Counts scheduled alarms whose pending intent targets a class named ending in
     * "TrackingService".
     */
    private long trackingAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("TrackingService")).count();
    }

    /**
     * Counts every broadcast sent so far with action "MainActivity", since the test's start.
     */
    private long broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "MainActivity".equals(i.getAction())).count();
    }

    /**
     * Runs the token refresh handler once through a fresh service instance and returns it so its
     * Volley queue can be inspected.
     */
    private MyInstanceIDListenerService refreshToken() {
        return Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1).get();
    }

    /** Requests the service queued and Volley has not yet answered on the main looper. */
    private static int pending(MyInstanceIDListenerService service) {
        // cancelAll visits each queued request with the filter; the increment never makes the
        // count negative in practice, so nothing is cancelled and the array just ends holding how
        // many requests were visited.
        int[] count = {0};
        service.getQueue().cancelAll(r -> ++count[0] < 0);
        return count[0];
    }

    /** A field the replacement server keeps for the user with this session token. */
    private static String serverUser(String token, String name) {
        try {
            // Reads ReplacementServer's static "state" object, then its "users" list; returns null
            // when no user holds this token, and turns any reflection failure into a failing
            // assertion.
            Field f = ReplacementServer.class.getDeclaredField("state");
            f.setAccessible(true);
            Object state = f.get(null);
            f = state.getClass().getDeclaredField("users");
            f.setAccessible(true);
            for (Object user : (List<?>) f.get(state)) {
                if (token.equals(field(user, "token"))) {
                    return field(user, name);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The field must exist on the object's own class and hold a String, or the cast or lookup
     * fails.
     */
    private static String field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(o);
    }
}
