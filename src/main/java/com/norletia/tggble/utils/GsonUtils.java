/*
 * Turns a JSON string into an object of the given type, using a new Gson each call.
 */
package com.norletia.tggble.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {

    public static <T> T decodeJSON(String json, Type type) {
        return new Gson().fromJson(json, type);
    }
}
