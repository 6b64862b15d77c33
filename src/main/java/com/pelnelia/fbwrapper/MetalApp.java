package com.pelnelia.fbwrapper;

import android.app.Application;

/**
 * The application: keeps when a locked screen was last left, so that SubPageActivity asks for the
 * passcode again after a long absence.
 */
public class MetalApp extends Application {
    private long lastPauseTime;

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }
}
