/*
 * Tests MoGateway against a CBS HTTP stub that each test starts in its own ThreadManager and stops
 * afterwards. The first test drains two queued MOs through the gateway thread, checks how each is
 * filed in history and reads the XML request it logged; the second configures a gateway by hand
 * and calls submitMOMbf directly.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevel.cbs.module.cbsrest.domain.RestResponse;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import telrofen.thread.ThreadManager;

public class MoGatewayTest {

    /**
     * Holds the stub's thread so stopCbs can stop it after each test; startCbsStub returns the URL
     * the gateway is pointed at.
     */
    private final ThreadManager cbs = new ThreadManager(null);
    private String cbsUrl;

    @Before
    public void startCbs() throws Exception {
        cbsUrl = startCbsStub(cbs);
    }

    @After
    public void stopCbs() throws Exception {
        cbs.stopAll();
    }

    @Test
    public void forwardsEachMoToTheCbsAndRecordsItsCodeInHistory() throws Exception {
        String url = createDatabase();
        insertMo(url, "84912345678", "CBS hello", "CBS");
        // An MO with a null isdn, to show it is still forwarded and filed, with status 2 instead
        // of 1.
        insertMo(url, null, "CBS hello", "CBS");
        // Read before the run because each history row's request_id must equal its MO's queue id.
        List<String> ids = query(url, "select id from cb_mo_queue order by id");
        String log = captureLog(() -> runUntilMoQueueEmpty(url, "MoGateway", "CBS Url = " + cbsUrl));
        assertEquals(Arrays.asList("84912345678|CBS hello|1|" + ids.get(0), "null|CBS hello|2|" + ids.get(1)),
                query(url, "select isdn, content, status, request_id from cb_mo_history order by request_id"));
        // Picks the logged POST for the first MO; if none was logged, the empty string makes every
        // contains check below fail with the request shown.
        String request = log.lines()
                .filter(line -> line.contains(" CBS - Request POST ") && line.contains("84912345678"))
                .findFirst().orElse("");
        for (String part : new String[]{"<name>submit_mo</name>", "<attribute name=\"content\">CBS hello</attribute>",
                "<attribute name=\"isdn\">84912345678</attribute>",
                "<attribute name=\"client_request_id\">" + ids.get(0) + "</attribute>",
                "<attribute name=\"channel_type\">API</attribute>", "<attribute name=\"short_code\">9191</attribute>"}) {
            assertTrue(part + " in " + request, request.contains(part));
        }
    }

    @Test
    public void submitMoMbfReturnsTheCbsResponse() throws Exception {
        MoGateway gateway = new MoGateway();
        // Every parameter is set before fillParameter, which reads them into the gateway; CBS Url
        // points it at the stub.
        String[][] parameters = {{"DelayTime", "5"}, {"DatabaseUrl", "jdbc:h2:mem:unused"}, {"ThreadName", "MoGateway"},
                {"Process amount", "100"}, {"Store code", "CBS"}, {"Channel type", "API"},
                {"Process SMS Command Code", "CBS"}, {"Interval(ms)", "1000"}, {"Interval Sync Config(s)", "60"},
                {"CBS Url", cbsUrl}, {"Source", "SMS"}};
        for (String[] parameter : parameters) {
            gateway.setParameter(parameter[0], parameter[1]);
        }
        gateway.fillParameter();
        // A null first argument makes the stub answer code 1 with "Unknown command: null", which
        // comes back unchanged in the RestResponse.
        RestResponse response = gateway.submitMOMbf(null, "84912345678", "CBS hello", "42");
        assertEquals(1, response.getCode());
        assertEquals("Unknown command: null", response.getDescription());
    }
}
