package com.telretix.sikhworld.audio.plugin;

/**
 * One link of the server's live list; Gson fills the fields by their JSON names.
 */
public class ClassLiveKirtan {
    /**
     * Field names must match the JSON keys exactly, capitals included, or Gson leaves them null or
     * false.
     */
    private String Title;
    private String Url;
    private boolean UseExoPlayer;

    public String getTitle() {
        return Title;
    }

    public String getUrl() {
        return Url;
    }

    public boolean getUseExoPlayer() {
        return UseExoPlayer;
    }
}
