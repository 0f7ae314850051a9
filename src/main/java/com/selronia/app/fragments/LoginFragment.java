/*
 * Handles sign-in, sign-up, password recovery and sign-out, either with an e-mail and password or
 * through a Facebook login. A Facebook login triggers a Graph "me" request that fills id and email
 * and calls register. The e-mail form calls register directly, or calls recovery, whose reply can
 * open a password dialog that also calls register. register posts a typed parameter list built by
 * Utils.createXmlRequest and splits the reply into token, activation code and install code, which
 * it stores on the ParkingApp application object. It then calls getUserData, which loads the
 * user's Vehicle record and opens MainActivity. The email, password and id fields are shared state
 * and must be set before register or recovery runs. The screen changes when hosted in
 * MainActivity, where the current user's registration type decides whether it offers sign-out or
 * password change.
 */
package com.selronia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.GraphResponse;
import com.facebook.ProfileTracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.activities.RegisterActivity;
import com.selronia.app.activities.SplashActivity;
import com.selronia.app.model.Vehicle;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen fragment; every network call creates its own Volley queue, and every reply handler
 * reaches back into the hosting activity and the ParkingApp object.
 */
public class LoginFragment extends MyFragment {

    TextView tvFacebook;
    TextView tvSign;
    /**
     * etCode is the password field: the eye icon toggles its visibility, and the send button reads
     * it as the password.
     */
    EditText etCode, etMail;
    /**
     * Password row container, hidden when the fragment sits in MainActivity.
     */
    RelativeLayout rlPassword, btnSend;
    /**
     * Facebook SDK login button; it is also clicked programmatically from btnLoginFacebook.
     */
    LoginButton btnFacebook;
    LinearLayout btnLoginFacebook;
    /**
     * Application object holding host, token and current user; assigned in onCreate, so it is
     * available before onCreateView reads it.
     */
    ParkingApp parkingApp;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    /**
     * Registration type codes: compared with the current user's getRType() and sent as the eighth
     * value in register.
     */
    private int FACEBOOK = 2;
    private int EMAIL = 3;
    private String TAG = "Parking";
    ConnectivityManager conManager;
    /**
     * Result of the last getUserData parse; only its first element is used.
     */
    ArrayList<Vehicle> vehicles;
    /**
     * email, password and id are written by click handlers, dialogs or the Graph callback just
     * before register or recovery, which read them later when Volley builds the request body.
     */
    private String email;
    private String password;
    private String id;


    /**
     * Receives the outcome of the Facebook login started from btnFacebook; onActivityResult must
     * forward results to callbackManager for any of these methods to run.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            Profile profile = Profile.getCurrentProfile();
            // The Graph "me" request runs asynchronously, and registration waits for its
            // completion callback rather than using the login result directly.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject json, GraphResponse response) {
                            try {
                                // org.json's get throws JSONException when a key is absent, so a
                                // reply without "email" only prints a stack trace and no
                                // registration is attempted.
                                id = json.get("id").toString();
                                email = json.get("email").toString();
                                register(FACEBOOK);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Asks Graph only for the email field; the callback above reads both id and email from
            // the reply.
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        // A cancelled Facebook login leaves the screen as it was.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // Login errors are only printed; no message reaches the user.
            error.printStackTrace();
        }
    };

    /**
     * Signs out by posting the token and MAC address to the host's /tr/122 path. On status 1
     * inside MainActivity it resets the matching button label, restores or clears stored
     * credentials, and restarts the app from SplashActivity. Statuses -2 and -1 show their own
     * toasts, and any other value shows a generic error.
     */
    private void LogOut() {

        // types holds one code per entry of values, in the same order; createXmlRequest receives
        // the count, the codes and the values together.
        ArrayList<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(1);
        ArrayList<Object> values = new ArrayList<>();
        values.add(parkingApp.getToken());
        values.add(Utils.getMacAddress(getActivity()));

        String url = parkingApp.getHost() + "/tr/122";

        StringRequest postRegisterRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int status = Utils.parseTransactionResultInteger(response);
                        if (status == 1) {
                            Utils.showCustomToast(R.string.logged_out, ParkingApp.context);
                            // Outside MainActivity a successful sign-out only shows the toast;
                            // labels, preferences and the activity are left alone.
                            if (getActivity() instanceof MainActivity) {
                                if (parkingApp.getCurrentUser().getRType() == FACEBOOK) {
                                    // Facebook Logout
                                    com.facebook.login.LoginManager.getInstance().logOut();
                                    tvFacebook.setText(R.string.sign_facebook);
                                } else if (parkingApp.getCurrentUser().getRType() == EMAIL) {
                                    tvSign.setText(R.string.sign_in);
                                }

                                // register stores "" as the previous token when there was none. If
                                // a token existed before the last registration, it becomes current
                                // again; otherwise every stored preference is wiped, including the
                                // firstrun flag that register cleared.
                                if (!"".equals(parkingApp.getPrevToken())) {
                                    parkingApp.setToken(parkingApp.getPrevToken());
                                    parkingApp.savePreferences();
                                }
                                else {
                                    parkingApp.getAppPreferences().edit().clear().commit();
                                }

                                // Restarting from SplashActivity and finishing this activity
                                // reloads app state from the restored or cleared preferences.
                                startActivity(new Intent(getActivity(), SplashActivity.class));
                                getActivity().finish();
                            }
                        } else if (status == -2) {
                            Utils.showCustomToast(R.string.not_reg_social, ParkingApp.context);

                        } else if (status == -1) {
                            Utils.showCustomToast(R.string.not_reg_system, ParkingApp.context);

                        } else {
                            Utils.showCustomToast(R.string.error, ParkingApp.context);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showCustomToast(R.string.error, ParkingApp.context);

            }
        }) {
            // Volley calls getParams while building the POST body; the whole typed list travels in
            // the single form field "params".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("params", Utils.createXmlRequest(types.size(), types, values));
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(postRegisterRequest);
    }

    /**
     * Fetches the user record by GET on /user/<token> and parses it into Vehicle objects. The
     * first Vehicle becomes the current user and MainActivity is opened. An empty or failed reply
     * shows a toast and finishes the host activity; the token that register saved stays stored
     * either way.
     */
    private void getUserData() {
        // Get complete User data

        final ArrayList<String> fields;
        // Names the fields parseJSonString reads into each Vehicle; it is passed together with the
        // raw response.
        fields = new ArrayList<String>();
        fields.add("UserId");
        fields.add("VehicleId");
        fields.add("TypeId");
        fields.add("StateId");
        fields.add("Lat");
        fields.add("Lon");
        fields.add("Color");
        fields.add("Nick");
        fields.add("Challenge");
        fields.add("Address");
        fields.add("SearchId");
        fields.add("RType");
        fields.add("Mail");
        fields.add("UStateId");
        fields.add("Points");
        fields.add("MessageId");
        fields.add("TimeDelay");

        String url = parkingApp.getHost() + "/user/" + parkingApp.getToken();
        StringRequest postGetUserData = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply after the user has left this screen is dropped; the stored
                        // token is loaded on the next start.
                        if (!isAdded())
                            return;
                        // A null or empty list means no user record was returned, which the next
                        // check treats as failure.
                        vehicles = (ArrayList<Vehicle>) Utils.
                                parseJSonString("Vehicle", fields, response);

                        if (vehicles != null && vehicles.size() > 0) {
                            parkingApp.setUser(vehicles.get(0));
                            // The app is marked as located only when the first record carries a
                            // position.
                            if(vehicles.get(0).getLatLng() != null)
                                parkingApp.setLocated(true);

                            Utils.showCustomToast(R.string.reg_ok, getActivity().getApplicationContext());

                            // MainActivity is started before this activity finishes, so the user
                            // lands on the main screen and this host leaves the back stack.
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        } else {
                            Utils.showCustomToast(R.string.cant_get_user_data, getActivity().getApplicationContext());

                            // Without user data the host activity is finished anyway, so the user
                            // leaves the login screen.
                            getActivity().finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                Utils.showCustomToast(R.string.cant_get_user_data, getActivity().getApplicationContext());

                getActivity().finish();
            }
        });

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(postGetUserData);

    }

    /**
     * Posts the mail address, plus code when code > 0, to /session/recovery. The forgot/change
     * dialog calls it with 1, and the MainActivity e-mail form calls it with 0, which sends no
     * code field. Reply 1 opens a password dialog that leads to register(EMAIL), replies 2 and 3
     * show two different "e-mail sent" dialogs, and anything else shows a failure toast.
     */
    private void recovery(int code) {
        String url = parkingApp.getHost() + "/session/recovery";
        StringRequest postRecoveryRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The status is parsed before the isAdded check, but nothing touches the
                        // activity until that check passes.
                        int status = Utils.parseJsonInt(response);
                        // A reply after the user has left this screen is dropped.
                        if (!isAdded())
                            return;
                        if (status == 1) {
                            final LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_pass, null);
                            final EditText etPassword = (EditText) ll.findViewById(R.id.dp_password);
                            CheckBox checkBox = (CheckBox) ll.findViewById(R.id.dp_check);
                            // The checkbox switches the dialog's password field between masked and
                            // visible text.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (!isChecked)
                                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    else
                                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                }
                            });
                            new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                                    .title(R.string.register)
                                    .icon(getResources().getDrawable(R.mipmap.ic_action_lock_open_black))
                                    .customView(ll, true)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, DialogAction dialogAction) {
                                            // Blank means empty after trimming, but the stored
                                            // password is the untrimmed text, so " abc " is
                                            // registered with its spaces.
                                            if (etPassword.getText().toString().trim().equals("")) {
                                                Utils.showCustomToast(R.string.password_blank, getActivity());

                                            } else {
                                                password = etPassword.getText().toString();
                                                register(EMAIL);
                                            }
                                        }
                                    })
                                    .show();
                        } else if (status == 2) {
                            // Status 2 and status 3 differ only in the message string shown.
                            new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).
                                    icon(getResources().getDrawable(R.mipmap.ic_action_nick)).
                                    title(R.string.register).
                                    content(R.string.email_sent).
                                    positiveText(R.string.ok).
                                    show();
                        } else if (status == 3) {
                            new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).
                                    icon(getResources().getDrawable(R.mipmap.ic_action_nick)).
                                    title(R.string.register).
                                    content(R.string.email_sent_password).
                                    positiveText(R.string.ok).
                                    show();

                        } else {
                            Utils.showCustomToast(R.string.email_failed, ParkingApp.context);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showCustomToast(R.string.email_failed, ParkingApp.context);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // email must already hold the address the user confirmed, since getParams reads
                // the field when the request is built.
                params.put("mail", email);
                if (code > 0)
                    params.put("code", String.valueOf(code));
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(postRecoveryRequest);
    }

    /**
     * Registers or signs in with the given type. It builds eleven typed values, posts them to
     * /tr/100, and on a three-part reply stores the credentials and loads the user data. type must
     * be FACEBOOK or EMAIL, and email plus id or password must be set first.
     */
    private void register(final int type) {

        String url = parkingApp.getHost() + "/tr/100"; // Server params "params"

        // Request parameters
        final ArrayList<Integer> types;
        final ArrayList<Object> values;

        // Eleven codes for eleven values in matching order. Code 0 marks the two integer values
        // (-1 and type), and code 1 marks every string value.
        types = new ArrayList<Integer>();
        types.add(1);
        types.add(1);
		types.add(0);
		types.add(1);
        types.add(1);
        types.add(1);
		types.add(1);
		types.add(0);
		types.add(1);
		types.add(1);
		types.add(1);



        // The current nick is sent only when the host is MainActivity; otherwise an empty string
        // takes its place.
        values = new ArrayList<Object>();
        // Nick
        if (getActivity() instanceof MainActivity)
            values.add(parkingApp.getCurrentUser().getNick());
        else
            values.add("");

        values.add("");

        values.add(-1);

        // Token
        values.add(FirebaseInstanceId.getInstance().getToken());

        // Mac
        values.add(Utils.getMacAddress(getActivity()));

        values.add("");

        values.add("");

        // Eighth value: the registration type code, which is also compared with getRType()
        // elsewhere.
        values.add(type);

        values.add(email);

        // The tenth value carries the Facebook user id for Facebook logins and the typed password
        // otherwise.
        if (type == FACEBOOK)
            values.add(id);
        else
            values.add(password);

        // Language
        values.add(Locale.getDefault().getLanguage());

        StringRequest postRegisterRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A successful reply is a string with three parts separated by "@". For
                        // "abc@123@xyz", the token is "abc", the activation code is "123" and the
                        // install code is "xyz". Any other shape falls to the error branch.
                        String user_tocken =
                                Utils.parseTransactionResultString(response);

                        if (user_tocken != null && !user_tocken.equals("") &&
                                user_tocken.split("@").length == 3) {
                            // Clearing firstrun records that a registration has succeeded on this
                            // install.
                            parkingApp.getAppPreferences().edit().
                                    putBoolean("firstrun", false).commit();

                            // The token in use before this registration is kept, or "" when there
                            // was none, so that LogOut can switch back to it.
                            parkingApp.setPrevToken(parkingApp.getToken() != null ?
                                    parkingApp.getToken() : "");

                            parkingApp.setToken(user_tocken.split("@")[0]);
                            parkingApp.setActivationCode(user_tocken.split("@")[1]);
                            parkingApp.setInstallCode(user_tocken.split("@")[2]);
                            // The new credentials are saved before getUserData, which builds its
                            // URL from the token just set.
                            parkingApp.savePreferences();

                            // The matching button now offers sign-out for the method just used.
                            if (type == FACEBOOK)
                                tvFacebook.setText(R.string.sign_out_facebook);
                            else
                                tvSign.setText(R.string.sign_out);

                            // getUserData needs the hosting activity, so it runs only while the
                            // fragment is attached.
                            if (isAdded())
                                getUserData();
                        } else {
                            // A missing or non-numeric result counts as a failed registration
                            int i;
                            try {
                                i = Integer.valueOf(user_tocken);
                            } catch (NumberFormatException ex) {
                                i = 0;
                            }
                            // -10 gets its own toast; every other value, including the 0 used for
                            // non-numeric replies, gets the generic failure toast. Both branches
                            // clear the Facebook SDK session for Facebook attempts.
                            if (i == -10) {
                                Utils.showCustomToast(R.string.facebook_error, ParkingApp.context);
                                if (type == FACEBOOK)
                                    com.facebook.login.LoginManager.getInstance().logOut();
                            } else {
                                Utils.showCustomToast(R.string.reg_ko, ParkingApp.context);
                                if (type == FACEBOOK)
                                    com.facebook.login.LoginManager.getInstance().logOut();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors are handled like a rejected registration, including
                // clearing the Facebook session.
                Utils.showCustomToast(R.string.reg_ko, ParkingApp.context);
                if (type == FACEBOOK)
                    com.facebook.login.LoginManager.getInstance().logOut();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Serialises the eleven codes and values when Volley builds the request, so it
                // uses the field values read at call time.
                String xmlParams = Utils.createXmlRequest(types.size(), types, values);
                params.put("params", xmlParams);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(postRegisterRequest);
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook login activity result to the SDK; without this, callback never
        // receives onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog is shown and the host activity is finished when there is no connectivity.
        // finish() only schedules the activity's end, so the setup below still runs.
        conManager = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!Utils.checkConnectivity(conManager)) {
            Utils.showDialog(R.string.conn_not_available, getActivity());
            getActivity().finish();
        }

        parkingApp = (ParkingApp) getActivity().getApplicationContext();

        // The SDK is initialised before the CallbackManager and trackers are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        // Both trackers have empty handlers. They start tracking here and stop in onStop.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
            }
        };
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
            }
        };

        accessTokenTracker.startTracking();
        profileTracker.startTracking();

    }

    /**
     * Builds the view and wires it by host. In MainActivity it offers sign-out or password change
     * depending on the current user's registration type; elsewhere it offers e-mail sign-in and
     * Facebook login. The forgot/change link and the focus and eye handlers are wired for every
     * host.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        etCode = (EditText) view.findViewById(R.id.login_code);
        rlPassword = (RelativeLayout) view.findViewById(R.id.fl_password);

        etMail = (EditText) view.findViewById(R.id.login_email);

        // Opens a mail dialog prefilled from the e-mail field. autoDismiss(false) keeps it open
        // after a blank or invalid address so the user can correct it; only a valid address calls
        // recovery(1) and closes it.
        view.findViewById(R.id.fl_txt_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_mail, null);
                final EditText mail = (EditText) ll.findViewById(R.id.dm_email);
                if (!etMail.getText().toString().trim().equals(""))
                    mail.setText(etMail.getText().toString());
                TextView tvTitle = (TextView) ll.findViewById(R.id.dm_text);
                com.afollestad.materialdialogs.MaterialDialog.Builder dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .icon(getResources().getDrawable(R.mipmap.ic_action_nick))
                        .customView(ll, true)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .autoDismiss(false)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, DialogAction dialogAction) {
                                if (mail.getText().toString().trim().equals("")) {
                                    Utils.showCustomToast(R.string.mail_blank, getActivity());
                                } else if (!isEmailValid(mail.getText().toString().trim())) {
                                    Utils.showCustomToast(R.string.email_valid, getActivity());
                                } else {
                                    email = mail.getText().toString();
                                    recovery(1);
                                    materialDialog.dismiss();
                                }
                            }
                        })
                        .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog,
                                                DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        });

                // RegisterActivity shows the "forgot password" texts; any other host shows the
                // "change password" texts.
                if (getActivity() instanceof RegisterActivity) {
                    tvTitle.setText(R.string.forgot_password_message);
                    dialog.title(R.string.forgot_password_title);
                } else {
                    tvTitle.setText(R.string.change_password_message);
                    dialog.title(R.string.change_password_title);
                }

                dialog.show();
            }
        });

        tvFacebook = (TextView) view.findViewById(R.id.txt_facebook);

        // Labels the Facebook button from the current user's type; other types keep the layout's
        // label.
        if (getActivity() instanceof MainActivity) {
            if (parkingApp.getCurrentUser().getRType() == FACEBOOK) {
                tvFacebook.setText(R.string.sign_out_facebook);
            } else if(parkingApp.getCurrentUser().getRType() == EMAIL) {
                tvFacebook.setText(R.string.sign_facebook);
            }
        }

        btnSend = (RelativeLayout) view.findViewById(R.id.login_send);

        btnFacebook = (LoginButton) view.findViewById(R.id.facebook);

        btnLoginFacebook = (LinearLayout) view.findViewById(R.id.login_facebook);
        // Visible Facebook button. A Facebook user inside MainActivity gets a sign-out
        // confirmation; every other case forwards the click to the SDK LoginButton, which starts
        // the login.
        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof MainActivity) {
                    if (parkingApp.getCurrentUser().getRType() == FACEBOOK) {
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                                .icon(getResources().getDrawable(R.mipmap.ic_action_car_black))
                                .title(R.string.sign_out)
                                .content(getString(R.string.log_out_content, "<" + parkingApp.getCurrentUser().getNick() + ">"))
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, DialogAction dialogAction) {
                                        LogOut();
                                    }
                                })
                                .show();
                    } else {
                        btnFacebook.performClick();
                    }
                }
                else {
                    btnFacebook.performClick();
                }
            }
        });

        tvSign = (TextView) view.findViewById(R.id.fl_sign);

        // Inside MainActivity the password row is hidden. E-mail users get a locked address and a
        // sign-out action; other users can enter an address that goes to recovery(0).
        if(getActivity() instanceof MainActivity) {
            rlPassword.setVisibility(View.GONE);
            if (parkingApp.getCurrentUser().getRType() == EMAIL) {
                tvSign.setText(R.string.sign_out);
                TextView tvForgot = (TextView) view.findViewById(R.id.fl_txt_forgot);
                tvForgot.setText(R.string.change_password);
                etMail.setText(parkingApp.getCurrentUser().getMail());
                etMail.setEnabled(false);
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                                .title(R.string.warning)
                                .content(getString(R.string.log_out_content, "<" + parkingApp.getCurrentUser().getNick() + ">"))
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, DialogAction dialogAction) {
                                        LogOut();
                                    }
                                })
                                .show();
                    }
                });
            } else
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The blank check uses untrimmed text while the validity check trims, so "
                        // " passes the first check and then fails as invalid.
                        if (etMail.getText().toString().equals(""))
                            Utils.showCustomToast(R.string.mail_blank, getActivity());
                        else if (!isEmailValid(etMail.getText().toString().trim()))
                            Utils.showCustomToast(R.string.email_valid, getActivity());
                        else {
                            email = etMail.getText().toString();
                            recovery(0);
                        }
                    }
                });
        }
        else {
            // Outside MainActivity, sign-in needs a valid address and a non-empty password before
            // register(EMAIL) runs.
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (etMail.getText().toString().equals(""))
                        Utils.showCustomToast(R.string.mail_blank, getActivity());
                    else if (!isEmailValid(etMail.getText().toString().trim()))
                        Utils.showCustomToast(R.string.email_valid, getActivity());
                    else if (etCode.getText().toString().equals(""))
                        Utils.showCustomToast(R.string.password_blank, getActivity());
                    else {
                        email = etMail.getText().toString();
                        password = etCode.getText().toString();
                        register(EMAIL);
                    }
                }
            });

        }

        // Binding the button to this fragment delivers its login result to this fragment's
        // onActivityResult.
        btnFacebook.setFragment(this);

        // The email permission is requested because the Graph callback reads the email field.
        btnFacebook.setReadPermissions("email");

        btnFacebook.registerCallback(callbackManager, callback);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.fl_mail);

        // The e-mail box background must be a GradientDrawable. Losing focus with an invalid
        // address draws a 3-pixel red border, and gaining focus resets it to white, so a valid
        // address keeps the white border.
        final GradientDrawable gd = (GradientDrawable) rl.getBackground();
        etMail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (!b) {
                    if (!isEmailValid(etMail.getText().toString()))
                        gd.setStroke(3, getResources().getColor(R.color.red));
                } else
                    gd.setStroke(3, getResources().getColor(R.color.white));
            }
        });

        // The icon's tag records the state: "eye_closed" switches the password field to visible
        // text and the tag to "eye_open", and any other tag masks the field again. The layout must
        // give the view a tag.
        final ImageView ivEye = (ImageView) view.findViewById(R.id.fl_img_eye);
        ivEye.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ivEye.getTag().toString().equals("eye_closed")) {
                    etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivEye.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_eye_open2));
                    ivEye.setTag("eye_open");
                } else {
                    etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivEye.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_eye_closed2));
                    ivEye.setTag("eye_closed");
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Profile profile = Profile.getCurrentProfile();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the trackers started in onCreate.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

}
