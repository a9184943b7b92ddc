package com.zalralor;

import android.view.View;

import com.zalralor.adele.R;

import org.junit.Test;

/** Starts the app from its widget, presses play and prints what the widget and the notification show. */
public class AppStart extends Host {

	@Test
	public void start() {
		View widget = placeWidget();
		System.out.println("== widget\n" + shown(widget));
		click(widget, R.id.play_button);
		// The result of the wait is not checked: the test prints whatever shows, title or not.
		await(() -> text(widget, R.id.track_title).contains("Stub Radio"), 5000);
		System.out.println("== widget, playing\n" + shown(widget));
		System.out.println("== notification: " + notification().tickerText + "\n" + shown(notificationView()));
	}
}
