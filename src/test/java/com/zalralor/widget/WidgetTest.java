/*
 * Tests drive a widget placed by the inherited Host helpers, reading its views by resource id and
 * asserting on text, colour, visibility and started activities. Each test first stores a freshly
 * placed widget in the shared field that the row and colour helpers read. Asynchronous steps are
 * followed by await with a 3000 limit, asserted true so a timeout fails the test.
 */
package com.zalralor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.Host;
import com.zalralor.adele.R;
import com.zalralor.adele.home.Home;
import com.zalralor.adele.recentactivity.RecentActivity;
import com.zalralor.constants.IntentExtras;

import org.junit.Test;

import stubs.StubServer;

public class WidgetTest extends Host {

	/**
	 * Null until a test calls placeWidget; rows, row and color dereference it without a check.
	 */
	private View widget;

	private ViewGroup rows() {
		return widget.findViewById(R.id.activity_wrapper);
	}

	private View row(int index) {
		// getChildAt returns null past the last child, so a bad index fails at the caller's
		// findViewById.
		return rows().getChildAt(index);
	}

	private int color(int id) {
		// Casts to TextView, so the id must name a text view; the tab buttons are read this way to
		// compare active and inactive colours.
		return ((TextView) widget.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void placedWidgetShowsTheUserFeed() {
		widget = placeWidget();
		assertNotNull(widget.findViewById(R.id.logo));
		assertEquals("Adele", text(widget, R.id.artist_name));
		assertEquals(Color.WHITE, color(R.id.user_activity_button));
		// Eight rows exist, though only the first five texts are checked below.
		assertEquals(8, rows().getChildCount());
		String[] texts = {"Love this song!", "bob commented", "liked Hello", "Someone Like You", "became a fan"};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], text(row(i), R.id.activity_content));
		}
		assertEquals("ann", text(row(0), R.id.nickname));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.nickname).getVisibility());
		// Row 2 has no nickname, so its nickname view is hidden rather than shown empty.
		assertEquals(View.GONE, row(2).findViewById(R.id.nickname).getVisibility());
		assertEquals(32, ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.activity_icon)).getDrawable())
				.getBitmap().getWidth());
	}

	@Test
	public void tabsSwitchTheFeed() {
		widget = placeWidget();
		click(widget, R.id.official_activity_button);
		// The switch completes asynchronously; the official feed has two rows, and the selected
		// tab turns white while the other dims.
		assertTrue(await(() -> rows().getChildCount() == 2, 3000));
		assertEquals("New tour dates announced", text(row(0), R.id.activity_content));
		assertEquals("Watch the new video", text(row(1), R.id.activity_content));
		assertEquals(Color.WHITE, color(R.id.official_activity_button));
		assertEquals(Color.argb(189, 189, 189, 189), color(R.id.user_activity_button));
		click(widget, R.id.user_activity_button);
		assertTrue(await(() -> rows().getChildCount() == 8, 3000));
		assertEquals(Color.WHITE, color(R.id.user_activity_button));
	}

	@Test
	public void refreshReloadsTheFeed() {
		widget = placeWidget();
		widget.findViewById(R.id.refresh_button).performClick();
		runServices();
		// Checked before the await, so the first row still shows the loading placeholder while the
		// reload is in flight.
		assertEquals(app.getString(R.string.loading), text(row(0), R.id.activity_content));
		assertTrue(await(() -> rows().getChildCount() == 8, 3000));
	}

	@Test
	public void playPauseAndTrackButtonsReachThePlayer() {
		widget = placeWidget();
		assertEquals("Rolling in the Deep", text(widget, R.id.track_title));
		click(widget, R.id.play_button);
		// ON_AIR is the StreamTitle that StubServer puts in the ICY metadata of /radio.
		assertTrue(await(() -> text(widget, R.id.track_title).equals(StubServer.ON_AIR), 3000));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.pause_button).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.play_button).getVisibility());
		assertEquals("Live Radio", text(widget, R.id.album_name));

		click(widget, R.id.next_btn);
		assertTrue(await(() -> text(widget, R.id.track_title).equals("Someone Like You"), 3000));
		click(widget, R.id.previous_btn);
		assertTrue(await(() -> text(widget, R.id.album_name).equals("Live Radio"), 3000));

		click(widget, R.id.pause_button);
		// Checks the streamer's own state, not only the buttons.
		assertTrue(await(() -> !MoroWidgetProvider.getMediaStreamer().isPlaying(), 3000));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.pause_button).getVisibility());
	}

	/** Clicks the row's text; returns the screen that opens. */
	private Intent open(int index) {
		row(index).findViewById(R.id.activity_content).performClick();
		// getNextStartedActivity removes the intent it returns, so each open call consumes one
		// started activity and calls must follow the clicks in order.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void rowLinksOpenTheirSection() {
		widget = placeWidget();
		Intent recent = open(0);
		assertEquals(RecentActivity.class.getName(), recent.getComponent().getClassName());
		assertEquals("ra-1", recent.getStringExtra(IntentExtras.get("guid")));
		Intent home = open(1);
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals("home-2", home.getStringExtra(IntentExtras.get("guid")));
		// Rows 2 to 4 open RecentActivity with no guid extra.
		for (int plain : new int[] {2, 3, 4}) {
			Intent other = open(plain);
			assertEquals(RecentActivity.class.getName(), other.getComponent().getClassName());
			assertNull(other.getStringExtra(IntentExtras.get("guid")));
		}
	}
}
