/*
 * Drives a BaseSMSThread by hand, without starting it, against a fresh database holding three
 * commands: two incoming patterns and one outgoing text.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

public class BaseSMSThreadTest {

    @Test
    public void parsesCommandsReadsTextsAndQueuesMts() throws Exception {
        String url = createDatabase();
        execute(url, "insert into dsp_sms_command (cmd_id, cmd_code, cmd_type, cmd_msg_content, cmd_regex, status) values "
                + "(?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)",
                1, "DK", "I", null, "^DK .*", 1, 2, "DK DC", "I", null, "^DK DC \\d+$", 1, 3, "DK_OK", "O", "Done", null, 1);
        BaseSMSThread thread = new BaseSMSThread() {
            @Override
            protected void processSession() {
            }
        };
        thread.setParameter("DatabaseUrl", url);
        thread.setParameter("DatabaseUser", "sa");
        // DelayTime is set because the inherited fillParameter refuses a missing value; the
        // password is left out and becomes empty.
        thread.setParameter("DelayTime", "1");
        thread.fillParameter();
        thread.beforeSession();
        try {
            assertEquals("DK DC", thread.parseCommand("849", "dk dc 5"));
            // The test expects null even though the DK pattern alone fits this text, so the text
            // must fit the pattern of the DK DC command it starts with.
            assertNull(thread.parseCommand("849", "DK DC x"));
            assertNull(thread.parseCommand("849", "HELLO"));
            assertEquals("Done", thread.getSMSContentByCode("DK_OK"));
            thread.insertMTQueue("r1", "849", "hi", "9191");
        } finally {
            thread.afterSession();
        }
        // Retries 3 and status 0 are not passed to insertMTQueue, so they come from that method or
        // from the table.
        assertEquals(Collections.singletonList("r1|849|hi|9191|3|0"),
                query(url, "select request_id, isdn, content, shortcode, retries, status from dsp_mt_queue"));
    }
}
