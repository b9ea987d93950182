/*
 * An SMPP server for tests, built on OpenSMPP's simulator with its users file, that records every
 * PDU its clients send and every response it sends them. Each client session gets a
 * SimulatorPDUProcessor joined to one group, which send, isBound and stop walk to find the
 * sessions. The lists are written by simulator threads while test threads read them.
 */
package com.meldevel.cbs.sms;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.smpp.pdu.PDU;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Table;

/**
 * The OpenSMPP simulator's listener, with the users of stubs/smsc, in the test's JVM: records the
 * PDUs that the clients send it and the responses it sends them.
 */
class Smsc {

    /**
     * Requests and responses from clients in arrival order; copy-on-write because simulator
     * threads add while tests stream it.
     */
    final List<PDU> received = new CopyOnWriteArrayList<>();
    /**
     * Responses this side sent, added only after super.serverResponse has sent them.
     */
    final List<Response> answered = new CopyOnWriteArrayList<>();
    private final PDUProcessorGroup processors = new PDUProcessorGroup();
    private final SMSCListenerImpl listener;

    Smsc(int port) throws Exception {
        // The path is relative, so tests must run from the project root.
        Table users = new Table("stubs/smsc/etc/users.txt");
        ShortMessageStore store = new ShortMessageStore();
        listener = new SMSCListenerImpl(port, true);
        listener.setAcceptTimeout(500);
        listener.setPDUProcessorFactory(session -> {
            // Each session's processor records traffic around the simulator's own handling.
            SimulatorPDUProcessor processor = new SimulatorPDUProcessor(session, store, users) {
                @Override
                public void clientRequest(Request request) {
                    received.add(request);
                    super.clientRequest(request);
                }

                @Override
                public void clientResponse(Response response) {
                    // Client responses are only recorded, not passed on to the simulator.
                    received.add(response);
                }

                @Override
                public void serverResponse(Response response) throws IOException, PDUException {
                    super.serverResponse(response);
                    answered.add(response);
                }
            };
            // Joining the group is what lets bound find this processor.
            processor.setGroup(processors);
            return processor;
        });
        listener.start();
    }

    /**
     * Sends the request to the bound client of that system id.
     */
    void send(String systemId, Request request) throws Exception {
        bound(systemId).serverRequest(request);
    }

    boolean isBound(String systemId) {
        return bound(systemId) != null;
    }

    /**
     * Returns the first active processor whose bound system id matches, or null, so isBound turns
     * true only once a client has bound.
     */
    private SimulatorPDUProcessor bound(String systemId) {
        for (int i = 0; i < processors.count(); i++) {
            SimulatorPDUProcessor processor = (SimulatorPDUProcessor) processors.get(i);
            if (systemId.equals(processor.getSystemId()) && processor.isActive()) {
                return processor;
            }
        }
        return null;
    }

    void stop() throws Exception {
        // Each client session is stopped first, then the listener that accepts new ones.
        for (int i = 0; i < processors.count(); i++) {
            ((SimulatorPDUProcessor) processors.get(i)).getSession().stop();
        }
        listener.stop();
    }
}
