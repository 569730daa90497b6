package me.solledor.android.model.event;

/**
 * Carries the new on/off value of a playback setting.
 */
public class SettingToggleEvent {

    boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
