/*
 * Runs the Handle5mSms section on a fresh database twice: once with a postpaid subscriber, a
 * prepaid one and an unknown number, and once with cb_limit_profile dropped.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.meldevel.cbs.util.MeldevelManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class Handle5mSmsTest {

    @Test
    public void setsTheProfileOfPostpaidOnlyAndRepliesToThem() throws Exception {
        String url = createDatabase();
        execute(url, "insert into cb_subscriber (id, isdn, sub_type, status) values (?, ?, ?, ?), (?, ?, ?, ?)",
                1, "84910000001", "POSTPAID", 1, 2, "84910000002", "PREPAID", 1);
        // Both store rows start without a profile, so any profile that is set comes from the
        // thread.
        execute(url, "insert into cb_sub_store (sub_id, store_id, limit_profile_id) values (?, ?, ?), (?, ?, ?)", 1, 1, null, 2, 1, null);
        insertMo(url, "84910000001", "5M", "5M");
        insertMo(url, "84910000002", "5M", "5M");
        insertMo(url, "84910000003", "5M", "5M");
        runUntilMoQueueEmpty(url, "Handle5mSms");
        // Only the postpaid subscriber gets profile 1 and the one reply; the prepaid row stays
        // null.
        assertEquals(Arrays.asList("1|1", "2|null"), query(url, "select sub_id, limit_profile_id from cb_sub_store order by sub_id"));
        assertEquals(Collections.singletonList("84910000001|Your spending limit is now 5M.|4|3"),
                query(url, "select isdn, content, command_id, retries from cb_mt_queue"));
        // Every MO lands in history, but command 4 is recorded only for the one that was handled.
        assertEquals(Arrays.asList("84910000001|4", "84910000002|null", "84910000003|null"),
                query(url, "select isdn, command_id from cb_mo_history order by isdn"));
    }

    @Test
    public void stopsWhenItsSetupQueryFails() throws Exception {
        String url = createDatabase();
        execute(url, "drop table cb_limit_profile");
        MeldevelManager program = startProgram(url, Arrays.asList("Handle5mSms"));
        try {
            // The test passes once no live thread is a Handle5mSms; the thread must end by itself
            // within waitFor's 30 seconds.
            waitFor("the thread to stop", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Handle5mSms));
        } finally {
            program.stop();
        }
    }
}
