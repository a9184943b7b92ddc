/*
 * Checks the recent-activity fetch against the local stub server. A good feed becomes a model
 * whose rows read by key, while a missing file or JSON of the wrong shape reaches onDataError.
 */
package com.zalralor.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalralor.Host;
import com.zalralor.adele.R;
import com.zalralor.adele.recentactivity.RecentActivityModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.models.DataRow;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import stubs.StubServer;

public class DataTest extends Host {

	private Object result;
	private Exception error;

	private void fetch(String path) {
		// Cleared so that each fetch is judged on its own outcome when one test fetches twice.
		result = error = null;
		DataAccess.newInstance().getFreshData("http://127.0.0.1:" + StubServer.PORT + path, "RecentActivity",
				new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object data) {
				result = data;
			}

			@Override
			public void onDataError(Exception e) {
				error = e;
			}
		}, null);
		// await runs the main looper, where onPostExecute delivers the outcome; after 3 seconds it
		// gives up, leaving both fields null.
		await(() -> result != null || error != null, 3000);
	}

	@Test
	public void feedBecomesTheWidgetsModel() throws JSONException {
		fetch("/recent_activity.json");
		List<DataRow> official = ((RecentActivityModel) result).getRecentActivity("official");
		List<DataRow> users = ((RecentActivityModel) result).getRecentActivity("users");
		assertEquals(2, official.size());
		assertEquals("New tour dates announced", official.get(0).getValue(R.string.K_TITLE_TEXT));
		assertEquals(10, users.size());
		assertEquals("ann", users.get(0).getValue(R.string.K_NAME));
		assertEquals("hal", users.get(9).getValue(R.string.K_NAME));
		// An absent or empty name reads as an empty string, never null.
		assertEquals("", users.get(2).getValue(R.string.K_NAME));
		// A feed object without the arrays gives empty lists, not null.
		assertTrue(new RecentActivityModel(new JSONObject("{}")).getRecentActivity("official").isEmpty());
	}

	@Test
	public void failedFetchOrBadJsonReachOnDataError() {
		fetch("/missing.json");
		assertNotNull(error);
		assertNull(result);
		fetch("/playlist.json");
		// The playlist is a JSON array, so reading it as the object that the RecentActivity type
		// expects throws JSONException.
		assertTrue(error instanceof JSONException);
	}
}
