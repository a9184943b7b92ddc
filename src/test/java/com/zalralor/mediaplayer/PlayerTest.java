/*
 * Drives playback end to end under Host. Each test places the widget, presses play and waits for
 * the notification, then checks what the notification, the widget and the service report. The
 * service is reached through the widget provider's static field, the same way the app's own code
 * reaches it.
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.zalralor.Host;
import com.zalralor.adele.R;
import com.zalralor.adele.music.MusicDetail;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.widget.MoroWidgetProvider;

import org.junit.Test;

import stubs.StubServer;

public class PlayerTest extends Host {

	private View widget;

	private MediaPlayerService player() {
		return MoroWidgetProvider.getMediaStreamer();
	}

	/** Places the widget, presses play and waits for the notification. */
	private View playing() {
		widget = placeWidget();
		click(widget, R.id.play_button);
		// Fails the test if no notification appears within 5 seconds of pressing play.
		assertTrue(await(() -> notification() != null, 5000));
		return notificationView();
	}

	private String title() {
		return player().getCurrentPlayingItem().getValue(R.string.K_TITLE);
	}

	@Test
	public void firstPlayingPostsTheNotification() {
		View shown = playing();
		Notification notification = notification();
		assertEquals("Now playing Rolling in the Deep - Adele", notification.tickerText.toString());
		assertEquals("Rolling in the Deep", text(shown, R.id.track));
		assertEquals("Adele", text(shown, R.id.artist));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.pause_button).getVisibility());
		assertEquals(View.GONE, shown.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.next_button).getVisibility());
		assertFalse(shadowOf(services.get(MediaPlayerNotificationService.class)).isForegroundStopped());
		// Polls for up to 3 seconds, because the 32-pixel-wide thumbnail can arrive after the
		// notification first shows.
		assertTrue(await(() -> ((BitmapDrawable) ((ImageView) notificationView()
				.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth() == 32, 3000));
		// Tapping the notification opens MusicDetail, with the first track's guid, artist and song
		// as extras.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MusicDetail.class.getName(), open.getComponent().getClassName());
		assertEquals("track-1", open.getStringExtra(IntentExtras.get("guid")));
		assertEquals("Adele", open.getStringExtra(IntentExtras.get("artist")));
		assertEquals("Rolling in the Deep", open.getStringExtra(IntentExtras.get("song")));
	}

	@Test
	public void notificationButtonsDriveThePlayer() {
		click(playing(), R.id.pause_button);
		assertEquals(MediaPlayerStates.PAUSED, player().getPlayerState());
		View shown = notificationView();
		assertEquals(View.VISIBLE, shown.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, shown.findViewById(R.id.pause_button).getVisibility());

		click(shown, R.id.next_button);
		// Next streams the second item asynchronously, so the test waits until it plays and the
		// notification names it.
		assertTrue(await(() -> player().isPlaying() && notification() != null
				&& "Someone Like You".equals(text(notificationView(), R.id.track)), 3000));

		click(notificationView(), R.id.cancel_button);
		assertFalse(player().isPlaying());
		assertNull(notification());
		assertTrue(shadowOf(services.get(MediaPlayerNotificationService.class)).isForegroundStopped());
	}

	@Test
	public void networkChangeRemovesTheNotificationAndPausesTheWidget() {
		playing();
		assertTrue(await(() -> text(widget, R.id.track_title).equals(StubServer.ON_AIR), 3000));
		// A bare connectivity broadcast reaches the service's receiver. The checks below expect
		// playback stopped, the notification gone and the widget's play button shown.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(await(() -> !player().isPlaying(), 3000));
		assertNull(notification());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.play_button).getVisibility());
	}

	@Test
	public void playlistWrapsAtBothEnds() {
		playing();
		// From the first item, previous wraps to the last item and next wraps back to the first.
		player().playPrevItem();
		assertEquals("Hello", title());
		player().playNextItem();
		assertEquals("Rolling in the Deep", title());
	}

	@Test
	public void resumeAfterPauseKeepsTheTrack() {
		playing();
		player().playNextItem();
		assertTrue(await(() -> player().isPlaying(), 3000));
		// The first toggle pauses. The second toggle sees PAUSED and resumes rather than
		// restarting, so the index stays on the second item.
		new MediaPlayerHelper().togglePlay();
		assertEquals(MediaPlayerStates.PAUSED, player().getPlayerState());
		new MediaPlayerHelper().togglePlay();
		assertTrue(player().isPlaying());
		assertEquals("Someone Like You", title());
	}

	@Test
	public void streamTitleOnlyForMpegStreams() {
		playing();
		assertTrue(await(() -> player().getMpegStream(), 3000));
		assertEquals(StubServer.ON_AIR, player().getShoutCastSongTitle());
		player().playNextItem();
		assertTrue(await(() -> player().isPlaying(), 3000));
		// Gives the second item's title task time to finish, so the checks below see its outcome.
		await(() -> false, 500);
		// The second stream sends no ICY metadata, so the flag and title stay as startStreaming
		// reset them.
		assertFalse(player().getMpegStream());
		assertEquals("", player().getShoutCastSongTitle());
	}
}
