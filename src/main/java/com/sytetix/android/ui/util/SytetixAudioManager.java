package com.sytetix.android.ui.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.Pair;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * This class plays audio files on separate audio channels and determines whether an audio file should be allowed to play based on system settings.
 */
public class SytetixAudioManager {

	private static final Logger log = Logger.getLogger(SytetixAudioManager.class.getName());

	public final static Float NO_VOLUME_MODIFIER = 1.0f;

	private static final int MIN_AUDIO_LEVEL_TO_LOWER = 50;

	/**
	 * One player per channel is created up front, so get() never returns null for any AudioChannel
	 * value.
	 */
	private final ConcurrentHashMap<AudioChannel, AudioChannelPlayer> audioChannels;

	public SytetixAudioManager() {
		audioChannels = new ConcurrentHashMap<AudioChannel, AudioChannelPlayer>();
		for (final AudioChannel channel : AudioChannel.values()) {
			audioChannels.put(channel, new AudioChannelPlayer());
		}
	}

	public void startAlarmAudioChannel(final int resourceId) {
		startAlarmAudioChannel(resourceId, null);
	}

	private void startAlarmAudioChannel(final int resourceId, final Float volume) {
		startAlarmAudioChannel(LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId), volume);
	}

	/**
	 * The stream comes from the user preference: STREAM_ALARM when set, otherwise STREAM_RING. A
	 * null volume plays once without a volume change or ringer-mode override.
	 */
	private void startAlarmAudioChannel(final Uri uri, final Float volume) {
		final int stream = AbstractSytetixApplication.getInstance().getSharedPrefs().getUseAlarmVolume() ? AudioManager.STREAM_ALARM
				: AudioManager.STREAM_RING;
		if (volume != null) {
			playUri(stream, AudioChannel.ALARM, uri, AudioChannelPlayer.NO_LOOP, volume);
		} else {
			playUri(stream, AudioChannel.ALARM, uri, false);
		}
	}

	public void startAlarmChannelInAlarmStream(final int resourceId, final Float volume) {
		startAlarmChannelInAlarmStream(LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId), volume);
	}

	public void startAlarmChannelInAlarmStream(final Uri uri, final Float volume) {
		if (volume != null) {
			playUri(AudioManager.STREAM_ALARM, AudioChannel.ALARM, uri, AudioChannelPlayer.NO_LOOP, volume);
		} else {
			playUri(AudioManager.STREAM_ALARM, AudioChannel.ALARM, uri, false);
		}
	}

	public void startMessageAudioChannel(final int resourceId) {
		startMessageAudioChannel(LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId));
	}

	public void startMessageAudioChannelInAlarmStream(final int resourceId, final float volume) {
		startMessageAudioChannelInAlarmStream(LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId), volume);
	}

	public void startMessageAudioChannel(final Uri uri) {
		final Pair<Integer, Boolean> pair = getBluetoothStream(AudioManager.STREAM_RING);
		playUri(pair.first(), AudioChannel.MESSAGE, uri, false, pair.second());
	}

	/**
	 * Returns the stream plus a force flag. When playing through vibrate with Bluetooth is
	 * supported, audio goes to STREAM_MUSIC and force is true, so it plays even if the ringer is
	 * in vibrate or silent mode.
	 */
	private Pair<Integer, Boolean> getBluetoothStream(final int defaultStream){
		Integer stream;
		final boolean bluetoothSupported =AbstractSytetixApplication.getInstance().canPlayThroughVibrateWithBluetooth();
		if(bluetoothSupported) {
			stream = AudioManager.STREAM_MUSIC;
		}else {
			stream = defaultStream;
		}
		return new Pair<>(stream,bluetoothSupported);
	}

	public void startMessageAudioChannelInAlarmStream(final Uri uri, final float volume) {
		playUri(AudioManager.STREAM_ALARM, AudioChannel.MESSAGE, uri, AudioChannelPlayer.NO_LOOP, volume);
	}

	public void playMessageAudioFile(final Uri uri, final int numOfLoops) {
		playUri(AudioChannel.MESSAGE, uri, numOfLoops);
	}

	public void startRingStreamAlarmChannel(final int resourceId) {
		startRingStreamAlarmChannel(LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId));
	}

	public void startRingStreamAlarmChannel(final Uri uri) {
		final Pair<Integer,Boolean> pair= getBluetoothStream(AudioManager.STREAM_RING);
		playUri(pair.first(), AudioChannel.ALARM, uri, false, pair.second());
	}

	public void startVoiceAudioChannel(final String audioFile) {
		final Uri uri = LocalResourceUtil.getRawResourceUriFromFileName(AbstractSytetixApplication.getInstance(), audioFile);
		final Pair<Integer,Boolean> pair = getBluetoothStream(AudioManager.STREAM_RING);
		playUri(pair.first(), AudioChannel.VOICE, uri, true, pair.second());
	}

	public void startVoiceAudioChannelInAlarmStream(final String audioFile, final Float volume) {
		final Uri uri = LocalResourceUtil.getRawResourceUriFromFileName(AbstractSytetixApplication.getInstance(), audioFile);
		playUriInAlarmStream(AudioChannel.VOICE, uri, true, volume);
	}

	public void startInfoAudioChannel(final int resourceId,final Float volume) {
		startInfoAudioChannel(LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId), volume);
	}

	public void startInfoAudioChannel(final Uri uri,final Float volume) {
		// This uses the ALARM channel, so it replaces a different uri playing there, and
		// stopAlarmAudioChannel stops it.
		playUri(AudioManager.STREAM_ALARM, AudioChannel.ALARM, uri, AudioChannelPlayer.NO_LOOP, volume);
	}

	public void startDisconnectAudioChannel(final Uri uri, final int numOfLoops,final Float volume) {
		playUri(AudioManager.STREAM_ALARM, AudioChannel.DISCONNECT, uri, numOfLoops,volume);
	}

	public void playDisconnectAudioFile(final Uri uri, final int numOfLoops) {
		playUri(AudioChannel.DISCONNECT, uri, numOfLoops);
	}

	public void startMessageAudioChannel(final int stream, final Uri uri, final Float volume) {
		playUri(stream, AudioChannel.MESSAGE, uri, AudioChannelPlayer.NO_LOOP, volume);
	}

	public void stopVoiceAudioChannel() {
		audioChannels.get(AudioChannel.VOICE).stop();
	}

	public void stopMessageAudioChannel() {
		audioChannels.get(AudioChannel.MESSAGE).stop();
	}

	public void stopAlarmAudioChannel() {
		audioChannels.get(AudioChannel.ALARM).stop();
	}

	private void playUri(final AudioChannel channel, final Uri uri, final boolean repeat) {
		playUri(channel, uri, repeat ? AudioChannelPlayer.ENDLESS_LOOP : AudioChannelPlayer.NO_LOOP);
	}

	private void playUriInAlarmStream(final AudioChannel channel, final Uri uri, final boolean repeat, final float volume) {
		playUriInAlarmStream(channel, uri, repeat ? AudioChannelPlayer.ENDLESS_LOOP : AudioChannelPlayer.NO_LOOP, volume);
	}

	/**
	 * This always uses STREAM_RING with no override, so nothing plays in vibrate or silent mode
	 * unless a call is in progress or being placed.
	 */
	private void playUri(final AudioChannel channel, final Uri uri, final int numOfLoops) {
		audioChannels.get(channel).play(AudioManager.STREAM_RING, uri, numOfLoops, false);
	}

	private void playUriInAlarmStream(final AudioChannel channel, final Uri uri, final int numOfLoops, final float volume) {
		audioChannels.get(channel).play(AudioManager.STREAM_ALARM, uri, numOfLoops, volume, false);
	}

	private void playResource(final int stream, final AudioChannel channel, final int resourceId, final boolean repeat) {
		playUri(stream, channel, LocalResourceUtil.getResourceUri(AbstractSytetixApplication.getInstance(), resourceId), repeat);
	}

	/**
	 * The flag is forwarded as repeat: true loops endlessly and false plays once.
	 */
	private void playUri(final int stream, final AudioChannel channel, final Uri uri, final boolean repeat) {
		playUri(stream, channel, uri, repeat, false);
	}

	private void playUri(final int stream, final AudioChannel channel, final Uri uri, final boolean repeat, final boolean force) {
		audioChannels.get(channel).play(stream, uri, repeat ? AudioChannelPlayer.ENDLESS_LOOP : AudioChannelPlayer.NO_LOOP, force);
	}

	private void playUri(final int stream, final AudioChannel channel, final Uri uri, final int numOfLoops, final Float volume) {
		audioChannels.get(channel).play(stream, uri, numOfLoops, volume, false);
	}


	private enum AudioChannel {
		VOICE, MESSAGE, ALARM, DISCONNECT
	}

	/**
	 * This method check if the user's alert settings allow for ringing.
	 * 
	 * @return true if ringing is enabled and false if ringing is off.
	 */
	public static boolean isRingingEnabled() {
		final AudioManager audioManager = (AudioManager) AbstractSytetixApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		final boolean enabled;
		// Vibrate and silent modes count as disabled; every other ringer mode counts as enabled.
		if (AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode() || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			enabled = false;
			log.info("Ringing is disabled");
		} else {
			enabled = true;
		}
		return enabled;
	}

	/**
	 * Scales the volume to a logarithmic scale.
	 * 
	 * @param volume
	 *            The volume value to scale.
	 * @param maxVolume
	 *            The maximum volume value.
	 * @return The scaled volume value for the specified volume value.
	 */
	public static float scaleVolumeLogarithmically(final int volume, final int maxVolume) {
		// Expects 0 <= volume <= maxVolume and maxVolume > 1. Example with maxVolume 7: volume 1
		// gives 0, volume 4 gives 1 - ln4/ln7, about 0.29, and volume 7 gives 1.
		final float scaledVolume;
		if (volume == 0) {
			scaledVolume = 0;
		} else {
			scaledVolume = (float) (1 - (Math.log(maxVolume - (volume - 1)) / Math.log(maxVolume)));
		}
		return scaledVolume;
	}

	/**
	 * All methods lock this player, so play and stop on one channel never overlap. Different
	 * channels play independently.
	 */
	private class AudioChannelPlayer {

		public static final int ENDLESS_LOOP = -1;

		public static final int NO_LOOP = 0;

		private MediaPlayer mediaPlayer;

		private Uri resource;

		private int remainingLoops;

		AudioChannelPlayer() {
			resource = Uri.EMPTY;
		}

		/**
		 * Starts the media player for a uri. If the uri is already playing then the playing of the uri will continue.
		 * 
		 * @param stream
		 *            The stream that we should play the audio on
		 * @param uri
		 *            The uri to play.
		 * @param numOfLoops
		 *            The number of times the uri should repeat. If the value is {@value #ENDLESS_LOOP} then this means keep playing it in an endless loop.
		 * @param volume
		 *            The volume modifier for the media player, or null to leave it unchanged.
		 */
		public synchronized void play(final int stream, final Uri uri, final int numOfLoops, final Float volume, final boolean overrideRingingDisabledSetting) {
			final AbstractSytetixApplication sytetixApp = AbstractSytetixApplication.getInstance();
			final AudioManager audioManager = (AudioManager) sytetixApp.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// The completion listener is only attached when the player is created. Its loop count
			// is set by each play call that starts a uri, so a reused player follows the latest
			// request.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				if (volume != null) {
					mediaPlayer.setVolume(volume, volume);
				}
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// On API 21 and 22, an endlessly looping player still reports completion,
						// so it is restarted by hand. Otherwise each completion uses up one loop.
						// For example, numOfLoops 2 replays twice (three plays in all), and 0
						// stops after the first play.
						if(!( (Build.VERSION.SDK_INT ==Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT ==Build.VERSION_CODES.LOLLIPOP_MR1) &&
								mp!=null && mp.isLooping() && remainingLoops == ENDLESS_LOOP )) {
							if (remainingLoops-- > 0) {
								log.info("Audio complete replay");
								if (mp != null) {
									mp.seekTo(0);
									mp.start();
								}
							} else {
								log.info("Audio complete stop");
								stop();
							}
						}else{
							mp.seekTo(0);
							mp.start();
						}
					}

				});
			} else {
				if (volume != null) {
					mediaPlayer.setVolume(volume, volume);
				}
			}
			// Playback only happens on the alarm stream, in normal ringer mode, during or while
			// placing a call, or when overridden. Otherwise the call does nothing beyond creating
			// the player and setting its volume.
			if(stream == AudioManager.STREAM_ALARM ||
					audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
					sytetixApp.hasCallInProgress() ||
					sytetixApp.establishingOutgoingCall() ||
					overrideRingingDisabledSetting) {
				// If the same uri is already playing, it continues and keeps its loop state. A
				// different uri stops the current one first.
				if (mediaPlayer.isPlaying()) {
					// Keep playing a uri that is already playing
					if (uri.equals(resource)) {
						log.info("Still playing this same audio file");
						return;
					} else {
						mediaPlayer.stop();
					}
				}
				// reset() returns the player to the idle state that setDataSource requires, even
				// after an earlier prepare or a failed start.
				mediaPlayer.reset();
				resource = uri;
				remainingLoops = numOfLoops;
				try {
					if (numOfLoops < 0) {
						mediaPlayer.setLooping(true);
					} else {
						mediaPlayer.setLooping(false);
					}
					final int newStream;
					// During a call, the app's in-call stream replaces the requested one, and the
					// logged volume is read from that stream.
					if (sytetixApp.hasCallInProgress() || sytetixApp.establishingOutgoingCall()) {
						newStream = sytetixApp.getInCallAudioStream();
					} else {
						newStream = stream;
					}
					int streamVolume = audioManager.getStreamVolume(newStream);
					if (newStream != stream) {
						log.info("Preferred audio stream: " + SytetixAudioManager.this.getStreamName(stream) + " but overriding with stream: "
								+ SytetixAudioManager.this.getStreamName(newStream));
					}
					mediaPlayer.setAudioStreamType(newStream);
					mediaPlayer.setDataSource(AbstractSytetixApplication.getInstance(), resource);
					mediaPlayer.prepare();
					if (newStream == AudioManager.STREAM_VOICE_CALL) {
						// min is the midpoint of the stream range. For example, a max of 5 gives
						// (4 * 0.5) + 1 = 3.
						float min = audioManager.getStreamMaxVolume(newStream);
						min = ((min - 1) * 0.50f) + 1;
						// If the in-call setting is below 100 and the stream is already under the
						// midpoint, the player volume is left as is. Otherwise it is scaled by
						// setting / 100; a setting of 60 gives 0.6 and logs stream volume 5 as 3.
						if (SytetixSharedPreferences.getInstance().getInCallNotificationVolume() < 100 && streamVolume < min) {
							// Don't reduce the volume when it is already lower than the min
						} else {
							float newVolume = Double.valueOf(SytetixSharedPreferences.getInstance().getInCallNotificationVolume()).floatValue() / 100;
							log.info("Modifying in call notification volume by " + newVolume);
							mediaPlayer.setVolume(newVolume, newVolume);
							streamVolume = (int) (streamVolume * newVolume);
						}
					}
					mediaPlayer.start();
					log.info("Playing:" + uri + " stream:" + SytetixAudioManager.this.getStreamName(newStream) + " volume:" + streamVolume + " ringing enabled:"
							+ SytetixAudioManager.isRingingEnabled());
				} catch (final IOException e) {
					log.severe("start(): Couldn't play audio resource: " + resource + " exception: " + ExceptionUtil.toString(e));
				}
			}
		}

		/**
		 * Starts the media player for a uri. If the uri is already playing then the playing of the uri will continue.
		 * 
		 * @param stream
		 *            The stream that we should play the audio on
		 * @param uri
		 *            The uri to play.
		 * @param numOfLoops
		 *            The number of times the uri should repeat. If the value is {@value #ENDLESS_LOOP} then this means keep playing it in an endless loop.
		 */
		public synchronized void play(final int stream, final Uri uri, final int numOfLoops, final boolean overrideRingingDisabledSetting) {
			play(stream, uri, numOfLoops, null, overrideRingingDisabledSetting);
		}

		/**
		 * Releasing the player means the next play builds a new one with a fresh loop count.
		 * Clearing resource makes the same uri start over.
		 */
		public synchronized void stop() {
			if (mediaPlayer != null) {
				log.info("stop");
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			resource = Uri.EMPTY;
		}
	}

	/**
	 * This method returns the name of the stream that is specified. If the stream is unexpected, then "Unexpected Stream" will be returned.
	 * @param stream - The stream whose name is desired.
	 * @return String - The name of the stream.
	 */
	private String getStreamName(final int stream) {
		// Used only for log text. STREAM_MUSIC and any other stream map to the default.
		switch (stream) {
		case AudioManager.STREAM_ALARM:
			return "alarm";
		case AudioManager.STREAM_VOICE_CALL:
			return "call";
		case AudioManager.STREAM_RING:
			return "ring";
		default:
			return "Unexpected Stream";
		}

	}

}
