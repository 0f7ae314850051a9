/*
 * Holds one vehicle record: its id and owner, position, state and type ids, counters and text
 * details. It can be serialized as a whole because every field is a primitive or a String.
 * Latitude and longitude start at -200, outside any valid coordinate, and getLatLng turns them
 * into a map LatLng only when neither still holds that value. The String overloads of the numeric
 * setters parse text with Integer.valueOf or Double.valueOf and throw on null or non-numeric
 * input.
 */
package com.selronia.app.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Vehicle implements Serializable {

    /**
     * -200 marks an unset coordinate. Valid latitudes lie within ±90 and longitudes within ±180,
     * so no real position can carry it.
     */
    private double lat = -200, lon = -200;
    private int vehicleId, userId, stateId, typeId, times, success, uStateId, searchId, rType, messageId, tracking, timeDelay, points;
    /**
     * These start as null, and mail is set only through its setter, since neither constructor
     * takes it.
     */
    private String color, challenge, address, nick, mail;

    public Vehicle() {
    }

    /**
     * Sets twelve fields; messageId, tracking, timeDelay, points, searchId, rType and uStateId
     * stay 0, and mail stays null. Passing -200 for lat or lon leaves the vehicle without a usable
     * position.
     */
    public Vehicle(int vehicleId, int userId, double lat, double lon, int stateId, int typeId, String color, String challenge, String address, String nick, int times, int success) {
        this.vehicleId = vehicleId;
        this.userId = userId;
        this.lat = lat;
        this.lon = lon;
        this.stateId = stateId;
        this.typeId = typeId;
        this.color = color;
        this.challenge = challenge;
        this.address = address;
        this.success = success;
        this.times = times;
        this.nick = nick;
    }

    public String getAddress() {
        return address;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getColor() {
        return color;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Returns null when either coordinate is unset. After new Vehicle() and setLat(40.4) alone,
     * lon is still -200, so the result is null. With both set, each call builds a new LatLng.
     */
    public LatLng getLatLng() {
        if (lat != -200 && lon != -200) {
            return new LatLng(lat, lon);
        } else {
            return null;
        }
    }

    public double getLon() {
        return lon;
    }

    public String getMail() {
        return mail;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getNick() {
        return nick;
    }

    public int getPoints() {
        return points;
    }

    public int getRType() {
        return rType;
    }

    public int getSearchId() {
        return searchId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSuccess() {
        return success;
    }

    public int getTimeDelay() {
        return timeDelay;
    }

    public int getTimes() {
        return times;
    }

    public int getTracking() {
        return tracking;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getUStateId() {
        return uStateId;
    }

    public int getUserId() {
        return userId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * Parses decimal text such as "40.4". Parsing "-200" marks latitude unset again, so getLatLng
     * then returns null.
     */
    public void setLat(String lat) {
        this.lat = Double.valueOf(lat);
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLon(String lon) {
        this.lon = Double.valueOf(lon);
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * Takes integer text only: "7" stores 7, while "7.0" or null throws.
     */
    public void setMessageId(String messageId) {
        this.messageId = Integer.valueOf(messageId);
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPoints(String points) {
        this.points = Integer.valueOf(points);
    }

    public void setRType(int rType) {
        this.rType = rType;
    }

    public void setRType(String rType) {
        this.rType = Integer.valueOf(rType);
    }

    public void setSearchId(int searchId) {
        this.searchId = searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = Integer.valueOf(searchId);
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = Integer.valueOf(stateId);
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setSuccess(String success) {
        this.success = Integer.valueOf(success);
    }

    public void setTimeDelay(int timeDelay) {
        this.timeDelay = timeDelay;
    }

    public void setTimeDelay(String timeDelay) {
        this.timeDelay = Integer.valueOf(timeDelay);
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setTimes(String times) {
        this.times = Integer.valueOf(times);
    }

    public void setTracking(int tracking) {
        this.tracking = tracking;
    }

    public void setTracking(String tracking) {
        this.tracking = Integer.valueOf(tracking);
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = Integer.valueOf(typeId);
    }

    public void setUStateId(int uStateId) {
        this.uStateId = uStateId;
    }

    public void setUStateId(String uStateId) {
        this.uStateId = Integer.valueOf(uStateId);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserId(String userId) {
        this.userId = Integer.valueOf(userId);
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = Integer.valueOf(vehicleId);
    }

    @Override
    public String toString() {
        // Gives the vehicle id, user id, latitude, longitude and state id separated by spaces, for
        // example "5 12 40.4 -3.7 1". An unset coordinate prints as -200.0.
        return vehicleId + " " + userId + " " + lat + " " + lon + " " + stateId;
    }
}
