/*
 * Static helpers: a duration formatter for the player's time labels, and two direct reads of the
 * external storage state.
 */
package com.telretix.sikhworld.audio.plugin;

import android.os.Environment;

public class Utilities {

    /**
     * Formats a time as "m:ss", or as "h:mm:ss" from one hour on.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125000 ms gives
        // 0 hours, so "2:05".
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
