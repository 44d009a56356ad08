/*
 * Runs as an async task under a: the background step turns d into a string, and the main-thread
 * step hands that string, with e, to the state publisher of each registered ad session whose id is
 * in c.
 */
package com.iab.omid.library.applovin.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends a {
    @Override
    protected String doInBackground(Object... objArr) {
        return this.d.toString();
    }

    @Override
    protected void onPostExecute(String str) {
        b(str);
        super.onPostExecute(str);
    }

    public e(b.b adSdkContext, HashSet<String> hashSet, JSONObject jSONObject, long j) {
        super(adSdkContext, hashSet, jSONObject, j);
    }

    /**
     * Does nothing when the registry lookup returns null; sessions whose ids are not in c are
     * skipped.
     */
    private void b(String str) {
        com.iab.omid.library.applovin.internal.c registry = com.iab.omid.library.applovin.internal.c.c();
        if (registry != null) {
            for (com.iab.omid.library.applovin.adsession.a session : registry.b()) {
                if (this.c.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().a(str, this.e);
                }
            }
        }
    }
}
