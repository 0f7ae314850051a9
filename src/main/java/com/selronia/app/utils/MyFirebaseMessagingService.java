/*
 * Turns data push messages into app state changes and system notifications. onMessageReceived
 * takes the "mensaje" entry, loads the application object, a database handler and the two
 * message-text arrays into fields, then passes the text to sendNotification. That method splits
 * the text on spaces: the first word starts the notification text, and the second picks a kind.
 * The kind sets user state, tracking alarms, saved ids or stored requests, and chooses the screen
 * to open and the notification id. The notification is then built from user settings on the
 * application object and posted only when notifications are enabled.
 */
package com.selronia.app.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.activities.SplashActivity;
import com.selronia.app.database.DatabaseHandler;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("Registered")
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyGcmListenerService";
    public static final String GROUP_OCANCEL = "OCANCEL";
    public static final String GROUP_BCANCEL = "BCANCEL";
    public static final String GROUP_CHALLENGE = "CHALLENGE";
    public static final String GROUP_REQUEST = "REQUEST";
    public static final String GROUP_ACCEPT = "ACCEPT";
    /**
     * Used as the notify id, so a new notification of one kind replaces the previous one of that
     * kind; unrecognized kinds keep id 0.
     */
    public static final int NOTIFICATION_ID_OCANCEL = 1;
    public static final int NOTIFICATION_ID_BCANCEL = 2;
    public static final int NOTIFICATION_ID_CHALLENGE = 3;
    public static final int NOTIFICATION_ID_REQUEST = 4;
    public static final int NOTIFICATION_ID_ACCEPT = 5;
    /**
     * LED blink timing in milliseconds, on and then off.
     */
    private static final int NOTIFICATION_LED_ON = 750;
    private static final int NOTIFICATION_LED_OFF = 1500;
    /**
     * Per-message state written by sendNotification; it selects the notification group and the
     * notify id.
     */
    private String notificationType="";
    private int notificationTypeInt=0;
    private NotificationManager mNotificationManager;
    private ParkingApp parkingApp;
    DatabaseHandler db;
    /**
     * Loaded in onMessageReceived before each sendNotification call; the "message" and "warning"
     * kinds index into these by the number in the third word.
     */
    private String[] messages;

    private String[] warningMessages;

    public MyFirebaseMessagingService() {
    }

    /**
     * Updates the app state for the received push message and shows a notification for it.
     *
     */
    private void sendNotification(String msg) {
        // Each message starts without a kind, so none is left from one handled before it.
        notificationType="";
        notificationTypeInt=0;
        Intent newIntent= new Intent("MainActivity");
        newIntent.putExtra("message",msg);

        // Messages of two or more words are broadcast unless their kind is "message". For example,
        // "X accept" is broadcast and "X message 3 1" is not; a one-word message is never
        // broadcast.
        if(msg.split(" ").length>=2 && !msg.split(" ")[1].equals(("message"))) {
                ParkingApp.context.sendBroadcast(newIntent);
        }
        Intent intent;
        // With no signed-in user, a tap opens the splash screen; otherwise it brings up the main
        // screen, reusing it if it is already on top.
        if(parkingApp.getCurrentUser()==null) {
            intent = new Intent(ParkingApp.context, SplashActivity.class);
        }
        else{
            intent=new Intent(ParkingApp.context,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        String message="";
        String []data = msg.split(" ");
        // A message made only of spaces splits to an empty array, so the first word falls back to
        // empty.
        message=data.length>0 ? data[0] : "";
        // With fewer than two words no kind is chosen: the text is just the first word, and the
        // notification goes out with id 0 and no group.
        if(data.length>=2){
        if(data[1].equals("ocancel")){
            if(parkingApp!=null && parkingApp.getCurrentUser()!=null)
            parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);

            intent.putExtra("fragment","search");
            message+=" "+getResources().getString(R.string.request_cancelled);

            notificationType=GROUP_OCANCEL;
            notificationTypeInt=NOTIFICATION_ID_OCANCEL;
            // Drops the active challenge and its tracking: alarms are removed, the tracking
            // service is stopped and the ids reset to the default, then everything is saved so the
            // reset persists.
            parkingApp.setChallenge("");
            Utils.removeTrackingAlarms(getApplicationContext());
            stopService(new Intent(getApplicationContext(),TrackingService.class));
            parkingApp.setIds(ParkingApp.DEFAULT_IDS);

            parkingApp.savePreferences();
        }
        else if(data[1].equals("bcancel")){
            if(parkingApp!=null && parkingApp.getCurrentUser()!=null)
            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_REQUESTED);

            message+=" "+getResources().getString(R.string.request_cancelled);
            notificationType=GROUP_BCANCEL;
            notificationTypeInt=NOTIFICATION_ID_BCANCEL;
        }
        else if(data[1].equals("ochallenge")){
            if(parkingApp!=null && parkingApp.getCurrentUser()!=null)
            parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);

            intent.putExtra("fragment","search");
            message+=" "+getResources().getString(R.string.request_challenge);

            notificationType=GROUP_CHALLENGE;
            notificationTypeInt=NOTIFICATION_ID_CHALLENGE;
            parkingApp.setChallenge("");
            Utils.removeTrackingAlarms(getApplicationContext());
            stopService(new Intent(getApplicationContext(),TrackingService.class));
            parkingApp.setIds(ParkingApp.DEFAULT_IDS);

            parkingApp.savePreferences();
        }
        else if(data[1].equals("accept")){

            if(parkingApp!=null && parkingApp.getCurrentUser()!=null)
            parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_ACCEPTED);

            intent.putExtra("fragment","sent");
            message+=" "+getResources().getString(R.string.request_accepted);
            notificationType=GROUP_ACCEPT;
            notificationTypeInt=NOTIFICATION_ID_ACCEPT;
            // Only the four-word form carries tracking data. The third word becomes the challenge
            // and starts a tracking alarm; for example, "X accept abc 7" sets the challenge to
            // "abc" and the ids to 7.
            if(data.length==4) {
                parkingApp.setChallenge(data[2]);
                Utils.removeTrackingAlarms(getApplicationContext());
                Utils.setTrackingAlarm(getBaseContext(),data[2]);
                // A fourth word that is not an integer, such as "7a", falls back to the default
                // ids instead of failing the whole message.
                try {
                    parkingApp.setIds(Integer.parseInt(data[3]));
                } catch (Exception e) {
                    parkingApp.setIds(ParkingApp.DEFAULT_IDS);
                }

                parkingApp.savePreferences();
            }
        }
        else if(data[1].equals("request")) {

            if(parkingApp!=null && parkingApp.getCurrentUser()!=null)
            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_REQUESTED);

            intent.putExtra("fragment","inbox");

            // Here the "requested" text comes before the sender word, and this full line is what
            // gets stored.
            message=getResources().getString(R.string.requested)+" "+message;
            notificationType=GROUP_REQUEST;
            notificationTypeInt=NOTIFICATION_ID_REQUEST;

            // Stored request lines feed the inbox-style summary built below.
            db.createRequest(message);
            parkingApp.setHasRequests(true);
        }
        else if(data[1].equals("message")) {
            // The third word picks the canned text and the fourth chooses the screen. "X message 2
            // 1" appends messages[2] and opens "sent"; any other or missing fourth word opens
            // "inbox". A non-numeric or out-of-range index leaves just the first word.
            int index=parseIndex(data,2);
            if(index>=0 && index<messages.length) {
                message+=": "+messages[index];
            }
            if(parseIndex(data,3)==1){
                intent.putExtra("fragment","sent");
            }
            else{
                intent.putExtra("fragment","inbox");
            }
        }
        else if(data[1].equals("warning")) {
            int index=parseIndex(data,2);
            if(index>=0 && index<warningMessages.length) {
                message+="\n"+warningMessages[index];
            }
        }
        else if(data[1].equals("mensaje")) {
            // Only the fourth word is appended. The third is skipped, and words after the fourth
            // are dropped because the split is on single spaces.
            if(data.length>=4) {
                message+="\n"+data[3];
            }
        }}
        mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;

        // Compared by reference; this matches because notificationType is only ever assigned the
        // shared constants or the empty literal.
        if(notificationType==GROUP_REQUEST){
            mBuilder=new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.logo_p)
                    .setContentTitle(getResources().getString(R.string.app_name)).setGroup(notificationType)
                    .setGroupSummary(true);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // The request kind lists every stored request line as its own inbox line, rather than
            // showing the single message text.
            ArrayList<String> requests=db.readRequests();

            for(int i=0;i<requests.size();i++){
                style.addLine(requests.get(i));
            }
            style.setBigContentTitle(getResources().getString(R.string.app_name));
            style.setSummaryText(getResources().getString(R.string.app_name));
            mBuilder.setStyle(style);
        }
        else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.logo_p)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message)).setContentText(message).setGroup(notificationType);
        }
        if(parkingApp.isVibration()) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        else{
            // Clears any vibration pattern when vibration is turned off.
            mBuilder.setVibrate(null);
        }

        // The ringtone setting holds either "silent" or a URI string, which is parsed as the
        // sound.
        if(!parkingApp.getRingtone().equals("silent")){
            mBuilder.setSound(Uri.parse(parkingApp.getRingtone()));
        }
        else{
            mBuilder.setSound(null);
        }
        if(parkingApp.isHeadsup()){
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        else{
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }


        // The content intent set here is replaced by the activity intent assigned after build,
        // while the delete intent's "notification_cancelled" broadcast fires when the notification
        // is dismissed.
        mBuilder.setContentIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("notification_cancelled"), 0));
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("notification_cancelled"), 0));

        Notification noti=mBuilder.build();

        // With request code 0 and FLAG_UPDATE_CURRENT, notifications that open the same activity
        // share one pending intent, and its extras, such as "fragment", are overwritten by the
        // latest message.
        noti.contentIntent=PendingIntent.getActivity(ParkingApp.context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        if(parkingApp.isLight()) {
            // Auto-cancel is added only in this branch, together with the light.
            noti.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            // The colour setting must be a string that Color.parseColor accepts, such as
            // "#FF0000"; any other value makes it throw.
            noti.ledARGB=Color.parseColor(parkingApp.getNotColor());
            noti.ledOffMS = NOTIFICATION_LED_OFF;
            noti.ledOnMS = NOTIFICATION_LED_ON;
        }
        else{
            noti.ledOnMS=0;
        }

        // Even with notifications off, the state changes and any stored request above have already
        // been applied.
        if(parkingApp.isNotification()){
            mNotificationManager.notify(notificationTypeInt,noti);
        }

    }

    /**
     * Reads the word at the given position as an int, returning -1 when it is missing or not a
     * number; callers treat -1 as out of range.
     */
    private static int parseIndex(String[] data, int position) {
        if (position >= data.length) {
            return -1;
        }
        try {
            return Integer.parseInt(data[position]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message){
        Map<String,String> data = message.getData();
        String msg;
        // Only data payloads with a non-empty "mensaje" entry are handled; anything else is
        // ignored and leaves state untouched.
        if(!data.isEmpty()){
            msg=data.get("mensaje");
            if (msg!=null && !msg.equals("")){
                // The fields are refreshed on every message, and sendNotification relies on them
                // being set before it runs.
                parkingApp=(ParkingApp)ParkingApp.context;
                db=new DatabaseHandler(ParkingApp.context);
                messages=parkingApp.getResources().getStringArray(R.array.messages);
                warningMessages=parkingApp.getResources().getStringArray(R.array.warning_messages);
                sendNotification(msg);
            }
        }
    }
}
