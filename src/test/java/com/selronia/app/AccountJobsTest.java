/*
 * Drives the account flows of the app end to end under Robolectric: first start, registration,
 * e-mail and Facebook sign-in, password recovery, linking an e-mail from the main screen, sign-out
 * and returning users. Accounts are seeded on the local ReplacementServer through helpers from
 * AppTestSupport such as register and tr, and results are read back both from the server's /user/
 * reply and from the app's stored preferences. This class's helpers click through the screens and
 * wait with idleUntil for replies that arrive asynchronously. The static URL handler answers
 * Facebook's Graph host from memory, and the static launched controller holds the last activity
 * opened by launch, so a test can pause and destroy it.
 */
package com.selronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.activities.RegisterActivity;
import com.selronia.app.activities.SplashActivity;
import com.selronia.app.fragments.HelpPagerFragment;
import com.selronia.app.fragments.MenuFragment;
import com.selronia.app.fragments.NewUserFragment;
import com.selronia.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 1-7 of the account: first start, registration, sign-in (e-mail, Facebook), password, sign-out, returning user. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    // Facebook's Graph service can't be reached here: its host answers /me with graphMe, anything else with an error.
    private static volatile String graphMe;
    /**
     * Each Graph request's path and query is recorded here so a test can check what the Facebook
     * SDK asked for; the list is synchronized so additions and the test's reads don't race.
     */
    private static final List<String> graphCalls = Collections.synchronizedList(new ArrayList<>());

    static {
        // The factory can be set only once per JVM, hence the static block. Returning null for any
        // protocol but https leaves it to the default handler, and an https host other than Graph
        // fails with IOException, so no request leaves the machine.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().equals("graph.facebook.com")) {
                    throw new IOException("no network: " + u);
                }
                graphCalls.add(u.getPath() + "?" + u.getQuery());
                // Only a /me path with graphMe set gets 200 and the profile JSON; any other Graph
                // path, or /me before a test sets graphMe, gets 400 with a Graph-style error body.
                final boolean me = u.getPath().endsWith("/me") && graphMe != null;
                final byte[] body = (me ? graphMe : "{\"error\":{\"message\":\"no Facebook here\",\"code\":1}}").getBytes("UTF-8");
                // The connection answers from memory: connect and disconnect do nothing, the error
                // stream returns the same body as the input stream, and anything written to the
                // output stream is discarded.
                return new HttpURLConnection(u) {
                    public void connect() {
                    }

                    public void disconnect() {
                    }

                    public boolean usingProxy() {
                        return false;
                    }

                    public int getResponseCode() {
                        return me ? 200 : 400;
                    }

                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(body);
                    }

                    public InputStream getErrorStream() {
                        return getInputStream();
                    }

                    public OutputStream getOutputStream() {
                        return new ByteArrayOutputStream();
                    }
                };
            }
        });
    }

    private static ParkingApp app() {
        return (ParkingApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Waits until the activity has started another one and returns that intent; the one-element
     * array carries the value out of the lambda. getNextStartedActivity takes the entry off the
     * queue, so each started intent can be fetched only once.
     */
    private static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        return next[0];
    }

    private static ActivityController<? extends Activity> launched;

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T launch(Intent i) throws Exception {
        // Builds the activity named by the intent's component and runs it to the resumed state
        // with setup; keeping the controller in launched lets tests later pause, stop and destroy
        // that same activity.
        launched = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
        return (T) launched.get();
    }

    private static RegisterActivity registerScreen() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("showRegister", true));
    }

    /**
     * The login button on the register form swaps in the sign-in form; waiting for login_send
     * makes sure the form exists before fields are typed into it.
     */
    private static RegisterActivity loginScreen() throws Exception {
        RegisterActivity reg = registerScreen();
        reg.findViewById(R.id.fnu_btn_login).performClick();
        idleUntil(() -> reg.findViewById(R.id.login_send) != null);
        return reg;
    }

    /** Stores the token as a signed-in install has it and lets SplashActivity open the main screen. */
    private static MainActivity mainScreen(String token) throws Exception {
        app().setPrevToken("");
        return openMain(token).get();
    }

    /** The drawer's sign-in entry opens LoginFragment, once the main screen has shown its menu. */
    private static void openSignIn(MainActivity main) {
        assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = main.findViewById(R.id.left_drawer);
        shadowOf(list).populateItems();
        // Drawer item 7 is clicked as the sign-in entry; populateItems lays out the list's
        // children so getChildAt(7) is not null. The drawer opens and closes without animation so
        // no frames need to pass.
        list.performItemClick(list.getChildAt(7), 7, 7);
        drawer.closeDrawer(GravityCompat.START, false);
        assertTrue(idleUntil(() -> main.findViewById(R.id.login_send) != null));
    }

    private static void pickVehicle(RegisterActivity reg, int type, int color) {
        reg.findViewById(R.id.btn_vehicle).performClick();
        // The vehicle button opens a MaterialDialog list, and the type argument is the row
        // clicked; for example, row 2 shows as "Saloon" in the registration test.
        ListView types = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(types).populateItems();
        shadowOf(types).performItemClick(type);
        reg.findViewById(R.id.btn_color).performClick();
        // The colour chooser is a dialog fragment, so it appears only after its transaction runs.
        // A tap on palette cell color then switches to shades with the unshifted one preselected,
        // and done hands that colour back unchanged.
        idleUntil(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() instanceof GridView);
        MaterialDialog colors = (MaterialDialog) ShadowDialog.getLatestDialog();
        GridView grid = (GridView) colors.getCustomView();
        grid.performItemClick(null, color, color);
        colors.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static JSONObject user(String token) throws Exception {
        // The account comes back under the Vehicle array of the /user/ reply, and its first entry
        // holds the fields the tests check, most of them read as strings.
        return new JSONObject(get("/user/" + token)).getJSONArray("Vehicle").getJSONObject(0);
    }

    private static String mailAccount(String nick, String mail, String password) throws Exception {
        // The part before "@" in register's reply is used as the token. The tr(100) call with 3,
        // the mail and the password gives the account its e-mail sign-in, which signsInWithMail
        // reads back as RType 3.
        String token = register(nick, "#00FF00", 1).split("@")[0];
        tr(100, nick, "", -1, "push", "dev", "", "", 3, mail, password, "en");
        return token;
    }

    @Test
    public void firstStartOpensRegisterForm() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a fresh install the splash screen finishes itself and starts the register screen with
        // showRegister set.
        Intent i = started(splash);
        assertTrue(splash.isFinishing());
        assertTrue(i.getBooleanExtra("showRegister", false));
        RegisterActivity reg = launch(i);
        assertTrue(reg.getSupportFragmentManager().findFragmentById(R.id.reg_container) instanceof NewUserFragment);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.fnu_btn_login).getVisibility());
    }

    @Test
    public void registersThroughNewUserFragmentAndRestartsOnHelp() throws Exception {
        RegisterActivity reg = registerScreen();
        type(reg, R.id.edt_nick, "anna.b");
        // Type row 2 and palette cell 3: since the chooser preselects the unshifted shade, done
        // sends the palette colour itself, which the server then stores as "#FFFF00".
        pickVehicle(reg, 2, 3);
        assertEquals("Saloon", ((TextView) reg.findViewById(R.id.btn_vehicle)).getText().toString());
        reg.findViewById(R.id.fnu_check).performClick();
        reg.findViewById(R.id.btn_send).performClick();
        Intent help = started(reg);
        assertEquals("help", help.getStringExtra("fragment"));
        // The firstrun flag turns false only after a successful registration; registrationErrors
        // checks that it stays true after failures.
        assertFalse(app().getAppPreferences().getBoolean("firstrun", true));
        JSONObject user = user(app().getToken());
        assertEquals("anna.b", user.getString("Nick"));
        assertEquals("2", user.getString("TypeId"));
        assertEquals("#FFFF00", user.getString("Color"));
        assertEquals(6, app().getActivationCode().length());
        // The help intent's activity starts MainActivity in turn, and the main screen must then
        // open on HelpPagerFragment.
        MainActivity main = launch(started(launch(help)));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HelpPagerFragment);
    }

    @Test
    public void repliesAfterTheScreenIsGoneStillStoreTheAccount() throws Exception {
        RegisterActivity reg = registerScreen();
        type(reg, R.id.edt_nick, "lars");
        pickVehicle(reg, 1, 0);
        reg.findViewById(R.id.fnu_check).performClick();
        reg.findViewById(R.id.btn_send).performClick();
        // The screen is destroyed before the server replies, so a stored token shows the reply is
        // still handled without the activity; the mail sign-in below is checked the same way.
        launched.pause().stop().destroy();
        assertTrue(idleUntil(() -> app().getToken() != null));
        assertEquals("lars", user(app().getToken()).getString("Nick"));

        String token = mailAccount("mona", "mona@example.com", "secret");
        reg = loginScreen();
        type(reg, R.id.login_email, "mona@example.com");
        type(reg, R.id.login_code, "secret");
        reg.findViewById(R.id.login_send).performClick();
        launched.pause().stop().destroy();
        assertTrue(idleUntil(() -> token.equals(app().getToken())));
    }

    @Test
    public void registrationErrors() throws Exception {
        // With "hugo" already registered, the later "HUGO" is refused as nick_exists, so the
        // server compares nicks without regard to case.
        register("hugo", "#FF0000", 1);
        RegisterActivity reg = registerScreen();
        type(reg, R.id.edt_nick, "gina");
        pickVehicle(reg, 1, 0);
        // Errors come in a fixed order: missing consent to the terms, then a nick starting with
        // "_", both caught on the device and shown as toasts; then the server's answers shown as
        // dialogs, first the taken nick and then an unknown activation code.
        reg.findViewById(R.id.btn_send).performClick();
        assertEquals(reg.getString(R.string.must_accept), ShadowToast.getTextOfLatestToast());
        reg.findViewById(R.id.fnu_check).performClick();
        type(reg, R.id.edt_nick, "_gina");
        ShadowToast.reset();
        reg.findViewById(R.id.btn_send).performClick();
        assertEquals(reg.getString(R.string.character_not_allowed), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.edt_nick, "HUGO");
        reg.findViewById(R.id.btn_send).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText().equals(reg.getString(R.string.nick_exists))));
        ShadowDialog.getLatestDialog().dismiss();
        type(reg, R.id.edt_nick, "gina");
        type(reg, R.id.edt_code, "NOCODE");
        reg.findViewById(R.id.btn_send).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText().equals(reg.getString(R.string.wrong_activation_code))));
        // After all these failures the install still counts as a first run.
        assertTrue(app().getAppPreferences().getBoolean("firstrun", true));
    }

    @Test
    public void signsInWithMail() throws Exception {
        String token = mailAccount("carl", "carl@example.com", "secret");
        RegisterActivity reg = loginScreen();
        type(reg, R.id.login_email, "carl@example.com");
        type(reg, R.id.login_code, "secret");
        reg.findViewById(R.id.login_send).performClick();
        MainActivity main = launch(started(reg));
        assertEquals(token, app().getToken());
        assertEquals("carl", app().getCurrentUser().getNick());
        assertEquals(3, app().getCurrentUser().getRType());
        assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment));
    }

    @Test
    public void mailSignInErrors() throws Exception {
        mailAccount("dirk", "dirk@example.com", "secret");
        RegisterActivity reg = loginScreen();
        // This address is refused on the device with email_valid right away, before anything is
        // sent.
        type(reg, R.id.login_email, "dirk@example");
        type(reg, R.id.login_code, "secret");
        reg.findViewById(R.id.login_send).performClick();
        assertEquals(reg.getString(R.string.email_valid), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.login_email, "dirk@example.com");
        type(reg, R.id.login_code, "wrong");
        reg.findViewById(R.id.login_send).performClick();
        assertTrue(idleUntil(() -> reg.getString(R.string.reg_ko).equals(ShadowToast.getTextOfLatestToast())));
        // A wrong password leaves no started activity and no stored token.
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertNull(app().getToken());
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        String token = register("dora", "#0000FF", 4).split("@")[0];
        // The same tr(100) call with 2, the mail and "fb-77" ties the account to that Facebook id,
        // and graphMe is the profile that Graph /me returns for it.
        tr(100, "dora", "", -1, "push", "dev", "", "", 2, "dora@example.com", "fb-77", "en");
        graphMe = "{\"id\":\"fb-77\",\"email\":\"dora@example.com\"}";
        RegisterActivity reg = loginScreen();
        reg.findViewById(R.id.login_facebook).performClick();
        // The LoginButton opens Facebook's login activity, which needs Facebook's service; its answer is handed back
        ShadowActivity.IntentForResult login = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // The Facebook activity is also queued as a plain started activity; taking it off the
        // queue lets the later started(reg) find MainActivity.
        shadowOf(reg).getNextStartedActivity();
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken fbToken = new AccessToken("fb-token", reg.getString(R.string.facebook_app_id), "fb-77",
                Collections.singleton("email"), null, null, null, null, null);
        // createTokenResult is not public, so reflection builds the result that Facebook's
        // activity would return for this request and token.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, fbToken));
        shadowOf(reg).receiveResult(login.intent, Activity.RESULT_OK, data);
        assertEquals(MainActivity.class.getName(), started(reg).getComponent().getClassName());
        // The app must have asked Graph /me for the email field, using the token that was handed
        // back.
        assertTrue(graphCalls.stream().anyMatch(c -> c.endsWith("/me?access_token=fb-token&fields=email&format=json&sdk=android")));
        assertEquals(token, app().getToken());
        assertEquals(reg.getString(R.string.sign_out_facebook), ((TextView) reg.findViewById(R.id.txt_facebook)).getText().toString());
    }

    @Test
    public void forgotPasswordSendsMail() throws Exception {
        mailAccount("ivan", "ivan@example.com", "secret");
        RegisterActivity reg = loginScreen();
        reg.findViewById(R.id.fl_txt_forgot).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(reg.getString(R.string.forgot_password_message), ((TextView) ask.findViewById(R.id.dm_text)).getText().toString());
        ((EditText) ask.findViewById(R.id.dm_email)).setText("ivan@example.com");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for a dialog other than the request dialog, one whose text is email_sent.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != ask && dialogText().equals(reg.getString(R.string.email_sent))));
    }

    /** Links a new e-mail to the main screen's account: the password dialog, then /tr/100 type 3. */
    private static void linkMail(MainActivity main, String mail) {
        openSignIn(main);
        type(main, R.id.login_email, mail);
        main.findViewById(R.id.login_send).performClick();
        // For this mail the app asks for a password to link; the wait ends once the latest dialog
        // has the password field.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dp_password) != null));
        MaterialDialog pass = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) pass.findViewById(R.id.dp_password)).setText("pw1");
        pass.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void linksMailFromMainScreen() throws Exception {
        String token = register("erik", "#FF0000", 3).split("@")[0];
        MainActivity main = mainScreen(token);
        linkMail(main, "erik@example.com");
        // Linking restarts MainActivity, and the sign-in entry now offers sign-out; the server
        // stores the mail with RType 3, and the app holds the same type.
        assertEquals(MainActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals(main.getString(R.string.sign_out), ((TextView) main.findViewById(R.id.fl_sign)).getText().toString());
        JSONObject user = user(token);
        assertEquals("erik@example.com", user.getString("Mail"));
        assertEquals("3", user.getString("RType"));
        assertEquals(3, app().getCurrentUser().getRType());
    }

    @Test
    public void recoveryAnswersOtherThanPassword() throws Exception {
        mailAccount("olga", "olga@example.com", "secret");
        MainActivity main = mainScreen(register("paul", "#FF0000", 3).split("@")[0]);
        openSignIn(main);
        type(main, R.id.login_email, "olga@example.com");
        main.findViewById(R.id.login_send).performClick();
        // olga's mail already belongs to an account, so the app sends a password mail instead of
        // linking; the forgot dialog with an unknown address then ends in email_failed.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText().equals(main.getString(R.string.email_sent_password))));
        main.findViewById(R.id.fl_txt_forgot).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.dm_email)).setText("nobody@example.com");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(idleUntil(() -> main.getString(R.string.email_failed).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The sign-in screen's button of a signed-in account asks to sign out; this confirms it. */
    private static void confirmSignOut(MainActivity main) {
        main.findViewById(R.id.login_send).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void signOutClearsTheStoredAccount() throws Exception {
        MainActivity main = mainScreen(mailAccount("rita", "rita@example.com", "secret"));
        openSignIn(main);
        confirmSignOut(main);
        Intent splash = started(main);
        assertEquals(main.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        // Sign-out removes the stored token, shows logged_out and restarts at the splash, which
        // with no token goes on to the register screen.
        assertFalse(app().getAppPreferences().contains(ParkingApp.KEY_TOKEN));
        Intent next = started(launch(splash));
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        // After linking an e-mail on the main screen, sign-out goes back to the same account, signed out
        MainActivity linked = mainScreen(register("tino", "#FF0000", 3).split("@")[0]);
        linkMail(linked, "tino@example.com");
        MainActivity again = launch(started(linked));
        openSignIn(again);
        confirmSignOut(again);
        // Sign-out starts the splash, which opens MainActivity again for the same install; its
        // sign-in screen now offers sign-in and Facebook sign-in again.
        MainActivity restarted = launch(started(launch(started(again))));
        openSignIn(restarted);
        assertEquals(restarted.getString(R.string.sign_in), ((TextView) restarted.findViewById(R.id.fl_sign)).getText().toString());
        assertEquals(restarted.getString(R.string.sign_facebook), ((TextView) restarted.findViewById(R.id.txt_facebook)).getText().toString());
    }

    @Test
    public void signOutErrors() throws Exception {
        MainActivity main = mainScreen(register("kurt", "#FF0000", 3).split("@")[0]);
        app().getCurrentUser().setRType(3); // the app holds an e-mail account that the server doesn't know as one
        openSignIn(main);
        confirmSignOut(main);
        assertTrue(idleUntil(() -> main.getString(R.string.not_reg_social).equals(ShadowToast.getTextOfLatestToast())));
        // With a token the server doesn't know, the sign-out is refused as not_reg_system; in both
        // failing cases the main screen stays open.
        app().getAppPreferences().edit().putString(ParkingApp.KEY_TOKEN, "unknown").commit();
        confirmSignOut(main);
        assertTrue(idleUntil(() -> main.getString(R.string.not_reg_system).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(main.isFinishing());
    }

    @Test
    public void returningUserSeesPointsAndMessageOnce() throws Exception {
        String[] lena = register("lena", "#FF0000", 3).split("@");
        // Two server calls prepare the account before the main screen opens: one registers moritz
        // with lena[1], the other posts a position for lena's UserId. The main screen must then
        // report the user as located and show 1 in the toolbar's number item.
        tr(100, "moritz", "#00FF00", 1, "push", "dev", lena[1], "", -1, "", "", 1, "en");
        tr(103, user(lena[0]).getInt("UserId"), "40.4168", "-3.7038", "Puerta+del+Sol", "");
        MainActivity main = mainScreen(lena[0]);
        assertEquals("lena", app().getCurrentUser().getNick());
        assertTrue(ParkingApp.isLocated());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(idleUntil(() -> toolbar.getMenu().findItem(R.id.action_number) != null));
        assertEquals("1", toolbar.getMenu().findItem(R.id.action_number).getTitle().toString());
        // The welcome message shows once, and its id is stored both in the app and on the server
        // as MessageId 1.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText().startsWith("Welcome!")));
        assertEquals(1, app().getCurrentUser().getMessageId());
        assertEquals("1", user(lena[0]).getString("MessageId"));
    }

    @Test
    public void returningUserSeesTheMenuWhenThePointsCantBeLoaded() throws Exception {
        app().setToken(register("nils", "#FF0000", 3).split("@")[0]);
        app().savePreferences();
        app().getAppPreferences().edit().putBoolean("firstrun", false).commit();
        Intent toMain = started(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The server stops after the splash has chosen MainActivity, so only the main screen's own
        // loading fails, and its menu must still appear. The finally block restarts the server
        // with 0 so later tests have one.
        ReplacementServer.stop();
        try {
            MainActivity main = launch(toMain);
            assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment));
        } finally {
            ReplacementServer.start(0);
        }
    }

    @Test
    public void splashShowsCantGetUserData() throws Exception {
        // Two cases end the splash with cant_get_user_data and no next screen: a returning install
        // whose token the server doesn't know, and a first run with the server stopped. Clearing
        // the preferences turns the second run into a first run.
        app().getAppPreferences().edit().putString(ParkingApp.KEY_TOKEN, "unknown").putBoolean("firstrun", false).commit();
        SplashActivity returning = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(idleUntil(returning::isFinishing));
        assertEquals(returning.getString(R.string.cant_get_user_data), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(returning).getNextStartedActivity());
        app().getAppPreferences().edit().clear().commit();
        ShadowToast.reset();
        ReplacementServer.stop();
        try {
            SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(idleUntil(first::isFinishing));
            assertEquals(first.getString(R.string.cant_get_user_data), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(first).getNextStartedActivity());
        } finally {
            ReplacementServer.start(0);
        }
    }
}
