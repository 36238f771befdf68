/*
 * Plays one audio stream URL inside a foreground service, through ExoPlayer by default or through
 * the platform MediaPlayer below API 16. It reports buffering, progress, errors and teardown to
 * the UI as broadcasts. Start commands carry the track in the "audioobject" extra. A pause or
 * toggle command releases the player and stops the service; any other start posts the notification
 * and begins preparation. Receivers registered on the first accepted start handle seek, looping
 * and recording broadcasts. Recording copies the same URL on its own thread through a cipher into
 * a timestamped file, and the static isRecording flag coordinates it with the receiver, the player
 * callbacks and onDestroy.
 */
package com.telretix.sikhworld.audio.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Service that handles media playback. This is the Service through which we perform all the media
 * handling in our application. Upon initialization, we start listening for calls
 * from the UI, and do the actual media handling here.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener {

    /**
     * onStartCommand reads the command from the extra named by SERVICECMD, not CMDNAME, and acts
     * only on CMDPAUSE and CMDTOGGLEPAUSE, which both stop playback.
     */
    public static String SERVICECMD = "com.telretix.sikhworld.audio.plugin.musicservicecommand";
    public static String CMDNAME = "command";
    public static String CMDNOTIF = "buttonId";
    public static String CMDPAUSE = "pause";
    public static String CMDSTOP = "stop";
    public static String CMDTOGGLEPAUSE = "togglepause";
    public static String CMDPREVIOUS = "previous";
    public static String CMDPLAY = "play";
    public static String CMDNEXT = "next";
    public static String PLAYBACK_COMPLETE = "com.telretix.sikhworld.audio.plugin.playbackcomplete";
    public static String QUEUE_CHANGED = "com.telretix.sikhworld.audio.plugin.queuechanged";

    public static String PLAYSTATE_CHANGED = "com.telretix.sikhworld.audio.plugin.playstatechanged";
    public static String META_CHANGED = "com.telretix.sikhworld.audio.plugin.metachanged";
    public static String META_RETRIEVED = "com.telretix.sikhworld.audio.plugin.meta_retrieved";
    public static String PLAYER_CLOSED = "com.telretix.sikhworld.audio.plugin.playerclosed";
    public static String ART_CHANGED = "com.telretix.sikhworld.audio.plugin.artchanged";
    public static String START_DIALOG = "com.telretix.sikhworld.audio.plugin.startdialog";
    public static String STOP_DIALOG = "com.telretix.sikhworld.audio.plugin.stopdialog";
    public static String PLAYBACK_STARTED = "com.telretix.sikhworld.audio.plugin.playbackstarted";

    /**
     * onStartCommand compares PAUSE_ACTION with the intent's action rather than with the command
     * extra; a match stops the service as CMDPAUSE does.
     */
    public static final String PREVIOUS_ACTION = "com.telretix.sikhworld.audio.plugin.musicservicecommand.previous";
    public static final String PAUSE_ACTION = "com.telretix.sikhworld.audio.plugin.musicservicecommand.pause";
    public static final String NEXT_ACTION = "com.telretix.sikhworld.audio.plugin.musicservicecommand.next";
    public static final String TOGGLEPAUSE_ACTION = "com.telretix.sikhworld.audio.plugin.musicservicecommand.togglepause";
    /**
     * Created only on the MediaPlayer path and otherwise null, so MediaPlayer code either
     * null-checks it or goes through isMediaPlayerPlaying.
     */
    MediaPlayer mediaPlayer;

    MediaMetadataRetriever metaRetriver;
    /**
     * Static, so a start intent without the "audioobject" extra reuses the track from an earlier
     * start in the same process.
     */
    public static AudioTemplate audioTrackObject;
    int currentSeekPosition=0;
    /**
     * Reset to false on each accepted start and set true once the buffering-end message has gone
     * out.
     */
    boolean boolBufferCompleteBroadcast=false;
    /**
     * Holds the position read right after a seek in updateSeekPos.
     */
    int mediaPosition;


    /**
     * Drives the progress poll; built on the thread that creates the service, so broadcastProgress
     * runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Posts the once-a-second recording duration tick, kept apart from the progress handler.
     */
    private final Handler handlerRecording = new Handler();
    /**
     * Output files go into this folder under the storage path. A record.mp3 found in the storage
     * root itself is deleted when each recording starts.
     */
    private static final String AUDIO_RECORDER_FOLDER = "SikhWorldAudio";
    private static final String AUDIO_RECORDER_TEMP_FILE = "record.mp3";

    //EXO player
    private RenderersFactory renderersFactory;
    /**
     * Rebuilt on every accepted start and set to null after release in the pause, ended, error and
     * destroy paths, so later null checks skip a released player.
     */
    private SimpleExoPlayer exoPlayer;
    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private BandwidthMeter bandwidthMeter;
    private TrackSelection.Factory trackSelectionFactory;
    private Handler mainHandler;
    private MediaSource mediaSource;
    private ExtractorsFactory extractorsFactory;
    private DataSource.Factory dataSourceFactory;
    /**
     * The recorder's connection, kept in a field so onDestroy can close it.
     */
    private InputStream inputStream;


    /**
     * Reused for every progress broadcast; both extras are overwritten each time.
     */
    Intent seekIntent;
    /**
     * Shared by all status broadcasts. Each send overwrites "message", but extras set by earlier
     * sends, such as the recording duration, stay on the intent. Receivers should therefore branch
     * on "message" first.
     */
    Intent allActionIntent;
    NotificationManager mNotificationManager;
    /**
     * The same ID is used by startForeground, the icon swaps during recording, and
     * cancelNotification, so they all address one notification.
     */
    private static final int NOTIFICATION_ID = 6700;
    /**
     * Kept so the recording receiver can change the small icon and re-post the notification.
     */
    private NotificationCompat.Builder mBuilder;
    AudioManager audioManager = null;
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * Static and forced to false in onCreate below API 16. It selects the player path and whether
     * the seek and looping receivers get registered.
     */
    public static boolean useExoPlayer = true;
    private boolean receiversRegistered = false;

    /**
     * Acquired once in onCreate and released in onDestroy, so Wi-Fi stays up for the whole life of
     * the service.
     */
    WifiManager.WifiLock mWifiLock;

    /**
     * Runs once per service instance. It picks the player, and takes the Wi-Fi lock and audio
     * focus that onDestroy later gives back. Losing focus afterwards stops the service through
     * onAudioFocusChange.
     */
    @Override
    public void onCreate() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            useExoPlayer=false;

        if(!useExoPlayer) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            // Puts the new player in the Idle state, the only state in which setDataSource in
            // onStartCommand is accepted.
            mediaPlayer.reset();
        }

        // WIFI_MODE_FULL keeps the radio active for streaming while the device sleeps.
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL,"sikhworldaudioplugin");

        mWifiLock.acquire();

        seekIntent = new Intent("com.telretix.sikhworld.audio.plugin.seekprogress");
        allActionIntent = new Intent("com.telretix.sikhworld.audio.plugin.broadcastallaction");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // MediaPlayer holds a partial wake lock only while it plays; the ExoPlayer path sets no
        // wake mode here.
        if(!useExoPlayer)
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Requested for the music stream. A permanent or transient loss later arrives in
        // onAudioFocusChange, which stops the service.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);



    }
    /**
     * isPlaying throws IllegalStateException on a released player. Because the exception is
     * swallowed here, a player released by the stop paths, whose field is not set to null, simply
     * reads as not playing.
     */
    private boolean isMediaPlayerPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                return true;
        } catch (Exception ex){
        }
        return false;
    }

    /**
     * STATE_READY counts as playing even when playWhenReady is false. Only the recording receiver
     * uses this check.
     */
    private boolean isExoPlayerPlaying() {
        try {
            if (exoPlayer != null && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY)
                return true;
        } catch (Exception ex){
        }
        return false;
    }


    /**
     * Pause-type commands stop everything and return early. Otherwise a start needs a track with a
     * URL; it then registers receivers once, posts the foreground notification, and starts the
     * selected player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Load audiotemp object
        if(intent!=null && intent.getSerializableExtra("audioobject") != null) {
            // Replaces the static track, so the notification and player below use the newest one.
            audioTrackObject = (AudioTemplate) intent.getSerializableExtra("audioobject");
        }

        //if pause command called kill the service
        if (intent != null) {

            String action = intent.getAction();

            final String command = intent.getStringExtra(SERVICECMD);


            // Toggle is handled exactly like pause: the player is released and the service stops
            // rather than resuming.
            if (CMDPAUSE.equals(command) || PAUSE_ACTION.equals(action)
                    || CMDTOGGLEPAUSE.equals(command)) {

                synchronized (this){

                    // Clearing the flag makes the recorder loop end on its next pass.
                    isRecording = false;

                    // Only a playing MediaPlayer is released here; one that is still preparing is
                    // left for onDestroy, which stopSelf triggers.
                    if (mediaPlayer != null && isMediaPlayerPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }

                    // A player that is not READY, for example still buffering, is left for
                    // onDestroy to release.
                    if (exoPlayer != null && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer=null;
                    }

                    // The false argument leaves the notification up; cancelNotification in
                    // onDestroy removes it.
                    stopForeground(false);
                    stopSelf();

                }


                // Returns before the notification and player code, so a pause never restarts
                // playback.
                return START_STICKY;
            }


        }

        //Register broadcast settings
        if(audioTrackObject==null || audioTrackObject.url == null)
            return START_STICKY;

        // Registered on the first accepted start only, so that each broadcast is handled once;
        // onDestroy unregisters them. Seek and looping commands are only wired up for
        // MediaPlayer; with ExoPlayer those broadcasts are not received.
        if (!receiversRegistered) {
            if(!useExoPlayer) {
                registerReceiver(broadcastReceiver, new IntentFilter("com.telretix.sikhworld.audio.plugin.sendseekbar"));
                registerReceiver(broadcastLoopingReceiver, new IntentFilter("com.telretix.sikhworld.audio.plugin.looping"));
            }

            // Registered for both players, unlike the seek and looping receivers above.
            registerReceiver(broadcastRecordingReceiver, new IntentFilter("com.telretix.sikhworld.audio.plugin.recording"));
            receiversRegistered = true;
        }



        //Show notification
        initNotification();
        // Cleared so the buffering-end message for this start is tracked afresh.
        boolBufferCompleteBroadcast=false;

        if(!useExoPlayer) {
            // A new start while MediaPlayer is already playing is ignored here; the track only
            // changes on the next start after playback stops.
            if (isMediaPlayerPlaying() == false) {


                if (audioTrackObject != null) {

                    try {
                        // The UI gets buffering-started before preparation; onPrepared sends the
                        // matching buffering-end.
                        sendBufferingStartedBroadcast();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(audioTrackObject.url);
                        // Returns at once; the outcome arrives later in onPrepared or onError.
                        mediaPlayer.prepareAsync();


                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        else
        {
            // A new ExoPlayer instance is built on every start command, after the previous one
            // is released.
            if (exoPlayer != null)
                exoPlayer.release();
            // Preparation and autoplay begin inside playExoPlayer; further progress arrives in
            // onPlayerStateChanged.
            playExoPlayer(audioTrackObject);
        }


        // With START_STICKY the system may restart the service with a null intent. That start then
        // falls back to the static audioTrackObject and returns early if it is null.
        return START_STICKY;
    }

    /**
     * Builds a complete player pipeline on each call: default renderers, adaptive track selection
     * and default load control, then a progressive extractor source for the URL. It then prepares
     * the player and lets it autoplay. State changes are reported back through
     * onPlayerStateChanged.
     */
    private void playExoPlayer(AudioTemplate audioTrackObject) {



        String url = audioTrackObject.url;

        Uri uri = Uri.parse(url);

        // All pipeline parts are created anew, so nothing carries over from a previously released
        // player.
        renderersFactory = new DefaultRenderersFactory(getApplicationContext());
        bandwidthMeter = new DefaultBandwidthMeter();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        loadControl = new DefaultLoadControl();
        exoPlayer =
                ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);

        exoPlayer.addListener(this);


// Produces DataSource instances through which media data is loaded.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                "SikhWorld");



// Produces Extractor instances for parsing the media data.
        extractorsFactory = new DefaultExtractorsFactory();

// The MediaSource represents the media to be played.
        mainHandler = new Handler();
        // The null event listener means this source reports its load events to no listener.
        mediaSource = new ExtractorMediaSource(uri,
                dataSourceFactory, extractorsFactory, mainHandler, null);


// Prepare the player with the source.
        exoPlayer.prepare(mediaSource);
        // With playWhenReady set, playback starts as soon as the player reaches READY; no separate
        // start call is made as on the MediaPlayer path.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(this);


    }

    /**
     * Receives the "sendseekbar" broadcast, which is registered only on the MediaPlayer path.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSeekPos(intent);
        }
    };

    /**
     * Removing before posting keeps a single poll chain, even though onPrepared, onSeekComplete
     * and every READY state each call this. The first tick comes after 500 ms.
     */
    private void setupSeekHandler() {
        handler.removeCallbacks(broadcastProgress);
        handler.postDelayed(broadcastProgress, 500);
    }

    /**
     * Restarts the duration count from zero and drops any pending tick before posting the first
     * one a second later.
     */
    private void setupRecordingHandler() {
        recordingSeconds=0;
        removeRecordingHandler();
        handlerRecording.postDelayed(broadcastRecordingUpdatesToActivity, 1000);
    }

    /**
     * Once started, broadcasts the position every 100 ms. For example, a MediaPlayer at 12,345 of
     * 300,000 ms sends "12345" and "300000". On the ExoPlayer path only the position is filled in,
     * so the duration is sent as "0".
     */
    private Runnable broadcastProgress = new Runnable() {
        @Override
        public void run() {
            try {
                int pos=0;
                int duration=0;
                
                if (mediaPlayer != null && isMediaPlayerPlaying()) {
                    pos = mediaPlayer.getCurrentPosition();
                    duration = mediaPlayer.getDuration();
                }

                if (exoPlayer != null && exoPlayer.getPlaybackState() ==  ExoPlayer.STATE_READY) {
                    pos = toIntExact(exoPlayer.getContentPosition());
                }

                // A zero position, as with a paused MediaPlayer, sends nothing and ends the chain;
                // only setupSeekHandler starts it again.
                if (pos > 0) {

                    seekIntent.putExtra("media_current_position", String.valueOf(pos));
                    seekIntent.putExtra("media_total_duration", String.valueOf(duration));
                    sendBroadcast(seekIntent);

                    handler.postDelayed(this, 100);

                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Narrows a long to an int and rejects overflow. Up to 2,147,483,647 ms passes. 3,000,000,000
     * ms casts to -1,294,967,296, which fails the comparison and throws; broadcastProgress catches
     * that and its chain ends.
     */
    private static int toIntExact(long value) {
        int result = (int)value;
        if (result != value) {
            throw new ArithmeticException("integer overflow");
        }
        return result;
    }

    /**
     * stopMedia releases a player that is still playing, and stopSelf leads to onDestroy for the
     * rest of the cleanup.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //Invoked when playback of a media source has completed.
        stopMedia();
        stopSelf();
    }

    //Handle errors
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation
        switch (what) {
            // Each case shows a toast and broadcasts an error. Only MEDIA_ERROR_UNKNOWN sends the
            // separate unknown-error message, which asks the user to press Play again.
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Toast.makeText(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra, Toast.LENGTH_SHORT).show();
                broadCastErrorMessage();
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Toast.makeText(this, "MEDIA ERROR SERVER DIED " + extra, Toast.LENGTH_SHORT).show();
                broadCastErrorMessage();
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Toast.makeText(this, "MEDIA ERROR - Please click on Play button to try playing again." + extra, Toast.LENGTH_SHORT).show();
                broadCastUnknownErrorMessage();
                break;
            default:
                Toast.makeText(this, "Some error with what value " + what + " and extra value " + extra, Toast.LENGTH_SHORT).show();
                broadCastErrorMessage();
                break;
        }
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which stops the service.
        return false;
    }

    //Handle error and send intent to calling activitty
    private void broadCastErrorMessage() {
        // The UI gets a generic error message through the shared status intent.
        allActionIntent.putExtra("message", "message_error_occured");
        sendBroadcast(allActionIntent);
    }

    //Notify the calling activity that recording stopped
    private void broadRecordingStop() {
        allActionIntent.putExtra("message", "message_recording_stop");
        sendBroadcast(allActionIntent);
    }


    /**
     * Sent for MEDIA_ERROR_UNKNOWN and for every ExoPlayer error, so the UI treats both the same
     * way.
     */
    private void broadCastUnknownErrorMessage() {
        allActionIntent.putExtra("message", "message_unknown_error_occured");
        sendBroadcast(allActionIntent);
    }

    /**
     * Order: the poll is scheduled first, so its first tick, 500 ms later, finds the player
     * already started; then buffering-end is sent; then playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setupSeekHandler();
        sendBufferCompletedBroadcast();
        playMedia();
    }

    private void sendBufferingStartedBroadcast() {
        allActionIntent.putExtra("message", "message_buffering_started");
        sendBroadcast(allActionIntent);
    }

    private void sendBufferCompletedBroadcast(){
        allActionIntent.putExtra("message", "message_buffering_end");
        sendBroadcast(allActionIntent);
        // Set after the send, so the flag marks a message already sent.
        boolBufferCompleteBroadcast=true;
    }

    /**
     * Reports the buffered point in milliseconds, only while playing. The duration is divided by
     * 100 in integer arithmetic before scaling. For example, 180,050 ms at 50 percent gives 1800 ×
     * 50 = "90000".
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //Invoked to communicate some info
        if (percent > 0 && isMediaPlayerPlaying()) {
            allActionIntent.putExtra("message", "message_secondry_buffering_update");
            allActionIntent.putExtra("message_secondry_buffering_update", "" + Math.round((mp.getDuration() / 100) * percent));
            sendBroadcast(allActionIntent);
        }
    }




    /**
     * A seek made while stopped also starts playback. The poll that updateSeekPos removed is
     * restarted, and "seek_completed" tells the UI.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        //Invoked indicating the completion of a seek operation.
        if(!isMediaPlayerPlaying())
        {
            playMedia();
        }
        setupSeekHandler();
        allActionIntent.putExtra("message", "seek_completed");
        sendBroadcast(allActionIntent);

    }

    /**
     * Starts media playback
      */
    public void playMedia() {
        // The static isLooping is applied on each start, so a value changed while playback was
        // stopped takes effect here.
        if (!isMediaPlayerPlaying()) {
            mediaPlayer.setLooping(isLooping);
            mediaPlayer.start();
        }
    }

    public void startRecording() {
        isMediaPlayerPlaying();
    }




    /**
     * Stops media playback and recording thread
     */
    public void stopMedia() {
        // Acts only while playing. The field keeps pointing to the released player afterwards, and
        // isMediaPlayerPlaying then reports false for it.
        if (isMediaPlayerPlaying()) {
            isRecording=false;
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();

        }

    }

    /**
     * Static, so the value survives between players and is what playMedia and updateLoopingValue
     * apply.
     */
    public static boolean isLooping;

    /**
     * Stores the value and, if the player is playing, brings its looping state in line. Otherwise
     * playMedia applies the value at the next start.
     */
    public void setLooping(boolean loopingValue) {
        isLooping = loopingValue;
        if (isMediaPlayerPlaying()) {
            if (mediaPlayer.isLooping() && !isLooping) {
                mediaPlayer.setLooping(false);
            }
            if (!mediaPlayer.isLooping() && isLooping) {
                mediaPlayer.setLooping(true);
            }
        }
    }

    public boolean getLoopingValue() {
        return isLooping;
    }

    /**
     * Ends recording and then releases the Wi-Fi lock, audio focus, players, notification,
     * handlers and receivers in turn. Each step is guarded so one failure does not skip the rest,
     * and a final broadcast lets the UI reset. Closing the input ends the recorder's copy; a
     * recorder that still runs closes the file itself, after the cipher stream has written its
     * final block.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared on every destroy.
        isLiveKirtan=false;

        if (isRecording) {
            isRecording = false;
            try {
                if(os!=null && (recordingThread == null || !recordingThread.isAlive()))
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if(inputStream!=null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Checking isHeld avoids releasing a reference-counted lock that is not held, which
        // throws.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (audioManager != null) {

            // Set to null after giving up focus so that no later code uses the manager.
            audioManager.abandonAudioFocus(this);

            audioManager = null;
        }

        // Released even when not playing. stop and reset on an already released player throw
        // IllegalStateException, which is caught so that release and the null assignment still
        // happen.
        if (mediaPlayer != null) {
            try {
                if (isMediaPlayerPlaying()) {
                    isRecording=false;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                mediaPlayer.release();
            } catch (IllegalStateException e) {
            }
            mediaPlayer = null;
        }

        if (exoPlayer != null) {
            try {

                isRecording = false;

                try {

                    // stop is skipped in STATE_IDLE, where the player has nothing to stop.
                    if(exoPlayer.getPlaybackState()!= ExoPlayer.STATE_IDLE)
                        exoPlayer.stop();

                }catch (IllegalStateException e) {
                }

                exoPlayer.release();
                exoPlayer = null;

            }catch(Exception ex){
            }

        }

        try {
            // Also removes the notification that the pause path left in place with
            // stopForeground(false).
            cancelNotification();
        }catch(Exception ex){}

        try {
            // Removing the pending tick keeps progress broadcasts from going out after the service
            // is gone.
            handler.removeCallbacks(broadcastProgress);
        }catch(Exception ex){}

        removeRecordingHandler();

        // Follows the same condition as registration. An exception, such as unregistering a
        // receiver never registered because no start was accepted, is swallowed.
        if(!useExoPlayer) {

            try {
                if (broadcastReceiver != null) {
                    unregisterReceiver(broadcastReceiver);
                }
                // Set to null so a second unregister attempt is skipped.
                broadcastReceiver = null;
            } catch (Exception ex) {
            }

            try {
                if (broadcastLoopingReceiver != null) {
                    unregisterReceiver(broadcastLoopingReceiver);
                }
                broadcastLoopingReceiver = null;
            } catch (Exception ex) {
            }

        }

        try {
            if (broadcastRecordingReceiver != null) {
                unregisterReceiver(broadcastRecordingReceiver);
            }
            broadcastRecordingReceiver = null;
        }catch (Exception ex){}
        //Send intent that service is destroyed to hide spinner, disable buttons etc.
        try {
            // Sent last, after everything is released, so the UI can reset its controls.
            allActionIntent.putExtra("message", "service_destroyed");
            sendBroadcast(allActionIntent);
        }catch(Exception ex){}

        if(recordingThread!=null)
        {
            // The recorder loop itself ends on the isRecording flag, which was already cleared
            // above.
            recordingThread.interrupt();
        }


    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Returning false leaves every info event to MediaPlayer's default handling.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }



    /**
     * Counts one-second ticks during which a player is active. It is reset to zero by
     * setupRecordingHandler and by removeRecordingHandler.
     */
    long recordingSeconds=0;
    /**
     * Ticks every second and always broadcasts the count. The count only grows while MediaPlayer
     * is playing or ExoPlayer is READY, so three active ticks send "3". An exception ends the
     * chain.
     */
    private Runnable broadcastRecordingUpdatesToActivity = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null && isMediaPlayerPlaying()){
                    recordingSeconds+=1;
                }

                if (exoPlayer != null && exoPlayer.getPlaybackState() ==  ExoPlayer.STATE_READY) {
                    recordingSeconds+=1;
                        }

                allActionIntent.putExtra("message", "message_recording_duration");
                allActionIntent.putExtra("message_recording_duration", ""+recordingSeconds);
                sendBroadcast(allActionIntent);

                handlerRecording.postDelayed(this, 1000);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Zeroes the counter and cancels the pending tick. It is also called from the recorder thread
     * when the copy ends.
     */
    private void removeRecordingHandler() {
        recordingSeconds=0;
        try {
            if(broadcastRecordingUpdatesToActivity!=null)
                handlerRecording.removeCallbacks(broadcastRecordingUpdatesToActivity);
        } catch (Exception ex) {
        }
    }

    /**
     * Shared by the notification builder and createNotificationChannel, so the notification posts
     * to the channel created here.
     */
    private static String CHANNEL_ID="LIVEKIRTAN_CHANNEL_ID";

    /**
     * Called on every accepted start, so the notification shows the current track's Title and
     * ParentTitle. Its tap opens MediaPlayerActivity through a back stack. The service becomes
     * foreground only after the channel exists.
     */
    private void initNotification() {

        Intent resultIntent = new Intent(this, MediaPlayerActivity.class); //Your Activity that you want.
        // This action is set on the activity intent; it is not a service command.
        resultIntent.setAction("ACTION_PAUSE");

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Brings an existing activity instance to the front instead of stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;
        // From API 31 a PendingIntent must state its mutability. FLAG_CANCEL_CURRENT replaces the
        // one made at the previous start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        else
             resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );



                    // Ongoing and not auto-cancelled, so the user cannot swipe it away while the
                    // service runs.
                    mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setContentTitle(audioTrackObject.Title)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentText(audioTrackObject.ParentTitle)
                    .setContentIntent(
                            resultPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Notification notification = mBuilder.build();
        // Runs before startForeground, because from API 26 a notification needs an existing
        // channel; creating a channel that already exists changes nothing important.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, notification);


    }

    /**
     * Channels exist only from API 26, so older devices skip this step.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "App Name";
            String description = "App sequence";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    //Update broadcast receiver
    public void updateSeekPos(Intent intent) {
        // A missing extra yields 0, which seeks to the start. Only a playing player is moved.
        // seekTo runs asynchronously, so the poll stays off until onSeekComplete restarts it.
        int seekPos = intent.getIntExtra("message_seek_pos", 0);

        if (isMediaPlayerPlaying() ) {
            handler.removeCallbacks(broadcastProgress);
            mediaPlayer.seekTo(seekPos);

            mediaPosition = mediaPlayer.getCurrentPosition();
            seekIntent.putExtra("media_current_position", String.valueOf(mediaPosition));
            seekIntent.putExtra("media_total_duration", String.valueOf(mediaPlayer.getDuration()));
            sendBroadcast(seekIntent);
        }
    }


    /**
     * Reads no extras and acts on the current static isRecording. When it is true and a player is
     * active, it starts the duration ticks and a recorder thread. When it is false, it interrupts
     * the thread, stops the ticks and restores the normal icon.
     */
    private BroadcastReceiver broadcastRecordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(isRecording) {
                recordingSeconds=0;

                // With no active player, recording is refused: the flag is cleared and the UI gets
                // the recording-stop message.
                if (isMediaPlayerPlaying() || isExoPlayerPlaying()) {

                    setupRecordingHandler();

                    // The thread opens its own connection to the same URL, separate from the
                    // player's stream, and writes an encrypted copy until the flag clears or the
                    // stream ends.
                    recordingThread = new Thread(new Runnable() {

                        public void run() {

                            // Swaps the notification icon to the blinking one while recording.
                            if (mBuilder != null) {
                                // to display the icon in the notification bar
                                mBuilder.setSmallIcon(R.drawable.animblink);
                                // Re-posting with the same ID updates the existing notification in
                                // place.
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                            }


                            //Open the stream URL to receive data
                            URL url = null;
                            try {
                                url = new URL(audioTrackObject.url);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }


                            if (url != null) {
                                try {
                                    // Stored in the field before the copy starts, so onDestroy can
                                    // close it while the copy runs.
                                    inputStream = url.openStream();
                                    writeAudioDataToFile(inputStream);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Sent when the copy ends for any reason, so the UI leaves recording
                            // mode even after an I/O failure or a location that is not a URL.
                            broadRecordingStop();


                        }
                    }, "Recorder Thread");

                    recordingThread.start();


                } else {
                    isRecording=false;
                    broadRecordingStop();
                }
            }
            else
            {

                // The copy loop stops on the already cleared isRecording flag at its next pass;
                // the interrupt is in addition to that.
                if(recordingThread!=null)
                    recordingThread.interrupt();
                recordingThread=null;

                // Stops the duration broadcasts and zeroes the counter.
                removeRecordingHandler();


                // to display the notification logo
                mBuilder.setSmallIcon(R.drawable.logo);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            }
        }
    };

    public static boolean isLiveKirtan = false;

    /**
     * stopForeground(true) removes the foreground notification. The explicit cancel by ID also
     * removes one that an earlier stopForeground(false) left detached.
     */
    private void cancelNotification() {
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Static and shared by the receiver, the recorder thread, the player callbacks and onDestroy.
     * This class only ever sets it to false; the recording receiver acts on whatever value it
     * currently holds.
     */
    public static boolean isRecording=false;

    public static byte[] bytesVisualize;

    /**
     * Builds the output path as <storage>/SikhWorldAudio/<timestamp>.sw and removes any leftover
     * record.mp3 from the storage root. The pattern uses HH, a 24-hour clock; for example
     * 2:05:09 PM gives ...140509.sw.
     */
    private String getTempFilename() {
        String filepath = Utilities.getExternalStoragePath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);

        if (!file.exists()) {
            file.mkdirs();
        }

        File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE);

        if (tempFile.exists())
            tempFile.delete();


        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'.sw'");
        Date date = new Date();
        String fileName = sdf.format(date);
        String rtrnString = file.getAbsolutePath() + "/" + fileName;

        return rtrnString;
    }

    /**
     * Shared with onDestroy, which closes it only when no recorder thread is alive; set to null
     * once the recorder has closed it.
     */
    private FileOutputStream os = null;
    /**
     * Copies the stream byte by byte through the cipher into a timestamped file until isRecording
     * turns false, the stream returns -1 or a read fails, and then closes the stream. Runs on the
     * recorder thread, so a stop request from the receiver only takes effect on the next loop
     * pass, after the current blocking read returns.
     */
    private void writeAudioDataToFile(InputStream inputStream) {

        // The cipher comes from TuMaatPitaHumBarikTere.getCipherEncrypt; an exception there is
        // only printed.
        Cipher cipher = null;
        try {
            cipher = TuMaatPitaHumBarikTere.getCipherEncrypt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String filename = getTempFilename();

        try {
            os = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Every byte goes through cos into os, so the file holds only cipher output.
        CipherOutputStream cos = new CipherOutputStream(os, cipher);

        if (null != os) {

            int data=0;

            // Copies one byte per pass: one read, then one write.
            while(isRecording){
                try {
                    // A failed read ends the copy as the end of the stream does.
                    data=inputStream.read();
                } catch (IOException e) {
                    e.printStackTrace();
                    data=-1;
                }


                try {
                    // -1 marks the end of the stream or a failed read, the only in-loop ways the
                    // copy ends by itself besides the flag.
                    if(data!=-1 && os!=null)
                        cos.write(data);
                    else
                        isRecording=false;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            try {
                // Closing the cipher stream writes the cipher's final block and also closes os.
                cos.flush();
                cos.close();
            } catch (Exception e) {
            }

            try {
                // Closing os again is harmless; the field is then set to null so onDestroy skips
                // it.
                os.flush();
                os.close();
                os=null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stops the duration ticks once the file is finished.
            removeRecordingHandler();
        }

        try {
            // Reached even when the file could not be opened, so the connection is always closed
            // here.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Set by the recording receiver and set to null when a stop is received; onDestroy checks it
     * before closing os.
     */
    private Thread recordingThread=null;

    //Update broadcast receiver
    private BroadcastReceiver broadcastLoopingReceiver = new BroadcastReceiver() {
        // Registered only on the MediaPlayer path; the broadcast's extras are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLoopingValue(intent);
        }
    };

    /**
     * Applies the current static isLooping to the player; nothing in the intent is used.
     */
    public void updateLoopingValue(Intent intent) {
        if (mediaPlayer != null)
            mediaPlayer.setLooping(isLooping);
    }



    /**
     * A permanent or a transient loss tells the UI and stops the whole service. Other focus
     * changes, such as ducking or regaining focus, are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            allActionIntent.putExtra("message", "message_focus_lost");
            sendBroadcast(allActionIntent);
            stopSelf();
        }


    }

    /**
     * This callback and the other empty ones below exist only because ExoPlayer.EventListener
     * declares them.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * The buffering state sends the buffering-start message; the ready state sends the
     * buffering-end message and starts the progress poll; the ended state releases the player and
     * stops the service.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        if(playbackState==ExoPlayer.STATE_BUFFERING)
        {
            sendBufferingStartedBroadcast();
        }
        else if (playbackState==ExoPlayer.STATE_READY)
        {
         // Every READY state, including one after rebuffering, calls this; because it removes the
         // pending tick first, only one poll chain runs.
         sendBufferCompletedBroadcast();
         setupSeekHandler();
        }
        else if(playbackState==ExoPlayer.STATE_ENDED)
        {
            try {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer=null;
                // Clearing the flag ends the recorder loop, since the stream has finished.
                isRecording=false;
            }catch(Exception ex){}
            stopSelf();
        }

    }

    private String getMediaState(int val)
    {
        if(val== ExoPlayer.STATE_IDLE)
            return "1";
        else if(val== ExoPlayer.STATE_READY)
            return "STATE_BUFFERING";
        else if(val== ExoPlayer.STATE_ENDED)
            return "Ready";
        else
            return ""+val;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * Tells the user and the UI about the error, then releases the player.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            Toast.makeText(this, "MEDIA ERROR - Please click on Play button to try playing again.", Toast.LENGTH_SHORT).show();
            broadCastUnknownErrorMessage();
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer=null;
            isRecording=false;
        }catch(Exception ex){}
        // Placed outside the try, so the service stops even if stop or release throws.
        stopSelf();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
