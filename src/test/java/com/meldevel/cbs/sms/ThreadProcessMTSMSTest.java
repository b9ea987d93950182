/*
 * Runs only the ThreadProcessMTSMS thread on queued replies and inspects the submits it leaves in
 * the shared QueueSubmit queue under service SMS and SMSC SMSC_ID1, read back from the program
 * after it stops. The tests cover plain text, text over 160 characters split into two parts,
 * UTF-16 text, a row with no retries left, and the order rows are taken in.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meldevel.cbs.util.MeldevelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.smpp.pdu.SubmitSM;

public class ThreadProcessMTSMSTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void queuesPendingRepliesAsSubmitsAndMarksTheirRows() throws Exception {
        String url = createDatabase();
        // 300 plain digits, long enough to need two parts.
        String longText = "0123456789".repeat(30);
        String unicodeText = "Xin chào Việt Nam";
        for (String text : new String[]{"Hello", longText, unicodeText}) {
            insertMt(url, text, 3);
        }
        // A row with 0 retries: it keeps status 0 and yields no submit.
        insertMt(url, "no retries left", 0);
        MeldevelManager program = startProgram(url, Arrays.asList("ThreadProcessMTSMS"), "SequencePath = " + temp.getRoot());
        try {
            // Three rows at status 1 means every row with retries left was taken.
            waitFor("the rows to be taken", () -> query(url, "select 1 from cb_mt_queue where status = ?", 1).size() == 3);
        } finally {
            program.stop();
        }
        assertEquals(Arrays.asList("1|1", "2|1", "3|1", "4|0"), query(url, "select id, status from cb_mt_queue order by id"));

        MessageQueueEx queue = (MessageQueueEx) program.getCommonVariable("QueueSubmit");
        List<SubmitSM> submits = new ArrayList<>();
        // Drains the queue until detach returns null; each entry is a SubmitMessage wrapping one
        // SubmitSM.
        for (Object message; (message = queue.detach("SMS", "SMSC_ID1")) != null; ) {
            submits.add(((SubmitMessage) message).getSubmitSM());
        }
        // Four submits from three rows: one for Hello, two for the long text and one for the
        // Vietnamese text.
        assertEquals(4, submits.size());
        for (SubmitSM submit : submits) {
            assertEquals("84912345678", submit.getDestAddr().getAddress());
            assertEquals("CBS", submit.getSourceAddr().getAddress());
        }

        assertEquals("Hello", submits.get(0).getShortMessage());
        // Short plain text goes as one part with esm_class and data coding 0.
        assertEquals(0, submits.get(0).getEsmClass());
        assertEquals(0, submits.get(0).getDataCoding());

        byte[] first = submits.get(1).getShortMessageData().getBuffer();
        byte[] second = submits.get(2).getShortMessageData().getBuffer();
        // esm_class 0x40 marks that the data begins with a user data header.
        assertEquals(0x40, submits.get(1).getEsmClass());
        // Both parts begin with the same six-byte header: byte 3 is a reference taken from the
        // first part, so both must share it, followed by the count 2 and the part number 1 or 2.
        assertArrayEquals(new byte[]{5, 0, 3, first[3], 2, 1}, Arrays.copyOf(first, 6));
        assertArrayEquals(new byte[]{5, 0, 3, first[3], 2, 2}, Arrays.copyOf(second, 6));
        // Stripping both headers and joining the parts must give back the whole text.
        assertEquals(longText, new String(first, 6, first.length - 6, "ASCII") + new String(second, 6, second.length - 6, "ASCII"));

        // Data coding 8 with UTF-16BE content for text outside the GSM basic alphabet.
        assertEquals(8, submits.get(3).getDataCoding());
        assertEquals(unicodeText, submits.get(3).getShortMessage("UTF-16BE"));
    }

    @Test
    public void takesTheOldestRowsFirstAndSplitsPlainTextOver160Characters() throws Exception {
        String url = createDatabase();
        // 200 plain characters, over the 160 of one part.
        String plainText = "abcdefghij".repeat(20);
        insertMt(url, "Newer", 3);
        insertMt(url, plainText, 3);
        // Moving sent_time back a day makes this the older row although it was inserted second.
        execute(url, "update cb_mt_queue set sent_time = sysdate - 1 where content = ?", plainText);
        MeldevelManager program = startProgram(url, Arrays.asList("ThreadProcessMTSMS"),
                "SequencePath = " + temp.getRoot(), "ProcessAmount = 1");
        try {
            waitFor("the rows to be taken", () -> query(url, "select 1 from cb_mt_queue where status = ?", 1).size() == 2);
        } finally {
            program.stop();
        }

        MessageQueueEx queue = (MessageQueueEx) program.getCommonVariable("QueueSubmit");
        List<SubmitSM> submits = new ArrayList<>();
        for (Object message; (message = queue.detach("SMS", "SMSC_ID1")) != null; ) {
            submits.add(((SubmitMessage) message).getSubmitSM());
        }
        // The two parts of the older row come first, then Newer, so rows are taken oldest first.
        assertEquals(3, submits.size());
        byte[] first = submits.get(0).getShortMessageData().getBuffer();
        byte[] second = submits.get(1).getShortMessageData().getBuffer();
        assertEquals(0x40, submits.get(0).getEsmClass());
        assertArrayEquals(new byte[]{5, 0, 3, first[3], 2, 1}, Arrays.copyOf(first, 6));
        assertArrayEquals(new byte[]{5, 0, 3, first[3], 2, 2}, Arrays.copyOf(second, 6));
        assertEquals(plainText, new String(first, 6, first.length - 6, "ASCII") + new String(second, 6, second.length - 6, "ASCII"));
        assertEquals("Newer", submits.get(2).getShortMessage());
    }
}
