/*
 * Stand-in for the OMID library, AppLovin build (com.iab.omid.library.applovin.walking.async.a):
 * the base of the tasks that publish an ad state to the registered ad sessions.
 */
package com.iab.omid.library.applovin.walking.async;

import android.os.AsyncTask;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends AsyncTask<Object, Void, String> {

    /** Keeps the last published state. */
    protected final b.b b;
    /** Ids of the ad sessions the state is for. */
    protected final HashSet<String> c;
    /** The state. */
    protected final JSONObject d;
    /** When the state was taken. */
    protected final long e;

    public a(b.b adSdkContext, HashSet<String> hashSet, JSONObject jSONObject, long j) {
        this.b = adSdkContext;
        this.c = hashSet;
        this.d = jSONObject;
        this.e = j;
    }
}
