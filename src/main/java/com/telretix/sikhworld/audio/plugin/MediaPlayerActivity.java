/*
 * Shows a player screen for the AudioTemplate track passed in the "audioobject" extra, starts
 * AudioPlayerService to play it, and reflects the service's progress, buffering, recording and
 * error broadcasts in the seek bar, labels and buttons. Play state is shared through static fields
 * on AudioPlayerService (audioTrackObject, isLooping, isRecording, useExoPlayer); the repeat and
 * record buttons flip these before broadcasting to the service. Two receivers, one for position
 * and one for every other action, are registered in setupInitialStart and removed whenever the
 * service is stopped. The unregister helpers swallow the exception Android throws for a receiver
 * that is not registered, so repeated calls do no harm. A ContentObserver keeps the action-bar
 * volume slider in step with the music stream volume.
 */
package com.telretix.sikhworld.audio.plugin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MediaPlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
	private ImageButton btnPlay,btnRecord,btnRepeat,btnDummy;
	Button btnPlaylist;
	private Intent seekBarIntent;
	private Intent loopIntent;
	private Intent recordIntent;
	/**
	 * Track given in the launching intent; when there is none, it is taken from the service's
	 * static audioTrackObject in playAudioPlayerService or setupInitialStart.
	 */
	private AudioTemplate audioTrackObject = null;
	TextView songCurrentDurationLabel;
	private TextView songTotalDuration, bufferingText,recordMessage;
	private SeekBar songProgressBar;
	private ActionBar actionBar;
	private ImageView imageAdvert;
	private AdView adView;
	private boolean wasScreenOn = true,is_hukumnama;
	Intent audioPlayerServiceIntent;
	private SeekBar mVolume;
	private VolumeObserver mVolumeObserver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent mediaIntent = getIntent();
		audioTrackObject = (AudioTemplate)mediaIntent.getSerializableExtra("audioobject");
		is_hukumnama = mediaIntent.getBooleanExtra("is_hukumnama", false);

		// A newly handed-in track starts with repeat off, while reopening the screen without a
		// track keeps the service's current loop state.
		if(audioTrackObject!=null) AudioPlayerService.isLooping = false;


		setContentView(R.layout.activity_media_player);
		adView = findViewById(R.id.adView);

		//show adds
		AdRequest adRequestAll = new AdRequest.Builder().build();

		adView.loadAd(adRequestAll);


// Adding the listeners
		songProgressBar = findViewById(R.id.songProgressBar);
		btnPlay = findViewById(R.id.btnPlay);

		btnRepeat = findViewById(R.id.btnRepeat);
		btnRecord = findViewById(R.id.btnRecord);
		btnDummy = findViewById(R.id.btnDummy);
		// The record button is shown, and btnDummy hidden, only for a live kirtan track; other
		// tracks keep the layout's visibility.
		if(audioTrackObject != null)
		{
			if(audioTrackObject.IsLiveKirtan){
				btnRecord.setVisibility(View.VISIBLE);
				btnDummy.setVisibility(View.GONE);
			}

		}


		songProgressBar.setOnSeekBarChangeListener(this);
		bufferingText = findViewById(R.id.bufferingText);
		recordMessage = findViewById(R.id.recordMessage);
		// Action strings the service listens for; only seekBarIntent carries an extra, the seek
		// target.
		seekBarIntent = new Intent("com.telretix.sikhworld.audio.plugin.sendseekbar");
		loopIntent = new Intent("com.telretix.sikhworld.audio.plugin.looping");
		recordIntent = new Intent("com.telretix.sikhworld.audio.plugin.recording");
		songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
		songTotalDuration = findViewById(R.id.songTotalDurationLabel);
		btnPlay.setImageResource(R.drawable.btn_pause);
		audioPlayerServiceIntent = new Intent(this,AudioPlayerService.class);
		// Called only after the views and intents above exist, since it uses
		// audioPlayerServiceIntent and setupInitialStart changes btnPlay, btnRecord and btnDummy.
		playAudioPlayerService();

		mVolumeObserver = new VolumeObserver( new Handler() );
		// Watches all system settings (descendants included), so any settings change, volume among
		// them, refreshes the slider; onStop removes it.
		getApplicationContext().getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, mVolumeObserver );

		// A single button will be used for play and pause.
		findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Whether the service runs is asked of ActivityManager each tap rather than kept
				// in a field, so a service stopped elsewhere is seen here.
				if (isServiceRunning()){

					stopAudioPlayerService();
					btnPlay.setImageResource(R.drawable.btn_play);
					btnRecord.setImageResource(R.drawable.player_record);
					recordMessage.setVisibility(View.GONE);

					// A track flagged deleteFile closes the screen as soon as playback is stopped.
					if(AudioPlayerService.audioTrackObject != null && AudioPlayerService.audioTrackObject.deleteFile)
						finish();

				}else{
					// Restart needs a track the service kept; with none, the tap does nothing.
					// Receivers are registered again here because stopAudioPlayerService removed
					// them; playAudioPlayerService, called after, registers each anew, so each
					// stays registered once.
					if(AudioPlayerService.audioTrackObject != null) {
						// Registering the receiver
						registerReceiver(broadcastPositionReceiver,new IntentFilter("com.telretix.sikhworld.audio.plugin.seekprogress"));
						registerReceiver(broadcastAllActionReceiver,new IntentFilter("com.telretix.sikhworld.audio.plugin.broadcastallaction"));
						playAudioPlayerService();
					}
				}
			}
		});

		setButtonRepeatImage(false);
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new loop state lives only in the static field; loopIntent carries no extra.
				AudioPlayerService.isLooping = !AudioPlayerService.isLooping;
				sendBroadcast(loopIntent);
				setButtonRepeatImage(true);
			}
		});

		setButtonRecordImage(false);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				PermissionHandler permissionCheck = new PermissionHandler(MediaPlayerActivity.this);
				// Without storage permission the tap ends here and recording state is not changed.
				if(!permissionCheck.verifyPermissionForExternalStorage())
					return;

				if(isServiceRunning()) {

					// Turning recording off is always allowed; turning it on needs writable
					// external storage, else a toast is shown.
					if(AudioPlayerService.isRecording || Utilities.isExternalStorageWritable()) {

						AudioPlayerService.isRecording = !AudioPlayerService.isRecording;
						sendBroadcast(recordIntent);
						setButtonRecordImage(true);
					} else{
						Toast.makeText(getApplicationContext(), "SD card is not ready.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "No Media to record.",
							Toast.LENGTH_SHORT).show();


				}
			}
		});
	}


	/**
	 * Sets the record icon and message from the static isRecording flag; userAction adds a toast,
	 * so onCreate passes false to sync the view silently.
	 */
	private void setButtonRecordImage(boolean userAction) {

		if (AudioPlayerService.isRecording){
			btnRecord.setImageResource(R.drawable.player_stop);
			recordMessage.setVisibility(View.VISIBLE);

			if(userAction)
				Toast.makeText(getApplicationContext(), "Recording is ON",
						Toast.LENGTH_SHORT).show();
		}else {
			btnRecord.setImageResource(R.drawable.player_record);
			recordMessage.setVisibility(View.GONE);
			if(userAction)
				Toast.makeText(getApplicationContext(), "Recording is OFF",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same pattern for repeat, driven by the static isLooping flag.
	 */
	private void setButtonRepeatImage(boolean userAction) {

		if(AudioPlayerService.isLooping) {
			btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
			if (userAction)
				Toast.makeText(getApplicationContext(), "Repeat is ON",
						Toast.LENGTH_SHORT).show();
		} else {
			btnRepeat.setImageResource(R.drawable.btn_repeat);
			if (userAction)
				Toast.makeText(getApplicationContext(), "Repeat is OFF",
						Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Each receiver is unregistered before it is registered, so running this more than once, as
	 * the delayed restart can, leaves a single registration and no duplicate deliveries.
	 */
	private void setupInitialStart(){

		unRegisteredBroadCastPositionService();
		registerReceiver(broadcastPositionReceiver, new IntentFilter("com.telretix.sikhworld.audio.plugin.seekprogress"));

		// Registering the receiver
		unRegisterAllIntentBroadCase();
		registerReceiver(broadcastAllActionReceiver, new IntentFilter("com.telretix.sikhworld.audio.plugin.broadcastallaction"));

		btnPlay.setImageResource(R.drawable.btn_pause);
		if(audioTrackObject == null)
			audioTrackObject =  AudioPlayerService.audioTrackObject;

		if(audioTrackObject != null)
		{
			if(audioTrackObject.IsLiveKirtan){
				btnRecord.setVisibility(View.VISIBLE);
				btnDummy.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * An empty string hides the label; any other text shows it.
	 */
	private void setBufferingText(String mText) {
		bufferingText.setText(mText);


		if (mText.equals(""))
			bufferingText.setVisibility(View.GONE);
		else
			bufferingText.setVisibility(View.VISIBLE);

	}

	/* Unregistering the Screen state changed receiver */
	private void unRegisterScreenBroadcastReceiver(){
		try {
			unregisterReceiver(phoneScreenReceiver);
		} catch (Exception e) {
		}
	}

	/* Unregistering the broadCastReceiver */
	private void unRegisterAllIntentBroadCase(){
		try {
			unregisterReceiver(broadcastAllActionReceiver);
		} catch (Exception e) {
		}
	}

	/* Unregistering the broadCastReceiver */
	private void unRegisteredBroadCastPositionService(){
		try {
			unregisterReceiver(broadcastPositionReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * With a track, any running service is stopped and a new one started with the track in the
	 * intent; when one was running, the start waits one second (1 * 1000 ms) after stopService.
	 * Without a track, the service's track is adopted and only the receivers are registered again.
	 * The action bar title and subtitle come from whichever track results.
	 */
	private void playAudioPlayerService() {
		if(audioTrackObject != null)
		{
			audioPlayerServiceIntent.putExtra("audioobject",audioTrackObject);
			try {
				boolean isServiceRunning = isServiceRunning();
				stopAudioPlayerService();
				// Cleared before every start from this screen.
				AudioPlayerService.useExoPlayer = false;
				if(isServiceRunning){
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// From Android O on, startForegroundService is used to start the
							// service.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
								startForegroundService(audioPlayerServiceIntent);
							} else {
								startService(audioPlayerServiceIntent);
							}
							// A screen closed within that second registers no receivers.
							if (!isDestroyed())
								setupInitialStart();
						}
					}, 1 * 1000);
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						startForegroundService(audioPlayerServiceIntent);
					} else {
						startService(audioPlayerServiceIntent);
					}

					setupInitialStart();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			audioTrackObject = AudioPlayerService.audioTrackObject;
			setupInitialStart();
		}
		if(audioTrackObject !=null) {
			actionBar.setTitle(audioTrackObject.Title);
			actionBar.setSubtitle(audioTrackObject.ParentTitle);
		}
	}
	/* Stopping the service and unregistering the receivers */
	private void stopAudioPlayerService(){
		try {
			unRegisteredBroadCastPositionService();
			unRegisterAllIntentBroadCase();
			stopService(audioPlayerServiceIntent);
		}  catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audioplayer_actionbar, menu);

		// Volume bar
		item = menu.findItem(R.id.menu_volume);
		mVolume = MenuItemCompat.getActionView(item).findViewById(R.id.volume_bar);
		mVolume.setOnSeekBarChangeListener( mVolumeListener );

		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				return true;
			}
		});

		return true;
	}



	/**
	 * Reads the current and maximum music-stream volume; the null check covers the observer or
	 * onResume running before onCreateOptionsMenu has set mVolume.
	 */
	private synchronized void updateVolumeBar()
	{
		AudioManager audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );
		int volume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		int maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		if(mVolume != null) {
			mVolume.setProgress(volume);
			mVolume.setMax(maxVolume);
		}


	}

	private SeekBar.OnSeekBarChangeListener mVolumeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
		{
			AudioManager audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );
			// Every change is applied to the stream, including ones caused by setProgress in
			// updateVolumeBar, since fromUser is not checked; flag 0 shows no system volume UI.
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, progress, 0 );
		}

		@Override
		public void onStartTrackingTouch( SeekBar seekBar )
		{
		}

		@Override
		public void onStopTrackingTouch( SeekBar seekBar )
		{
			// Releasing the slider closes the volume action view.
			MenuItemCompat.collapseActionView(item);
		}
	};



	MenuItem item;
	private class VolumeObserver extends ContentObserver
	{

		public VolumeObserver( Handler handler )
		{
			super( handler );
		}

		@Override
		public void onChange( boolean selfChange )
		{
			// Both onChange forms end in updateVolumeBar, whichever one the platform calls.
			this.onChange( selfChange, null );
		}

		@Override
		public void onChange( boolean selfChange, Uri uri )
		{
			updateVolumeBar();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_back:
				// CLEAR_TOP with SINGLE_TOP reuses an existing LiveKirtanTabbedActivity and drops
				// the activities above it; this screen is then finished.
				Intent i = new Intent(getApplicationContext(), LiveKirtanTabbedActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.getItem(0).setVisible(false);//not to display the menu button
		updateVolumeBar();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only the receivers are dropped; the service is not stopped, so playback goes on after
		// the screen closes.
		unRegisteredBroadCastPositionService();
		unRegisterAllIntentBroadCase();
	}

	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by full class name string, which must stay equal to AudioPlayerService's package
		// and class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.telretix.sikhworld.audio.plugin.AudioPlayerService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}



	/* Using broadcast for getting back the info from the AudioPlayerService */
	private BroadcastReceiver broadcastPositionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Both values arrive as millisecond strings; with no current position the
				// broadcast is ignored. For "65000" of "180000", the bar gets max 180000 and
				// progress 65000. A value past int range makes parseInt throw, which the catch
				// logs.
				String currentPosition = intent.getStringExtra("media_current_position");
				String totalDuration = intent.getStringExtra("media_total_duration");
				if(currentPosition != null){
					songCurrentDurationLabel.setText(""+ Utilities.milliSecondsToTimer(Long.parseLong(currentPosition)));
					songTotalDuration.setText(""+Utilities.milliSecondsToTimer(Long.parseLong(totalDuration)));

					// Updating progress bar
					int totalDurationInt  = Integer.parseInt(totalDuration);
					int currentPositionInt = Integer.parseInt(currentPosition);
					// Setting Progress bar values
					songProgressBar.setMax(totalDurationInt);
					songProgressBar.setProgress(currentPositionInt);
				}
			} catch (Exception e) {
				Log.i("sikhworldaudioplugin", e.getMessage());
			}
		}

	};


	/* Using broadcast for getting back the info from the AudioPlayerService */
	private BroadcastReceiver broadcastAllActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String actionMessage = intent.getStringExtra("message");

			// Broadcasts without a "message" extra are ignored.
			if (actionMessage == null) return;

				if (actionMessage.equals("message_secondry_buffering_update")) {
					int secondaryProgress = Integer.parseInt(intent.getStringExtra("message_secondry_buffering_update"));
					// A value of exactly 100 is not applied, so the secondary progress keeps its
					// last value.
					if (secondaryProgress != 100) {
						songProgressBar.setSecondaryProgress(secondaryProgress);
					}
				} else if (actionMessage.equals("service_destroyed")) {
					// The current time label is set to the plain text "0", not a timer string.
					songCurrentDurationLabel.setText("0");
					songProgressBar.setMax(0);
					songProgressBar.setProgress(0);
					btnPlay.setImageResource(R.drawable.btn_play);
					btnRecord.setImageResource(R.drawable.player_record);
					recordMessage.setVisibility(View.GONE);
				} else if (actionMessage.equals("message_recording_stop")) {
					btnRecord.setImageResource(R.drawable.player_record);
					recordMessage.setVisibility(View.GONE);

				} else if (actionMessage.equals("message_buffering_started")) {
					setBufferingText("Buffering...");
				} else if (actionMessage.equals("message_buffering_end")) {
					setBufferingText("");
				} else if (actionMessage.equals("message_focus_lost")) {
					// The service is not stopped here; the screen gets no updates until
					// playAudioPlayerService or the play button registers the receivers again.
					unRegisteredBroadCastPositionService();
					unRegisterAllIntentBroadCase();
					btnPlay.setImageResource(R.drawable.btn_play);
					btnRecord.setImageResource(R.drawable.player_record);
					recordMessage.setVisibility(View.GONE);
				} else if (actionMessage.equals("message_error_occured")
						|| actionMessage.equals("message_unknown_error_occured")) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrate for 500 milliseconds
					v.vibrate(500);
					// Stopping the service also unregisters both receivers.
					stopAudioPlayerService();
					setBufferingText("");
					btnPlay.setImageResource(R.drawable.btn_play);
					btnRecord.setImageResource(R.drawable.player_record);
					recordMessage.setVisibility(View.GONE);
				} else if (actionMessage.equals("seek_completed")) {
					setBufferingText("");
				} else if (actionMessage.equals("message_recording_duration")) {

					// The duration arrives in seconds and is scaled to milliseconds for the timer:
					// "90" becomes 90000.
					int totalDurationInt = Integer.parseInt(intent.getStringExtra("message_recording_duration"));
					recordMessage.setText("Recording : " + Utilities.milliSecondsToTimer(totalDurationInt * 1000));
				}


		}
	};
	@Override
	public void onBackPressed(){
		// Back and Up both lead to the parent activity, not the previous screen; a new task stack
		// is built when this screen is the task root or the parent belongs elsewhere.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.create(this)
					// Add all of this activity's parents to the back stack
					.addNextIntentWithParentStack(upIntent)
							// Navigate up to the closest parent
					.startActivities();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			NavUtils.navigateUpTo(this, upIntent);
		}
	}





	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Only user drags send a seek; progress set by broadcastPositionReceiver has fromUser
		// false, so updates don't loop back. The target is in the bar's units, the milliseconds
		// from the position broadcast, and "Seeking..." stays until "seek_completed" clears it.
		if (fromUser) {
			// When the progress is changed by the user
			// the seekTo method of the player is called
			// via the AudioPlayerService by an intent
			// which is listened trough a broadcastReceiver
			// in the audio player service
			setBufferingText("Seeking...");
			seekBarIntent.putExtra("message_seek_pos",seekBar.getProgress());
			sendBroadcast(seekBarIntent);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
 	public void onResume() {
		super.onResume();
		updateVolumeBar();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the registration in onCreate.
		getApplicationContext().getContentResolver().unregisterContentObserver(mVolumeObserver);
	}

	/* Registring the screen broadcast receiver */
	private BroadcastReceiver phoneScreenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only records the screen state in wasScreenOn.
			if(intent.getAction().equals("android.intent.action.SCREEN_OFF")){
				wasScreenOn = false;
			} else if(intent.getAction().equals("android.intent.action.SCREEN_ON")){
				wasScreenOn = true;
			}
		}
	};
}
