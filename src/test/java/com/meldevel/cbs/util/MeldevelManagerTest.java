/*
 * Starts MeldevelManager on configuration lines and checks how shared lines reach the sections and
 * that a malformed line is refused.
 */
package com.meldevel.cbs.util;

import static com.meldevel.cbs.TestSupport.waitFor;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import telrofen.thread.ManageableThread;
import telrofen.util.AppException;

public class MeldevelManagerTest {

    /**
     * Written by the Recorder threads and read by the test, hence a concurrent map; keyed by
     * thread name.
     */
    static final Map<String, String> COLORS = new ConcurrentHashMap<>();

    public static class Recorder extends ManageableThread {
        @Override
        protected void processSession() {
            // Records the Color and DelayTime each thread got, so both the shared and the
            // overriding values can be checked.
            COLORS.put(getName(), getParameter("Color") + "/" + getParameter("DelayTime"));
        }
    }

    @Test
    public void sharedLinesReachEveryThreadUnlessTheSectionOverridesThem() throws Exception {
        String recorder = "Class = " + Recorder.class.getName();
        MeldevelManager program = new MeldevelManager();
        // Lines before the first section are shared: both threads get DelayTime 1, and Second
        // overrides Color with blue.
        program.start(Arrays.asList("# shared", "Color = red", "DelayTime = 1", "",
                "[First]", recorder, "[Second]", recorder, "Color = blue"));
        try {
            waitFor("both threads to run", () -> COLORS.size() == 2);
        } finally {
            program.stop();
        }
        assertEquals("red/1", COLORS.get("First"));
        assertEquals("blue/1", COLORS.get("Second"));
    }

    @Test
    public void aLineWithoutEqualsIsRefused() {
        AppException e = assertThrows(AppException.class, () -> new MeldevelManager().start(
                Arrays.asList("[First]", "Class = " + Recorder.class.getName(), "DelayTime 1")));
        // The error message must quote the offending line.
        assertTrue(e.getMessage(), e.getMessage().contains("DelayTime 1"));
    }
}
