package com.norrivio.player;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device and turns the screen on, for an alarm that brings the app to the front.
 */
public abstract class WakeLocker {
    /**
     * The screen stays on for this long after the alarm wakes the device.
     */
    private static final long WAKE_MILLIS = 60 * 1000L;

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "norrivio:alarm");
        wakeLock.acquire(WAKE_MILLIS);
    }
}
