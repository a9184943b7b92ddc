package com.zalralor.dataaccess;

import android.os.AsyncTask;

import com.zalralor.adele.recentactivity.RecentActivityModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Fetches a feed off the main thread and hands its model to the listener on the main thread. */
public class DataAccess {
	
	public static DataAccess newInstance() {
		return new DataAccess();
	}
	
	/** "RecentActivity" gives a RecentActivityModel; any other type a playlist, a List of DataRow. */
	public void getFreshData(final String url, final String type, final OnDataReadyAdapter listener, Object params) {
		new AsyncTask<Void, Void, Object>() {
			
			@Override
			protected Object doInBackground(Void... none) {
				try {
					InputStream in = new URL(url).openStream();
					// An empty body makes next() throw NoSuchElementException, which reaches
					// onDataError like any other failure.
					String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					in.close();
					if ("RecentActivity".equals(type)) {
						return new RecentActivityModel(new JSONObject(body));
					}
					return DataRow.listOf(new JSONArray(body));
				} catch (Exception e) {
					// Returned rather than thrown, so that onPostExecute can hand it to the
					// listener on the main thread.
					return e;
				}
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// The listener gets exactly one of the two calls per fetch.
				if (result instanceof Exception) {
					listener.onDataError((Exception) result);
				} else {
					listener.onDataReady(result);
				}
			}
		}.execute();
	}
}
