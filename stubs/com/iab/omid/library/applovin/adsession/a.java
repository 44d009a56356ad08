/*
 * Stand-in for the OMID library, AppLovin build (com.iab.omid.library.applovin.adsession.a): an ad
 * session and the publisher that receives its state.
 */
package com.iab.omid.library.applovin.adsession;

import java.util.ArrayList;
import java.util.List;

public class a {

    /** Records what it receives: a(...) a full state, b(...) a changed state. */
    public static class StatePublisher {

        public final List<String> aStates = new ArrayList<>();
        public final List<String> bStates = new ArrayList<>();
        public long lastTimestamp;

        public void a(String state, long timestamp) {
            aStates.add(state);
            lastTimestamp = timestamp;
        }

        public void b(String state, long timestamp) {
            bStates.add(state);
            lastTimestamp = timestamp;
        }
    }

    private final String adSessionId;
    private final StatePublisher publisher = new StatePublisher();

    public a(String adSessionId) {
        this.adSessionId = adSessionId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public StatePublisher getAdSessionStatePublisher() {
        return publisher;
    }
}
