/*
 * Polling worker that applies a configured limit profile to postpaid subscribers who sent a given
 * SMS command, then queues a success or fail reply. fillParameter reads the settings.
 * beforeSession then resolves the limit profile ID and the command table and sets miThreadCommand
 * to 2 if anything is missing. Each round of processSession claims up to processAmount unmarked MO
 * rows by writing the thread name into mark, then reads every row carrying that mark. For each row
 * it updates cb_sub_store, batches an MT reply and a history row, and deletes the MO row. All of
 * this commits or rolls back as one transaction, followed by a sleep of delayTime ms.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.entity.MoQueue;
import com.meldevel.cbs.entity.SmsComand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import telrofen.database.Database;
import telrofen.thread.DBManageableThread;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;

public class Handle5mSms extends DBManageableThread {

    /**
     * Keyed by cmd_code and holds every active command of any type; a later row with the same code
     * replaces an earlier one.
     */
    private HashMap<String, SmsComand> hmSmsCommand = new HashMap<>();
    private int processAmount;
    private int delayTime;
    private String channelType;
    private String storeCode;
    private String processCode;
    private String successCode;
    private String failCode;
    private String limitProfileCode;
    /**
     * Stays null when the profile code is not found; beforeSession then stops the thread before
     * processSession unboxes it.
     */
    private Long limitProfileId;
    List<String> lstCmdI = new ArrayList<>();
    private String threadName;


    @Override
    public Vector getParameterDefinition() {
        // Parameter names here must match the load calls in fillParameter exactly.
        Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
        vtReturn.add(createParameter("ThreadName", "", 2, "99999", ""));
        vtReturn.add(createParameter("Process amount", "", 1, "9999", ""));
        vtReturn.add(createParameter("Store code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Channel type", "", 2, "99999", ""));
        vtReturn.add(createParameter("Limit Profile Code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Process SMS Command Code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Success SMS Command Code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Fail SMS Command Code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Interval(ms)", "", 1, "9999", ""));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        super.fillParameter();
        threadName = loadString("ThreadName");
        // "Process amount" and "Interval(ms)" are read as unsigned integers, the batch size and
        // the sleep between rounds.
        processAmount = loadUnsignedInteger("Process amount");
        channelType = loadString("Channel type");
        storeCode = loadString("Store code");
        processCode = loadString("Process SMS Command Code");
        successCode = loadString("Success SMS Command Code");
        failCode = loadString("Fail SMS Command Code");
        limitProfileCode = loadString("Limit Profile Code");
        delayTime = loadUnsignedInteger("Interval(ms)");
    }

    @Override
    protected void beforeSession() throws Exception {
        // The parent's setup runs before the queries below use mcnMain.
        super.beforeSession();

        PreparedStatement pstmtSmsCmd = null;
        PreparedStatement pstmLimitProfile = null;
        ResultSet rsSmsCmd = null;
        ResultSet rsLimitProfile = null;

        try {
            String sql = "select cmd_id,cmd_code,cmd_type,cmd_msg_content,cmd_param_count,description,cmd_regex,status from cb_sms_command where status = ?";
            pstmtSmsCmd = mcnMain.prepareStatement(sql);
            pstmtSmsCmd.setInt(1, 1);

            sql = "select id from cb_limit_profile where code =?";
            pstmLimitProfile = mcnMain.prepareStatement(sql);
            // limitProfileCode comes from fillParameter, which must already have run.
            pstmLimitProfile.setString(1, limitProfileCode);

            rsLimitProfile = pstmLimitProfile.executeQuery();
            if (rsLimitProfile.next()) {
                // If the code appears more than once, only the first row is used.
                limitProfileId = rsLimitProfile.getLong("id");
            } else {
                logMonitor("Can not find code " + limitProfileCode + " in database");
                // A missing limit profile or command code, or a failed query, sets miThreadCommand
                // to 2, so the loop in processSession never starts.
                miThreadCommand = 2;
            }

            rsSmsCmd = pstmtSmsCmd.executeQuery();
            while (rsSmsCmd.next()) {
                SmsComand cmd = new SmsComand();
                cmd.setId(rsSmsCmd.getLong("cmd_id"));
                cmd.setCode(rsSmsCmd.getString("cmd_code"));
                cmd.setType(rsSmsCmd.getString("cmd_type"));
                cmd.setContent(rsSmsCmd.getString("cmd_msg_content"));
                cmd.setParamCount(rsSmsCmd.getInt("cmd_param_count"));
                cmd.setDescription(rsSmsCmd.getString("description"));
                cmd.setRegex(rsSmsCmd.getString("cmd_regex"));
                cmd.setStatus(rsSmsCmd.getBoolean("status"));

                // A null cmd_type throws here; the catch below then stops the thread.
                if (cmd.getType().equalsIgnoreCase("I")) {
                    lstCmdI.add(cmd.getCode());
                }
                hmSmsCommand.put(cmd.getCode(), cmd);
            }
            // All three codes are checked separately, so each missing one is logged rather than
            // only the first.
            if (hmSmsCommand.get(successCode) == null) {
                logMonitor("Can not find code " + successCode + " in database");
                miThreadCommand = 2;
            }
            if (hmSmsCommand.get(failCode) == null) {
                logMonitor("Can not find code " + failCode + " in database");
                miThreadCommand = 2;
            }
            if (hmSmsCommand.get(processCode) == null) {
                logMonitor("Can not find code " + processCode + " in database");
                miThreadCommand = 2;
            }
        } catch (Exception e) {
            // Any failure in the setup stops the thread, with the stack trace going to standard
            // error rather than logMonitor.
            e.printStackTrace();
            miThreadCommand = 2;
        } finally {
            Database.closeObject(rsLimitProfile);
            Database.closeObject(rsSmsCmd);
            Database.closeObject(pstmtSmsCmd);
            Database.closeObject(pstmLimitProfile);
        }
    }

    @Override
    protected void processSession() throws Exception {

        // rownum<=? marks at most processAmount rows per round.
        String sqlMarkMo = "update cb_mo_queue set mark = ? where rownum<=? and cmd_code=? and mark is null";
        // Matches every row carrying this thread's mark, with no cmd_code filter or row limit.
        // Rows left marked by a rolled-back round are picked up again here.
        String sqlSelectMo = "select id,isdn,type,store_code,content,trans_id,receive_time,address from cb_mo_queue where mark = ?";
        // The MT ID comes from seq_mt_queue.nextval; retries is bound to 3 and sent_time is
        // sysdate.
        String sqlInsertMt = " insert into cb_mt_queue(id, isdn, content, store_code,retries,sent_time,channel_type,command_id)\n" +
                "values (seq_mt_queue.nextval,?,?,?,?,sysdate,?,?)";
        // request_time is sysdate, and source receives the MO row's address.
        String sqlInsertMoHist = "insert into cb_mo_history(isdn,store_code,content,command_id,request_time,source) values (?,?,?,?,sysdate,?)";
        String sqlDeleteMo = "delete from cb_mo_queue where id=?";
        // The subquery must give at most one id. If more than one active POSTPAID subscriber has
        // the ISDN, the update fails and the catch below takes the fail command.
        String sqlProcess5M = "update cb_sub_store set limit_profile_id =? where sub_id=(select id from cb_subscriber where isdn=? and status = 1 and sub_type=?)";

        PreparedStatement pstmMarkMo = null;
        PreparedStatement pstmSelectMo = null;
        PreparedStatement pstmInsertMt = null;
        PreparedStatement pstmInsertMoHis = null;
        PreparedStatement pstmDeleteMo = null;
        PreparedStatement pstmProcess5M = null;
        ResultSet rs = null;


        // Runs until miThreadCommand becomes 2, which beforeSession may already have set.
        while (miThreadCommand != 2) {
            fillLogFile();
            validateParameter();

            try {

                try {
                    // This runs while autocommit is still on, so the marking commits on its own
                    // before the batch transaction begins.
                    pstmMarkMo = mcnMain.prepareStatement(sqlMarkMo);
                    pstmMarkMo.setString(1, threadName);
                    pstmMarkMo.setInt(2, processAmount);
                    pstmMarkMo.setString(3, processCode);
                    pstmMarkMo.executeUpdate();
                } catch (Exception e) {
                    logMonitor("Mark record failed, re-running");
                    // return leaves processSession, but the outer finally still runs. The
                    // connection returns to autocommit and the thread sleeps delayTime once before
                    // returning.
                    return;
                } finally {
                    Database.closeObject(pstmMarkMo);
                }

                pstmSelectMo = mcnMain.prepareStatement(sqlSelectMo);
                pstmInsertMt = mcnMain.prepareStatement(sqlInsertMt);
                pstmInsertMoHis = mcnMain.prepareStatement(sqlInsertMoHist);
                pstmDeleteMo = mcnMain.prepareStatement(sqlDeleteMo);

                // From here, all updates, inserts and deletes form one transaction, either
                // committed after the batches or rolled back in the catch.
                mcnMain.setAutoCommit(false);

                List<MoQueue> lstMo = new ArrayList<>();
                pstmSelectMo.setString(1, threadName);
                rs = pstmSelectMo.executeQuery();
                // All marked rows are read into lstMo first, so the result set is finished before
                // checkExist and the updates run on the same connection.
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

                for (MoQueue mo : lstMo) {
                    logMonitor("Process MO: ISDN - " + mo.getIsdn() + ", content - " + mo.getContent());
                    // A subscriber that is missing or prepaid gets no MT reply, a history row with
                    // a null command_id, and still has its MO row deleted.
                    if (!checkExist(mo.getIsdn())) {
                        logMonitor("ISDN " + mo.getIsdn() + " is not exist");
                        pstmInsertMoHis.setObject(4, null);
                    } else if (checkSubType(mo.getIsdn(), "PREPAID")) {
                        logMonitor("ISDN " + mo.getIsdn() + " is not a postpaid subscriber");
                        pstmInsertMoHis.setObject(4, null);
                    } else {
                        pstmInsertMt.setString(1, mo.getIsdn());
                        // Prepared anew for each MO row and closed in the inner finally.
                        pstmProcess5M = mcnMain.prepareStatement(sqlProcess5M);
                        pstmProcess5M.setLong(1, limitProfileId);
                        pstmProcess5M.setString(2, mo.getIsdn());
                        pstmProcess5M.setString(3, "POSTPAID");
                        try {
                            int updRs = pstmProcess5M.executeUpdate();
                            // updRs counts cb_sub_store rows. It is 0 when the subscriber has no
                            // store row, which leads to the fail command, for example.
                            if (updRs > 0) {
                                pstmInsertMoHis.setLong(4, hmSmsCommand.get(successCode).getId());
                                pstmInsertMt.setString(2, hmSmsCommand.get(successCode).getContent());
                                pstmInsertMt.setLong(6, hmSmsCommand.get(successCode).getId());
                            } else {
                                pstmInsertMoHis.setLong(4, hmSmsCommand.get(failCode).getId());
                                pstmInsertMt.setString(2, hmSmsCommand.get(failCode).getContent());
                                pstmInsertMt.setLong(6, hmSmsCommand.get(failCode).getId());
                            }
                        } catch (Exception e) {
                            logMonitor("Can't update 5M limit profile");
                            pstmInsertMoHis.setLong(4, hmSmsCommand.get(failCode).getId());
                            pstmInsertMt.setString(2, hmSmsCommand.get(failCode).getContent());
                            pstmInsertMt.setLong(6, hmSmsCommand.get(failCode).getId());
                        } finally {
                            Database.closeObject(pstmProcess5M);
                        }

                        pstmInsertMt.setString(3, storeCode);
                        // Retries start at 3 for every reply.
                        pstmInsertMt.setLong(4, 3);
                        pstmInsertMt.setString(5, channelType);
                        // Parameters stay bound after addBatch, so every MT parameter is set again
                        // for each row before it is added.
                        pstmInsertMt.addBatch();
                    }
                    pstmInsertMoHis.setString(1, mo.getIsdn());
                    pstmInsertMoHis.setString(2, mo.getStoreCode());
                    pstmInsertMoHis.setString(3, mo.getContent());
                    pstmInsertMoHis.setString(5, mo.getAddress());
                    pstmInsertMoHis.addBatch();

                    pstmDeleteMo.setLong(1, mo.getId());
                    pstmDeleteMo.addBatch();
                }
                // The batches run in the order MT, history, then delete. If any of them fails, the
                // whole round rolls back and the MO rows stay marked for the next round.
                pstmInsertMt.executeBatch();
                pstmInsertMoHis.executeBatch();
                pstmDeleteMo.executeBatch();
                mcnMain.commit();
            } catch (Exception e) {
                mcnMain.rollback();
                logMonitor(e.toString());
            } finally {
                // Autocommit is restored so the next round's marking commits on its own.
                mcnMain.setAutoCommit(true);
                Database.closeObject(rs);
                Database.closeObject(pstmProcess5M);
                Database.closeObject(pstmDeleteMo);
                Database.closeObject(pstmInsertMoHis);
                Database.closeObject(pstmInsertMt);
                Database.closeObject(pstmSelectMo);
                // The thread sleeps after every round, including failed ones; delayTime is in
                // milliseconds.
                Thread.sleep(delayTime);
            }
        }
    }

    /**
     * Returns true when at least one active subscriber (status 1) has this ISDN and sub_type. SQL
     * errors propagate and roll back the round.
     */
    private boolean checkSubType(String isdn, String subType) throws SQLException {
        String sql = "select 1 from cb_subscriber where isdn=? and sub_type=? and status = 1";
        try (PreparedStatement pstm = mcnMain.prepareStatement(sql)) {
            pstm.setString(1, isdn);
            pstm.setString(2, subType);
            try (ResultSet rs = pstm.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when any active subscriber (status 1) has this ISDN. Errors propagate to the
     * caller's rollback.
     */
    private boolean checkExist(String isdn) throws SQLException {
        String sql = "select 1 from cb_subscriber where isdn=? and status = 1";
        try (PreparedStatement pstm = mcnMain.prepareStatement(sql)) {
            pstm.setString(1, isdn);
            try (ResultSet rs = pstm.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }


}
