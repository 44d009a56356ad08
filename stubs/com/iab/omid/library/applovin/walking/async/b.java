/*
 * Stand-in for the OMID library, AppLovin build (com.iab.omid.library.applovin.walking.async.b and
 * its nested b, which keeps the last published state).
 */
package com.iab.omid.library.applovin.walking.async;

import org.json.JSONObject;

/**
 * Java forbids a class nested in a class of the same name, so the nested b that callers name as
 * b.b is declared in a parent and inherited.
 */
public class b extends LastStateHolder {
}

class LastStateHolder {

    public static class b {

        private JSONObject a;

        public JSONObject a() {
            return a;
        }

        public void a(JSONObject state) {
            a = state;
        }
    }
}
