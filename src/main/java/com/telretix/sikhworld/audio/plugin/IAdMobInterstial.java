/*
 * Declares the one callback, onAdClosed, that an implementer supplies.
 */
package com.telretix.sikhworld.audio.plugin;

public interface IAdMobInterstial {
    void onAdClosed();
}
