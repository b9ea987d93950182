/*
 * Runs a transmit-only SMPP session that takes SubmitMessage entries from the shared "QueueSubmit"
 * queue for this service code and SMSC, then sends them. Each message's source and destination are
 * replaced with the configured address templates before it is sent. After a successful submit, the
 * queue row is copied to cb_mt_history and deleted in one transaction. After a failed submit, the
 * row is marked with status '0' and one fewer retry, then the error is rethrown and the session
 * ends. Sending is throttled to Tps messages per one-second window. beforeSession turns off
 * autocommit and prepares the statements; afterSession closes them and restores autocommit.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.util.DBUtil;
import com.meldevel.cbs.util.Util;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Vector;

import org.smpp.pdu.Address;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.WrongLengthOfStringException;

import telrofen.database.Database;
import telrofen.thread.GroupParameter;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;
import telrofen.util.StringUtil;

public class SMSSender extends SMSThreadSender {
    /**
     * Configured source address, set on every outgoing request.
     */
    private final Address mSrcAddress = new Address();
    /**
     * Its ton and npi come from configuration; only the address digits are overwritten for each
     * message.
     */
    private final Address mDestAddress = new Address();
    private final byte replaceIfPresentFlag = 0;
    private PreparedStatement stmtDelete = null;
    private PreparedStatement stmtUpdate = null;
    private PreparedStatement stmtInsMTHis = null;

    private String serviceCode;
    private Date startDate;
    /**
     * Number of messages sent in the current throttling window, which began at startDate.
     */
    private int tpsCount;
    private int tps;

    @Override
    public Vector getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector();
        // A blank value falls back to Util.SERVICE_CODE in fillParameter.
        vtReturn.add(createParameter("ServiceCode", "", 2, "50", "Định tuyến luồng dữ liệu khi nhắn tin theo SERVICE_CODE."));
        vtReturn.addAll(getAddressParameterDefinition("src-address-range"));
        vtReturn.addAll(getAddressParameterDefinition("dest-address-range"));
        vtReturn.add(createParameter("Tps", "", 1, "9999", ""));
        vtReturn.addAll(super.getParameterDefinition());
        removeParameterDefinition(vtReturn, "bind-mode");
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        serviceCode = StringUtil.nvl(getParameter("ServiceCode"), "");
        if (serviceCode.equals("")) {
            serviceCode = Util.SERVICE_CODE;
        }
        setAddressParameter("src-address-range", mSrcAddress);
        setAddressParameter("dest-address-range", mDestAddress);
        tps = loadUnsignedInteger("Tps");
        super.fillParameter();
        // Set after super.fillParameter so the transmitter bind mode overrides the loaded value.
        mstrBindMode = "t";
    }

    @Override
    public void beforeSession() throws Exception {
        super.beforeSession();
        // Autocommit is off so that the history insert and the queue delete, or the retry update,
        // commit together.
        mcnMain.setAutoCommit(false);
        // Delete successfull message
        String strSQL = "DELETE cb_mt_queue WHERE id = ?";
        stmtDelete = mcnMain.prepareStatement(strSQL);
        // Mark fail message
        strSQL = "UPDATE cb_mt_queue SET status = '0', sent_time = sysdate, retries = NVL (retries, 3) - 1 WHERE id = ?";
        stmtUpdate = mcnMain.prepareStatement(strSQL);

        // Copies the queue row into history, defaulting retries to 3, channel to SYS and
        // command_id to 0; it must run before the delete removes the row.
        strSQL = " INSERT INTO cb_mt_history (issue_time,isdn,content,store_code,retried,channel_type,queue_id,command_id) (select sent_time,isdn,content,store_code, NVL(retries,3) retries,NVL(channel_type,'SYS') channel_type,id ,NVL(command_id,0) command_id from cb_mt_queue where id=?)";
        stmtInsMTHis = mcnMain.prepareStatement(strSQL);
    }

    @Override
    public void afterSession() throws Exception {
        Database.closeObject(stmtDelete);
        Database.closeObject(stmtUpdate);
        Database.closeObject(stmtInsMTHis);
        mcnMain.setAutoCommit(true);
        super.afterSession();
    }

    public void processSession() throws AppException {
        try {
            logMonitor("Going to submit function");
            submit();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AppException(e, "processSession");
        }
    }

    private void submit() throws Exception {
        tpsCount = 0;
        startDate = new Date();
        while (miThreadCommand != 2) {
            try {
                fillLogFile();
                validateParameter();

                if (System.currentTimeMillis() >= nextEnquireLink) {
                    enquireLink();
                }
                MessageQueueEx qSubmit = (MessageQueueEx) getCommonVariable("QueueSubmit");
                try {
                    // Returns the next message for this service code and SMSC id, or null when
                    // there is none.
                    SubmitMessage submitMessage = (SubmitMessage) qSubmit.detach(serviceCode, Util.SMSC_ID);
                    // An empty queue or a blank message causes a one-second pause and restarts the
                    // throttling window.
                    if (submitMessage == null || StringUtil.nvl(submitMessage.getSubmitSM().getShortMessage(), "").trim().equals("")) {
                        Thread.sleep(1000);
                        tpsCount = 0;
                        startDate = new Date();
                        continue;
                    }
                    SubmitSM submitRequest = submitMessage.getSubmitSM();
                    String strCalledNumber = submitRequest.getDestAddr().getAddress();
                    String strRequestID = submitMessage.getRequestID();
                    String strROW_ID = submitMessage.getROW_ID();
                    mDestAddress.setAddress(strCalledNumber);
                    submitRequest.setSourceAddr(mSrcAddress);
                    submitRequest.setDestAddr(mDestAddress);
                    submitRequest.setReplaceIfPresentFlag(replaceIfPresentFlag);
                    // A value of 0 requests no delivery receipt.
                    submitRequest.setRegisteredDelivery((byte) 0);
                    if (isDebug()) {
                        logMonitor("Submit data: " + debugString(submitMessage));
                    }
                    if (mbAsynchronous) {
                        synchronized (mSession) {
                            try {
                                // Success here only means the call did not throw; no response is
                                // inspected in this branch.
                                mSession.submit(submitRequest);
                                // submit is Ok
                                logMonitor("Submit data is Ok.");
                                // move the message to history and remove it from the queue
                                try {
                                    // insertMTHistory swallows its own errors, so the delete and
                                    // commit still run even when the history copy fails.
                                    insertMTHistory(strROW_ID);
                                    DBUtil.crud(stmtDelete, strROW_ID);
                                    mcnMain.commit();
                                } catch (Exception e) {
                                    mcnMain.rollback();
                                    e.printStackTrace();
                                    logMonitor(e.getMessage());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // submit is not Ok
                                // update queue retry
                                try {
                                    // A failed submit records the retry and commits before
                                    // rethrowing, so the row update survives the session ending.
                                    DBUtil.crud(stmtUpdate, strROW_ID);
                                    mcnMain.commit();
                                } catch (Exception e) {
                                    mcnMain.rollback();
                                    e.printStackTrace();
                                    logMonitor(e.getMessage());
                                }
                                logMonitor("Submit data is NOk: " + strRequestID);
                                throw ex;
                            }
                        }
                    } else {//Syn
                        SubmitSMResp submitResponse;
                        synchronized (mSession) {
                            try {
                                // The synchronous submit waits for the SubmitSMResp, but only logs
                                // it; its status is not checked.
                                submitResponse = mSession.submit(submitRequest);
                                logMonitor("Submit data is Ok :" + submitResponse.debugString());
                                try {
                                    insertMTHistory(strROW_ID);
                                    DBUtil.crud(stmtDelete, strROW_ID);
                                    mcnMain.commit();
                                } catch (Exception e) {
                                    mcnMain.rollback();
                                    e.printStackTrace();
                                    logMonitor(e.getMessage());
                                }
                            } catch (Exception ex) {
                                logMonitor("Submit data is NOk: " + strRequestID);
                                try {
                                    DBUtil.crud(stmtUpdate, strROW_ID);
                                    mcnMain.commit();
                                } catch (Exception e) {
                                    mcnMain.rollback();
                                    e.printStackTrace();
                                    logMonitor(e.getMessage());
                                }
                                throw ex;
                            }
                        }
                    }
                    tpsCount++;
                    // Throttling example: with tps=10, if the tenth send ends 400 ms after
                    // startDate, the thread sleeps 600 ms and a new window starts. With tps=0,
                    // every message triggers this check.
                    if (tpsCount >= tps) {
                        tpsCount = 0;
                        Date currentDate = new Date();
                        long timeToSleep = 1000 - (currentDate.getTime() - startDate.getTime());
                        if (timeToSleep > 0) {
                            // The enquire link is deferred until the pause is over.
                            nextEnquireLink = System.currentTimeMillis() + timeToSleep;
                            Thread.sleep(timeToSleep);
                            startDate = new Date();
                        } else {
                            startDate = currentDate;
                        }

                    } else {
                        // Below the limit, this makes an enquire link due at the top of the next
                        // pass.
                        nextEnquireLink = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logMonitor(ex.getLocalizedMessage());
                    throw ex;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any error is wrapped and ends both submit and processSession.
                throw new AppException(ex, "submit");
            }
        }
    }

    /**
     * Creates and returns simple string containing values of all major fields
     * of this submit transaction.
     */
    public String debugString(SubmitMessage sb) throws UnsupportedEncodingException {
        SubmitSM submitRequest = sb.getSubmitSM();
        String dbgs = "(submit: ";
        dbgs += submitRequest.getSourceAddr().debugString();
        dbgs += " ";
        dbgs += submitRequest.getDestAddr().debugString();
        dbgs += " ";
        dbgs += sb.getContent();
        dbgs += ") ";
        return dbgs;
    }

    /**
     * Loads address parameters from component's parameter storage. Uses
     * <code>descr</code> parameter as a group name of loaded params.
     */
    private void setAddressParameter(String descr, Address address) throws AppException {
        try {
            GroupParameter gp = new GroupParameter(this, descr);
            byte ton = (byte) gp.loadUnsignedInteger("addr-ton");
            byte npi = (byte) gp.loadUnsignedInteger("addr-npi");
            String addr = gp.loadString("address-range");
            address.setTon(ton);
            address.setNpi(npi);
            address.setAddress(addr);
        } catch (WrongLengthOfStringException e) {
            logMonitor("The length of " + descr + " parameter is wrong.");
            throw new AppException(e, "setAddressParameter");
        }
    }

    /**
     * Errors are logged and not thrown, so the caller's delete and commit go ahead.
     */
    private void insertMTHistory(String id) {
        try {
            DBUtil.crud(stmtInsMTHis, id);
        } catch (Exception e) {
            logMonitor("update sms_queue error (Id = " + id + "): " + e.getMessage());
        }
    }
}
