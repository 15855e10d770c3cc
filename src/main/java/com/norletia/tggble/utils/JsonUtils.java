/*
 * Null-tolerant readers that pull a string, int or array out of a JSONObject. Each falls back to a
 * default when the object, key or value is missing, and prints a JSONException instead of throwing
 * it.
 */
package com.norletia.tggble.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static String getValueFromJSON(JSONObject json, String key, String defaultValue) {
		String tmp = defaultValue;
		if (json != null && key != null && !json.isNull(key)) {
			try {
				tmp = json.getString(key);
				// A value that Utils.isEmpty accepts also falls back to defaultValue, so it reads
				// the same as a missing key.
				if (Utils.isEmpty(tmp)) {
					tmp = defaultValue;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}
	public static String getValueFromJSON(JSONObject json,String key){
		return getValueFromJSON(json, key, null);
	}
	/**
	 * Returns 0 for a missing key, a JSON null or a value getInt cannot convert, so a stored 0
	 * cannot be told apart from absence.
	 */
	public static int getIntFromJSON(JSONObject json, String key){
		int tmp = 0;
		if (json != null && key != null && !json.isNull(key)) {
			try {
				tmp = json.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}

	public static JSONArray getArrayFromJSON(JSONObject json,String key){
		JSONArray tmp = null;
		if (json != null && key != null && !json.isNull(key)) {
			try {
				tmp = json.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}
}
