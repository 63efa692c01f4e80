package com.app.google.chrischan.simplecalendarsummary;

/**
 * One saved day range: from-days and to-days are offsets from today, and delete tells whether the
 * user may remove it from the list.
 */
public class UserOption {
    private int fromDays;
    private int toDays;
    private boolean delete;

    public int getFromDays() {
        return fromDays;
    }

    public void setFromDays(int fromDays) {
        this.fromDays = fromDays;
    }

    public int getToDays() {
        return toDays;
    }

    public void setToDays(int toDays) {
        this.toDays = toDays;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
