/*
 * Streams the items of a playlist fetched from the music section's feed. On create it publishes
 * itself through the widget provider, starts the notification service, listens for connectivity
 * changes and requests the playlist, moving to IDLE once it arrives. startStreaming prepares the
 * current item asynchronously. onPrepared then calls resume, which starts playback and a progress
 * loop that runs once a second. A background task reads an ICY stream title that arrives later as
 * REFRESH_TITLE.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.zalralor.adele.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractService;
import com.zalralor.models.DataRow;
import com.zalralor.widget.MoroWidgetProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Streams the music section's playlist and reports every change to the registered observers, on
 * the main thread.
 */
public class MediaPlayerService extends AbstractService implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	public static final String TAG = MediaPlayerService.class.getName();
	
	/**
	 * Static, so registration works before the service is created or after it is gone. The
	 * copy-on-write set lets an observer unregister while a loop over the set runs.
	 */
	private static final Set<MediaPlayerObserverAdapter> observers = new CopyOnWriteArraySet<MediaPlayerObserverAdapter>();
	
	private MediaPlayer player;
	private List<DataRow> playlist;
	/**
	 * Index of the item to stream; playNextItem and playPrevItem keep it in 0 to size-1 by
	 * wrapping.
	 */
	private int current = 0;
	/**
	 * Changed only through setState, so observers hear every change; isPlaying reads this rather
	 * than the MediaPlayer.
	 */
	private MediaPlayerStates state = MediaPlayerStates.LOADING;
	private boolean mpegStream = false;
	private String shoutCastSongTitle = "";
	
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (MediaPlayerObserverAdapter observer : observers) {
				// Each observer gets whether a network is connected now, read afresh for each of
				// them.
				observer.handleNetworkStateChanged(isNetworkUp());
			}
		}
	};
	
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				for (MediaPlayerObserverAdapter observer : observers) {
					observer.handleProgressChanged(getProgress(), getElapsedTime());
				}
				// Reposts itself each second while playing; once the state leaves PLAYING, the
				// next run ends the loop.
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	
	/** Reads the first StreamTitle of an MPEG (ICY) stream; null for any other stream. */
	private class ReadStreamTitle extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
				// With this header, a server that speaks ICY sends icy-metaint, the number of
				// audio bytes before each metadata block.
				connection.setRequestProperty("Icy-MetaData", "1");
				String metaInt = connection.getHeaderField("icy-metaint");
				String title = null;
				if (metaInt != null) {
					InputStream in = connection.getInputStream();
					// skip may skip fewer bytes than asked, so this loops until the whole first
					// audio block is passed.
					for (long skip = Integer.parseInt(metaInt); skip > 0; ) {
						skip -= in.skip(skip);
					}
					// The byte after the audio block gives the metadata length in 16-byte units: a
					// 2 means a 32-byte block.
					byte[] meta = new byte[in.read() * 16];
					// read may return fewer bytes than asked, so this loops until the block is
					// full.
					for (int read = 0; read < meta.length; ) {
						read += in.read(meta, read, meta.length - read);
					}
					String text = new String(meta, "UTF-8");
					int start = text.indexOf("StreamTitle='") + "StreamTitle='".length();
					title = text.substring(start, text.indexOf("';", start));
				}
				connection.disconnect();
				return title;
			} catch (Exception e) {
				Log.e(TAG, "Error reading the stream title", e);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String title) {
			if (title != null) {
				mpegStream = true;
				shoutCastSongTitle = title;
				notifyObservers(MediaPlayerStates.REFRESH_TITLE);
			}
		}
	}
	
	
	public static void registerObserver(MediaPlayerObserverAdapter observer) {
		observers.add(observer);
	}
	
	
	public static void unRegisterObserver(MediaPlayerObserverAdapter observer) {
		observers.remove(observer);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Lets MediaPlayerHelper and the widget reach this instance; onDestroy clears it again.
		MoroWidgetProvider.setMediaStreamer(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		startService(new Intent(this, MediaPlayerNotificationService.class));
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		DataAccess.newInstance().getFreshData(confMan.getSectionFeedUrl("MusicViewController"), "Playlist",
				new OnDataReadyAdapter() {
			@Override
			@SuppressWarnings("unchecked")
			public void onDataReady(Object data) {
				playlist = (List<DataRow>) data;
				// SHOW_NEXT only when there are two or more items to move between; IDLE follows in
				// either case.
				notifyObservers(playlist.size() > 1 ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);
				setState(MediaPlayerStates.IDLE);
			}
		}, null);
	}
	
	
	@Override
	public void onDestroy() {
		// Stops the progress loop first, so that no queued run reads the player after release.
		handler.removeCallbacks(progressUpdater);
		unregisterReceiver(networkReceiver);
		player.release();
		MoroWidgetProvider.setMediaStreamer(null);
		// Sent after the provider's reference is cleared, so an observer calling MediaPlayerHelper
		// already finds no player.
		notifyObservers(MediaPlayerStates.DESTROYED);
		super.onDestroy();
	}
	
	
	private void setState(MediaPlayerStates newState) {
		state = newState;
		notifyObservers(newState);
	}
	
	
	private void notifyObservers(MediaPlayerStates event) {
		for (MediaPlayerObserverAdapter observer : observers) {
			observer.handleStateChanged(event);
		}
	}
	
	
	public void startStreaming() {
		DataRow item = getCurrentPlayingItem();
		// Until the playlist arrives there is no item, and the call does nothing.
		if (item == null) {
			return;
		}
		setState(MediaPlayerStates.LOADING);
		// Until the new item's own title task finishes, getMpegStream and getShoutCastSongTitle
		// report nothing.
		mpegStream = false;
		shoutCastSongTitle = "";
		String url = item.getValue(R.string.K_LINK);
		try {
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(url);
			// Returns at once; onPrepared follows when the stream is ready, onError if it fails.
			player.prepareAsync();
			new ReadStreamTitle().execute(url);
		} catch (Exception e) {
			Log.e(TAG, "Error streaming " + url, e);
			setState(MediaPlayerStates.IDLE);
		}
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		resume();
	}
	
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		setState(MediaPlayerStates.COMPLETED);
	}
	
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setState(MediaPlayerStates.IDLE);
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}
	
	
	public void resume() {
		player.start();
		setState(MediaPlayerStates.PLAYING);
		// one updater at a time: one still queued from before a pause would otherwise run beside it
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}
	
	
	public void pause() {
		if (isPlaying()) {
			player.pause();
			setState(MediaPlayerStates.PAUSED);
		}
	}
	
	
	public void playNextItem() {
		if (playlist != null) {
			// With 3 items, index 2 goes to (2+1)%3 = 0.
			current = (current + 1) % playlist.size();
			startStreaming();
		}
	}
	
	
	public void playPrevItem() {
		if (playlist != null) {
			// Adding size keeps the left side non-negative, since Java's % keeps the sign: with 3
			// items, index 0 goes to (0+3-1)%3 = 2.
			current = (current + playlist.size() - 1) % playlist.size();
			startStreaming();
		}
	}
	
	
	public boolean isPlaying() {
		return state == MediaPlayerStates.PLAYING;
	}
	
	
	public MediaPlayerStates getPlayerState() {
		return state;
	}
	
	
	public boolean isNetworkUp() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	
	public DataRow getCurrentPlayingItem() {
		return playlist == null ? null : playlist.get(current);
	}
	
	
	public int getPlaylistCount() {
		return playlist == null ? 0 : playlist.size();
	}
	
	
	public boolean getMpegStream() {
		return mpegStream;
	}
	
	
	public String getShoutCastSongTitle() {
		return shoutCastSongTitle;
	}
	
	
	/** Percent of the track's duration played. */
	public int getProgress() {
		// A zero or negative duration gives 0 rather than a division by zero; otherwise 45000 ms
		// played of 180000 ms gives 25.
		int duration = isPlaying() ? player.getDuration() : 0;
		return duration > 0 ? player.getCurrentPosition() * 100 / duration : 0;
	}
	
	
	/** The time played, as m:ss. */
	public String getElapsedTime() {
		int seconds = isPlaying() ? player.getCurrentPosition() / 1000 : 0;
		// 125 seconds gives 2:05; minutes do not roll into hours, so 3725 seconds gives 62:05.
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
