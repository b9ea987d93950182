/*
 * Starts only the ProcessHelp thread with one HELP MO and one 5M MO queued, waits for the HELP MO
 * to leave the queue and checks the reply and history rows it left.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.meldevel.cbs.util.MeldevelManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ProcessSmsByCodeTest {

    @Test
    public void repliesWithTheCommandTextAndMovesTheMoToHistory() throws Exception {
        String url = createDatabase();
        insertMo(url, "84912345678", "HELP", "HELP");
        insertMo(url, "84912345679", "5M", "5M");
        MeldevelManager program = startProgram(url, Arrays.asList("ProcessHelp"));
        try {
            waitFor("the HELP MO to leave the queue", () -> query(url, "select 1 from cb_mo_queue where cmd_code = ?", "HELP").isEmpty());
        } finally {
            program.stop();
        }
        // The expected reply is read from cb_sms_command, so the test follows whatever text the
        // HELP command holds.
        String helpText = query(url, "select cmd_msg_content from cb_sms_command where cmd_code = ?", "HELP").get(0);
        // One reply row with 3 retries, channel SMS, command 1 and status 0; the 5M MO produces
        // none.
        assertEquals(Collections.singletonList("84912345678|" + helpText + "|3|SMS|1|0"),
                query(url, "select isdn, content, retries, channel_type, command_id, status from cb_mt_queue"));
        assertEquals(Collections.singletonList("84912345678|CBS|HELP|1|9191"),
                query(url, "select isdn, store_code, content, command_id, source from cb_mo_history"));
        // The 5M MO stays queued because ProcessHelp takes only its own command code.
        assertEquals("the 5M MO is another thread's", Collections.singletonList("5M"), query(url, "select cmd_code from cb_mo_queue"));
    }
}
