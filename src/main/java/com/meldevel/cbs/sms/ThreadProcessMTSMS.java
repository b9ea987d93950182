/*
 * Moves pending rows of cb_mt_queue to a shared submit queue as SMPP SubmitSM messages.
 * beforeSession prepares the statements and sets the sequence path, processSession repeats
 * fetch-and-send passes until the thread is stopped, and afterSession closes the statements. Each
 * pass runs only when the shared "QueueSubmit" queue holds at most QueueSize entries. Selected
 * rows are marked status 1 and committed before sending. Rows that fail to be read or sent are set
 * back to status 0 with one retry spent.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.entity.MtQueue;
import com.meldevel.cbs.util.DBUtil;
import com.meldevel.cbs.util.MeldevelManager;
import com.meldevel.cbs.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;

import org.smpp.pdu.SubmitSM;
import org.smpp.util.ByteBuffer;

import telrofen.database.Database;
import telrofen.thread.DBManageableThread;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;
import telrofen.util.StringUtil;

public class ThreadProcessMTSMS extends DBManageableThread {

    /**
     * Key, together with Util.SMSC_ID, under which messages are counted and attached in the shared
     * submit queue.
     */
    private final String serviceCode = Util.SERVICE_CODE;

    private PreparedStatement insMTHis = null;
    private PreparedStatement qQueue = null;
    private PreparedStatement updQueue = null;
    private PreparedStatement resetQueue = null;
    /**
     * Limit on the shared submit queue's size, loaded from QueueSize; no new rows are fetched
     * above it.
     */
    private int miSubmitSize = 5000;
    private int processAmount = 50;
    /**
     * Passed straight to Thread.sleep, so it is the pause in milliseconds after every pass.
     */
    private long interval = 5;
    /**
     * Also in milliseconds; slept when the submit queue is over its limit, before the normal
     * interval pause.
     */
    private int delay = 5;
    private String sequencePath = "";

    @Override
    public Vector getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<>();
        vtReturn.add(createParameter("QueueSize", "", 1, "99999", "Số tin nhắn tối đa lưu trữ trong queue chờ xử lý."));
        vtReturn.add(createParameter("ProcessAmount", "", 1, "99999", "Số tin nhắn được xử lý mỗi lần chạy."));
        vtReturn.add(createParameter("Interval", "", 1, "99999999", "Thời gian nghỉ giữa 2 lần chạy."));
        vtReturn.add(createParameter("MaxQueueDelay", "", 1, "99999", "Thời gian nghỉ nếu queue đạt tối đa."));
        vtReturn.add(createParameter("SequencePath", "", 8, "100", "Đường dẫn lưu sequence_id của bản tin"));
        // The thread's own parameters come first, then the inherited ones.
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        // The keys read here must match the names declared in getParameterDefinition.
        miSubmitSize = loadUnsignedInteger("QueueSize");
        processAmount = loadUnsignedInteger("ProcessAmount");
        interval = loadUnsignedLong("Interval");
        delay = loadUnsignedInteger("MaxQueueDelay");
        // A missing SequencePath becomes the empty string rather than null.
        sequencePath = StringUtil.nvl(getParameter("SequencePath"), "");
        super.fillParameter();
    }

    @Override
    public void beforeSession() throws Exception {
        super.beforeSession();
        // Set before any pass runs, since every SubmitMessage built later draws its response ID
        // from SequenceManager.
        SequenceManager.setSequencePath(sequencePath);

        // A null retries value counts as 3, and rows with no retries left are never picked.
        // The inner ordered select keeps rownum applied after the sort, so the ProcessAmount
        // oldest rows are taken. SKIP LOCKED lets concurrent sessions take disjoint rows.
        String sql = " SELECT id, isdn, content, store_code, NVL(retries,3) retries,\n"
                + "TO_CHAR(sent_time,'dd/mm/yyyy hh24:mi:ss') process_time,\n"
                + "NVL(channel_type,'CT') channel_type, NVL(command_id,0) command_id \n"
                + "FROM cb_mt_queue WHERE status = 0 and NVL(retries,3)>0 and id IN (SELECT id FROM (SELECT id FROM cb_mt_queue \n"
                + "WHERE status = 0 and NVL(retries,3)>0 ORDER BY sent_time,id) WHERE rownum<=?) ORDER BY sent_time,id \n"
                + "FOR UPDATE SKIP LOCKED ";
        qQueue = mcnMain.prepareStatement(sql);

        // Status 1 marks a row as taken, so the selection query no longer returns it.
        sql = "update cb_mt_queue SET status = 1 WHERE id  = ?";
        updQueue = mcnMain.prepareStatement(sql);

        // Returns a row to the pending state. A null retries value is first taken as 3, matching
        // the selection query.
        sql = "update cb_mt_queue SET status = 0, retries = NVL(retries,3) -1 WHERE id  = ?";
        resetQueue = mcnMain.prepareStatement(sql);

        sql = " INSERT INTO cb_mt_history "
                + "(issue_time,isdn,content,store_code,retried,channel_type,queue_id,command_id) "
                + "VALUES "
                + "(TO_DATE (?, 'dd/mm/yyyy hh24:mi:ss'),?,?,?,?,?,?,?)";
        insMTHis = mcnMain.prepareStatement(sql);
    }

    /**
     * Loops while no stop command (2) has been given and the schedule status is 0; each pass is
     * one fetch, commit, send and commit cycle.
     */
    public void processSession() throws Exception {
        while (miThreadCommand != 2 && getScheduleStatus() == 0) {
            ResultSet rs = null;
            List<MtQueue> list = new ArrayList<>();
            logMonitor("Starting process MT SMS....");
            try {
                // Auto-commit is off so the FOR UPDATE SKIP LOCKED locks last until the commit
                // after the loop.
                mcnMain.setAutoCommit(false);
                long count = 0;
                long lgQueueSize = ((MessageQueueEx) getCommonVariable("QueueSubmit")).size(serviceCode, Util.SMSC_ID);
                logMonitor("Queue size: " + lgQueueSize);
                if (lgQueueSize <= miSubmitSize) {
                    // Binds the rownum limit, so at most ProcessAmount rows are locked per pass.
                    qQueue.setLong(1, processAmount);
                    rs = qQueue.executeQuery();
                    while (rs.next()) {
                        if (miThreadCommand == 2) {
                            break;
                        }
                        fillLogFile();
                        validateParameter();
                        try {
                            MtQueue mt = new MtQueue();
                            mt.setQueue_id(rs.getLong("Id"));
                            mt.setCalled(Util.convertPhone(rs.getString("isdn")));
                            mt.setCalling(rs.getString("store_code"));
                            mt.setContent(rs.getString("content"));
                            mt.setRetries(rs.getLong("retries"));
                            mt.setProcess_time(rs.getString("process_time"));
                            mt.setChannelType(rs.getString("channel_type"));
                            mt.setSmsCmd(rs.getLong("command_id"));
                            //update
                            updQueue.setLong(1, mt.getQueue_id());
                            // Only batched here; the status change reaches the table in
                            // executeBatch after the loop.
                            updQueue.addBatch();
                            list.add(mt);
                            count++;
                            // Stops taking rows once the queue would reach its limit. With
                            // QueueSize 5000, a queue of 4980 and ProcessAmount 50, only 20 rows
                            // are taken; the other locked rows stay at status 0 and are freed at
                            // commit.
                            if (lgQueueSize + count >= miSubmitSize) {
                                break;
                            }
                        } catch (Exception ex) {
                            logMonitor(ex.getMessage());
                            // Spends a retry, so that a row that cannot be read drops out in time.
                            resetQueue.setLong(1, rs.getLong("Id"));
                            resetQueue.addBatch();
                        }
                    }
                    Database.closeObject(rs);
                    // Committing here marks the taken rows and releases the locks before any send,
                    // so a row that is being sent cannot be selected again.
                    updQueue.executeBatch();
                    mcnMain.commit();
                    // A row whose message cannot be attached goes back to pending with one fewer
                    // retry; once retries reach 0 the query no longer picks it.
                    for (MtQueue mt : list) {
                        try {
                            sendTextMessage(mt.getCalled(), mt.getCalling(), mt.getContent(), mt.getQueue_id() + "");
                        } catch (Exception ex) {
                            resetQueue.setLong(1, mt.getQueue_id());
                            resetQueue.addBatch();
                            logMonitor("Updated to retry for queue_id: " + mt.getQueue_id() + " - " + mt.getCalled() + " - " + mt.getContent());
                        }
                    }
                    // Applies both the read-failure and send-failure resets in one batch.
                    resetQueue.executeBatch();
                    mcnMain.commit();
                    logMonitor("Total: " + count + " records.");
                } else {
                    Thread.sleep(delay);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logMonitor(ex.getMessage());
                // Rethrowing ends processSession after the finally block has run.
                throw ex;
            } finally {
                Database.closeObject(rs);
                // Clears batches left unexecuted by a failure so they are not carried into the
                // next pass.
                resetQueue.clearBatch();
                updQueue.clearBatch();
                mcnMain.setAutoCommit(true);
            }
            Thread.sleep(interval);
        }
    }

    @Override
    public void afterSession() throws Exception {
        DBUtil.closeObject(qQueue, updQueue, insMTHis, resetQueue);
        super.afterSession();
    }

    /**
     * Always sends UCS-2 segments of width 67, each with a concatenation header, pausing between
     * segments.
     */
    private void sendUnicodeTextMessage(String called, String calling, String content, String id) throws Exception {
        String[] arrMSG = Util.splitByWidth(content, 67);
        int iTotalSegment = arrMSG.length;
        // Only the low 8 bits survive the byte cast below, and all segments of one message share
        // this reference.
        int iRand = Util.randInt();
        for (int i = 0; i < iTotalSegment; i++) {
            try {
                SubmitSM submitSM;
                submitSM = new SubmitSM();
                ByteBuffer bbMSG = new ByteBuffer();
                // SMS user data header: header length 5, then element 0x00 (8-bit reference
                // concatenation) of length 3, then reference, total count and segment number
                // counted from 1.
                bbMSG.appendByte((byte) 0x05);
                bbMSG.appendByte((byte) 0x00);
                bbMSG.appendByte((byte) 0x03);
                bbMSG.appendByte((byte) iRand);
                bbMSG.appendByte((byte) iTotalSegment);
                bbMSG.appendByte((byte) (i + 1));
                bbMSG.appendString(arrMSG[i], "UnicodeBigUnmarked");

                // Data coding 8 is UCS-2, matching the big-endian text appended above.
                submitSM.setDataCoding((byte) 8);
                submitSM.setShortMessageData(bbMSG);
                submitSM.getSourceAddr().setAddress(calling);
                submitSM.getDestAddr().setAddress(called);
                // esm_class 0x40 sets the flag that tells the receiver the data begins with a
                // header.
                submitSM.setEsmClass((byte) 0x40);
                SubmitMessage submitMessage = new SubmitMessage(submitSM);
                submitMessage.setRequestID(id);
                submitMessage.setROW_ID(id);
                submitMessage.setContent(arrMSG[i]);
                ((MessageQueueEx) getCommonVariable("QueueSubmit")).attach(serviceCode, Util.SMSC_ID, submitMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
            // 100 ms pause after each segment.
            Thread.sleep(100);
        }
    }

    /**
     * Reuses the status-1 update through DBUtil.crud; a failure is only logged, never thrown.
     */
    private void onUpdateSMSQueue(Long lgId) {
        try {
            DBUtil.crud(updQueue, lgId);
        } catch (Exception e) {
            logMonitor("update sms_queue error (Id = " + lgId + "): " + e.getMessage());
        }

    }
    
    /**
     * Fails with ClassCastException if the manager's processor listener is not a MeldevelManager.
     */
    public Object getCommonVariable(Object object){
		return ((MeldevelManager)getManager().getProcessorListener()).getCommonVariable(object);
	}

    /**
     * send message
     *
     * @param receiver
     * @param strAddr
     * @param strMsg
     * @param strRowId
     * @throws Exception
     */
    public void sendTextMessage(String receiver, String strAddr, String strMsg, String strRowId) throws Exception {
        // Chooses the encoding and sizes, then either attaches one message or splits the text into
        // header-prefixed segments.
        try {
            String strCharsetName = "ASCII";
            byte byteDataCoding = (byte) 0;
            // 153 is 160 less 7 septets, the room taken by the 6-byte header; in UCS-2 the header
            // takes 3 characters, so 70 becomes 67.
            int iSplitLength = 153;
            int maxSingleMessage = 160;
            if (!Gsm0338.isBasicEncodeable(strMsg)) {
                strCharsetName = "UnicodeBigUnmarked";
                byteDataCoding = 8;
                maxSingleMessage = 70;
                iSplitLength = 67;
            }
            // Text of exactly maxSingleMessage characters still goes as one message; one character
            // more switches to segments.
            if (strMsg.length() > maxSingleMessage) {
                int iSegment = 0;
                // Draws from 1 to 1,000,000, but the byte cast below keeps only the low 8 bits;
                // 1000 becomes 0xE8.
                int randInt = ThreadLocalRandom.current().nextInt(1, 1000001);
                String[] strArrMsg = Util.splitByWidth(strMsg, iSplitLength);
                int totalSegments = strArrMsg.length;
                for (iSegment = 0; iSegment < totalSegments; iSegment++) {
                    ByteBuffer messageBuffer = new ByteBuffer();
                    messageBuffer.appendByte((byte) 0x05);
                    messageBuffer.appendByte((byte) 0x00);
                    messageBuffer.appendByte((byte) 0x03);
                    messageBuffer.appendByte((byte) randInt);
                    messageBuffer.appendByte((byte) totalSegments);
                    messageBuffer.appendByte((byte) (iSegment + 1));
                    messageBuffer.appendString(strArrMsg[iSegment], strCharsetName);

                    SubmitSM submitSM = new SubmitSM();
                    // Marks the data as starting with the header built above.
                    submitSM.setEsmClass((byte) 0x40);
                    submitSM.setShortMessageData(messageBuffer);
                    submitSM.getSourceAddr().setAddress(strAddr);
                    submitSM.getDestAddr().setAddress(receiver);
                    submitSM.setDataCoding(byteDataCoding);
                    // With true, the PDU's sequence number is the message's response ID.
                    SubmitMessage submitMessage = new SubmitMessage(submitSM, true);
                    submitMessage.setRequestID(strRowId);
                    submitMessage.setROW_ID(strRowId);
                    // Every message built here carries the ServiceCode attribute "SyncML" in its
                    // attribute map.
                    submitMessage.setAttribute("ServiceCode", "SyncML");
                    submitMessage.setContent(strArrMsg[iSegment]);
                    ((MessageQueueEx) getCommonVariable("QueueSubmit")).attach(serviceCode, Util.SMSC_ID, submitMessage);
                }
            } else {
                SubmitSM submitSM = new SubmitSM();
                // Single messages carry no header and leave esm_class unset.
                submitSM.setShortMessage(strMsg, strCharsetName);
                submitSM.getSourceAddr().setAddress(strAddr);
                submitSM.getDestAddr().setAddress(receiver);
                submitSM.setDataCoding(byteDataCoding);
                SubmitMessage submitMessage = new SubmitMessage(submitSM, true);
                submitMessage.setRequestID(strRowId);
                submitMessage.setROW_ID(strRowId);
                submitMessage.setAttribute("ServiceCode", "SyncML");
                submitMessage.setContent(strMsg);
                ((MessageQueueEx) getCommonVariable("QueueSubmit")).attach(serviceCode, Util.SMSC_ID, submitMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logMonitor("[ERROR] Error when send message to smsc " + ex.getMessage());
            // Rethrown so processSession returns this row to pending and spends a retry.
            throw ex;
        }
    }

}
