/*
 * Observer base with empty handlers for state, network and progress events; a subclass overrides
 * only the ones it uses.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

public class MediaPlayerObserverAdapter {
	
	public void handleStateChanged(MediaPlayerStates state) {
	}
	
	public void handleNetworkStateChanged(boolean networkUp) {
	}
	
	public void handleProgressChanged(int progress, String elapsedTime) {
	}
}
