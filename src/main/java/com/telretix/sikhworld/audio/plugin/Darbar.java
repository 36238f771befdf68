package com.telretix.sikhworld.audio.plugin;

/**
 * Stands in for the code's decoder of its hidden strings, which this project does not write: it
 * gives its text back unchanged, so the key MeraTuRakhwala joins is the encoded text itself.
 */
public class Darbar {
    /**
     * Returns its argument as is, so a null stays null.
     */
    public String Kamaal(String text) {
        return text;
    }
}
