/*
 * Loads the JSON config from a raw resource once, into a lazily made singleton. Each entry of the
 * "sections" array is indexed by its controller name in two maps: one to the section's name and
 * one to its feed URL. Lookups then read those maps or the parsed object. Building the instance
 * also writes whether a music section exists into the default preferences, so App must already
 * hold a context when get is first called.
 */
package com.zalralor.config;

import android.preference.PreferenceManager;

import com.zalralor.adele.R;
import com.zalralor.helpers.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Scanner;

/** The app's config, res/raw/config.json: the recent-activity feed and the sections. */
public class ConfigManager {
	
	private static ConfigManager instance;
	
	private final JSONObject config;
	private final Hashtable<String, String> controllerToSection = new Hashtable<String, String>();
	private final Hashtable<String, String> controllerToFeed = new Hashtable<String, String>();
	
	public static synchronized ConfigManager get() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}
	
	private ConfigManager() {
		InputStream in = App.get().getResources().openRawResource(R.raw.config);
		try {
			// The \A delimiter makes next() return the whole stream as one token.
			config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			JSONArray sections = config.getJSONArray("sections");
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.getJSONObject(i);
				controllerToSection.put(section.getString("controller"), section.getString("name"));
				// optString stores an empty string for a section without a feed, so
				// getSectionFeedUrl gives null only for a controller the config does not name.
				controllerToFeed.put(section.getString("controller"), section.optString("feed"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Bad config", e);
		}
		// the notification reads this preference, the widget asks hasSection: both follow the config
		PreferenceManager.getDefaultSharedPreferences(App.get()).edit()
				.putBoolean("has_music_section", hasSection("MusicViewController")).commit();
	}
	
	public boolean hasSection(String controller) {
		return controllerToSection.containsKey(controller);
	}
	
	public String getRecentActivityUrl() {
		return config.optString("recentActivityUrl");
	}
	
	public String getSectionFeedUrl(String controller) {
		return controllerToFeed.get(controller);
	}
	
	public Hashtable<String, String> getControllerToSectionMap() {
		return controllerToSection;
	}
}
