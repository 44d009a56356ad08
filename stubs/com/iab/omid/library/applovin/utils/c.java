/*
 * Stand-in for the OMID library, AppLovin build (com.iab.omid.library.applovin.utils.c).
 */
package com.iab.omid.library.applovin.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class c {

    /** True when both hold the same keys and values (nested objects compared the same way). */
    public static boolean h(JSONObject x, JSONObject y) {
        if (x == null || y == null) {
            return x == y;
        }
        if (x.length() != y.length()) {
            return false;
        }
        Iterator<String> keys = x.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!y.has(key)) {
                return false;
            }
            Object v1 = x.opt(key);
            Object v2 = y.opt(key);
            if (v1 instanceof JSONObject && v2 instanceof JSONObject) {
                if (!h((JSONObject) v1, (JSONObject) v2)) {
                    return false;
                }
            } else if (v1 instanceof JSONArray && v2 instanceof JSONArray) {
                if (!v1.toString().equals(v2.toString())) {
                    return false;
                }
            } else if (!v1.equals(v2)) {
                return false;
            }
        }
        return true;
    }
}
