package com.zalralor.models;

import com.zalralor.helpers.Keys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** One item of a feed: its fields by key. */
public class DataRow implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final HashMap<String, String> values = new HashMap<String, String>();
	
	/**
	 * Every field is kept as text: numbers, booleans and nested objects become their JSON form.
	 */
	public DataRow(JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			values.put(key, json.optString(key));
		}
	}
	
	/** The rows of a feed's array, in its order. */
	public static List<DataRow> listOf(JSONArray array) throws JSONException {
		List<DataRow> rows = new ArrayList<DataRow>();
		for (int i = 0; array != null && i < array.length(); i++) {
			rows.add(new DataRow(array.getJSONObject(i)));
		}
		return rows;
	}
	
	/** An absent field reads as an empty string. */
	public String getValue(String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}
	
	public String getValue(int keyResId) {
		// The resource holds the key name, not the value. Needs App set.
		return getValue(Keys.get(keyResId));
	}
}
