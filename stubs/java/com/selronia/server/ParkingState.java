/*
 * Replacement of the app's server for local runs and tests; it is not part of the app. The state
 * it keeps in memory (users with their vehicle, requests, events, set messages) and the answer of
 * each call the app makes, in the formats that the app's Utils writes and reads.
 */
package com.selronia.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.selronia.server.ReplacementServer.decode;
import static com.selronia.server.ReplacementServer.object;
import static com.selronia.server.ReplacementServer.quote;

final class ParkingState {
    // Owner states, as ParkingApp numbers them
    private static final int BASIC = 1, LOCATED = 2, REQUESTED = 3, ACCEPTED = 4;
    // Request states
    private static final int PENDING = 0, TAKEN = 1, DISMISSED = 2, CANCELLED = 3, DONE = 4;
    // Ids of the set messages; 1 is none
    private static final int NO_MESSAGE = 1, WELCOME = 2, NOT_FREE = 3, ALREADY_RATED = -3;
    private static final int USER_STATE = 1, TIME_DELAY = 5, TRACKING_ALLOWED = 1;
    private static final Pattern PARAM = Pattern.compile("<param type=\"\\d+\">(.*?)</param>", Pattern.DOTALL);

    private static final class User {
        int id, type, points, success, times, rType = 1, state = BASIC, messageId = WELCOME;
        String token, nick, color, activation, install, pushToken, device;
        String mail = "", password = "", facebookId = "", address = "", challenge = "";
        double lat = -200, lon = -200;
        final List<String[]> events = new ArrayList<>();

        boolean located() {
            return lat != -200 && lon != -200;
        }
    }

    private static final class Req {
        final User searcher, owner;
        final String date;
        int state = PENDING;
        boolean rated;

        Req(User searcher, User owner, String date) {
            this.searcher = searcher;
            this.owner = owner;
            this.date = date;
        }
    }

    private final List<User> users = new ArrayList<>();
    private final List<Req> requests = new ArrayList<>();
    private final Map<Integer, String> messages = new HashMap<>();
    private final Random random = new Random();

    ParkingState() {
        messages.put(WELCOME, "Welcome! Store where your car is, offer your spot before you leave, or search for a free spot near you.");
        messages.put(NOT_FREE, "A driver reported that the last spot you offered was not free.");
        messages.put(ALREADY_RATED, "You have already rated this hand-over.");
    }

    /** The JSON answer of a call, or null for an unknown path. */
    synchronized String answer(String path, Map<String, String> form) {
        String[] p = path.substring(1).split("/");
        switch (p[0]) {
            case "status":
                return result(1); // sign-in is always offered here
            case "user":
                return vehicle(byToken(p[1]));
            case "points":
                User u = byId(Integer.parseInt(p[1]));
                return "{\"result\":[" + (u == null ? "" : object(false, "ustate_id", USER_STATE, "points", u.points)) + "]}";
            case "requests2":
                return inbox(byId(Integer.parseInt(p[1])));
            case "mysearch":
                return sent(byId(Integer.parseInt(p[1])));
            case "actions":
                return events(byId(Integer.parseInt(p[1])), p[2]);
            case "gpush":
                return push(byToken(p[1]), byId(Integer.parseInt(p[3])), p[4]);
            case "session":
                return recovery(form.get("mail"), form.get("code"));
            case "ochallenge":
                return offer(byToken(form.get("token")), form.get("challenge"));
            case "ocancel":
                return ownerCancel(byToken(form.get("token")), Integer.parseInt(form.get("idb")));
            case "vehiclerequest":
                return request(byToken(form.get("token")), Integer.parseInt(form.get("vehicle")), form.get("date"));
            case "vehicleaccept":
                return accept(byToken(form.get("token")), byId(Integer.parseInt(form.get("idb"))));
            case "bcancel":
                return searcherCancel(byToken(form.get("token")));
            case "tr":
                return transaction(Integer.parseInt(p[1]), params(form.get("params")));
            default:
                return null;
        }
    }

    private String transaction(int number, List<String> v) {
        switch (number) {
            case 100:
                return "-1".equals(v.get(7)) ? register(v) : signIn(v);
            case 102:
                return changeVehicle(byToken(v.get(0)), decode(v.get(1)), v.get(2), Integer.parseInt(v.get(3)));
            case 103:
                return locate(byId(Integer.parseInt(v.get(0))), Double.parseDouble(v.get(1)), Double.parseDouble(v.get(2)), decode(v.get(3)));
            case 105:
                return nearby(byId(Integer.parseInt(v.get(0))), Double.parseDouble(v.get(1)), Double.parseDouble(v.get(2)),
                        Integer.parseInt(v.get(3)), millis(v.get(4)), Integer.parseInt(v.get(5)));
            case 106:
                User u = byToken(v.get(0));
                if (u == null) {
                    return tx(-1);
                }
                u.pushToken = v.get(2);
                u.device = v.get(1);
                return tx(1);
            case 116:
                return dismiss(byToken(v.get(0)), byId(Integer.parseInt(v.get(1))), byId(Integer.parseInt(v.get(2))));
            case 121:
                return rate(byToken(v.get(0)), byId(Integer.parseInt(v.get(1))), "1".equals(v.get(3)));
            case 122:
                return signOut(byToken(v.get(0)));
            case 123:
                return challengePassed(byToken(v.get(0)), Integer.parseInt(v.get(1)));
            case 124:
                return message(byToken(v.get(0)), Integer.parseInt(v.get(1)));
            default:
                return null;
        }
    }

    // Values: nick (URL-encoded), colour, type, push token, device, activation code, install code, -1, "", "", 1, language
    private String register(List<String> v) {
        String nick = decode(v.get(0)).trim(), color = v.get(1), code = v.get(5).trim(), install = v.get(6).trim();
        int type = Integer.parseInt(v.get(2));
        if (nick.isEmpty()) {
            return tx(-1);
        }
        if (byNick(nick) != null) {
            return tx(-5);
        }
        User inviter = null;
        if (!code.isEmpty() && (inviter = byCode(code, false)) == null) {
            return tx(-4);
        }
        if (!install.isEmpty()) {
            // Another install of a known vehicle takes that vehicle's colour and type
            User same = byCode(install, true);
            if (same == null) {
                return tx(-13);
            }
            color = same.color;
            type = same.type;
        }
        User u = new User();
        u.id = users.size() + 1;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.activation = newCode();
        u.install = newCode();
        u.nick = nick;
        u.color = color;
        u.type = type;
        u.pushToken = v.get(3);
        u.device = v.get(4);
        users.add(u);
        event(u, "Registered as " + nick);
        if (inviter != null) {
            inviter.points++;
            event(inviter, nick + " joined with your activation code");
        }
        return codes(u);
    }

    // Values: nick or "", "", -1, push token, device, "", "", type (2 Facebook, 3 e-mail), e-mail, Facebook id or password, language
    private String signIn(List<String> v) {
        String nick = v.get(0), mail = v.get(8).trim(), secret = v.get(9);
        int type = Integer.parseInt(v.get(7));
        User u;
        if (type == 2) {
            if (secret.isEmpty()) {
                return tx(-10);
            }
            u = null;
            for (User x : users) {
                if (x.facebookId.equals(secret)) {
                    u = x;
                }
            }
            if (u == null) {
                if (byMail(mail) != null) {
                    return tx(-10); // the e-mail belongs to another account
                }
                // Linking Facebook to the account of the main screen
                u = byNick(nick);
                if (u == null || !u.facebookId.isEmpty()) {
                    return tx(-1);
                }
                u.facebookId = secret;
                u.mail = mail;
            }
        } else if (type == 3) {
            u = byMail(mail);
            if (u != null && (secret.isEmpty() || !secret.equals(u.password))) {
                return tx(-3);
            }
            if (u == null) {
                // Linking the e-mail to the account of the main screen
                u = byNick(nick);
                if (u == null || secret.isEmpty() || !u.password.isEmpty()) {
                    return tx(-1);
                }
                u.mail = mail;
                u.password = secret;
            }
        } else {
            return tx(-1);
        }
        u.rType = type;
        u.pushToken = v.get(3);
        u.device = v.get(4);
        event(u, "Signed in with " + (type == 2 ? "Facebook" : "e-mail"));
        return codes(u);
    }

    private String recovery(String mail, String code) {
        User u = byMail(mail);
        if ("1".equals(code)) {
            if (u == null) {
                return result(0);
            }
            event(u, "Password recovery e-mail sent to " + mail);
            return result(2);
        }
        if (u == null) {
            return result(1); // a new e-mail: the app asks for a password and links it
        }
        event(u, "Password sent to " + mail);
        return result(3);
    }

    private String signOut(User u) {
        if (u == null) {
            return tx(-1);
        }
        if (u.rType != 2 && u.rType != 3) {
            return tx(-2);
        }
        u.pushToken = "";
        u.rType = 1; // signed out as a new account is; its e-mail, password and Facebook id stay linked
        event(u, "Signed out");
        return tx(1);
    }

    private String vehicle(User u) {
        if (u == null) {
            return "{\"Vehicle\":[]}";
        }
        return "{\"Vehicle\":[" + object(true, "UserId", u.id, "VehicleId", vehicleId(u), "TypeId", u.type, "StateId", u.state,
                "Lat", u.lat, "Lon", u.lon, "Color", u.color, "Nick", u.nick, "Challenge", u.challenge, "Address", u.address,
                "SearchId", find(u, null, TAKEN) != null ? ACCEPTED : BASIC, "Success", u.success, "Times", u.times,
                "RType", u.rType, "Mail", u.mail, "UStateId", USER_STATE, "Points", u.points, "MessageId", u.messageId,
                "TimeDelay", TIME_DELAY, "Tracking", TRACKING_ALLOWED) + "]}";
    }

    private String changeVehicle(User u, String nick, String color, int type) {
        if (u == null || u.state >= REQUESTED || find(u, null, PENDING) != null || find(u, null, TAKEN) != null) {
            return tx(-1); // refused while a spot or a search is open
        }
        User other = byNick(nick);
        if (other != null && other != u) {
            return tx(-5);
        }
        u.nick = nick;
        u.color = color;
        u.type = type;
        event(u, "Vehicle changed");
        return tx(1);
    }

    private String locate(User u, double lat, double lon, String address) {
        if (u == null) {
            return tx(-1);
        }
        if (lat == -200 || lon == -200) {
            u.lat = u.lon = -200;
            u.address = "";
            if (u.state == LOCATED) {
                u.state = BASIC;
            }
            event(u, "Car location cleared");
            return tx(1);
        }
        u.lat = lat;
        u.lon = lon;
        u.address = address;
        if (u.state == BASIC) {
            u.state = LOCATED;
        }
        event(u, "Car location stored: " + address);
        return tx(2);
    }

    private String offer(User o, String challenge) {
        if (o == null || !o.located()) {
            return status(-1);
        }
        millis(challenge);
        // A new time sends back an accepted request to wait for a new answer
        Req taken = find(null, o, TAKEN);
        if (taken != null) {
            taken.state = PENDING;
            event(taken.searcher, o.nick + " changed the time of the spot to " + challenge);
        }
        o.challenge = challenge;
        o.state = REQUESTED;
        event(o, "Spot offered for " + challenge);
        return status(1);
    }

    private String ownerCancel(User o, int idb) {
        if (o == null) {
            return result(-1);
        }
        if (idb != -1) {
            // The owner cancels the accepted request and keeps offering the spot
            Req taken = find(null, o, TAKEN);
            if (taken == null) {
                return result(0);
            }
            taken.state = CANCELLED;
            o.state = REQUESTED;
            event(taken.searcher, o.nick + " cancelled your accepted request");
            event(o, "You cancelled the request of " + taken.searcher.nick);
            return result(1);
        }
        if (o.state < REQUESTED) {
            return result(0);
        }
        for (Req r : requests) {
            if (r.owner == o && (r.state == PENDING || r.state == TAKEN)) {
                r.state = CANCELLED;
                event(r.searcher, o.nick + " withdrew the spot you requested");
            }
        }
        o.challenge = "";
        o.state = o.located() ? LOCATED : BASIC;
        event(o, "Spot withdrawn");
        return result(1);
    }

    private String nearby(User me, double lat, double lon, int radius, long when, int gap) {
        StringBuilder sb = new StringBuilder();
        for (User o : users) {
            if (o == me || o.state != REQUESTED || !o.located() || distance(lat, lon, o.lat, o.lon) > radius) {
                continue;
            }
            long time = millis(o.challenge);
            if (gap < 0 ? time >= when : Math.abs(time - when) <= gap * 60000L) {
                sb.append(sb.length() == 0 ? "" : ",").append(object(false, "vehicleId", vehicleId(o), "userId", o.id,
                        "lat", o.lat, "lon", o.lon, "stateId", o.state, "typeId", o.type, "color", o.color,
                        "challenge", o.challenge, "address", o.address, "nick", o.nick, "times", o.times, "success", o.success));
            }
        }
        return "{\"transaction\":{\"result\":" + quote("[" + sb + "]") + "}}";
    }

    private String request(User s, int vehicleId, String date) {
        User o = null;
        for (User x : users) {
            if (vehicleId(x) == vehicleId) {
                o = x;
            }
        }
        if (s == null || o == null || o == s || o.state != REQUESTED || find(s, null, TAKEN) != null) {
            return status(-1);
        }
        if (find(s, o, PENDING) != null || find(s, o, TAKEN) != null) {
            return status(-11);
        }
        requests.add(new Req(s, o, date));
        event(o, "Request received from " + s.nick);
        event(s, "Request sent to " + o.nick);
        return status(1);
    }

    private String accept(User o, User s) {
        Req r = o == null || s == null ? null : find(s, o, PENDING);
        if (r == null || o.state != REQUESTED || find(s, null, TAKEN) != null) {
            return result(-1);
        }
        r.state = TAKEN;
        o.state = ACCEPTED;
        event(s, o.nick + " accepted your request for " + o.challenge);
        event(o, "You accepted the request of " + s.nick);
        return result(1);
    }

    private String dismiss(User u, User s, User o) {
        if (u == null || s == null || o == null || (u != s && u != o)) {
            return tx(-1);
        }
        Req r = find(s, o, PENDING);
        if (r == null) {
            return tx(0);
        }
        r.state = DISMISSED;
        event(u == o ? s : o, u.nick + " dismissed the request");
        return tx(1);
    }

    private String searcherCancel(User s) {
        Req r = s == null ? null : find(s, null, TAKEN);
        if (r == null) {
            return result(0);
        }
        r.state = CANCELLED;
        r.owner.state = REQUESTED;
        event(r.owner, s.nick + " cancelled the accepted request");
        event(s, "You cancelled your request to " + r.owner.nick);
        return result(1);
    }

    private String challengePassed(User o, int userId) {
        if (o == null || o.id != userId) {
            return tx(-1);
        }
        for (Req r : requests) {
            if (r.owner == o && r.state == TAKEN) {
                r.state = DONE;
            } else if (r.owner == o && r.state == PENDING) {
                r.state = DISMISSED;
                event(r.searcher, "The spot of " + o.nick + " is no longer offered");
            }
        }
        o.challenge = "";
        o.lat = o.lon = -200;
        o.address = "";
        o.state = BASIC;
        event(o, "The time of your spot has passed");
        return tx(1);
    }

    private String rate(User s, User o, boolean yes) {
        Req r = null;
        for (Req x : requests) {
            if (s != null && x.searcher == s && x.owner == o && (x.state == TAKEN || x.state == DONE)) {
                r = x;
            }
        }
        if (r == null) {
            return tx(-1);
        }
        if (r.rated) {
            return tx(ALREADY_RATED);
        }
        r.rated = true;
        o.times++;
        if (yes) {
            o.success++;
            o.points++;
            event(o, s.nick + " confirmed the hand-over");
        } else {
            o.messageId = NOT_FREE;
            event(o, s.nick + " reported that the spot was not free");
        }
        return tx(1);
    }

    private String message(User u, int id) {
        if (u != null && u.messageId == id) {
            u.messageId = NO_MESSAGE;
        }
        String text = messages.get(id);
        return "{\"transaction\":{\"result\":" + quote(text == null ? "" : text) + "}}";
    }

    private String push(User u, User other, String message) {
        if (u == null || other == null) {
            return result(-2);
        }
        event(other, "Message " + message + " from " + u.nick);
        return result(1);
    }

    // The owner's requests: the accepted one while accepted, else the pending ones
    private String inbox(User o) {
        StringBuilder sb = new StringBuilder();
        for (Req r : requests) {
            if (o != null && r.owner == o && r.state == (o.state == ACCEPTED ? TAKEN : PENDING)) {
                User s = r.searcher, at = s.located() ? s : o;
                sb.append(sb.length() == 0 ? "" : ",").append(object(true, "UserId", s.id, "Date", r.date, "Nick", s.nick,
                        "Times", s.times, "Success", s.success, "Failure", s.times - s.success, "Latitude", at.lat,
                        "Longitude", at.lon, "TypeId", s.type, "Color", s.color));
            }
        }
        return "{\"Request\":[" + sb + "]}";
    }

    // The searcher's open requests, the accepted one first
    private String sent(User s) {
        List<Req> open = new ArrayList<>();
        for (Req r : requests) {
            if (s != null && r.searcher == s && (r.state == PENDING || r.state == TAKEN)) {
                open.add(r.state == TAKEN ? 0 : open.size(), r);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Req r : open) {
            User o = r.owner;
            sb.append(sb.length() == 0 ? "" : ",").append(object(true, "UserId", o.id, "Date", r.date, "Nick", o.nick,
                    "Times", o.times, "Success", o.success, "Failure", o.times - o.success, "Latitude", o.lat,
                    "Longitude", o.lon, "TypeId", o.type, "Color", o.color, "Challenge", o.challenge, "Address", o.address));
        }
        return "{\"Request\":[" + sb + "]}";
    }

    private String events(User u, String token) {
        StringBuilder sb = new StringBuilder();
        if (u != null && u.token.equals(token)) {
            for (int i = u.events.size() - 1; i >= 0; i--) {
                String[] e = u.events.get(i);
                sb.append(sb.length() == 0 ? "" : ",").append(object(true, "Date", e[0], "Action", e[1]));
            }
        }
        return "{\"Evento\":[" + sb + "]}";
    }

    private void event(User u, String action) {
        u.events.add(new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), action});
    }

    /** The last request between the two users (null: any) in the given state. */
    private Req find(User searcher, User owner, int state) {
        Req found = null;
        for (Req r : requests) {
            if ((searcher == null || r.searcher == searcher) && (owner == null || r.owner == owner) && r.state == state) {
                found = r;
            }
        }
        return found;
    }

    private User byToken(String token) {
        for (User u : users) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private User byId(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    private User byNick(String nick) {
        for (User u : users) {
            if (u.nick.equalsIgnoreCase(nick)) {
                return u;
            }
        }
        return null;
    }

    private User byMail(String mail) {
        for (User u : users) {
            if (mail != null && !mail.trim().isEmpty() && u.mail.equalsIgnoreCase(mail.trim())) {
                return u;
            }
        }
        return null;
    }

    private User byCode(String code, boolean install) {
        for (User u : users) {
            if ((install ? u.install : u.activation).equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            code = sb.toString();
        } while (byCode(code, false) != null || byCode(code, true) != null);
        return code;
    }

    private static int vehicleId(User u) {
        return 1000 + u.id;
    }

    private static String codes(User u) {
        return "{\"transaction\":{\"result\":" + quote(u.token + "@" + u.activation + "@" + u.install) + "}}";
    }

    /** The values of the XML that Utils.createXmlRequest writes, in order. */
    private static List<String> params(String xml) {
        List<String> values = new ArrayList<>();
        Matcher m = PARAM.matcher(xml);
        while (m.find()) {
            values.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        }
        return values;
    }

    /** A challenge or request date, "d-M-yyyy_HH:mm" in local time. */
    private static long millis(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("d-M-yyyy_H:mm");
            format.setLenient(false);
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Metres between two points. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String result(int n) {
        return "{\"result\":" + n + "}";
    }

    private static String status(int n) {
        return "{\"result\":[{\"status\":" + n + "}]}";
    }

    private static String tx(int n) {
        return "{\"transaction\":{\"result\":" + n + "}}";
    }
}
