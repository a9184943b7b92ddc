/*
 * Builds the recent-activity model from a feed's JSON object and hands out one of its two row
 * lists by type name. A feed that lacks an array gets an empty list for it.
 */
package com.zalralor.adele.recentactivity;

import com.zalralor.models.DataRow;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/** The recent-activity feed: its "official" and "users" lists. */
public class RecentActivityModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final List<DataRow> official;
	private final List<DataRow> users;
	
	public RecentActivityModel(JSONObject json) throws JSONException {
		official = DataRow.listOf(json.optJSONArray("official"));
		users = DataRow.listOf(json.optJSONArray("users"));
	}
	
	public List<DataRow> getRecentActivity(String type) {
		// Any type other than "official", null included, gets the users list.
		return "official".equals(type) ? official : users;
	}
}
