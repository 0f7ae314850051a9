/*
 * Hosts the registration flow in a portrait screen whose reg_container first shows
 * NewUserFragment. It checks Google Play services on create and on every resume, records the
 * showRegister extra in a static flag, and relays picks from the color chooser dialog to the
 * fragment in the container. Back pressed while a LoginFragment is shown returns to
 * NewUserFragment; from anything else it closes the activity.
 */
package com.selronia.app.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.common.GoogleApiAvailability;
import com.selronia.app.R;
import com.selronia.app.fragments.LoginFragment;
import com.selronia.app.fragments.NewUserFragment;
import com.selronia.app.utils.CustomColorChooserDialog;

public class RegisterActivity extends AppCompatActivity implements CustomColorChooserDialog.ColorCallback {

    /**
     * Request code handed to the Play services error dialog so its result can be told apart from
     * other requests.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    ParkingApp parkingApp;
    /**
     * Static, so its value outlives this activity and stays set for later instances until the next
     * onCreate reads the extra again.
     */
    public static boolean SHOW_REGISTER = false;

    public RegisterActivity() {
    }

    /**
     * Returns true only when Play services are available. Otherwise it either shows the library's
     * resolution dialog or, for errors the user cannot fix, finishes the given activity; both
     * cases return false.
     */
    public boolean checkPlayServices(Activity act) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(act);
        // 0 means Play services are available
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(act, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                act.finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Swaps fragments directly rather than popping a back stack, so back from login always
        // lands on a fresh new-user screen.
        Fragment existingFragment = RegisterActivity.this.getSupportFragmentManager().findFragmentById(R.id.reg_container);
        if (existingFragment instanceof LoginFragment) {
            Fragment fragment = new NewUserFragment();
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.reg_container, fragment).commit();
        } else {
            finish();
        }
    }

    @Override
    public void onColorSelection(CustomColorChooserDialog dialog, int selectedColor) {
        // Assumes NewUserFragment is in the container when the dialog reports; a LoginFragment
        // there would make this cast throw ClassCastException.
        NewUserFragment fragment = (NewUserFragment) getSupportFragmentManager().findFragmentById(R.id.reg_container);
        fragment.onColorSelection(selectedColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register);

        parkingApp = (ParkingApp) getApplicationContext();

        checkPlayServices(this);
        try {
            // With no extras getExtras returns null and this throws; the catch then leaves
            // SHOW_REGISTER at its previous value, false if it was never set, and a bundle without
            // the key also gives false.
            Bundle extras = getIntent().getExtras();
            SHOW_REGISTER = extras.getBoolean("showRegister");

        } catch (Exception e) {
            e.printStackTrace();
        }

        Fragment fragment = null;
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_register);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        fragment = new NewUserFragment();

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.reg_container, fragment).commit();
            // Needs an action bar, which setSupportActionBar above supplies when the layout
            // contains the toolbar.
            getSupportActionBar().setTitle(R.string.app_name);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on resume so availability is retested whenever the user comes back, e.g.
        // after the resolution dialog.
        checkPlayServices(this);
    }
}
