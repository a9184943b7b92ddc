/*
 * Keeps an ongoing playback notification in step with a MediaPlayerHelper and turns its buttons
 * back into player commands. onCreate registers an observer whose state callbacks create, refresh,
 * blank or remove the notification, while button taps come back as intents to this same service
 * and are handled in onStartCommand. The builder, remote views and built notification are shared
 * fields: mBuilder is set only in createNotification, so the rebuild paths run only once a
 * notification exists. Going foreground also takes a Wi-Fi lock, which removeNotification
 * releases.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zalralor.adele.R;
import com.zalralor.adele.home.Home;
import com.zalralor.adele.music.MusicDetail;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.dataaccess.ImageAccess;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.App;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.models.DataRow;

public class MediaPlayerNotificationService extends AbstractService {
	
	public static final String TAG = MediaPlayerNotificationService.class.getName();
	
	/**
	 * Actions for the intents that the notification buttons send back to this service.
	 */
	public static final String ACTION_PAUSE = "com.zalralor.adele.ACTION_PAUSE";
	public static final String ACTION_PLAY = "com.zalralor.adele.ACTION_PLAY";
	public static final String ACTION_NEXT = "com.zalralor.adele.ACTION_NEXT";
	public static final String ACTION_CANCEL = "com.zalralor.adele.ACTION_CANCEL";
	
	private MediaPlayerHelper mediaPlayerHelper;
	
	private NotificationCompat.Builder mBuilder;
	private Notification notification;
	private RemoteViews notificationPlayer;
	private NotificationManager notificationMan;
	
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Held in a field so the same instance can be unregistered in onDestroy.
	 */
	private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();
	
	/** The latest thumbnail download; a rebuild cancels it so an older track's image can't land late. */
	private DownloadThumbnail thumbnailDownload;
	
	
	private class DownloadThumbnail extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return ImageAccess.get().getImage(params[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The notification may have been removed while the image was loading, and a null
			// notification means there is nothing to repaint.
			if (result != null && notificationPlayer != null && notification != null) {
				notificationPlayer.setImageViewBitmap(R.id.thumbnail, result);
				updateNotification();
			}
		}
	}
	
	
	private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {
		
		@Override
		public void handleStateChanged(MediaPlayerStates state) {
			Log.d(TAG, "********* New Play State " + state.toString());
			
			// PLAYING creates the notification on first use. LOADING, and any state not listed,
			// blanks it to a loading placeholder.
			switch (state) {
				case PAUSED:
				case COMPLETED:
				case IDLE:
					makeControlsForPausedState();
				break;
				
				case PLAYING:
					makeControlsForPlayingState();
				break;
				
				case REFRESH_TITLE:
					updatePlayerContent(false);
				break;
				
				case DESTROYED:
					updatePlayerContent(true);
				break;
				
				case SHOW_NEXT:
					showNextControls();
				break;
				
				case HIDE_NEXT:
					hideNextControls();
				break;
				
				case LOADING:
				default:
					makeControlsForLoadingState();
				break;
			}
		}


		private void hideNextControls() {
			if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
				updateNotification();
			}
		}


		private void showNextControls() {
			if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
				updateNotification();
			}
		}


		private void updatePlayerContent(boolean clear) {
			// Does nothing while no notification exists. Before Honeycomb, clearing removes the
			// notification instead of showing the placeholder.
			if (notification != null) {
				if (clear) {
					if (Versions.minHoneycomb()) {
						clearNotification();
					} else {
						removeNotification();
					}
				} else {
					buildNotification();
					updateNotification();
				}
			}
		}
		
		
		private void makeControlsForLoadingState() {
			updatePlayerContent(true);
		}
		
		
		private void makeControlsForPausedState() {
			if (notification != null) {
				// Before Honeycomb there are no play or pause buttons, so pausing removes the
				// notification and with it the foreground state and Wi-Fi lock.
				if (Versions.minHoneycomb()) {
					showPlay();
					updateNotification();
				} else {
					removeNotification();
				}
			}
		}
		
		
		private void makeControlsForPlayingState() {
			// The first PLAYING goes foreground. Later ones rebuild for the current track on
			// Honeycomb and up, while older versions leave an existing notification unchanged.
			if (notification == null) {
				createNotification();
				
			} else if (Versions.minHoneycomb()) {
				showPause();
				updatePlayerContent(false);
			}
		}
		
		
		@Override
		public void handleNetworkStateChanged(boolean networkUp) {
			// networkUp is not read. Either way the notification is removed, and notification
			// becomes null so the next PLAYING recreates it.
			makeControlsForPausedState();
			removeNotification();
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayerHelper = new MediaPlayerHelper();
		mediaPlayerHelper.registerObserver(observer);
		
		notificationMan = (NotificationManager)App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		
		Log.d(TAG, "onCreate()");
	}
	
	
	@Override
	public void onDestroy() {
		// Done before unregistering so the foreground state and Wi-Fi lock are released while the
		// service is torn down.
		removeNotification();
		mediaPlayerHelper.unRegisterObserver(observer);
		stopSelf();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_PLAY.equals(action)) {
				// togglePlay flips the state, so the isPlaying checks keep a stale PLAY tap from
				// pausing playback and a stale PAUSE tap from resuming it.
				if (!mediaPlayerHelper.isPlaying()) {
					mediaPlayerHelper.togglePlay();
				}
			} else if (ACTION_PAUSE.equals(action)) {
				if (mediaPlayerHelper.isPlaying()) {
					mediaPlayerHelper.togglePlay();
				}
			} else if (ACTION_NEXT.equals(action)) {
				mediaPlayerHelper.playNextItem();
			} else if (ACTION_CANCEL.equals(action)) {
				mediaPlayerHelper.pause(); //TODO - reset() ?
				removeNotification();
			} 
		} 
		
		// invoke onStartCommand() again if the system kills the service after returning from onStartCommand()
		return START_STICKY;
	}


	private void showPlay() {
		if (notificationPlayer != null) {
			notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
			notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
		}
	}
	
	
	private void showPause() {
		if (notificationPlayer != null) {
			notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
			notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
		}
	}


	private void buildNotification() {
		// Each field is read by a resource-id key from the helper's current item, which is used
		// without a null check.
		DataRow item = mediaPlayerHelper.getCurrentPlayingItem();
		String guid = item.getValue(R.string.K_GUID);
		String song = item.getValue(R.string.K_TITLE);
		String artist = item.getValue(R.string.K_ARTIST);
		String thumbnail = item.getValue(R.string.K_THUMBNAIL);
		
		CharSequence tickerText = buildTickerText(artist, song);
		
		mBuilder.setTicker(tickerText);
		
		// Honeycomb and up get the custom RemoteViews layout. Older versions get plain title and
		// text.
		if (Versions.minHoneycomb()) {
			mBuilder.setContent(buildNotificationPlayer(artist, song, thumbnail));
		
		} else {
			mBuilder.setContentTitle(tickerText);
			mBuilder.setContentText(artist);
		}
		
		Class<?> activity;
		
		if (prefMan.getBoolean("has_music_section")) {
			activity = MusicDetail.class;
		} else {
			activity = Home.class;
		}
		
		Intent notificationIntent = new Intent(this, activity);
		notificationIntent.putExtra(IntentExtras.get("guid"), guid);
		notificationIntent.putExtra(IntentExtras.get("artist"), artist);
		notificationIntent.putExtra(IntentExtras.get("song"), song);
		// SINGLE_TOP delivers the tap to an existing top instance of the activity instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the current track's guid, artist and song.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(contentIntent);
		
		notification = mBuilder.build();
	}
	
	
	private void clearNotification() {
		if (Versions.minHoneycomb()) {
			// The empty artist and null thumbnail cancel any pending download and show the default
			// icon, while the notification stays posted.
			mBuilder.setContent(buildNotificationPlayer("", getString(R.string.loading), null));
		} else {
			mBuilder.setContentTitle(getString(R.string.loading));
			mBuilder.setContentText("");
		}
		
		notification = mBuilder.build();
		updateNotification();
	}


	private String buildTickerText(String artist, String song) {
		// With a now_playing text of "Now playing", song "Hello" and artist "Adele", the pieces
		// form "Now playing Hello - Adele".
		return Strings.build(new String[] {getResources().getString(R.string.now_playing), " ", song, " ", "-", " ", artist});
	}


	private RemoteViews buildNotificationPlayer(String artist, String song, String thumbnail) {
		// Created once and reused, so later showPlay, showPause and next-button changes act on the
		// same views the notification holds.
		if (notificationPlayer == null) {
			notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);
		}
		
		notificationPlayer.setTextViewText(R.id.track, song);
		notificationPlayer.setTextViewText(R.id.artist, artist);
		
		// Reset before any download starts, so a track without a thumbnail never keeps the
		// previous track's image.
		notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
		if (thumbnailDownload != null) {
			thumbnailDownload.cancel(false);
		}
		if (!Utils.isEmpty(thumbnail)) {
			thumbnailDownload = new DownloadThumbnail();
			thumbnailDownload.execute(thumbnail);
		}
		
		if (mediaPlayerHelper.isPlaying()) {
			showPause(); 
		} else {
			showPlay();
		}
		
		// With a playlist count of 1 the next button is hidden; from 2 up it is shown.
		if (mediaPlayerHelper.getPlaylistCount() > 1) {
			notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
		} else {
			notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
		}
		
		Intent playIntent = new Intent(this, MediaPlayerNotificationService.class);
		playIntent.setAction(ACTION_PLAY);
		// All four PendingIntents use request code 0. Their actions differ, so they remain
		// separate intents instead of overwriting each other.
		PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
		
		Intent pauseIntent = new Intent(this, MediaPlayerNotificationService.class);
		pauseIntent.setAction(ACTION_PAUSE);
		PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pausePendingIntent);
		
		Intent nextIntent = new Intent(this, MediaPlayerNotificationService.class);
		nextIntent.setAction(ACTION_NEXT);
		PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.next_button, nextPendingIntent);
		
		Intent closeIntent = new Intent(this, MediaPlayerNotificationService.class);
		closeIntent.setAction(ACTION_CANCEL);
		PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);
		notificationPlayer.setOnClickPendingIntent(R.id.cancel_button, closePendingIntent);
		
		return notificationPlayer;
	}


	private void createNotification() {
		 try {
			 mBuilder = new NotificationCompat.Builder(this);
			 mBuilder.setSmallIcon(R.drawable.notification_icon);
			 mBuilder.setWhen(System.currentTimeMillis());
			 // Ongoing keeps the user from swiping the notification away while the service is in
			 // the foreground.
			 mBuilder.setOngoing(true);
  
			 buildNotification();
			 
			 // TAG.hashCode() is the single notification id used by startForeground, notify and
			 // cancel, so all three calls must use it.
			 startForeground(TAG.hashCode(), notification);
			 
			 WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			 // A full Wi-Fi lock keeps the radio active while playback is in the foreground;
			 // removeNotification releases it.
			 wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");
			 if (!wifiLock.isHeld()) { 
				 wifiLock.acquire(); 
			 }
			 
		 } catch (Exception e) {
			 // Failures are only logged, so notification may remain null and the next PLAYING
			 // state tries again.
			 Log.e(TAG, "Error in createNotification", e);
		 }
	}
	
	
	private void removeNotification() {
		// Clearing the field afterwards turns later updateNotification calls into no-ops until the
		// next createNotification.
		stopForeground(true);
		notificationMan.cancel(TAG.hashCode());
		notification = null;
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
	
	
	private void updateNotification() {
		// Stops a late thumbnail or state update from posting the notification again after it has
		// been removed.
		if (notification != null) {
			notificationMan.notify(TAG.hashCode(), notification);
		}
	}
}
