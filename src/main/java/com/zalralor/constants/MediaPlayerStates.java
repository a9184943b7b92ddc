/*
 * The player's states, and the view events it reports to observers along with them.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
	LOADING, PLAYING, PAUSED, COMPLETED, IDLE, DESTROYED, REFRESH_TITLE, SHOW_NEXT, HIDE_NEXT
}
