/*
 * Replacement of Google's web geocoder for local runs and tests; it is not part of the app.
 * Answers /maps/api/geocode/json in Google's JSON from a data file of places (stubs/places.csv:
 * lat,lon,name,address): ?address= gives the places whose name or address matches, ?latlng= the
 * nearest place.
 */
package com.selronia.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.selronia.server.ReplacementServer.quote;

final class Geocoder {
    private final List<String[]> places = new ArrayList<>();

    Geocoder(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            in.readLine(); // header
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    places.add(line.split(",", 4));
                }
            }
        } finally {
            in.close();
        }
    }

    String answer(Map<String, String> query) {
        List<String[]> found = new ArrayList<>();
        if (query.containsKey("latlng")) {
            // A missing or malformed latlng throws here, and with neither parameter the answer is
            // ZERO_RESULTS, whereas Google's service answers status INVALID_REQUEST.
            String[] point = query.get("latlng").trim().split(",");
            double lat = Double.parseDouble(point[0].trim()), lon = Double.parseDouble(point[1].trim());
            String[] nearest = null;
            for (String[] p : places) {
                if (nearest == null || squared(p, lat, lon) < squared(nearest, lat, lon)) {
                    nearest = p;
                }
            }
            if (nearest != null) {
                found.add(nearest);
            }
        } else {
            String wanted = plain(query.containsKey("address") ? query.get("address") : "");
            for (String[] p : places) {
                String name = plain(p[2]);
                if (!wanted.isEmpty() && (name.contains(wanted) || plain(p[3]).contains(wanted) || wanted.contains(name))) {
                    found.add(p);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String[] p : found) {
            // Each result carries only formatted_address and geometry.location, whereas Google's
            // geocoder also returns address_components, place_id, types and a viewport.
            sb.append(sb.length() == 0 ? "" : ",").append("{\"formatted_address\":").append(quote(p[3].trim()))
                    .append(",\"geometry\":{\"location\":{\"lat\":").append(Double.parseDouble(p[0]))
                    .append(",\"lng\":").append(Double.parseDouble(p[1])).append("}}}");
        }
        return "{\"results\":[" + sb + "],\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}";
    }

    private static double squared(String[] p, double lat, double lon) {
        double dLat = Double.parseDouble(p[0]) - lat;
        double dLon = (Double.parseDouble(p[1]) - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    /** Lower case, without accents, single spaces. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
