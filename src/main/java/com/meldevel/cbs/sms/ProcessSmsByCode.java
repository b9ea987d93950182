/*
 * Runs as a managed database thread that takes queued mobile-originated messages for one command
 * code from cb_mo_queue. When the command has reply text configured, it queues that text in
 * cb_mt_queue as a reply to each sender. Every MO is then logged to cb_mo_history and deleted.
 * Each pass reloads the command map once the sync interval has passed, claims up to processAmount
 * rows by writing threadName into their mark column and commits that, and reads back every row
 * with that mark. It then runs the MT, history and delete batches and commits them together before
 * sleeping delayTime. The command map and the next sync time are replaced under a shared lock.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.entity.MoQueue;
import com.meldevel.cbs.entity.SmsComand;
import com.meldevel.cbs.util.SmsUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import telrofen.database.Database;
import telrofen.thread.DBManageableThread;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;

/**
 * Lay MO trong cb_mo_queue theo ma lenh, tao MT tra loi theo noi dung cau hinh cua lenh
 * va ghi vao cb_mo_history
 */
public class ProcessSmsByCode extends DBManageableThread {
    /**
     * Monitor held while replacing hmSmsCommand and nextTimeSyncConfig.
     */
    private final Object lock = new Object();

    // LOAD HASHMAP COMMAND DATABASE
    private HashMap<String, SmsComand> hmSmsCommand = new HashMap<>();

    // THREAD PARAMETER
    private int processAmount;
    /**
     * Milliseconds slept after each committed pass.
     */
    private int delayTime;
    private String channelType = "";
    private String storeCode = "";
    private String processCode;
    private String threadName;
    private int intervalSyncConfig;
    /**
     * Starts at construction time, so the first pass after that loads the command map.
     */
    private Date nextTimeSyncConfig = new Date();

    /**
     * Declares this thread's own parameters ahead of the parent's; fillParameter reads them back
     * by these names.
     */
    public Vector getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<>();

        vtReturn.add(createParameter("ThreadName", "", 2, "99999", "Ma tien trinh xu ly de danh dau ban ghi dang duoc xu ly"));
        vtReturn.add(createParameter("Process amount", "", 1, "9999", "So ban ghi xu ly trong 1 lan lay du lieu trong queue"));
        vtReturn.add(createParameter("Channel type", "", 2, "99999", "SYS, API, SMS, WAP, WEB, APP"));

        vtReturn.add(createParameter("Process SMS Command Code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Interval(ms)", "", 1, "9999", ""));
        vtReturn.add(createParameter("Interval Sync Config(s)", "", 1, "9999", "Khoang thoi gian dong bo lai config"));

        vtReturn.addAll(super.getParameterDefinition());

        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        // The parent runs first; "Channel type" is written unchanged into each MT row.
        super.fillParameter();
        threadName = loadString("ThreadName");
        processAmount = loadUnsignedInteger("Process amount");
        channelType = loadString("Channel type");
        processCode = loadString("Process SMS Command Code");
        delayTime = loadUnsignedInteger("Interval(ms)");
        intervalSyncConfig = loadUnsignedInteger("Interval Sync Config(s)");
    }

    @Override
    protected void beforeSession() throws Exception {
        super.beforeSession();
    }

    private void syncConfig() throws Exception {
        // The map is loaded before the next time is advanced, so a failed load leaves the old time
        // and is retried in the next session.
        if (new Date().after(nextTimeSyncConfig)) {
            syncCommandMap();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, intervalSyncConfig);
            synchronized (lock) {
                nextTimeSyncConfig = cal.getTime();
            }
            logMonitor("Config is updated");
        }
    }

    private void syncCommandMap() throws Exception {
        HashMap<String, SmsComand> hmCommand = SmsUtils.loadHmCommandFromDB(mcnMain);
        // Failing here ends the session, which lets the loop read
        // hmSmsCommand.get(processCode).getId() without a null check.
        if (hmCommand.get(processCode) == null) {
            throw new Exception("Error: Can not find sms code " + processCode + " in database");
        }
        synchronized (lock) {
            // The new map is fully built before the swap.
            hmSmsCommand = hmCommand;
        }
    }

    protected void processSession() throws Exception {

        // Orders candidate rows by receive_time before rownum limits them to processAmount, so the
        // oldest are claimed. Rows already marked with this thread name also match again.
        String sqlMarkMo = "update cb_mo_queue set mark = ? " +
                " where rowid in  (select rowid from (select rowid from cb_mo_queue a " +
                "        where cmd_code = ? and (mark is null or mark = ?) order by a.receive_time) where rownum <= ? )";
        String sqlSelectMo = "select id,isdn,type,store_code,content,trans_id,receive_time,address from cb_mo_queue where mark = ?";
        // The id comes from seq_mt_queue and sent_time is the database time; the six parameters
        // are isdn, content, store_code, retries, channel_type and command_id.
        String sqlInsertMt = " insert into cb_mt_queue(id, isdn, content, store_code,retries,sent_time,channel_type,command_id)\n" +
                "values (seq_mt_queue.nextval,?,?,?,?,sysdate,?,?)";
        String sqlInsertMoHist = "insert into cb_mo_history(isdn,store_code,content,command_id," +
                "request_time,source) values (?,?,?,?,sysdate,?)";
        String sqlDeleteMo = "delete from cb_mo_queue where id=?";

        PreparedStatement pstmMarkMo = null;
        PreparedStatement pstmSelectMo = null;
        PreparedStatement pstmInsertMt = null;
        PreparedStatement pstmInsertMoHis = null;
        PreparedStatement pstmDeleteMo = null;

        try {
            // Autocommit is off so the MT rows, history rows and deletes of one pass commit
            // together.
            mcnMain.setAutoCommit(false);
            pstmMarkMo = mcnMain.prepareStatement(sqlMarkMo);
            pstmSelectMo = mcnMain.prepareStatement(sqlSelectMo);
            pstmInsertMt = mcnMain.prepareStatement(sqlInsertMt);
            pstmInsertMoHis = mcnMain.prepareStatement(sqlInsertMoHist);
            pstmDeleteMo = mcnMain.prepareStatement(sqlDeleteMo);

            // Checked once per pass; the loop ends when either miThreadCommand or miThreadStatus
            // equals 2.
            while (this.miThreadCommand != 2 && this.miThreadStatus != 2) {
                fillLogFile();
                validateParameter();
                syncConfig();

                markProcessingMo(pstmMarkMo);
                List<MoQueue> lstMo = getListMo(pstmSelectMo, threadName);
                for (MoQueue mo : lstMo) {
                    logMonitor("Process MO: ISDN - " + mo.getIsdn() + ", content - " + mo.getContent());


                    // An MT is queued only when processCode is non-empty, present in the map and
                    // its command has non-empty content. Otherwise the MO is still logged and
                    // deleted, with no reply.
                    if (!StringUtils.isEmpty(processCode) && hmSmsCommand.containsKey(processCode)
                            && hmSmsCommand.get(processCode) != null
                            && !StringUtils.isEmpty(hmSmsCommand.get(processCode).getContent())) {

                        pstmInsertMt.setString(1, mo.getIsdn());
                        pstmInsertMt.setString(2, hmSmsCommand.get(processCode).getContent());
                        pstmInsertMt.setString(3, storeCode);
                        // Each MT row is stored with retries set to 3.
                        pstmInsertMt.setLong(4, 3);
                        pstmInsertMt.setString(5, channelType);
                        pstmInsertMt.setLong(6, hmSmsCommand.get(processCode).getId());
                        pstmInsertMt.addBatch();
                    }

                    //insert history
                    pstmInsertMoHis.setString(1, mo.getIsdn());
                    pstmInsertMoHis.setString(2, mo.getStoreCode());
                    pstmInsertMoHis.setString(3, mo.getContent());
                    // Uses the command id for processCode whether or not an MT was queued.
                    pstmInsertMoHis.setLong(4, hmSmsCommand.get(processCode).getId());
                    pstmInsertMoHis.setString(5, mo.getAddress());
                    pstmInsertMoHis.addBatch();

                    pstmDeleteMo.setLong(1, mo.getId());
                    pstmDeleteMo.addBatch();
                }

                // The MT batch can be empty when the command has no reply text; all three batches
                // run before the single commit.
                pstmInsertMt.executeBatch();
                pstmInsertMoHis.executeBatch();
                pstmDeleteMo.executeBatch();

                mcnMain.commit();
                Thread.sleep(delayTime);
            }
        } catch (Exception ex) {
            // Discards the batched rows of the current pass. The committed mark keeps those MOs
            // tied to this thread name for the next session.
            mcnMain.rollback();
            ex.printStackTrace();
            logMonitor("Error when process" + ex.getMessage());
        } finally {
            mcnMain.setAutoCommit(true);
            Database.closeObject(pstmDeleteMo);
            Database.closeObject(pstmInsertMoHis);
            Database.closeObject(pstmInsertMt);
            Database.closeObject(pstmSelectMo);
            Database.closeObject(pstmMarkMo);
        }
    }

    /**
     * Copies the columns of each row marked with threadName into a MoQueue; a failure is logged
     * and rethrown.
     */
    private List<MoQueue> getListMo(PreparedStatement pstmSelectMo, String threadName) throws Exception {
        List<MoQueue> lstMo = new ArrayList<>();
        pstmSelectMo.setString(1, threadName);
        try (ResultSet rs = pstmSelectMo.executeQuery()) {
            while (rs.next()) {
                MoQueue mo = new MoQueue();
                mo.setId(rs.getLong("id"));
                mo.setIsdn(rs.getString("isdn"));
                mo.setType(rs.getString("type"));
                mo.setStoreCode(rs.getString("store_code"));
                mo.setContent(rs.getString("content"));
                mo.setTransId(rs.getString("trans_id"));
                mo.setReceiveTime(rs.getDate("receive_time"));
                mo.setAddress(rs.getString("address"));
                lstMo.add(mo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMonitor("Error when getListMo: " + e.getMessage());
            throw e;
        }
        return lstMo;
    }

    // Danh dau toi da processAmount ban ghi chua xu ly cua ma lenh cho tien trinh nay
    private void markProcessingMo(PreparedStatement pstmMarkMo) throws SQLException {

        try {
            // Parameters 1 and 3 are both threadName: one sets the mark, the other re-claims rows
            // this thread already marked.
            pstmMarkMo.setString(1, threadName);
            pstmMarkMo.setString(2, processCode);
            pstmMarkMo.setString(3, threadName);
            pstmMarkMo.setInt(4, processAmount);
            pstmMarkMo.executeUpdate();
            mcnMain.commit();
        } catch (Exception e) {
            e.printStackTrace();
            logMonitor("Error when mark record, re-running: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns true when at least one sb_subscribers row has this isdn, the given vasgate_status
     * and status 1. The statement and result set are closed by the try-with-resources blocks.
     */
    private boolean checkVasgateStatus(String isdn, String vasgateStatus) throws SQLException {
        boolean check;
        String sql = "select 1 from sb_subscribers where isdn=? and vasgate_status=? and status =1";
        try (
                PreparedStatement pstm = mcnMain.prepareStatement(sql);
        ) {
            pstm.setString(1, isdn);
            pstm.setString(2, vasgateStatus);
            try (ResultSet rs = pstm.executeQuery()) {
                check = rs.next();
            }
        }
        return check;
    }
}
