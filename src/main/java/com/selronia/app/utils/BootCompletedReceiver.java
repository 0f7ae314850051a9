/*
 * After boot, if the application object holds a non-empty challenge, clears the tracking alarms
 * and schedules the tracking alarm again for that challenge; with no challenge it does nothing.
 */
package com.selronia.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selronia.app.activities.ParkingApp;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        ParkingApp parkingApp = (ParkingApp)ParkingApp.context;

        if(parkingApp.getChallenge()!= null && !parkingApp.getChallenge().equals("")){
            Utils.removeTrackingAlarms(context);
            Utils.setTrackingAlarm(parkingApp.getBaseContext(), parkingApp.getChallenge());
        }
    }
}
