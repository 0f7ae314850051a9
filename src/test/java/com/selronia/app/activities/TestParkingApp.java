package com.selronia.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric creates this instead of ParkingApp (its Test&lt;Application&gt; convention). It only
 * gives the installed package the signing certificate that a real install has, which
 * ParkingApp.printHashKey reads, and then runs ParkingApp's own onCreate.
 */
public class TestParkingApp extends ParkingApp {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        super.onCreate();
    }
}
