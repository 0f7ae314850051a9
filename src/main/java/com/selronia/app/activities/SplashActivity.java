/*
 * Chooses the first screen at launch from connectivity, a first-run flag and a server reply. With
 * no connection it shows a dialog whose OK button closes the activity. On first run it queries the
 * status endpoint and opens RegisterActivity with a showRegister flag; otherwise it fetches the
 * user by token, stores the first vehicle in ParkingApp, sets the located flag and opens
 * MainActivity, passing on any fragment extra. Each successful path finishes the splash after
 * starting the next screen, and a failed request shows a toast and closes it.
 */
package com.selronia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Window;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selronia.app.R;
import com.selronia.app.model.Vehicle;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;

public class SplashActivity extends Activity {
    private ConnectivityManager conManager;

    private SharedPreferences prefs = null;
    ParkingApp parkingApp;
    ArrayList<Vehicle> vehicles;

    /**
     * Name of a fragment to open in MainActivity, taken from the launching intent; empty or null
     * means none was requested.
     */
    private String newFragment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        this.parkingApp = (ParkingApp) getApplicationContext();

        Bundle extras = getIntent().getExtras();
        // Null extras make getString throw, which the catch turns into an empty string; a bundle
        // without the key yields null instead, which the later check also treats as none.
        newFragment = "";
        try {
            this.newFragment = extras.getString("fragment");
        } catch (Exception e) {
            this.newFragment = "";
        }

        conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        prefs = parkingApp.getAppPreferences();

        if (Utils.checkConnectivity(this.conManager)) {
            // A missing key counts as first run, so a fresh install takes the status path.
            if (prefs.getBoolean("firstrun", true)) {
                // first run: ask the server whether the register screen is shown
                RequestQueue queue = Volley.newRequestQueue(this);
                // Only the path is built here; the host comes from ParkingApp.getHost.
                String url = parkingApp.getHost() + "/status/1";
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Intent intent = new Intent(SplashActivity.this, RegisterActivity.class);

                                // Utils.parseJsonInt reads an integer from the reply; only 1 turns
                                // the register screen on, and any other value, e.g. 0, passes
                                // showRegister false.
                                if (Utils.parseJsonInt(response) == 1) {
                                    intent.putExtra("showRegister", true);
                                } else {
                                    intent.putExtra("showRegister", false);
                                }

                                startActivity(intent);
                                // finish after startActivity so back from RegisterActivity does
                                // not return to the splash.
                                finish();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error ends the splash with a toast; the request is
                        // not retried.
                        Utils.showCustomToast(R.string.cant_get_user_data, getApplicationContext());
                        finish();
                    }
                });

                queue.add(stringRequest);

            } else {

                // A new request queue is created for this launch path and bound to this activity.
                RequestQueue queue = Volley.newRequestQueue(this);
                // Field names handed to Utils.parseJSonString along with the type name Vehicle;
                // the list is final because the anonymous listener below reads it.
                final ArrayList<String> fields = new ArrayList<String>();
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
                fields.add("Success");
                fields.add("Times");
                fields.add("RType");
                fields.add("Mail");
                fields.add("UStateId");
                fields.add("Points");
                fields.add("MessageId");
                fields.add("TimeDelay");
                fields.add("Tracking");


                // The stored token forms the last path segment; getToken reads it straight from
                // preferences.
                String url = parkingApp.getHost() + "/user/" + parkingApp.getToken();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The result is cast unchecked to a list of Vehicle; null or empty
                                // means no user came back, and the screen closes with a toast.
                                vehicles = (ArrayList<Vehicle>) Utils.parseJSonString("Vehicle", fields, response);
                                if (vehicles != null && vehicles.size() > 0) {
                                    parkingApp.setUser(vehicles.get(0));
                                    // Located needs a state above USER_STATE_BASIC and a position:
                                    // stateId 2 with a LatLng gives true, while stateId 1 gives
                                    // false whatever the position.
                                    if (vehicles.get(0).getStateId() > ParkingApp.USER_STATE_BASIC && vehicles.get(0).getLatLng() != null) {
                                        parkingApp.setLocated(true);
                                    } else {
                                        parkingApp.setLocated(false);
                                    }
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    // Forwarded only when non-empty, so MainActivity receives the
                                    // extra only when a target was actually requested.
                                    if (newFragment != null && !newFragment.equals("")) {
                                        intent.putExtra("fragment", newFragment);
                                    }

                                    startActivity(intent);
                                    finish();
                                } else {
                                    Utils.showCustomToast(R.string.cant_get_user_data, getApplicationContext());
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showCustomToast(R.string.cant_get_user_data, getApplicationContext());
                        finish();
                    }
                });

                queue.add(stringRequest);


            }
        } else {
            // Without connectivity no request is made; OK dismisses the dialog and finishes the
            // activity.
            new MaterialDialog.Builder(this).title(R.string.warning)
                    .content(R.string.conn_not_available).positiveText(getResources().getString(R.string.ok)).onPositive(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            finish();
                        }


                    }).show();
        }
    }


}
