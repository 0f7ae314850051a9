/*
 * Replacement of the app's server for local runs and tests; it is not part of the app. One HTTP
 * server on 127.0.0.1 answers the app's calls (ParkingState) and Google's geocode path (Geocoder);
 * a WebSocket server relays the tracking positions (TrackingRelay). start() points the app at
 * them through the system properties parking.host, parking.geocoder and parking.tracking.
 */
package com.selronia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class ReplacementServer {
    private static HttpServer http;
    private static TrackingRelay relay;
    private static ParkingState state;
    private static Geocoder geocoder;

    private ReplacementServer() {
    }

    /**
     * Starts with empty state: HTTP on the given port and the relay on the next one, or both on
     * free ports for 0. The places file is stubs/places.csv under the working directory, or the
     * path in the system property parking.places.
     */
    public static synchronized void start(int port) throws IOException, InterruptedException {
        stop();
        geocoder = new Geocoder(new File(System.getProperty("parking.places", "stubs/places.csv")));
        state = new ParkingState();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ReplacementServer::handle);
        http.start();
        relay = TrackingRelay.open(port == 0 ? 0 : port + 1);
        System.setProperty("parking.host", "http://127.0.0.1:" + port());
        System.setProperty("parking.geocoder", "http://127.0.0.1:" + port());
        System.setProperty("parking.tracking", "ws://127.0.0.1:" + trackingPort());
    }

    public static synchronized void stop() throws InterruptedException {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (relay != null) {
            relay.stop(1000);
            relay = null;
        }
    }

    public static int port() {
        return http.getAddress().getPort();
    }

    public static int trackingPort() {
        return relay.getPort();
    }

    /** Starts on the port given as the first argument (0 or none: free ports) until killed. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("parking.host=" + System.getProperty("parking.host"));
        System.out.println("parking.geocoder=" + System.getProperty("parking.geocoder"));
        System.out.println("parking.tracking=" + System.getProperty("parking.tracking"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/maps/api/geocode/json")) {
                body = geocoder.answer(form(exchange.getRequestURI().getRawQuery()));
            } else {
                body = state.answer(path, form(read(exchange.getRequestBody())));
            }
            if (body == null) {
                code = 404;
                body = "{}";
            }
        } catch (RuntimeException e) {
            // A call with missing or malformed values
            code = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Fields of a form body or a query string ("a=1&b=2"), decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON string literal. */
    static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A JSON object of the given names and values; numbers stay numbers unless allText. */
    static String object(boolean allText, Object... namesAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            sb.append(i == 0 ? "" : ",").append(quote((String) namesAndValues[i])).append(':')
                    .append(value instanceof Number && !allText ? String.valueOf(value) : quote(String.valueOf(value)));
        }
        return sb.append('}').toString();
    }
}
