/*
 * Base service that, on create, makes sure App holds a context and then fills the fields its
 * subclasses share: itself, a handler on the creating thread's looper, the config and a preference
 * reader.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.App;
import com.zalralor.helpers.PrefManager;

public abstract class AbstractService extends Service {
	
	protected Context context;
	protected Handler handler;
	protected ConfigManager confMan;
	protected PrefManager prefMan;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// ConfigManager.get reads App's context, so this must run before it.
		if (App.get() == null) {
			App.set(getApplicationContext());
		}
		context = this;
		handler = new Handler();
		confMan = ConfigManager.get();
		prefMan = new PrefManager();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
