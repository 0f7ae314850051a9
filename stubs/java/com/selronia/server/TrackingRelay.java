/*
 * Replacement of the app's tracking server for local runs and tests; it is not part of the app.
 * A socket that sends a user id as text is that user's; each {"id":..,"lat":..,"lon":..} received
 * goes to the socket of user id as "lat%lon".
 */
package com.selronia.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TrackingRelay extends WebSocketServer {
    private static final Pattern FIELD = Pattern.compile("\"(id|lat|lon)\"\\s*:\\s*\"?(-?[0-9.Ee+-]+)");
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    private TrackingRelay(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    static TrackingRelay open(int port) throws IOException, InterruptedException {
        TrackingRelay relay = new TrackingRelay(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS) || relay.failure != null) {
            relay.stop(1000);
            throw new IOException("tracking relay did not start", relay.failure);
        }
        return relay;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        String text = message.trim();
        if (text.matches("-?\\d+")) {
            sockets.put(text, socket);
            return;
        }
        String id = null, lat = null, lon = null;
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            if (m.group(1).equals("id")) {
                id = m.group(2);
            } else if (m.group(1).equals("lat")) {
                lat = m.group(2);
            } else {
                lon = m.group(2);
            }
        }
        WebSocket to = id == null ? null : sockets.get(id);
        if (to != null && to.isOpen() && lat != null && lon != null) {
            to.send(lat + "%" + lon);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sockets.values().remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            // The server socket itself failed, e.g. the port is taken
            failure = e;
            started.countDown();
        }
    }
}
