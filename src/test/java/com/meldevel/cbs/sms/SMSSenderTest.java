/*
 * Runs ThreadProcessMTSMS, which turns cb_mt_queue rows into submits, with SMSSender, which sends
 * them over SMPP to an in-JVM SMSC simulator. The test sends one reply, breaks the sender's
 * connection, then sends a second reply and checks that it still reaches the SMSC and history
 * after spending one retry. Sequence files go to a temporary folder.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.meldevel.cbs.util.MeldevelManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.SubmitSM;

public class SMSSenderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void submitsEachReplyAndRetriesOneWhoseSubmitFailed() throws Exception {
        String url = createDatabase();
        int port = freePort();
        Smsc smsc = new Smsc(port);
        MeldevelManager program = startProgram(url, Arrays.asList("ThreadProcessMTSMS", "SMSSender"),
                "port = " + port, "SequencePath = " + temp.getRoot(), "DelayTime = 1");
        try {
            // Queues a reply with 3 retries; the sender must move it to cb_mt_history once sent.
            insertMt(url, "Hello", 3);
            waitFor("Hello in the history", () -> !query(url, "select 1 from cb_mt_history").isEmpty());
            // Source 9191 and destination 84912345678 as the SMSC sees them; history below keeps
            // the number as 0912345678.
            assertEquals(Collections.singletonList("9191|84912345678|Hello"), submitted(smsc));

            // The sender's enquire_link after a submit is answered; then its connection is lost
            waitFor("the enquire_link_resp", () -> smsc.answered.stream().anyMatch(r -> r instanceof EnquireLinkResp));
            Thread.sleep(500);
            // Finds the running sender among all live threads to reach its SMPP session; mSession
            // is read directly from the same package.
            SMSSender sender = (SMSSender) Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t instanceof SMSSender).findFirst().get();
            // Closing the connection under the session makes the next submit fail, which is the
            // case under test.
            sender.mSession.getConnection().close();
            insertMt(url, "Again", 3);
            waitFor("Again in the history", () -> query(url, "select 1 from cb_mt_history").size() == 2);
        } finally {
            program.stop();
            smsc.stop();
        }
        // Exactly two submits reached the SMSC, so the failed attempt never arrived and Again was
        // sent once after the session came back.
        assertEquals(Arrays.asList("9191|84912345678|Hello", "9191|84912345678|Again"), submitted(smsc));
        // Hello kept its 3 retries while Again ended with 2.
        assertEquals("the failed submit spent a retry", Arrays.asList("1|0912345678|Hello|3", "2|0912345678|Again|2"),
                query(url, "select queue_id, isdn, content, retried from cb_mt_history order by queue_id"));
        // Every sent row has left the queue.
        assertEquals(Collections.emptyList(), query(url, "select id from cb_mt_queue"));
    }

    private static List<String> submitted(Smsc smsc) {
        return smsc.received.stream().filter(p -> p instanceof SubmitSM).map(p -> (SubmitSM) p)
                .map(s -> s.getSourceAddr().getAddress() + "|" + s.getDestAddr().getAddress() + "|" + s.getShortMessage())
                .collect(Collectors.toList());
    }
}
