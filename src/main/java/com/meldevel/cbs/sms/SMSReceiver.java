/*
 * Runs a receive-only SMPP session that stores incoming short messages in the cb_mo_queue table.
 * beforeSession prepares the insert statement and loads a map from shortcode to store code;
 * insertQueue needs both. processSession then loops until the thread command becomes 2, sending an
 * enquire link when one is due and calling receive. receive takes a PDU from the asynchronous
 * listener or straight from the session, queues any DeliverSM whose source and destination
 * addresses are both non-empty, and answers every request PDU. afterSession closes the insert
 * statement.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

import org.smpp.ServerPDUEvent;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;

import telrofen.database.Database;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;
import telrofen.util.StringUtil;

public class SMSReceiver extends SMSThreadReceiver {
    /**
     * Timeout in milliseconds for each receive call; -1 is passed through unchanged.
     */
    long miReceiveTimeout = -1;
    String invalidSMSCode = "";
    private PreparedStatement pstmInsertQueue = null;
    /**
     * Maps a store's shortcode attribute value to its store code, so a message's called address
     * can be turned into a store code.
     */
    HashMap<String, String> hmStoreCode = null;

    @Override
    public Vector<ThreadParameter> getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector();
        // Given in seconds and converted to milliseconds in fillParameter.
        vtReturn.add(createParameter("receive-timeout", "", 1, "999", ""));
        vtReturn.add(createParameter("Syntax error sms cmd", "", 2, "", ""));
        vtReturn.addAll(super.getParameterDefinition());
        // The bind mode is forced in fillParameter, so it is not offered as a parameter.
        removeParameterDefinition(vtReturn, "bind-mode");
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        super.fillParameter();
        int rcvTimeout = loadUnsignedInteger("receive-timeout");
        invalidSMSCode = loadString("Syntax error sms cmd");

        // -1 is kept as it is; any other value is scaled from seconds, so 30 becomes 30000.
        if (rcvTimeout == -1) {
            miReceiveTimeout = -1;
        } else {
            miReceiveTimeout = rcvTimeout * 1000;
        }
        // Set after super.fillParameter so the receiver bind mode overrides whatever the base
        // class loaded.
        mstrBindMode = "r";
    }

    @Override
    public void beforeSession() throws Exception {
        super.beforeSession();
        // cmd_code is the first cb_sms_command row of type 'I' whose cmd_regex matches the content
        // case-insensitively; when no row matches, nvl falls back to the configured syntax-error
        // code.
        String strSQL = "INSERT INTO cb_mo_queue(id,isdn,content,receive_time,address,store_code,cmd_code) VALUES(?,?,?,sysdate,?,?,nvl((select cmd_code from cb_sms_command where  cmd_type='I' and REGEXP_LIKE(?,cmd_regex,'i') and rownum <= 1),?))";
        pstmInsertQueue = mcnMain.prepareStatement(strSQL);

        strSQL = "select nvl(a.value,'') value,nvl(b.store_code,'') store_code from cb_store_attr a, cb_store b where a.store_id = b.id and a.name=?";
        PreparedStatement pstmGetShortCode = null;
        ResultSet rs = null;
        hmStoreCode = new HashMap<String, String>();
        try {
            pstmGetShortCode = mcnMain.prepareStatement(strSQL);
            pstmGetShortCode.setString(1, "shortcode");
            rs = pstmGetShortCode.executeQuery();
            // If two stores share a shortcode value, the row read last wins.
            while (rs.next()) {
                hmStoreCode.put(rs.getString("value"), rs.getString("store_code"));
            }
        } catch (Exception e) {
            logMonitor("Cant get map store code");
            return;
        } finally {
            Database.closeObject(rs);
            Database.closeObject(pstmGetShortCode);
        }
    }

    public void processSession() throws Exception {
        // Because each successful receive pushes this deadline forward, an enquire link is sent
        // only after enquireInterval seconds pass with no PDU.
        nextEnquireLink = System.currentTimeMillis() + (enquireInterval * 1000);
        while (miThreadCommand != 2) {
            try {
                fillLogFile();
                validateParameter();
                if (System.currentTimeMillis() >= nextEnquireLink) {
                    enquireLink();
                }
                if (receive()) {
                    nextEnquireLink = System.currentTimeMillis() + (enquireInterval * 1000);
                }

            } catch (Exception ex) {
                // The session is dropped and the exception is rethrown, which ends the loop.
                mSession = null;
                ex.printStackTrace();
                logMonitor("Error:" + ex.getLocalizedMessage());
                throw ex;
            }
        }
    }

    @Override
    public void afterSession() throws Exception {
        Database.closeObject(pstmInsertQueue);
        super.afterSession();
    }

    private boolean receive() throws Exception {
        PDU pdu = null;
        if (mbAsynchronous) {
            ServerPDUEvent pduEvent = mPduListener.getRequestEvent(miReceiveTimeout);
            if (pduEvent != null) {
                pdu = pduEvent.getPDU();
            }
        } else {
            synchronized (mSession) {
                pdu = mSession.receive(miReceiveTimeout);
            }
        }

        if (pdu == null) {
            return false;
        }
        if (pdu.isRequest()) {
            if (pdu instanceof DeliverSM) {
                DeliverSM deliverSM = (DeliverSM) pdu;
                byte encByte = deliverSM.getDataCoding();
                logMonitor("Received DeliverSM data: " + pdu.debugString() + " Encoding:" + getDataCoding(encByte));

                if ((!"".equals(deliverSM.getSourceAddr().getAddress())) && (!"".equals(deliverSM.getDestAddr().getAddress()))) {
                    insertQueue(deliverSM);
                } else {
                    logMonitor("Received unknown data: " + deliverSM.debugString());
                }
            } else {
                logMonitor("Received PDU data: " + pdu.debugString());
            }
            // Each request, including a rejected or non-DeliverSM one, gets its default response;
            // response PDUs get no answer.
            Response response = ((Request) pdu).getResponse();
            synchronized (mSession) {
                mSession.respond(response);
            }
        }
        return true;
    }

    private void insertQueue(DeliverSM deliverSM) throws Exception {
        try {
            byte encByte = deliverSM.getDataCoding();
            // The text is decoded with the charset chosen by getDataCoding; a null message becomes
            // an empty string.
            String strContent = StringUtil.nvl(deliverSM.getShortMessage(getDataCoding(encByte)), "");
            String strCalled = deliverSM.getDestAddr().getAddress().trim();
            // The calling number is normalised by Util.convertPhone, while the called number is
            // only trimmed, because it must match the shortcode keys exactly.
            String strCalling = Util.convertPhone(deliverSM.getSourceAddr().getAddress().trim());
            String strId = Database.getSequenceValue(mcnMain, "SEQ_MO_QUEUE");

            pstmInsertQueue.setString(1, strId);
            pstmInsertQueue.setString(2, strCalling);
            pstmInsertQueue.setString(3, strContent);
            pstmInsertQueue.setString(4, strCalled);
            // A called address that is not in the map binds null.
            pstmInsertQueue.setObject(5, hmStoreCode.get(strCalled));
            // The content is bound a second time as the subject of the regex lookup.
            pstmInsertQueue.setObject(6, strContent);
            pstmInsertQueue.setObject(7, invalidSMSCode);
            pstmInsertQueue.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            logMonitor(e.getMessage());
            // Rethrowing ends processSession, so a failed insert closes the session.
            throw e;
        }
    }

    /**
     * Maps data-coding values 0 to 8 to Java charset names, so 8 gives "UTF-16"; any other value
     * falls back to ASCII.
     */
    private String getDataCoding(byte enc) {
        String strEnc = "ASCII";
        switch (enc) {
            case 0:
                strEnc = "ASCII";
                break;
            case 1:
                strEnc = "Cp1252";
                break;
            case 2:
                strEnc = "ISO8859_1";
                break;
            case 3:
                strEnc = "UnicodeBig";
                break;
            case 4:
                strEnc = "UnicodeBigUnmarked";
                break;
            case 5:
                strEnc = "UnicodeLittle";
                break;
            case 6:
                strEnc = "UnicodeLittleUnmarked";
                break;
            case 7:
                strEnc = "UTF8";
                break;
            case 8:
                strEnc = "UTF-16";
                break;
        }
        return strEnc;
    }
}
