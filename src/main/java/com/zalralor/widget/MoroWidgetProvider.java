package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.App;
import com.zalralor.mediaplayer.MediaPlayerService;

public class MoroWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Set by MediaPlayerService in onCreate and cleared in onDestroy; null while no player runs.
	 */
	private static MediaPlayerService mediaStreamer;
	
	/** Starts the player when the app has a music section, then the service that builds the widget. */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// An update can be the first code to run in the process, and ConfigManager reads through
		// App.
		App.set(context.getApplicationContext());
		if (ConfigManager.get().hasSection("MusicViewController")) {
			// Sent on every update. A running service gets only another start, so it stays a
			// single instance.
			context.startService(new Intent(context, MediaPlayerService.class));
		}
		context.startService(new Intent(context, MoroWidgetUpdateService.class));
	}
	
	/** The running MediaPlayerService, or null. */
	public static MediaPlayerService getMediaStreamer() {
		return mediaStreamer;
	}
	
	public static void setMediaStreamer(MediaPlayerService streamer) {
		mediaStreamer = streamer;
	}
}
