/*
 * Keeps process-wide state: settings backed by SharedPreferences, the signed-in vehicle, the
 * vehicle type list with its icon arrays, and shared constants for menu positions, user states and
 * preference keys. onCreate builds the type list and icon arrays, sets the default ringtone, then
 * loads stored settings into fields. Setters change only those fields, and savePreferences writes
 * every persisted field back in one commit. Each getter for a persisted setting reads
 * SharedPreferences directly, so a value passed to a setter shows through its getter only after
 * savePreferences. Screens reach the instance by casting getApplicationContext(), while the
 * located flag and context are static so any class can read them.
 */
package com.selronia.app.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selronia.app.R;
import com.selronia.app.model.MyAddress;
import com.selronia.app.model.Vehicle;
import com.selronia.app.model.VehicleType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ParkingApp extends Application {
    public static String Socket_URL = "http://socket.example:7080";

    public final static String REGISTRATION_COMPLETE = "registrationComplete";
    public final static String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Name of the private SharedPreferences file that getAppPreferences opens; every persisted
     * setting below lives there.
     */
    public static final String NAMESPACE = "com.selronia.app_preferences";
    /**
     * Set in onCreate from getApplicationContext(), so it is null until the Application has been
     * created.
     */
    public static Context context;
    /**
     * Static so isLocated can be read without an instance; SplashActivity sets it from the fetched
     * user's state and position.
     */
    private static boolean located = false;
    /**
     * Navigation menu positions used as identifiers; the values do not follow declaration order,
     * e.g. location is 0 and share is 1.
     */
    public static int NAVMENU_SEARCH = 2;
    public static int NAVMENU_FAVOURITES = 3;
    public static int NAVMENU_SHARE = 1;
    public static int NAVMENU_REQUESTS = 4;
    public static int NAVMENU_LOCATION = 0;
    public static int NAVMENU_SETTINGS = 5;
    public static int NAVMENU_REGISTER = 6;
    public static int NAVMENU_HELP = 7;

    /**
     * User states in increasing order; SplashActivity treats any state above USER_STATE_BASIC,
     * together with a known position, as located.
     */
    public static int USER_STATE_BASIC = 1;
    public static int USER_STATE_LOCATED = 2;
    public static int USER_STATE_REQUESTED = 3;
    public static int USER_STATE_ACCEPTED = 4;

    public static int TRACKING_ALLOWED = 1;

    public static int TYPE_MOTO = 15;
    public static int TYPE_BICI = 16;

    /**
     * Icon arrays obtained once in onCreate from resources and held for the life of the process;
     * callers read them through the getters.
     */
    private TypedArray carIcons;
    private TypedArray carIconsColor;
    private TypedArray carIconsShadow;
    private TypedArray carIconsColorP;
    private TypedArray carIconsShadowP;


    /**
     * Logs a Base64 SHA-1 digest of each certificate the package is signed with, under the tag
     * "KeyHash:". If the package or the digest algorithm cannot be found, the catch ends the
     * method and no further hashes are logged.
     */
    public void printHashKey() {
        // Log the key hash of each signing certificate
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.selronia.app",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A fresh digest per signature, so each logged hash covers only that one
                // certificate's bytes.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {


        } catch (NoSuchAlgorithmException e) {

        }
    }

    public static boolean isLocated() {
        return located;
    }

    /**
     * An instance method that writes the static flag, so the new value is seen by every caller of
     * isLocated.
     */
    public void setLocated(boolean located) {
        ParkingApp.located = located;
    }

    /**
     * In-memory copies of stored settings: filled by reloadPreferences, changed by setters, and
     * written back only by savePreferences.
     */
    private int radius;
    private String searchview;
    private int gap;
    private boolean notification;
    private boolean light;
    private String notColor;
    private boolean vibration;
    private String ringtone;
    private boolean headsup;
    private String token;
    private String prev_token;
    private String challenge;
    private String activationCode;
    private String installCode;
    private int ids;
    /**
     * Base URL for API calls; the JVM system property parking.host replaces the built-in value
     * when it is set.
     */
    private String host = System.getProperty("parking.host", "https://api.example");

    /**
     * Defaults used when a key is absent; radius and gap are strings because they are stored with
     * putString and parsed on read.
     */
    public static String DEFAULT_RADIUS = "1000";
    public static String DEFAULT_SEARCH_VIEW = "map";
    public static String DEFAULT_GAP = "5";
    public static boolean DEFAULT_NOTIFICATION = true;
    public static boolean DEFAULT_NOTIFICATION_LIGHT = true;
    public static String DEFAULT_NOTIFICATION_COLOR = "#FF0000FF";
    public static boolean DEFAULT_NOTIFICATION_VIBRATION = true;
    /**
     * Replaced in onCreate with the device's default notification sound URI when one exists, so
     * "None" is only the fallback.
     */
    public static String DEFAULT_NOTIFICATION_RINGTONE = "None";
    public static boolean DEFAULT_NOTIFICATION_HEADSUP = false;
    public static String DEFAULT_TOKEN = null;
    public static String DEFAULT_PREV_TOKEN = null;
    public static String DEFAULT_CHALLENGE = "";
    public static String DEFAULT_ACTIVATION_CODE = "";
    public static String DEFAULT_INSTALL_CODE = "";
    /**
     * Marks that no ids value has been stored yet.
     */
    public static int DEFAULT_IDS = -1;

    /**
     * Key names inside the preferences file named by NAMESPACE.
     */
    public static String KEY_NICK = "nick";
    public static String KEY_COLOR = "color";
    public static String KEY_VEHICLE_TYPE = "type";
    public static String KEY_RADIUS = "radius";
    public static String KEY_SEARCH_VIEW = "searchview";
    public static String KEY_GAP = "gap";
    public static String KEY_NOTIFICATION = "notification";
    public static String KEY_NOTIFICATION_LIGHT = "light";
    public static String KEY_NOTIFICATION_COLOR = "light_color";
    public static String KEY_NOTIFICATION_VIBRATION = "vibration";
    public static String KEY_NOTIFICATION_RINGTONE = "ringtone";
    public static String KEY_NOTIFICATION_HEADSUP = "headsup";
    public static String KEY_TOKEN = "token";
    public static String KEY_PREV_TOKEN = "prev_token";
    public static String KEY_CHALLENGE = "challenge";
    public static String KEY_ACTIVATION_CODE = "activation_code";
    public static String KEY_INSTALL_CODE = "install_code";
    public static String KEY_IDS = "ids";

    /**
     * One entry per string in R.array.vehicle_types, with the entry's position as its id; built
     * once in onCreate.
     */
    private ArrayList<VehicleType> types = new ArrayList<VehicleType>();

    /**
     * Copied from the vehicle passed to setUser or set directly; these are not written by
     * savePreferences.
     */
    private String nick;
    private String color;
    private int type;

    private SharedPreferences settings;
    private Vehicle user = null;
    private boolean hasRequests = false;
    private boolean hasSearches = false;

    /**
     * Stays -1 until setTrackingVehicleType is called.
     */
    private int trackingVehicleType = -1;

    private LatLng lastTrackingPos = null;

    private MyAddress address;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so code using the static context can reach it as soon as the application
        // exists.
        ParkingApp.context = getApplicationContext();

        String[] stypes = getResources().getStringArray(R.array.vehicle_types);
        for (int i = 0; i < stypes.length; i++) {
            // The id equals the array index, e.g. the third string in the array gets id 2.
            types.add(new VehicleType(i, stypes[i]));
        }

        carIcons = getResources().obtainTypedArray(R.array.vehicle_types_drawables);
        carIconsColor = getResources().obtainTypedArray(R.array.vehicle_types_drawables_color);
        carIconsShadow = getResources().obtainTypedArray(R.array.vehicle_types_drawables_shadow);
        carIconsColorP = getResources().obtainTypedArray(R.array.vehicle_types_drawables_color_p);
        carIconsShadowP = getResources().obtainTypedArray(R.array.vehicle_types_drawables_shadow_p);

        // The system default sound replaces the fallback before preferences load, so a user with
        // no stored ringtone gets that URI in the ringtone field; swapping these steps would leave
        // "None" there for savePreferences to write.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (uri != null) {
            ParkingApp.DEFAULT_NOTIFICATION_RINGTONE = uri.toString();
        }
        // Loads stored values into the fields so a later savePreferences rewrites the same values
        // instead of zeros and nulls for settings nobody changed.
        reloadPreferences();
        printHashKey();
    }

    /**
     * Reads every persisted setting into its field, using the matching DEFAULT_ constant for any
     * absent key.
     */
    private void reloadPreferences() {
        settings = getAppPreferences();

        try {
            // Radius and gap are stored as text, e.g. "1000" parses to 1000; text that does not
            // parse leaves the field at its previous value, 0 on the first load.
            radius = Integer.parseInt(settings.getString(ParkingApp.KEY_RADIUS, ParkingApp.DEFAULT_RADIUS));
        } catch (NumberFormatException nfe) {
        }
        try {
            gap = Integer.parseInt(settings.getString(ParkingApp.KEY_GAP, ParkingApp.DEFAULT_GAP));
        } catch (NumberFormatException nfe) {
        }

        try {
            ids = settings.getInt(KEY_IDS, DEFAULT_IDS);
        } catch (NumberFormatException nfe) {
        }

        searchview = settings.getString(ParkingApp.KEY_SEARCH_VIEW, ParkingApp.DEFAULT_SEARCH_VIEW);
        notification = settings.getBoolean(ParkingApp.KEY_NOTIFICATION, ParkingApp.DEFAULT_NOTIFICATION);
        light = settings.getBoolean(ParkingApp.KEY_NOTIFICATION_LIGHT, ParkingApp.DEFAULT_NOTIFICATION_LIGHT);
        notColor = settings.getString(ParkingApp.KEY_NOTIFICATION_COLOR, ParkingApp.DEFAULT_NOTIFICATION_COLOR);
        vibration = settings.getBoolean(ParkingApp.KEY_NOTIFICATION_VIBRATION, ParkingApp.DEFAULT_NOTIFICATION_VIBRATION);
        ringtone = settings.getString(ParkingApp.KEY_NOTIFICATION_RINGTONE, ParkingApp.DEFAULT_NOTIFICATION_RINGTONE);
        headsup = settings.getBoolean(ParkingApp.KEY_NOTIFICATION_HEADSUP, ParkingApp.DEFAULT_NOTIFICATION_HEADSUP);
        token = settings.getString(ParkingApp.KEY_TOKEN, ParkingApp.DEFAULT_TOKEN);
        prev_token = settings.getString(ParkingApp.KEY_PREV_TOKEN, ParkingApp.DEFAULT_PREV_TOKEN);
        challenge = settings.getString(ParkingApp.KEY_CHALLENGE, ParkingApp.DEFAULT_CHALLENGE);
        activationCode = settings.getString(ParkingApp.KEY_ACTIVATION_CODE, ParkingApp.DEFAULT_ACTIVATION_CODE);
        installCode = settings.getString(ParkingApp.KEY_INSTALL_CODE, ParkingApp.DEFAULT_INSTALL_CODE);
    }

    /**
     * Like every getter for a persisted setting, this reads the preferences file, not the field
     * that setActivationCode changes.
     */
    public String getActivationCode() {
        return settings.getString(ParkingApp.KEY_ACTIVATION_CODE, ParkingApp.DEFAULT_ACTIVATION_CODE);
    }

    public MyAddress getAddress() {
        return address;
    }


    /**
     * Opens the same private file on each call; the platform hands back one shared instance per
     * file name, so all callers see the same data.
     */
    public SharedPreferences getAppPreferences() {
        return getSharedPreferences(ParkingApp.NAMESPACE, Context.MODE_PRIVATE);
    }


    public TypedArray getCarIcons() {
        return carIcons;
    }

    public TypedArray getCarIconsColor() {
        return carIconsColor;
    }

    public TypedArray getCarIconsColorP() {
        return carIconsColorP;
    }

    public TypedArray getCarIconsShadow() {
        return carIconsShadow;
    }

    public TypedArray getCarIconsShadowP() {
        return carIconsShadowP;
    }

    public String getChallenge() {
        return settings.getString(ParkingApp.KEY_CHALLENGE, ParkingApp.DEFAULT_CHALLENGE);
    }

    public String getColor() {
        return color;
    }

    public int getGap() {
        // Parses the stored text on every call; a non-numeric stored value makes Integer.valueOf
        // throw NumberFormatException here, unlike reloadPreferences, which catches it.
        return Integer.valueOf(settings.getString(ParkingApp.KEY_GAP, ParkingApp.DEFAULT_GAP));
    }

    public String getHost() {
        return host;
    }

    public int getIds() {
        // Stored with putInt, so it is read with getInt; gives -1 when nothing has been saved.
        return settings.getInt(KEY_IDS, DEFAULT_IDS);
    }

    public String getInstallCode() {
        return settings.getString(ParkingApp.KEY_INSTALL_CODE, ParkingApp.DEFAULT_INSTALL_CODE);
    }

    public LatLng getLastTrackingPos() {
        return lastTrackingPos;
    }

    public String getNick() {
        return nick;
    }

    public String getNotColor() {
        return settings.getString(ParkingApp.KEY_NOTIFICATION_COLOR, ParkingApp.DEFAULT_NOTIFICATION_COLOR);
    }

    public String getPrevToken() {
        return settings.getString(ParkingApp.KEY_PREV_TOKEN, ParkingApp.DEFAULT_PREV_TOKEN);
    }

    public int getRadius() {
        // Same parsing as getGap: "1000" by default gives 1000, and non-numeric text throws.
        return Integer.valueOf(settings.getString(ParkingApp.KEY_RADIUS, ParkingApp.DEFAULT_RADIUS));
    }

    public String getRingtone() {
        return settings.getString(ParkingApp.KEY_NOTIFICATION_RINGTONE, ParkingApp.DEFAULT_NOTIFICATION_RINGTONE);
    }

    public String getSearchview() {
        return settings.getString(ParkingApp.KEY_SEARCH_VIEW, ParkingApp.DEFAULT_SEARCH_VIEW);
    }

    public String getToken() {
        // Can return null, because DEFAULT_TOKEN is null when no token has been saved.
        return settings.getString(ParkingApp.KEY_TOKEN, ParkingApp.DEFAULT_TOKEN);
    }

    public int getTrackingVehicleType() {
        return trackingVehicleType;
    }

    public int getType() {
        return type;
    }

    public ArrayList<VehicleType> getTypes() {
        return types;
    }

    /**
     * Returns the vehicle last passed to setUser, or null. (getUser() is taken by ContextWrapper.)
     */
    public Vehicle getCurrentUser() {
        return user;
    }


    public boolean isHasRequests() {
        return hasRequests;
    }

    public boolean isHasSearches() {
        return hasSearches;
    }

    public boolean isHeadsup() {
        return settings.getBoolean(ParkingApp.KEY_NOTIFICATION_HEADSUP, ParkingApp.DEFAULT_NOTIFICATION_HEADSUP);
    }

    public boolean isLight() {
        return settings.getBoolean(ParkingApp.KEY_NOTIFICATION_LIGHT, ParkingApp.DEFAULT_NOTIFICATION_LIGHT);
    }

    public boolean isNotification() {
        return settings.getBoolean(ParkingApp.KEY_NOTIFICATION, ParkingApp.DEFAULT_NOTIFICATION);
    }

    public boolean isVibration() {
        return settings.getBoolean(ParkingApp.KEY_NOTIFICATION_VIBRATION, ParkingApp.DEFAULT_NOTIFICATION_VIBRATION);
    }


    /**
     * Writes all fifteen persisted fields in one editor and commits synchronously, so getters
     * called right afterwards already see the new values. Fields no setter touched are rewritten
     * with whatever reloadPreferences loaded.
     */
    public void savePreferences() {
        SharedPreferences settings = getAppPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // Radius and gap go in as strings, matching how getRadius, getGap and reloadPreferences
        // parse them back.
        editor.putString(ParkingApp.KEY_RADIUS, String.valueOf(this.radius));
        editor.putString(ParkingApp.KEY_SEARCH_VIEW, searchview);
        editor.putString(ParkingApp.KEY_GAP, String.valueOf(this.gap));
        editor.putBoolean(ParkingApp.KEY_NOTIFICATION, this.notification);
        editor.putString(ParkingApp.KEY_NOTIFICATION_COLOR, this.notColor);
        editor.putBoolean(ParkingApp.KEY_NOTIFICATION_LIGHT, this.light);
        editor.putBoolean(ParkingApp.KEY_NOTIFICATION_HEADSUP, this.headsup);
        editor.putString(ParkingApp.KEY_NOTIFICATION_RINGTONE, this.ringtone);
        editor.putBoolean(ParkingApp.KEY_NOTIFICATION_VIBRATION, this.vibration);
        editor.putString(ParkingApp.KEY_TOKEN, this.token);
        editor.putString(ParkingApp.KEY_PREV_TOKEN, this.prev_token);
        editor.putString(ParkingApp.KEY_CHALLENGE, this.challenge);
        editor.putString(ParkingApp.KEY_ACTIVATION_CODE, this.activationCode);
        editor.putString(ParkingApp.KEY_INSTALL_CODE, this.installCode);
        editor.putInt(ParkingApp.KEY_IDS, this.ids);

        // commit blocks until the write reaches storage, unlike apply, which returns before
        // writing.
        editor.commit();

    }

    /**
     * Changes only the field; getActivationCode keeps returning the stored value until
     * savePreferences runs.
     */
    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setAddress(MyAddress address) {
        this.address = address;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setHasRequests(boolean hasRequests) {
        this.hasRequests = hasRequests;
    }

    public void setHasSearches(boolean hasSearches) {
        this.hasSearches = hasSearches;
    }

    public void setHeadsup(boolean headsup) {
        this.headsup = headsup;
    }

    public void setIds(int ids) {
        this.ids = ids;
    }

    public void setInstallCode(String installCode) {
        this.installCode = installCode;
    }

    public void setLastTrackingPos(LatLng lastTrackingPos) {
        this.lastTrackingPos = lastTrackingPos;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setNotColor(String notColor) {
        this.notColor = notColor;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setPrevToken(String prev_token) {
        this.prev_token = prev_token;
    }

    /**
     * For example, setRadius(500) followed by getRadius() still returns the stored radius, 1000 by
     * default, until savePreferences writes "500".
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setSearchview(String searchview) {
        this.searchview = searchview;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTrackingVehicleType(int trackingVehicleType) {
        this.trackingVehicleType = trackingVehicleType;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * Stores the vehicle and copies its nick, color and type id into the fields read by getNick,
     * getColor and getType. Passing null clears only the vehicle, and the copied fields keep their
     * last values.
     */
    public void setUser(Vehicle user) {
        if (user != null) {
            this.user = user;

            this.nick = this.user.getNick();
            this.color = this.user.getColor();
            this.type = this.user.getTypeId();
        } else {
            this.user = null;
        }
    }


    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }
}
