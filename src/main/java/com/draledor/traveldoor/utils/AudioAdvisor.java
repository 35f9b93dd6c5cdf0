package com.draledor.traveldoor.utils;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;

/**
 * Plays the voice advice of the navigation: the SDK names the sound files of one advice, found as
 * map_res/Advisor/Languages/&lt;voice&gt;/sound_files/&lt;name&gt;.mp3, and they are played one
 * after the other through MediaPlayer.
 */
public class AudioAdvisor {

	private static final String TAG = "AudioAdvisor";
	private static AudioAdvisor instance;

	/** The advisor voice the map screens configure. */
	private String voice = "en";
	private final LinkedList<String> queue = new LinkedList<String>();
	private MediaPlayer player;

	public static synchronized AudioAdvisor getInstance() {
		if (instance == null) {
			instance = new AudioAdvisor();
		}
		return instance;
	}

	/** Folder of the voice's sound files. */
	String soundDirectory() {
		return TravelDoorConstants.getMapResDirectory() + "Advisor/Languages/" + voice + "/sound_files/";
	}

	/**
	 * Plays the advice. With interrupt 1 the advice playing now is stopped and this one starts at
	 * once; otherwise it follows what is queued.
	 */
	public synchronized void play(String[] audioFiles, int interrupt) {
		if (audioFiles == null) {
			return;
		}
		if (interrupt == 1) {
			queue.clear();
			stopPlayer();
		}
		for (String name : audioFiles) {
			String path = name.startsWith("/") ? name : soundDirectory() + name + (name.endsWith(".mp3") ? "" : ".mp3");
			if (new File(path).exists()) {
				queue.add(path);
			} else {
				Log.w(TAG, "no sound file " + path);
			}
		}
		if (player == null) {
			playNext();
		}
	}

	private synchronized void playNext() {
		stopPlayer();
		String path = queue.poll();
		if (path == null) {
			return;
		}
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playNext();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e(TAG, "play " + path + ": " + e);
			stopPlayer();
			playNext();
		}
	}

	private void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// not started
			}
			player.release();
			player = null;
		}
	}
}
