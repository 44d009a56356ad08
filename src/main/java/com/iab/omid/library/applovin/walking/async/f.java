/*
 * Works like task e but publishes only changes: the background step serializes d only when
 * utils.c.h does not match it against the value held by b, storing d there first, and the
 * main-thread step passes the string and e to the b method of each matching session's publisher.
 */
package com.iab.omid.library.applovin.walking.async;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends a {
    @Override
    protected String doInBackground(Object... objArr) {
        // Skip publishing when the state has not changed since the last run
        if (com.iab.omid.library.applovin.utils.c.h(this.d, this.b.a())) {
            return null;
        }
        // Storing d here makes it the value the next run compares against.
        this.b.a(this.d);
        return this.d.toString();
    }

    @Override
    protected void onPostExecute(String str) {
        // An unchanged state reaches here as null, so no session is notified, but super still
        // runs.
        if (!TextUtils.isEmpty(str)) {
            b(str);
        }
        super.onPostExecute(str);
    }

    public f(b.b adSdkContext, HashSet<String> hashSet, JSONObject jSONObject, long j) {
        super(adSdkContext, hashSet, jSONObject, j);
    }

    private void b(String str) {
        com.iab.omid.library.applovin.internal.c registry = com.iab.omid.library.applovin.internal.c.c();
        if (registry != null) {
            for (com.iab.omid.library.applovin.adsession.a session : registry.b()) {
                if (this.c.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().b(str, this.e);
                }
            }
        }
    }
}
