/*
 * Holds one request record: the user id and nick, a date, counters for times, success and failure,
 * a type id, a location, and text for color, challenge and address. Besides plain setters, the
 * String overloads of the numeric setters parse text with Integer.valueOf or Double.valueOf and
 * throw on null or non-numeric input. For example, setTimes("3") stores 3, while setTimes("3.5")
 * throws.
 */
package com.selronia.app.model;

public class Request {
    /**
     * These fields are package-private, so classes in this package can read and write them without
     * the accessors.
     */
    int typeId,userId,times,success,failure;
    double latitude,longitude;
    String nick,date,color,challenge,address;
    public Request() {
    }
    /**
     * Fills only the user details, the date and the counters; typeId, latitude and longitude stay
     * 0, and color, challenge and address stay null until set.
     */
    public Request(int userId, String nick, String date, int times, int success,int failure) {
        this.userId=userId;
        this.nick=nick;
        this.date=date;
        this.times=times;
        this.success=success;
        this.failure=failure;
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

    public String getDate() {
        return date;
    }

    public int getFailure() {
        return failure;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getNick() {
        return nick;
    }

    public int getSuccess() {
        return success;
    }

    public int getTimes() {
        return times;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getUserId() {
        return userId;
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

    public void setDate(String date) {
        this.date = date;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }
    /**
     * Takes integer text only: "2" stores 2, while "2.0", an empty string or null throws.
     */
    public void setFailure(String failure) {
        this.failure = Integer.valueOf(failure);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    /**
     * Parses decimal text, so "40.4168" becomes 40.4168; null or non-numeric text throws.
     */
    public void setLatitude(String latitude) {
        this.latitude = Double.valueOf(latitude);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = Double.valueOf(longitude);
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
    public void setSuccess(String success) {
        this.success = Integer.valueOf(success);
    }

    public void setTimes(int times) {
        this.times = times;
    }
    public void setTimes(String times) {
        this.times = Integer.valueOf(times);
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
    public void setTypeId(String typeId) {
        this.typeId = Integer.valueOf(typeId);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
    public void setUserId(String userId) {
        this.userId = Integer.valueOf(userId);
    }
}
