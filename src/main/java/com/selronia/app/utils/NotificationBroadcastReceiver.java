/*
 * For each broadcast it receives, opens a new database handler and calls its deleteRequest.
 */
package com.selronia.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selronia.app.database.DatabaseHandler;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHandler db=new DatabaseHandler(context);
        db.deleteRequest();
    }
}
