package com.selronia.app.model;

/**
 * An entry of the user's event list: its date ("yyyy-MM-dd HH:mm:ss") and action text.
 */
public class Evento {
    private String date, action;

    public Evento() {
    }

    public String getAction() {
        return action;
    }

    public String getDate() {
        return date;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
