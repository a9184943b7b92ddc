package com.zalralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalralor.adele.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.App;
import com.zalralor.mediaplayer.MediaPlayerNotificationService;
import com.zalralor.widget.MoroWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part: what Android does for the app on a device, done the same way under Robolectric.
 * Services are created and started from the intents the app sends, in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.WidgetManagerShadow.class, Host.ContextShadow.class})
public abstract class Host {

	/** Hands the update by provider on to that provider's widgets, as the launcher would. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManagerShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every widget of that provider, so updates addressed by
			// ComponentName reach the widget views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Lets implicit service intents through below target 21, as Android does. */
	@Implements(className = "android.app.ContextImpl")
	public static class ContextShadow extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// From target 21, implicit service intents are rejected.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	// Kept in insertion order, so stop() destroys services in the order they were created.
	public final Map<Class<?>, Service> services = new LinkedHashMap<>();
	private int startId;

	@Before
	public void startHost() throws Exception {
		stubs.StubServer.start();
		// each test is a new start of the app, while static fields outlive it in the sandbox
		App.set(app);
		// Reflection on the field named "instance": renaming it breaks every test.
		Field config = ConfigManager.class.getDeclaredField("instance");
		config.setAccessible(true);
		config.set(null, null);
		// the device's stand-in plays any stream it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	/** Places the widget: APPWIDGET_UPDATE reaches MoroWidgetProvider; returns its view once it shows the feed. */
	public View placeWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
		View widget = widgets.getViewFor(id);
		// More than one child in the wrapper marks the feed as shown.
		await(() -> ((ViewGroup) widget.findViewById(R.id.activity_wrapper)).getChildCount() > 1, 5000);
		// the service builds the widget on create and on start: let the second fetch land too
		await(() -> false, 300);
		return widget;
	}

	/** Creates and starts the services that the app has asked for, as Android would. */
	public void runServices() {
		Intent intent;
		// Services that other services start during this loop are queued too, so the loop runs
		// until none is left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// An intent without a component is implicit and is resolved through the manifest.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			try {
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				// One instance per class: a second start reaches only onStartCommand, as on a
				// device.
				if (!services.containsKey(type)) {
					// get() gives the service without creating it; onCreate is called next.
					services.put(type, Robolectric.buildService(type, intent).get());
					services.get(type).onCreate();
				}
				// Start ids begin at 1 and grow with each start.
				services.get(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main thread and the services until the condition holds, at most the given time. */
	public boolean await(BooleanSupplier condition, long millis) {
		// Wall-clock time, because the fetches run on real background threads.
		long end = System.currentTimeMillis() + millis;
		do {
			runServices();
			// Delivers what is queued on the main looper, such as AsyncTask results and handler
			// posts.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Presses the view, then lets the app handle it. */
	public void click(View root, int id) {
		root.findViewById(id).performClick();
		// Zero ms still runs one round, so the services and the main thread handle the click once.
		await(() -> true, 0);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The texts that the view shows, one a line. */
	public static String shown(View view) {
		// A hidden view adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(shown(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The now-playing notification, or null. */
	public Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MediaPlayerNotificationService.TAG.hashCode());
	}

	/** What the notification shows, inflated as the status bar would. */
	public View notificationView() {
		// Throws NullPointerException when no notification is posted.
		return notification().contentView.apply(app, null);
	}

	/** Destroys the services, as Android does when the app stops. */
	@After
	public void stop() {
		// Only services that runServices created are destroyed.
		for (Service service : services.values()) {
			service.onDestroy();
		}
	}
}
