/*
 * Chooses and stores the app's visual theme. setTheme and getTheme write and read one theme string
 * through SPUtils under the key "com.norletia.tggble.theme", defaulting to TECHNOLOGY.
 * getThemeFragment reads the same key and builds the fragment for that theme. For the technology
 * and science themes, it also registers the fragment as the activity's BLE state listener.
 */
package com.norletia.tggble.utils;

import android.content.Context;
import android.support.annotation.StringDef;
import android.support.v4.app.Fragment;

import com.norletia.tggble.BaseFragment;
import com.norletia.tggble.MainActivity;
import com.norletia.tggble.fragment.AudiFragment;
import com.norletia.tggble.fragment.BleKeyFragment;
import com.norletia.tggble.fragment.MainFragment;
import com.norletia.tggble.fragment.ScienceFragment;
import com.norletia.tggble.fragment.TechnologyFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * description：主题设置工具类
 */
public final class ThemeUtil {

    /*THEME BEGIN*/
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // TggTheme has source retention, so only lint checks that callers pass one of these
            // strings; nothing restricts the value at run time.
            Theme.FLAT,
            Theme.TECHNOLOGY,
            Theme.SCIENCE,
            Theme.AUDI,
            Theme.BLE_KEY
    })
    @interface TggTheme {
    }

    /*THEME END*/

    public interface Theme {
        /**
         * These strings are what gets saved, so changing one makes a previously stored theme match
         * no case.
         */
        String FLAT = "com.norletia.tggble.theme.flat";
        String TECHNOLOGY = "com.norletia.tggble.theme.technology";
        String SCIENCE = "com.norletia.tggble.theme.science";
        String AUDI = "com.norletia.tggble.theme.audi";
        String BLE_KEY = "com.norletia.tggble.theme.blekey";

    }


    /**
     * 获取当前主题对应的Fragment
     */
    public static Fragment getThemeFragment(MainActivity activity) {
        //默认使用科技主题
        BaseFragment fragment = null;
        // Falls back to TECHNOLOGY when no theme has been saved.
        @TggTheme String theme = (String) SPUtils.get(activity, "com.norletia.tggble.theme", Theme.TECHNOLOGY);
        switch (theme) {
            case Theme.FLAT:
                fragment = new MainFragment();
                break;
            case Theme.TECHNOLOGY:
                fragment = TechnologyFragment.newInstance();
                // The cast requires these fragments to implement
                // MainActivity.OnBleStateChangeListener; otherwise a ClassCastException is thrown.
                // The flat, audi and blekey themes register no listener.
                activity.setOnBleStateChangeListener((MainActivity.OnBleStateChangeListener) fragment);
                break;
            case Theme.SCIENCE:
                fragment = ScienceFragment.newInstance();
                activity.setOnBleStateChangeListener((MainActivity.OnBleStateChangeListener) fragment);
                break;
            case Theme.AUDI:

                fragment = AudiFragment.newInstance();
                break;
            case Theme.BLE_KEY:

                fragment = BleKeyFragment.newInstance();
                break;

        }

        // Null when the stored string matches none of the five themes.
        return fragment;
    }

    /**
     * 设置当前主题
     *
     * @param theme   需要设置的主题
     */
    public static void setTheme(Context context, @TggTheme String theme) {
        SPUtils.put(context, "com.norletia.tggble.theme", theme);
    }

    /**
     * 获取当前主题
     *
     * @return 当前主题
     */
    @TggTheme
    public static String getTheme(Context context) {
        //默认使用科技主题
        @TggTheme String theme = (String) SPUtils.get(context, "com.norletia.tggble.theme", Theme.TECHNOLOGY);
        return theme;
    }
}
