package com.selronia.app.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selronia.app.R;
import com.selronia.app.model.Vehicle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: messages, device checks, the server's request and reply formats,
 * dates, vehicle icons and the alarms of an offered spot and of tracking.
 */
public class Utils {

    /** What Android answers in place of the real MAC address since version 6. */
    private static final String NO_MAC = "02:00:00:00:00:00";
    private static final int ALARM_REQUEST = 1;
    private static final int TRACKING_REQUEST = 2;
    /** Tracking starts this long before the agreed time, when the track menu item appears. */
    public static final long TRACKING_ADVANCE = 15 * 60 * 1000;

    public static void showCustomToast(int res, Context context) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(int mess, Context context) {
        showDialog(R.string.warning, context.getString(mess), context);
    }

    public static void showDialog(int title, int mess, Context context) {
        showDialog(title, context.getString(mess), context);
    }

    public static void showDialog(int title, String mess, Context context) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(mess)
                .positiveText(R.string.ok)
                .show();
    }

    public static boolean checkConnectivity(ConnectivityManager conManager) {
        NetworkInfo info = conManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkEnableGPS(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Asks the user to turn the GPS on; the positive button opens the location settings.
     */
    public static void displayPromptForEnablingGPS(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.warning)
                .content(R.string.enable_gps)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show();
    }

    /**
     * The params field of a /tr/ call: one param per value, in order, typed 0 (integer) or 1 (text).
     */
    public static String createXmlRequest(int count, List<Integer> types, List<?> values) {
        StringBuilder sb = new StringBuilder("<request count=\"" + count + "\">");
        for (int i = 0; i < values.size(); i++) {
            String v = String.valueOf(values.get(i)).replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;");
            sb.append("<param type=\"").append(types.get(i)).append("\">").append(v).append("</param>");
        }
        return sb.append("</request>").toString();
    }

    /** {"result": N} -> N, 0 when unreadable. */
    public static int parseJsonInt(String response) {
        try {
            return new JSONObject(response).getInt("result");
        } catch (Exception e) {
            return 0;
        }
    }

    /** {"transaction": {"result": "TEXT"}} -> TEXT, "" when unreadable. */
    public static String parseTransactionResultString(String response) {
        try {
            return new JSONObject(response).getJSONObject("transaction").getString("result");
        } catch (Exception e) {
            return "";
        }
    }

    /** {"transaction": {"result": N}} -> N, 0 when unreadable. */
    public static int parseTransactionResultInteger(String response) {
        try {
            return new JSONObject(response).getJSONObject("transaction").getInt("result");
        } catch (Exception e) {
            return 0;
        }
    }

    /** {"result": [{"status": N}]} -> N, 0 when unreadable. */
    public static int parseResultStatus(String response) {
        try {
            return new JSONObject(response).getJSONArray("result").getJSONObject(0).getInt("status");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * {"name": [{field: value, ...}, ...]} -> a list of com.selronia.app.model.name, each field given
     * to its set&lt;field&gt;(String) setter. Fields absent or null are left unset.
     */
    public static ArrayList<?> parseJSonString(String name, ArrayList<String> fields, String response) {
        ArrayList<Object> list = new ArrayList<>();
        try {
            Class<?> cls = Class.forName("com.selronia.app.model." + name);
            JSONArray array = new JSONObject(response).getJSONArray(name);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Object item = cls.newInstance();
                for (String field : fields) {
                    if (obj.has(field) && !obj.isNull(field)) {
                        try {
                            cls.getMethod("set" + field, String.class).invoke(item, obj.getString(field));
                        } catch (Exception e) {
                        }
                    }
                }
                list.add(item);
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * The JSON array text of a /tr/105 reply -> its vehicles; null when there are none.
     */
    public static ArrayList<Vehicle> parseVehicleTransaction(String s) {
        try {
            JSONArray array = new JSONArray(s);
            if (array.length() == 0)
                return null;
            ArrayList<Vehicle> vehicles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                vehicles.add(new Vehicle(o.getInt("vehicleId"), o.getInt("userId"), o.getDouble("lat"),
                        o.getDouble("lon"), o.getInt("stateId"), o.getInt("typeId"), o.getString("color"),
                        o.getString("challenge"), o.getString("address"), o.getString("nick"),
                        o.getInt("times"), o.getInt("success")));
            }
            return vehicles;
        } catch (Exception e) {
            return null;
        }
    }

    /** A challenge "d-M-yyyy_HH:mm" in local time -> epoch millis, 0 when unreadable. */
    public static long challengeToMillis(String challenge) {
        try {
            return new SimpleDateFormat("d-M-yyyy_HH:mm", Locale.US).parse(challenge).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The device id sent to the server: the Wi-Fi MAC address, read from the network interface
     * where Android hides it, else the Android id.
     */
    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = null;
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            mac = info != null ? info.getMacAddress() : null;
        }
        if (mac != null && !mac.equals(NO_MAC))
            return mac;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (ni.getName().equalsIgnoreCase("wlan0") && hw != null && hw.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hw)
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : NO_MAC;
    }

    public static String colorToHexString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** A one-pixel bitmap of the colour, stretched over an icon by getImageWithMask. */
    public static Bitmap getMask(int color) {
        Bitmap mask = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        mask.eraseColor(color);
        return mask;
    }

    /**
     * Paints the mask's colour over the opaque part of the drawable res, such as the body of a
     * vehicle icon, and returns it as a bitmap of the drawable's size.
     */
    public static Bitmap getImageWithMask(Context context, Bitmap mask, int res) {
        Drawable d = context.getResources().getDrawable(res);
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 96;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 96;
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mask, null, new Rect(0, 0, w, h), paint);
        return result;
    }

    /** A filled circle of the colour, as large as fits a w x h bitmap. */
    public static Bitmap getCircleWithoutStroke(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        return bitmap;
    }

    /** At the challenge time AlarmReceiver ends the offered spot. */
    public static void setAlarm(Context context, String challenge) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, challengeToMillis(challenge), alarmIntent(context));
    }

    public static void removeAlarms(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context));
    }

    /** TrackingService starts some minutes before the agreed time and runs until it. */
    public static void setTrackingAlarm(Context context, String challenge) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, challengeToMillis(challenge) - TRACKING_ADVANCE, trackingIntent(context));
    }

    public static void removeTrackingAlarms(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(trackingIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getService(context, ALARM_REQUEST, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent trackingIntent(Context context) {
        return PendingIntent.getService(context, TRACKING_REQUEST, new Intent(context, TrackingService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
