package com.renviro.pepito.model.model;

/**
 * One disappearing-message time, in seconds (0 for off), with its icon.
 */
public class ExpirationMsgTime {

    private final int timeSeconds;
    private final int iconId;

    public ExpirationMsgTime(int timeSeconds, int iconId) {
        this.timeSeconds = timeSeconds;
        this.iconId      = iconId;
    }

    public int getTimeSeconds() {
        return timeSeconds;
    }

    public int getIconId() {
        return iconId;
    }
}
