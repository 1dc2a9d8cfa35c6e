/*
 * A playback service built on AudioService that names its commands with soundboard-specific action
 * strings and routes each started intent to the matching base-class operation. Its lifecycle hooks
 * are empty and final, so this service adds no behaviour at those points. When the player is
 * prepared it marks itself Playing, posts a notification with the title and tells listeners.
 * Starting play while a sound is already playing first rewinds that sound to its beginning.
 */
package com.mivorio.dev614192.app679668;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wraps this service on each bind, giving clients typed access to it.
		return new ServiceBinder<SoundboardService>(this);
	}

	/**
	 * This and the following empty final hooks mean the soundboard ignores these events and no
	 * subclass can add handling.
	 */
	@Override
	protected final void onReset() {
	}

	@Override
	protected final void onIdle() {
	}

	@Override
	protected final void onStall() {
	}

	@Override
	protected final void onRelease() {
	}

	@Override
	protected final void onTrackLoaded(String title, long duration) {
	}

	@Override
	protected final void onDataSource(String identifier) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// State is set before the notification and notifyStateChanged, so listeners already read
		// Playing.
		setState(PlaybackState.Playing);
		showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyStateChanged();
	}
	
	@Override
	final int getPrimaryType() {
		return 1;
	}
	
	@Override
	final int getSecondaryType() {
		return 2;
	}
	
	@Override
	public final String getActionPlay() {
		return "com.mivorio.dev614192.app679668.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause() {
		return "com.mivorio.dev614192.app679668.soundboard.action.PAUSE";
	}

	@Override
	public final String getActionStop() {
		return "com.mivorio.dev614192.app679668.soundboard.action.STOP";
	}
	
	@Override
	public final String getActionSkip() {
		return "com.mivorio.dev614192.app679668.soundboard.action.SKIP";
	}
	
	@Override
	public final String getActionRewind() {
		return "com.mivorio.dev614192.app679668.soundboard.action.REWIND";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action does nothing, and the service still returns
		// START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app679668.soundboard.action.PLAY".equals(action))
				play(intent);
			else if ("com.mivorio.dev614192.app679668.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if ("com.mivorio.dev614192.app679668.soundboard.action.SKIP".equals(action))
				skip();
			else if ("com.mivorio.dev614192.app679668.soundboard.action.STOP".equals(action))
				stop();
			else if ("com.mivorio.dev614192.app679668.soundboard.action.REWIND".equals(action))
				rewind();
			else if ("com.mivorio.dev614192.app679668.soundboard.action.URL".equals(action))
				loadUrl(intent);
			else if ("com.mivorio.dev614192.app679668.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.mivorio.dev614192.app679668.soundboard.action.PLAY_IF_PAUSED".equals(action))
				resume(intent);
		}

		// If the process is killed, the system does not recreate the service unless intents are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	final void play(Intent intent) {
		// Pressing a sound while one is playing seeks to 0 and then calls super.play; a player
		// without SEEK_TO support goes straight to super.play.
		if (state == PlaybackState.Playing && player != null && player.supports(PlayerCommands.Command.SEEK_TO)) {
			// Restart from the beginning if a sound is already playing.
			player.seekTo(0);
		}
		super.play(intent);
	}
	
	@Override
	final void requestAudioFocus() {
		// The request is made only when focus is not already held; when the requester is null or
		// refuses, audioFocus stays unchanged and the next call tries again.
		if (audioFocus != AudioFocus.FOCUSED && focusRequester != null && focusRequester.request(AudioManager.STREAM_MUSIC))
			audioFocus = AudioFocus.FOCUSED;
	}
}
