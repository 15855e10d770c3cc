package com.norletia.tggble;

import android.support.v4.app.Fragment;

/**
 * Base of the main-pane key fragments that MainActivity hosts; ThemeUtil hands them out by theme.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Called by MainActivity when the colour theme changes; fragments with a themed background
	 * override it.
	 */
	public void setFragmentBgResource(int id) {
	}
}
