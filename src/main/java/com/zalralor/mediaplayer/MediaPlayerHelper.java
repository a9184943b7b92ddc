/*
 * Lets other code control the running player service, which it looks up again on every call
 * through the widget provider's static field. When no service runs, each control call does nothing
 * and the getters return null or zero. Observer registration goes straight to the service's static
 * set, so it works before the service exists.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.models.DataRow;
import com.zalralor.widget.MoroWidgetProvider;

/** The notification's view of the running MediaPlayerService. */
public class MediaPlayerHelper {
	
	public void registerObserver(MediaPlayerObserverAdapter observer) {
		MediaPlayerService.registerObserver(observer);
	}
	
	public void unRegisterObserver(MediaPlayerObserverAdapter observer) {
		MediaPlayerService.unRegisterObserver(observer);
	}
	
	public boolean isPlaying() {
		MediaPlayerService player = MoroWidgetProvider.getMediaStreamer();
		return player != null && player.isPlaying();
	}
	
	/** Pauses a playing player, resumes a paused one and starts streaming otherwise. */
	public void togglePlay() {
		MediaPlayerService player = MoroWidgetProvider.getMediaStreamer();
		if (player == null) {
			return;
		}
		if (player.isPlaying()) {
			player.pause();
		} else if (player.getPlayerState() == MediaPlayerStates.PAUSED) {
			player.resume();
		} else {
			player.startStreaming();
		}
	}
	
	public void playNextItem() {
		MediaPlayerService player = MoroWidgetProvider.getMediaStreamer();
		if (player != null) {
			player.playNextItem();
		}
	}
	
	public void pause() {
		MediaPlayerService player = MoroWidgetProvider.getMediaStreamer();
		if (player != null) {
			player.pause();
		}
	}
	
	public DataRow getCurrentPlayingItem() {
		MediaPlayerService player = MoroWidgetProvider.getMediaStreamer();
		return player == null ? null : player.getCurrentPlayingItem();
	}
	
	public int getPlaylistCount() {
		MediaPlayerService player = MoroWidgetProvider.getMediaStreamer();
		return player == null ? 0 : player.getPlaylistCount();
	}
}
