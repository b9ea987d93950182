/*
 * Binds the SMSReceiver thread to an in-JVM SMSC simulator, in sync and in async mode, delivers
 * three short messages and checks which are stored in the MO queue. All three must be answered
 * with a deliver_sm_resp before the program is stopped and the queue is read.
 */
package com.meldevel.cbs.sms;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.meldevel.cbs.util.MeldevelManager;

import java.util.Arrays;

import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DeliverSMResp;

public class SMSReceiverTest {

    @Test
    public void storesEachDeliveredSmsWithItsCommandAndAnswersIt() throws Exception {
        receiveIn("sync");
    }

    @Test
    public void receivesThroughTheListenerOfAnAsynchronousSession() throws Exception {
        receiveIn("async");
    }

    private static void receiveIn(String mode) throws Exception {
        String url = createDatabase();
        int port = freePort();
        Smsc smsc = new Smsc(port);
        // The receiver is pointed at the simulator's free port; sync-mode picks the session mode
        // each test covers.
        MeldevelManager program = startProgram(url, Arrays.asList("SMSReceiver"), "port = " + port, "sync-mode = " + mode);
        try {
            waitFor("the receiver to bind", () -> smsc.isBound("cbsrx"));
            smsc.send("cbsrx", deliverSm("0912345678", "5m"));
            smsc.send("cbsrx", deliverSm("0912345678", "hello"));
            // An empty source address: it is answered but not stored, so the queue holds two rows.
            smsc.send("cbsrx", deliverSm("", "HELP"));
            waitFor("three deliver_sm_resp", () -> smsc.received.stream().filter(p -> p instanceof DeliverSMResp).count() == 3);
        } finally {
            program.stop();
            smsc.stop();
        }
        // The sender 0912345678 is stored as 84912345678; "5m" maps to command code 5M and text
        // with no known command to SYNTAX_ERROR.
        assertEquals(Arrays.asList("84912345678|5m|9191|CBS|5M", "84912345678|hello|9191|CBS|SYNTAX_ERROR"),
                query(url, "select isdn, content, address, store_code, cmd_code from cb_mo_queue order by id"));
    }

    private static DeliverSM deliverSm(String source, String text) throws Exception {
        DeliverSM deliverSM = new DeliverSM();
        deliverSM.setSourceAddr(source);
        // Every message is addressed to 9191, which the stored rows keep as their address.
        deliverSM.setDestAddr("9191");
        deliverSM.setShortMessage(text);
        return deliverSM;
    }
}
