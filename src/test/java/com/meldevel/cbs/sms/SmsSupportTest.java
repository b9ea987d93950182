/*
 * Covers three helpers on their own: SequenceManager counters kept in files of a settable folder,
 * the MessageQueueEx queue keyed by service and SMSC, and the Gsm0338 basic-alphabet check.
 */
package com.meldevel.cbs.sms;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmsSupportTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sequencesGoOnFromTheirFileAfterARestart() throws Exception {
        String folder = temp.newFolder("seq").getPath();
        try {
            SequenceManager.setSequencePath(folder);
            // Each name has its own counter starting at 1, MT and MO here.
            assertEquals(1, SequenceManager.getSequence("MT"));
            assertEquals(2, SequenceManager.getSequence("MT"));
            assertEquals(1, SequenceManager.getSequence("MO"));
            // Pointing at the same folder again acts as a restart: MT goes on at 3 from its file.
            SequenceManager.setSequencePath(folder);
            assertEquals(3, SequenceManager.getSequence("MT"));
            // A folder without a file for MT starts it again at 1.
            SequenceManager.setSequencePath(temp.getRoot().getPath() + "/other");
            assertEquals(1, SequenceManager.getSequence("MT"));
        } finally {
            // The sequence path is static, so it is reset here whatever happens above.
            SequenceManager.setSequencePath("");
        }
    }

    @Test
    public void queuesAreFirstInFirstOutPerServiceAndSmsc() {
        MessageQueueEx queue = new MessageQueueEx();
        // Keys are the pair of service and SMSC id; "a" and "b" share CBS/1, "c" is alone under
        // CBS/2.
        queue.attach("CBS", "1", "a");
        queue.attach("CBS", "2", "c");
        queue.attach("CBS", "1", "b");
        assertEquals(2, queue.size("CBS", "1"));
        assertEquals(1, queue.size("CBS", "2"));
        assertEquals(0, queue.size("OTHER", "1"));
        assertEquals("a", queue.detach("CBS", "1"));
        assertEquals("b", queue.detach("CBS", "1"));
        // An emptied key and a key never attached both give null rather than throwing.
        assertNull(queue.detach("CBS", "1"));
        assertNull(queue.detach("OTHER", "1"));
        assertEquals("c", queue.detach("CBS", "2"));
        assertEquals(0, queue.size("CBS", "2"));
    }

    @Test
    public void onlyTheBasicGsmAlphabetIsBasicEncodeable() {
        assertTrue(Gsm0338.isBasicEncodeable("Hello @ 5M!"));
        assertFalse(Gsm0338.isBasicEncodeable("Xin chào ệ"));
        // "{" is outside the basic set, since GSM 03.38 reaches it only through the escape of its
        // extension table.
        assertFalse(Gsm0338.isBasicEncodeable("a{b"));
    }
}
