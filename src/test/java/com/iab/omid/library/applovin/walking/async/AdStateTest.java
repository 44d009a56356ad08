/*
 * Robolectric tests that run the tasks e and f on real AsyncTask threads. They check the states
 * and timestamps recorded by the getAdSessionStatePublisher of each of three objects. Only the
 * objects whose ids are in the set passed to a task should record anything.
 */
package com.iab.omid.library.applovin.walking.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.iab.omid.library.applovin.adsession.a;
import com.iab.omid.library.applovin.internal.c;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AdStateTest {

    private final a in1 = new a("s1");
    private final a in2 = new a("s2");
    private final a other = new a("s3");
    private final HashSet<String> ids = new HashSet<>(Arrays.asList("s1", "s2"));
    /**
     * One instance is shared by every task in a test, so a later f run sees what an earlier run
     * left in it.
     */
    private final b.b last = new b.b();

    @Before
    public void setUp() {
        // Empties and refills c.c().b() so that each test starts with the same three objects.
        c.c().b().clear();
        c.c().b().addAll(Arrays.asList(in1, in2, other));
    }

    /**
     * get() waits for the background work to finish. Idling the main looper then runs the
     * main-thread part of the task before any assertion.
     */
    private static void run(AsyncTask<Object, Void, String> task) throws Exception {
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eHandsStateToEverySessionInItsSet() throws Exception {
        // e should give in1 and in2 this state once, with timestamp 42. It should leave other
        // untouched and add nothing to bStates.
        JSONObject state = new JSONObject().put("x", 1);
        run(new e(last, ids, state, 42L));
        for (a s : Arrays.asList(in1, in2)) {
            assertEquals(Collections.singletonList(state.toString()), s.getAdSessionStatePublisher().aStates);
            assertEquals(42L, s.getAdSessionStatePublisher().lastTimestamp);
        }
        assertTrue(other.getAdSessionStatePublisher().aStates.isEmpty());
        assertTrue(in1.getAdSessionStatePublisher().bStates.isEmpty());
    }

    @Test
    public void fPublishesOnlyChangedState() throws Exception {
        run(new f(last, ids, new JSONObject().put("x", 1), 1L));
        // A repeat of the same state at time 2 records nothing: bStates keeps one entry and the
        // timestamp stays 1.
        run(new f(last, ids, new JSONObject().put("x", 1), 2L));
        assertEquals(Collections.singletonList("{\"x\":1}"), in1.getAdSessionStatePublisher().bStates);
        assertEquals(1L, in2.getAdSessionStatePublisher().lastTimestamp);

        // A changed state is appended to bStates and moves the timestamp to 3 for both objects in
        // the set.
        run(new f(last, ids, new JSONObject().put("x", 2), 3L));
        assertEquals(Arrays.asList("{\"x\":1}", "{\"x\":2}"), in2.getAdSessionStatePublisher().bStates);
        assertEquals(3L, in1.getAdSessionStatePublisher().lastTimestamp);
        assertTrue(other.getAdSessionStatePublisher().bStates.isEmpty());
        assertTrue(in1.getAdSessionStatePublisher().aStates.isEmpty());
    }
}
