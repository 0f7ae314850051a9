/*
 * Drives the tracking flow end to end. RequestsTest's helpers hand a parking place over between
 * two users with a time offset and open each user's screen. The test then fires the scheduled
 * alarm to start TrackingService, or opens TrackFragment from the menu. A WebSocket client plays
 * the other user's device on the relay whose URI is in the parking.tracking system property.
 * Received messages land in a queue the test polls, and the socket is closed after each test.
 */
package com.selronia.app;

import static com.selronia.app.RequestsTest.handOver;
import static com.selronia.app.RequestsTest.menu;
import static com.selronia.app.RequestsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.fragments.TrackFragment;
import com.selronia.app.utils.TrackingService;
import com.selronia.app.utils.Utils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 15: the tracking alarm, TrackingService, the relay in stubs/ and the other user's TrackFragment. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTestSupport {
    /**
     * Ten minutes in milliseconds (600000), which is inside the fifteen minutes before the
     * hand-over when tracking applies.
     */
    private static final long MINUTES_10 = 600000;
    /**
     * A blocking queue, because the socket's callbacks run on the client's own thread while the
     * test reads with a timeout.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private WebSocketClient otherDevice;
    private Application app;

    @Before
    public void grantLocation() {
        app = RuntimeEnvironment.getApplication();
        // Granted before every test, since both the service and the track screen use the device
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void closeSocket() {
        // Null in tests that never connect a device, such as the menu visibility test.
        if (otherDevice != null) {
            otherDevice.close();
        }
    }

    @Test
    public void alarmStartsServiceThatSendsPositionsToTheOtherUser() throws Exception {
        String[][] users = handOver("Olga", "Pablo", MINUTES_10);
        // Each user array from handOver holds, at index 0, the value used to open that user's
        // screen and, at index 1, the id the relay is subscribed with.
        String[] owner = users[0], searcher = users[1];
        open(searcher[0], R.id.main_mysearch);
        // The app's challenge must be loaded before the alarm fires; the last test derives the
        // alarm time from it.
        assertTrue(idleUntil(() -> !((ParkingApp) app).getChallenge().isEmpty()));
        connectOtherDevice(owner[1]);

        ServiceController<TrackingService> service = fireTrackingAlarm();
        // The fix is simulated again on every check, so a fix that lands before the service
        // listens does not leave the queue empty.
        assertTrue(idleUntil(() -> {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(40.42, -3.70));
            return !received.isEmpty();
        }));
        // Latitude and longitude are joined by '%'; the double -3.70 prints as -3.7.
        assertEquals("40.42%-3.7", received.poll());
        // The hand-over is still ten minutes away, so the service keeps running after sending.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void trackFragmentShowsTheOtherCar() throws Exception {
        String[][] users = handOver("Quim", "Rosa", MINUTES_10);
        String[] owner = users[0], searcher = users[1];
        MainActivity main = open(owner[0], R.id.main_requests);
        assertTrue(idleUntil(() -> menu(main).findItem(R.id.action_track).isVisible()));
        menu(main).performIdentifierAction(R.id.action_track, 0);
        // Waits until the track fragment has replaced the container's content before reading it.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrackFragment);
        Fragment track = main.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap map = ((SupportMapFragment) track.getChildFragmentManager().findFragmentById(R.id.trackmap)).map;
        // The map gets my-location enabled only once the fragment has set it up, so markers are
        // checked after that.
        assertTrue(idleUntil(() -> map.myLocationEnabled));

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(40.41, -3.71));
        connectOtherDevice(searcher[1]);
        // The position is resent on each check until a marker appears; the JSON carries the
        // owner's id and the other car's coordinates.
        assertTrue(idleUntil(() -> {
            otherDevice.send("{\"id\":" + owner[1] + ",\"lat\":40.43,\"lon\":-3.69}");
            return !map.markers.isEmpty();
        }));
        assertEquals(40.43, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-3.69, map.markers.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void trackMenuHiddenUntilFifteenMinutesBefore() throws Exception {
        // A one-hour offset (3600000 ms) is more than fifteen minutes away. The message item
        // becoming visible shows that the menu has been updated, yet the track item stays hidden.
        MainActivity main = open(handOver("Sara", "Teo", 3600000)[0][0], R.id.main_requests);
        assertTrue(idleUntil(() -> menu(main).findItem(R.id.action_message).isVisible()));
        assertFalse(menu(main).findItem(R.id.action_track).isVisible());
    }

    @Test
    public void serviceStopsAfterTheTimeAndBootRearmsTheAlarm() throws Exception {
        // The hand-over is one minute in the past (-60000 ms). The service should stop itself on
        // its first fix and relay nothing.
        String[][] users = handOver("Uma", "Vito", -60000);
        String[] owner = users[0], searcher = users[1];
        open(searcher[0], R.id.main_mysearch);
        assertTrue(idleUntil(() -> !((ParkingApp) app).getChallenge().isEmpty()));
        connectOtherDevice(owner[1]);
        TrackingService service = fireTrackingAlarm().get();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(40.42, -3.70));
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        // Waits up to 500 ms for a relayed position, and expects none.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        // After a reboot no alarm is left until the receiver sets it again
        assertNull(alarms().peekNextScheduledAlarm());
        // The app's reaction to the boot broadcast is what schedules the alarm again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(idleUntil(() -> alarms().peekNextScheduledAlarm() != null));
        // Expected trigger: the challenge converted to milliseconds minus 15 × 60000 = 900000 ms.
        assertEquals(Utils.challengeToMillis(((ParkingApp) app).getChallenge()) - 15 * 60000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Android fires the alarm's PendingIntent, which starts the service. */
    private ServiceController<TrackingService> fireTrackingAlarm() throws Exception {
        // getNextScheduledAlarm takes the alarm off the shadow's list, unlike peek. That is why
        // the stop test finds no alarm until the boot broadcast sets one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Robolectric records the service start instead of running it, so the recorded intent is
        // read and the service is built from it with flags 0 and start id 1.
        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
    }

    /** The other user's device on the tracking relay, subscribed with its user id. */
    private void connectOtherDevice(String userId) throws Exception {
        // onOpen sends the user id to subscribe, and every message received is queued for the
        // test.
        otherDevice = new WebSocketClient(new URI(System.getProperty("parking.tracking"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(userId);
            }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking waits for the handshake; false means the relay could not be reached.
        assertTrue(otherDevice.connectBlocking());
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current time so the fix counts as fresh.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
