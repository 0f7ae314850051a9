package com.selronia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ExpandableListView;

import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.activities.SplashActivity;
import com.selronia.app.fragments.MenuFragment;
import com.selronia.app.utils.Utils;
import com.selronia.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the replacement server in stubs/ runs on 127.0.0.1 for each test class
 * and points the app at it before Robolectric creates ParkingApp. Other users' preconditions are
 * set up by calling the server as their app would.
 */
public abstract class AppTestSupport {
    @BeforeClass
    public static void startServer() throws Exception {
        ReplacementServer.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ReplacementServer.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers there), 10 s at most. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Opens the app as a returning user with this token: SplashActivity loads /user/{token} and
     * starts MainActivity, which is launched in turn and returned once its menu is on screen.
     */
    public static ActivityController<MainActivity> openMain(String token) {
        ParkingApp app = (ParkingApp) RuntimeEnvironment.getApplication();
        app.setToken(token);
        app.savePreferences();
        app.getAppPreferences().edit().putBoolean("firstrun", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        assertTrue(idleUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment));
        return main;
    }

    /** True once every call of the main screen's Volley queue has been answered and delivered. */
    public static boolean settled(MainActivity main) {
        int[] open = {0};
        main.getQueue().cancelAll(request -> ++open[0] < 0);
        return open[0] == 0;
    }

    /** Taps a drawer entry (opening the drawer first) and lets the drawer slide. */
    public static void drawerItem(MainActivity main, int position) {
        DrawerLayout dl = main.findViewById(R.id.drawer_layout);
        if (!dl.isDrawerOpen(Gravity.START)) {
            dl.openDrawer(Gravity.START);
            settleDrawer(dl);
        }
        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        settleDrawer(dl);
    }

    /** Runs the frames that slide the drawer, as drawing it would (Robolectric draws nothing). */
    public static void settleDrawer(DrawerLayout dl) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            dl.computeScroll();
        }
    }

    /** A /tr/NNN call with the values typed as the app types them (Integer 0, anything else 1). */
    public static String tr(int code, Object... values) throws Exception {
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            types.add(value instanceof Integer ? 0 : 1);
            list.add(value);
        }
        return post("/tr/" + code, "params", Utils.createXmlRequest(types.size(), types, list));
    }

    /** Registers a user as NewUserFragment does and returns its token@activation@install. */
    public static String register(String nick, String color, int type) throws Exception {
        String reply = tr(100, URLEncoder.encode(nick, "UTF-8"), color, type, "push-" + nick, "dev-" + nick,
                "", "", -1, "", "", 1, "en");
        return new JSONObject(reply).getJSONObject("transaction").getString("result");
    }

    public static String get(String path) throws Exception {
        return call("GET", path, null);
    }

    /** A form POST: names and values alternate. */
    public static String post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        return call("POST", path, body.toString());
    }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("parking.host") + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
