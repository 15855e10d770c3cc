/*
 * Declares the app's custom permission name as a string constant.
 */
package com.norletia.tggble;

public final class Manifest {

    public static final class permission {
        public static final String tggble = "getui.permission.GetuiService.com.tgg.tggble";
    }
}
