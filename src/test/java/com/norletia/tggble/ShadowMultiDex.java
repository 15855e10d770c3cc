package com.norletia.tggble;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: under Robolectric the app is not a dex file, so MultiDex.install has nothing to do. */
@Implements(className = "android.support.multidex.MultiDex")
public class ShadowMultiDex {
    /**
     * Does nothing, so install returns at once whatever context it is given.
     */
    @Implementation
    protected static void install(Context context) {
    }
}
