/*
 * Uploads a refreshed messaging token to the app's server when a session exists. onTokenRefresh
 * sets up the application object and a Volley queue, then calls onRegister only if a session token
 * is stored. onRegister posts the session token, the device MAC address and the new token as one
 * XML "params" form field. The queue is stopped once a response or an error arrives.
 */
package com.selronia.app.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.selronia.app.activities.ParkingApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    /**
     * Created in onTokenRefresh; getQueue and onRegister need it to be set first.
     */
    RequestQueue queue;
    ParkingApp parkingApp;

    public RequestQueue getQueue() {
        // Empties the queue's cache each time the queue is fetched.
        queue.getCache().clear();
        return queue;
    }

    public void onRegister(String registrationToken) {
        String url;
        ArrayList<Integer> fields=new ArrayList<>();
        ArrayList<String> values=new ArrayList<>();

        // The request goes to the stored host followed by this fixed path.
        url=parkingApp.getHost()+ "/tr/106";
        // The three field markers pair by position with the three values added below, in the same
        // order.
        fields.add(1);
        fields.add(1);
        fields.add(1);


        values.add(parkingApp.getToken());
        values.add(Utils.getMacAddress(getApplicationContext()));
        values.add(registrationToken);


        // Both the response and any error only stop the queue, so a failed upload is not retried
        // here.
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                // Built when Volley sends the request, from the field and value lists captured
                // above.
                params.put("params",Utils.createXmlRequest(fields.size(),fields, values));
                return params;
            }

        };
        getQueue().add(jsonObjectRequest);
    }

    @Override
    public void onTokenRefresh() {
        parkingApp=(ParkingApp)getApplicationContext();
        queue= Volley.newRequestQueue(this);

        // The token is read again from the instance-id service rather than passed into this
        // callback.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // A null or empty stored token means no session, so registration is skipped and the queue
        // stopped.
        if(!(parkingApp.getToken()==null || parkingApp.getToken().equals(""))) {
            onRegister(refreshedToken);
        } else {
            queue.stop();
        }
    }
}
