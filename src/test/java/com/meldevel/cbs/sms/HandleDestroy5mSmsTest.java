/*
 * Runs the HandleDestroy5mSms thread against a fresh database seeded with subscribers, store rows
 * and "HUY 5M" MOs, and checks that only a store row holding limit profile 1 loses its profile.
 * Each test drains the MO queue through runUntilMoQueueEmpty, then reads the store, MT queue and
 * MO history tables back as pipe-joined rows. The last test shows that the thread ends by itself
 * when a table its setup needs is missing.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.meldevel.cbs.util.MeldevelManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HandleDestroy5mSmsTest {

    @Test
    public void clearsTheProfileOfPostpaidOn5mOnly() throws Exception {
        String url = createDatabase();
        // Both subscribers are postpaid with status 1; they differ only in the profile of their
        // store row, 1 for subscriber 1 and 2 for subscriber 2.
        execute(url, "insert into cb_subscriber (id, isdn, sub_type, status) values (?, ?, ?, ?), (?, ?, ?, ?)",
                1, "84910000001", "POSTPAID", 1, 2, "84910000002", "POSTPAID", 1);
        execute(url, "insert into cb_sub_store (sub_id, store_id, limit_profile_id) values (?, ?, ?), (?, ?, ?)", 1, 1, 1, 2, 1, 2);
        insertMo(url, "84910000001", "HUY 5M", "HUY5M");
        insertMo(url, "84910000002", "HUY 5M", "HUY5M");
        runUntilMoQueueEmpty(url, "HandleDestroy5mSms");
        // Subscriber 1's profile becomes null while subscriber 2 keeps profile 2, and only
        // subscriber 1 gets a reply, queued with command 7 and 3 retries; history leaves
        // command_id null for the MO that changed nothing.
        assertEquals(Arrays.asList("1|null", "2|2"), query(url, "select sub_id, limit_profile_id from cb_sub_store order by sub_id"));
        assertEquals(Collections.singletonList("84910000001|Your 5M spending limit has ended.|7|3"),
                query(url, "select isdn, content, command_id, retries from cb_mt_queue"));
        assertEquals(Arrays.asList("84910000001|7", "84910000002|null"),
                query(url, "select isdn, command_id from cb_mo_history order by isdn"));
    }

    @Test
    public void clearsOnlyTheStoreRowThatHolds5m() throws Exception {
        String url = createDatabase();
        execute(url, "insert into cb_subscriber (id, isdn, sub_type, status) values (?, ?, ?, ?)", 1, "84910000001", "POSTPAID", 1);
        // One subscriber with two stores: store 1 holds profile 2 and store 2 holds profile 1, so
        // only store 2's row should be cleared.
        execute(url, "insert into cb_sub_store (sub_id, store_id, limit_profile_id) values (?, ?, ?), (?, ?, ?)", 1, 1, 2, 1, 2, 1);
        insertMo(url, "84910000001", "HUY 5M", "HUY5M");
        runUntilMoQueueEmpty(url, "HandleDestroy5mSms");
        assertEquals(Arrays.asList("1|2", "2|null"), query(url, "select store_id, limit_profile_id from cb_sub_store order by store_id"));
        assertEquals(Collections.singletonList("84910000001|7"), query(url, "select isdn, command_id from cb_mt_queue"));
    }

    @Test
    public void stopsWhenItsSetupQueryFails() throws Exception {
        String url = createDatabase();
        // Dropping cb_limit_profile makes the thread's setup query fail before any MO is read.
        execute(url, "drop table cb_limit_profile");
        MeldevelManager program = startProgram(url, Arrays.asList("HandleDestroy5mSms"));
        try {
            // Polls the live threads until none is a HandleDestroy5mSms, so the test passes only
            // once the thread has ended on its own.
            waitFor("the thread to stop", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HandleDestroy5mSms));
        } finally {
            program.stop();
        }
    }
}
