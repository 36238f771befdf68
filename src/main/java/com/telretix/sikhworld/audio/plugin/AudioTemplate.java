package com.telretix.sikhworld.audio.plugin;

import java.io.Serializable;

/**
 * One track, passed between the screens and AudioPlayerService as the "audioobject" extra.
 */
public class AudioTemplate implements Serializable {
    /**
     * Public fields on a Serializable class let the whole track travel as an Intent extra.
     */
    public String url;
    public String Title;
    public String ParentTitle;
    public boolean IsLiveKirtan;
    public boolean deleteFile;
}
