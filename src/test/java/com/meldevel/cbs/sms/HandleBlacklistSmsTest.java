/*
 * Sends CHAN from a new number and from one already blacklisted, then checks the list, the replies
 * and the history.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HandleBlacklistSmsTest {

    @Test
    public void addsANewIsdnAndCountsOneAlreadyListedAsASuccess() throws Exception {
        String url = createDatabase();
        execute(url, "insert into cb_item_isdn (isdn, reason, list_id, store_id) values (?, ?, ?, ?)", "84910000002", "old", 1, 1);
        insertMo(url, "84910000001", "CHAN", "CHAN");
        insertMo(url, "84910000002", "CHAN", "CHAN");
        runUntilMoQueueEmpty(url, "HandleBlacklistSms");
        // There must be exactly two rows: the new number is added with reason Asked by SMS, and
        // the listed one keeps its old reason without a duplicate.
        assertEquals(Arrays.asList("84910000001|1|1|Asked by SMS", "84910000002|1|1|old"),
                query(url, "select isdn, list_id, store_id, reason from cb_item_isdn order by isdn"));
        assertEquals(Arrays.asList("84910000001|You will get no more SMS from this service.|15|3",
                        "84910000002|You will get no more SMS from this service.|15|3"),
                query(url, "select isdn, content, command_id, retries from cb_mt_queue order by isdn"));
        // Status 1 for both shows that the already listed number is counted as a success.
        assertEquals(Arrays.asList("84910000001|14|1", "84910000002|14|1"),
                query(url, "select isdn, command_id, status from cb_mo_history order by isdn"));
    }
}
