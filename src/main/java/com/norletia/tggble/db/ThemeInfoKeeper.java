/*
 * Stores one integer theme id in a private SharedPreferences file, with write, read and clear
 * helpers; reads fall back to the default id when nothing is stored or the context is null.
 */
package com.norletia.tggble.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.norletia.tggble.R;

public class ThemeInfoKeeper {
	
	private static final String PERFER_NAME = "com_sf_ble_theme";
	private static final String KEY_THEME_ID = "theme_id";
	
	/**
	 * The default of 10 is also the last valid index of THEME_RES_ID, which holds eleven colour
	 * resources.
	 */
	private static final int DEFAULT_THEME_ID = 10;
	
	public static final int[] THEME_RES_ID = new int[] {
		R.color.blue, R.color.color_theme_1, R.color.color_theme_2, R.color.color_theme_3,
		R.color.color_theme_4, R.color.color_theme_5, R.color.color_theme_6, R.color.color_theme_7,
		R.color.color_theme_8, R.color.black, R.color.blue_technology
	};
	
	/**
	 * 写入主题信息
	 * 
	 * @param context
	 * @param themeId
	 * @return
	 */
	public static boolean writeThemeInfo(Context context, int themeId) {
		if (context == null) {
			return false;
		}
		SharedPreferences pref = context.getSharedPreferences(PERFER_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_THEME_ID, themeId);
		// commit writes synchronously and returns whether the write succeeded; a null context also
		// returns false.
		return editor.commit();
	}
	
	/**
	 * 读取主题信息
	 * 
	 * @param context
	 * @return
	 */
	public static int readThemeInfo(Context context) {
		if (context == null) {
			return DEFAULT_THEME_ID;
		}
		SharedPreferences pref = context.getSharedPreferences(PERFER_NAME, Context.MODE_PRIVATE);
		return pref.getInt(KEY_THEME_ID, DEFAULT_THEME_ID);
	}
	
	/**
	 * 清除主题信息
	 * 
	 * @param context
	 * @return
	 */
	public static boolean clearThemeInfo(Context context) {
		if (context == null) {
			return false;
		}
		SharedPreferences pref = context.getSharedPreferences(PERFER_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clears every key in this preferences file, not only the theme id.
		editor.clear();
		return editor.commit();
	}

}
