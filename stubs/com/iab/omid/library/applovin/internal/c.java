/*
 * Stand-in for the OMID library, AppLovin build (com.iab.omid.library.applovin.internal.c): the
 * registry of ad sessions. Sessions are registered by adding them to b().
 */
package com.iab.omid.library.applovin.internal;

import com.iab.omid.library.applovin.adsession.a;

import java.util.ArrayList;
import java.util.Collection;

public class c {

    private static final c instance = new c();

    private final Collection<a> sessions = new ArrayList<>();

    public static c c() {
        return instance;
    }

    public Collection<a> b() {
        return sessions;
    }
}
