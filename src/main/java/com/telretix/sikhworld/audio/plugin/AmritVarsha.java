package com.telretix.sikhworld.audio.plugin;

import android.content.Context;

/**
 * Gives the token sent as the SWTKN header of each request to the link server.
 */
public class AmritVarsha {
    private static AmritVarsha instance;

    public static synchronized AmritVarsha getInstance() {
        if (instance == null)
            instance = new AmritVarsha();
        return instance;
    }

    /**
     * The request, made from the package name and the current time, encrypted by MeraTuRakhwala.
     */
    public String getToken(Context context) {
        // The package name comes first, then "|", then the time in ms, so each call gives a
        // different token.
        return new MeraTuRakhwala().karKirpa(context.getPackageName() + "|" + System.currentTimeMillis());
    }
}
