/*
 * Holds one user's messaging preferences as a serializable value object: switches for
 * notification, alarm, vibration and accepting outsiders, plus a font size. The constructor sets
 * every field and plain getters and setters expose them.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;

public class SettingInfo implements Serializable {
    private static final String TAG = "SettingInfo";
    private static final boolean LOG = true;

    /**
     * Values intended for fontSize. Neither the constructor nor setFontSize checks the range, so
     * any int given is stored as is and readers must handle values other than 0, 1 and 2.
     */
    public static final int TEXT_SIZE_S = 0;
    public static final int TEXT_SIZE_M = 1;
    public static final int TEXT_SIZE_L = 2;

    private boolean notification;
    private boolean alarm;
    private boolean vibration;
    private boolean acceptOutsider;
    private int fontSize; // TEXT_SIZE_XX

    public SettingInfo(boolean notification, boolean alarm, boolean vibration, boolean acceptOutsider, int fontsize) {
        this.notification = notification;
        this.alarm = alarm;
        this.vibration = vibration;
        this.acceptOutsider = acceptOutsider;
        this.fontSize = fontsize;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public boolean isAcceptOutsider() {
        return acceptOutsider;
    }

    public void setAcceptOutsider(boolean acceptOutsider) {
        this.acceptOutsider = acceptOutsider;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
