package com.zalralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.zalralor.adele.R;
import com.zalralor.mediaplayer.MediaPlayerNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app from its widget, presses play and prints what the widget and the notification show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.WidgetManagerShadow.class, Host.ContextShadow.class})
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		View widget = host.placeWidget();
		System.out.println("== widget\n" + Host.shown(widget));
		host.click(widget, R.id.play_button);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.await(() -> Host.text(widget, R.id.track_title).contains("Stub Radio"), 5000);
		System.out.println("== widget, playing\n" + Host.shown(widget));
		Notification shown = shadowOf(notifications).getNotification(MediaPlayerNotificationService.TAG.hashCode());
		System.out.println("== notification: " + shown.tickerText + "\n"
				+ Host.shown(shown.contentView.apply(host.app, null)));
		host.stop();
	}
}
