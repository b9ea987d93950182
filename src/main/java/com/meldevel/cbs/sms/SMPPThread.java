/*
 * Wraps each session of a managed thread in an SMPP connection. fillParameter reads the SMSC
 * address, credentials and modes, beforeSession opens a new TCP connection and binds, and
 * afterSession unbinds the session that beforeSession bound. Subclasses work on mSession between
 * those two calls, calling enquireLink to keep the link alive and, on an asynchronous session,
 * taking the SMSC's requests from mPduListener. nextEnquireLink is the deadline that both
 * beforeSession and enquireLink move forward.
 */
package com.meldevel.cbs.sms;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;

import telrofen.thread.DBManageableThread;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;
import telrofen.util.StringUtil;

/**
 * An SMPP session to the SMSC for each session of the thread: it connects and binds in the
 * thread's bind mode before the session, and unbinds after it.
 */
public abstract class SMPPThread extends DBManageableThread {

    protected Session mSession = null;
    /**
     * Set from sync-mode in fillParameter; when true, beforeSession binds with a PduListener.
     */
    protected boolean mbAsynchronous = false;
    protected PduListener mPduListener = null;
    /**
     * "t" transmitter, "r" receiver, "tr" transceiver.
     */
    protected String mstrBindMode = "tr";
    /**
     * Seconds between two enquire_link requests.
     */
    protected long enquireInterval;
    /**
     * Time, in milliseconds, at which the next enquire_link is due.
     */
    protected long nextEnquireLink;

    private String host;
    private int port;
    private String systemId;
    private String password;
    private String systemType;
    /**
     * Set only once a bind has succeeded, so afterSession never unbinds a session that failed to
     * bind.
     */
    private Session boundSession = null;

    @Override
    public Vector<ThreadParameter> getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<>();
        vtReturn.add(createParameter("host", "", 2, "100", "Address of the SMSC"));
        vtReturn.add(createParameter("port", "", 1, "65535", "Port of the SMSC"));
        vtReturn.add(createParameter("system-id", "", 2, "15", "System id to bind with"));
        vtReturn.add(createParameter("password", "", 2, "8", "Password to bind with"));
        vtReturn.add(createParameter("system-type", "", 2, "12", "System type to bind with, may be empty"));
        vtReturn.add(createParameter("bind-mode", "", 4, new Vector<>(Arrays.asList("t", "r", "tr")), "Transmitter, receiver or transceiver"));
        vtReturn.add(createParameter("sync-mode", "", 4, new Vector<>(Arrays.asList("sync", "async")), "Synchronous or asynchronous session"));
        vtReturn.add(createParameter("enquire-link", "", 1, "9999", "Seconds between two enquire_link requests"));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    /**
     * The addr-ton, addr-npi and address-range parameters of an address group.
     */
    public Vector<ThreadParameter> getAddressParameterDefinition(String strName) {
        Vector<ThreadParameter> vtReturn = new Vector<>();
        vtReturn.add(createParameter(strName + ".addr-ton", "", 1, "255", "Type of number"));
        vtReturn.add(createParameter(strName + ".addr-npi", "", 1, "255", "Numbering plan indicator"));
        vtReturn.add(createParameter(strName + ".address-range", "", 2, "20", "Address"));
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        // The superclass reads its parameters first. The load calls then read the required
        // parameters, while system-type, bind-mode and sync-mode fall back to defaults when
        // absent.
        super.fillParameter();
        host = loadString("host");
        port = loadUnsignedInteger("port");
        systemId = loadString("system-id");
        password = loadString("password");
        systemType = StringUtil.nvl(getParameter("system-type"), "");
        mstrBindMode = StringUtil.nvl(getParameter("bind-mode"), "tr");
        // Any value other than exactly "async", an absent value included, gives a synchronous
        // session.
        mbAsynchronous = "async".equals(getParameter("sync-mode"));
        enquireInterval = loadUnsignedLong("enquire-link");
    }

    @Override
    protected void beforeSession() throws Exception {
        super.beforeSession();
        BindRequest request;
        // Any bind-mode other than "t" or "r" falls through to a transceiver bind, so an
        // unexpected value still binds.
        if ("t".equals(mstrBindMode)) {
            request = new BindTransmitter();
        } else if ("r".equals(mstrBindMode)) {
            request = new BindReceiver();
        } else {
            request = new BindTransciever();
        }
        request.setSystemId(systemId);
        request.setPassword(password);
        request.setSystemType(systemType);
        // 0x34 is the SMPP 3.4 interface version.
        request.setInterfaceVersion((byte) 0x34);

        // A fresh connection is opened for every session, so nothing carries over from the
        // previous session.
        mSession = new Session(new TCPIPConnection(host, port));
        if (mbAsynchronous) {
            mPduListener = new PduListener();
            mSession.bind(request, mPduListener);
        } else {
            mSession.bind(request);
        }
        // A bind that returns without being bound stops the session here, before boundSession is
        // set.
        if (!mSession.isBound()) {
            throw new AppException("MELDEVEL-00011", getName() + ".beforeSession", "bind to " + host + ":" + port + " refused");
        }
        boundSession = mSession;
        logMonitor("Bound to " + host + ":" + port + " as " + systemId + " in mode " + mstrBindMode);
        // With enquire-link set to 30, the first enquire_link is due 30000 ms after the bind.
        nextEnquireLink = System.currentTimeMillis() + enquireInterval * 1000;
    }

    /**
     * Unbinds the session bound in beforeSession, even when a subclass has dropped mSession.
     */
    @Override
    protected void afterSession() throws Exception {
        // Both fields are cleared before the unbind, so a second afterSession call finds nothing
        // and skips the unbind.
        Session session = boundSession;
        boundSession = null;
        mSession = null;
        try {
            if (session != null && session.isBound()) {
                session.unbind();
            }
        } catch (Exception e) {
            // When the unbind fails, the receiver is stopped and the connection closed directly,
            // without going through the protocol.
            logMonitor("Unbind failed: " + e);
            session.getReceiver().stop();
            session.getConnection().close();
        } finally {
            // The superclass's afterSession runs whether the unbind worked or not.
            super.afterSession();
        }
    }

    public void enquireLink() throws Exception {
        // Serialises with any other code that locks the same session object. mSession must be set,
        // since locking on null throws NullPointerException, so this works only between
        // beforeSession and afterSession.
        synchronized (mSession) {
            mSession.enquireLink();
        }
        // The deadline moves only after a successful enquire_link; if the call throws,
        // nextEnquireLink keeps its old value.
        nextEnquireLink = System.currentTimeMillis() + enquireInterval * 1000;
    }

    /**
     * Keeps the requests that the SMSC sends on an asynchronous session; responses need no
     * answer and are left.
     */
    public static class PduListener implements ServerPDUEventListener {

        /**
         * The queue is unbounded, so a request is kept even when nothing takes it.
         */
        private final BlockingQueue<ServerPDUEvent> requests = new LinkedBlockingQueue<>();

        @Override
        public void handleEvent(ServerPDUEvent event) {
            if (event.getPDU().isRequest()) {
                requests.add(event);
            }
        }

        /**
         * The next request, or null when none arrives within the timeout in milliseconds.
         */
        public ServerPDUEvent getRequestEvent(long timeout) throws InterruptedException {
            return requests.poll(timeout, TimeUnit.MILLISECONDS);
        }
    }
}
