/*
 * Checks that a user whose car is on record can offer the spot for a chosen time, move that time,
 * withdraw the offer, and have it end when the alarm fires. shareScreen registers a user, stores
 * the car's position, opens the main screen and waits for the share screen's marker. pick then
 * drives the real date and time picker dialogs. Each test presses share, update or cancel and
 * compares the app's state, the server record read by user(), the views, the marker icon and the
 * alarms recorded by ShadowAlarmManager. The opened controller lets tests destroy the activity
 * while a reply is still pending and open a new one.
 */
package com.selronia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.selronia.app.AppTestSupport;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.utils.AlarmReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Job 10: offering the spot for a time, changing and withdrawing it, and the alarm at that time. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestSupport {
    /**
     * JUnit builds a new test instance for each test method, so these fields are set up afresh per
     * test.
     */
    private final ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Replaced by shareScreen and again in repliesAfterTheScreenIsGoneStillOfferAndWithdraw when
     * the screen is reopened.
     */
    private ActivityController<MainActivity> opened;

    @Test
    public void offerUpdateAndCancel() throws Exception {
        MainActivity a = shareScreen("eva");
        Calendar when = pick(a, 60);
        a.findViewById(R.id.btn_share_parking).performClick();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED));
        // The server keeps the picked time in the same day-month-year_HH:MM form that challenge
        // builds.
        assertEquals(challenge(when), user().getString("Challenge"));
        assertEquals(View.GONE, a.findViewById(R.id.btn_share_parking).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fs_btn_layout).getVisibility());
        assertEquals(R.mipmap.ic_action_location_green, marker(a).icon.resourceId);
        // The alarm is due at the picked minute with seconds and milliseconds cleared, which
        // minute computes.
        assertEquals(minute(when), alarms.peekNextScheduledAlarm().triggerAtTime);

        Calendar later = pick(a, 90);
        a.findViewById(R.id.btn_update_parking).performClick();
        // Updating moves the single alarm instead of adding a second one.
        assertTrue(idleUntil(() -> alarms.peekNextScheduledAlarm().triggerAtTime == minute(later)));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(challenge(later), user().getString("Challenge"));

        a.findViewById(R.id.btn_cancel_parking).performClick();
        // Withdrawing returns the user to the located state, restores the orange marker and clears
        // every alarm.
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_LOCATED));
        assertEquals(ParkingApp.USER_STATE_LOCATED, user().getInt("StateId"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_share_parking).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fs_btn_layout).getVisibility());
        assertEquals(R.mipmap.ic_action_location_orange, marker(a).icon.resourceId);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theAlarmAtTheAgreedTimeEndsTheOfferAndShowsTheMenu() throws Exception {
        MainActivity a = shareScreen("fay");
        pick(a, 30);
        a.findViewById(R.id.btn_share_parking).performClick();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED));

        // The alarm sends the PendingIntent Utils.setAlarm registered; Android then runs the service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Robolectric records started services without running them, so the test checks the intent
        // and then runs AlarmReceiver by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmReceiver.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmReceiver.class, started).create().startCommand(0, 1);

        // Once the alarm ends the offer, the menu is shown, the car is no longer located and the
        // server clears the challenge.
        assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment));
        assertEquals(ParkingApp.USER_STATE_BASIC, app.getCurrentUser().getStateId());
        assertEquals(false, ParkingApp.isLocated());
        JSONObject u = user();
        assertEquals(ParkingApp.USER_STATE_BASIC, u.getInt("StateId"));
        assertEquals("", u.getString("Challenge"));
    }

    @Test
    public void tooEarlyShowsWrongDateAndNotLocatedReturnsToTheMenu() throws Exception {
        MainActivity a = shareScreen("gil");
        // Later than now, but not later than now plus the user's TimeDelay (5 minutes here)
        pick(a, 3);
        a.findViewById(R.id.btn_share_parking).performClick();
        // Runs the posted main-thread work so the result dialog is already showing when read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wrong_date), d.getContentView().getText().toString());
        assertEquals(ParkingApp.USER_STATE_LOCATED, user().getInt("StateId"));
        assertNull(alarms.peekNextScheduledAlarm());

        // The car's location is gone while the screen is open
        app.setLocated(false);
        pick(a, 60);
        a.findViewById(R.id.btn_share_parking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.criterios_vencidos), d.getContentView().getText().toString());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        assertEquals(ParkingApp.USER_STATE_LOCATED, user().getInt("StateId"));
    }

    @Test
    public void repliesAfterTheScreenIsGoneStillOfferAndWithdraw() throws Exception {
        MainActivity a = shareScreen("hal");
        pick(a, 60);
        a.findViewById(R.id.btn_share_parking).performClick();
        // The activity is destroyed right after the click, before the server has answered.
        opened.pause().stop().destroy();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_REQUESTED));
        // The reply is still handled after destruction: the state changes, a toast appears and one
        // alarm is set.
        assertEquals(app.getString(R.string.user_data_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A new activity is opened with the same stored token so the offer can be withdrawn from a
        // fresh screen.
        opened = openMain(app.getToken());
        MainActivity b = opened.get();
        b.findViewById(R.id.main_share).performClick();
        assertTrue(idleUntil(() -> marker(b) != null));
        b.findViewById(R.id.btn_cancel_parking).performClick();
        // Destroyed again before the cancel reply arrives; the alarm must still be removed.
        opened.pause().stop().destroy();
        assertTrue(idleUntil(() -> app.getCurrentUser().getStateId() == ParkingApp.USER_STATE_LOCATED));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** A user whose car is stored on the server, loaded by Splash; the menu's share button. */
    private MainActivity shareScreen(String nick) throws Exception {
        // The token is the part of register's answer before the first "@".
        String token = register(nick, "#00FF00", 1).split("@")[0];
        // Reads the UserId from the first "Vehicle" entry of the user's server record.
        int id = new JSONObject(get("/user/" + token)).getJSONArray("Vehicle").getJSONObject(0).getInt("UserId");
        tr(103, id, 40.4169, -3.7035, "Puerta+del+Sol", "1-1-2026_10:00");
        opened = openMain(token);
        MainActivity a = opened.get();
        // The marker appearing on the share screen's map is taken as the sign that the screen has
        // loaded.
        a.findViewById(R.id.main_share).performClick();
        assertTrue(idleUntil(() -> marker(a) != null));
        return a;
    }

    /** Picks now plus the minutes with the date and the time pickers, as a person does. */
    private static Calendar pick(MainActivity a, int minutes) {
        // The target is computed once and both pickers are set from it. The time picker keeps only
        // hours and minutes, so the seconds still held in the returned Calendar are cleared by
        // minute before comparing with alarms.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, minutes);
        a.findViewById(R.id.fs_btn_date).performClick();
        // Each picker opens as a dialog only after the click's queued work has run.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, which Calendar.MONTH already gives.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.fs_btn_hour).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return when;
    }

    private static String challenge(Calendar c) {
        // Same format as the server's challenge text; for example day 7 of the first month at 9:05
        // gives "7-1-", the year, then "_09:05".
        return c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + "_"
                + String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private static long minute(Calendar c) {
        // Works on a clone so the caller's Calendar keeps its seconds; 10:42:37.512 becomes
        // 10:42:00.000 in milliseconds.
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.SECOND, 0);
        m.set(Calendar.MILLISECOND, 0);
        return m.getTimeInMillis();
    }

    private static Marker marker(MainActivity a) {
        MapView map = a.findViewById(R.id.fav_map);
        // Null when the map view is not in the layout or holds no markers yet; otherwise the last
        // marker added, whose icon tests check.
        return map == null || map.map.markers.isEmpty() ? null : map.map.markers.get(map.map.markers.size() - 1);
    }

    private JSONObject user() {
        // Reads the current token from the application, so it follows whichever user is signed in.
        try {
            return new JSONObject(get("/user/" + app.getToken())).getJSONArray("Vehicle").getJSONObject(0);
        } catch (Exception e) {
            // Checked exceptions from the request or JSON parsing are rethrown unchecked, so the
            // test fails with the original cause attached.
            throw new IllegalStateException(e);
        }
    }
}
