/*
 * Sends an "HM" MO from four subscribers in different states through the
 * HandleLimitationProfileSms thread and checks the profile each store row ends with, the reply
 * each gets and how each MO is filed in history. Only subscriber 4, postpaid with no profile yet,
 * is changed.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HandleLimitationProfileSmsTest {

    @Test
    public void setsThe10mProfileOfPostpaidOfTheStoreAndAnswersEveryOtherCase() throws Exception {
        String url = createDatabase();
        execute(url, "insert into cb_subscriber (id, isdn, sub_type, status) values (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
                1, "84910000001", "POSTPAID", 1, 2, "84910000002", "PREPAID", 1, 3, "84910000003", "POSTPAID", 1, 4, "84910000004", "POSTPAID", 1);
        // Subscriber 1 has no store row, subscriber 2 is prepaid, subscriber 3 already holds
        // profile 2 and subscriber 4 holds none.
        execute(url, "insert into cb_sub_store (sub_id, store_id, limit_profile_id) values (?, ?, ?), (?, ?, ?), (?, ?, ?)", 2, 1, null, 3, 1, 2, 4, 1, null);
        for (int i = 1; i <= 4; i++) {
            insertMo(url, "8491000000" + i, "HM", "HM");
        }
        runUntilMoQueueEmpty(url, "HandleLimitationProfileSms");
        assertEquals(Arrays.asList("2|null", "3|2", "4|2"), query(url, "select sub_id, limit_profile_id from cb_sub_store order by sub_id"));
        assertEquals(Arrays.asList("84910000002|The 10M limit is for postpaid subscribers.|13|3",
                        "84910000003|Your spending limit is 10M already.|11|3",
                        "84910000004|Your spending limit is now 10M.|10|3"),
                query(url, "select isdn, content, command_id, retries from cb_mt_queue order by isdn"));
        // Every MO is filed with command 9; subscriber 4, the only one changed, gets status 1 and
        // the rest status 2, while subscriber 1, having no store row, gets no reply at all.
        assertEquals(Arrays.asList("84910000001|9|2", "84910000002|9|2", "84910000003|9|2", "84910000004|9|1"),
                query(url, "select isdn, command_id, status from cb_mo_history order by isdn"));
    }
}
