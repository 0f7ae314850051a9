package com.selronia.app.utils;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selronia.app.activities.ParkingApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs when the challenge alarm fires. It resets the user to the basic state and clears the located
 * flag. It then posts the request and, on any reply, broadcasts a refresh to MainActivity.
 */
public class AlarmReceiver extends IntentService {

    ParkingApp parkingApp ;

    public AlarmReceiver() {
        super("AlarmReceiver");
        parkingApp = (ParkingApp) ParkingApp.context;
    }

    public void deleteFromDb(){
        final RequestQueue queue = Volley.newRequestQueue(ParkingApp.context);
        String url = parkingApp.getHost()+ "/tr/"+"123";

        // XML Definition
        final ArrayList<Integer> typeList = new ArrayList<>();
        // typeList and valueList are paired by index: type 1 goes with the token and type 0 with
        // the user id. Both lists must keep the same length and order.
        typeList.add(1);
        typeList.add(0);
        final ArrayList<Object> valueList =  new ArrayList<>() ;
        valueList.add(parkingApp.getToken());
        valueList.add(parkingApp.getCurrentUser().getUserId());

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                queue.stop();
                Utils.parseTransactionResultInteger(response);
                Intent intent = new Intent("MainActivity");
                intent.putExtra("message", "refresh");
                ParkingApp.context.sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {
            // Failures only stop the queue, so no refresh broadcast is sent when the request fails.
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String xml = Utils.createXmlRequest(typeList.size(),typeList,valueList);
                params.put("params", xml);
                return params;
            }
        };
        queue.add(jsObjRequest);
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        // If anything throws here, for example a null user, the exception is swallowed and the
        // remaining steps are skipped.
        try {
            parkingApp.getCurrentUser().setStateId(ParkingApp.USER_STATE_BASIC);
            parkingApp.setLocated(false);
            deleteFromDb();
        }catch(Exception e){
        }
    }
}
