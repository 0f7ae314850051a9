/*
 * Runs as a started service that cannot be bound. While the app's challenge time lasts, it listens
 * to both network and GPS location and sends each fix as a JSON message of id, lat and lon over a
 * WebSocket. onStartCommand reads the deadline, registers for updates and opens the socket.
 * onLocationChanged then sends the fix, reconnects, or shuts everything down once the deadline has
 * passed. onDestroy releases the same location registration and socket.
 */
package com.selronia.app.utils;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selronia.app.activities.ParkingApp;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {

    WebSocketClient mWebSocketClient;
    LocationManager locationManager;
    ParkingApp parkingApp;
    /**
     * Compared with System.currentTimeMillis on every fix, so it holds epoch milliseconds.
     */
    long challengeMillis;
    //so that it doesn't record too frequently
    private static final long MIN_TIME = 10*1000;
    /**
     * Metres. Together with MIN_TIME of 10 * 1000 ms, that is 10 seconds, it applies to both
     * provider registrations.
     */
    private static final float MIN_DISTANCE = 10;

    private void connectWebSocket() {

        URI uri;

        try {
            // The server address can be overridden through the parking.tracking system property,
            // and the literal second argument is used when that property is unset.
            uri = new URI(System.getProperty("parking.tracking", "ws://tracking.example:7080"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Each call builds a new client and replaces the field. Incoming messages are ignored,
        // because the socket is only used to send.
        mWebSocketClient = new WebSocketClient(uri) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
            }

            @Override
            public void onMessage(String s) {}

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };

        mWebSocketClient.connect();
    }

    @Override public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The app object and the deadline are set before location updates are registered, because
        // onLocationChanged reads both.
        parkingApp = (ParkingApp)ParkingApp.context;
        challengeMillis = Utils.challengeToMillis(parkingApp.getChallenge());

        locationManager = (LocationManager) ParkingApp.context.getSystemService(LOCATION_SERVICE);

        //ubicacion por antenas (movil y wi-fi)
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        //cada uno para una cosa, si un proveedor no require (no tiene gps, no tiene cobertura) se toma el otro
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

        connectWebSocket();

        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
        mWebSocketClient.close();
    }

    @Override
    public void onLocationChanged(Location location) {

        if(System.currentTimeMillis() < challengeMillis){

            JSONObject obj = new JSONObject();

            try {
                obj.put("id", parkingApp.getIds());
                obj.put("lat", location.getLatitude());
                obj.put("lon", location.getLongitude());
            } catch (JSONException e) {}

            // A fix is sent only on an open socket. On a closed socket the fix is dropped and a
            // new connection is started, and while the socket is connecting or closing the fix is
            // simply dropped.
            if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                mWebSocketClient.send(obj.toString());
            } else if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.CLOSED) {
                connectWebSocket();
            }

        //tiempo del reto agotado, se para el servicio
        }else{
            // Past the deadline the service unregisters, closes the socket and stops itself.
            // Stopping also leads to onDestroy, which repeats both releases.
            locationManager.removeUpdates(this);
            mWebSocketClient.close();
            stopSelf();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
