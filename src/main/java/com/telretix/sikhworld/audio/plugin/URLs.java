package com.telretix.sikhworld.audio.plugin;

/**
 * SERVER is not final, so a test can swap it and put it back.
 */
public class URLs {
    /**
     * The link server's endpoint, gzipped then Base64-encoded, as LiveKirtanFragment.Decompress
     * reads it. It names the stub link server on this machine (README); a run may point it
     * elsewhere.
     */
    public static String SERVER = "H4sIAAAAAAAAA8soKSkottLXz8lPTszJyC8usbIwMTEGAOIs9S0WAAAA";
}
