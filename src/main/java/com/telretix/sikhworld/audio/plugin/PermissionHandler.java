/*
 * Checks the storage write permission for one activity and, when it is missing, starts the system
 * request for it.
 */
package com.telretix.sikhworld.audio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHandler {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private Activity _activity;

    public PermissionHandler(Activity activity) {
        _activity = activity;
    }

    /**
     * True when the storage permission is granted; otherwise asks the user for it and returns
     * false.
     */
    public boolean verifyPermissionForExternalStorage() {
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        // The request is asynchronous, so the method returns false at once and the caller must not
        // go on. The user's answer comes back to the activity with request code 1.
        ActivityCompat.requestPermissions(_activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        return false;
    }
}
