/*
 * Claims queued inbound SMS messages for one command code, sets a configured limit profile on each
 * sender's subscription in one store, queues a reply message and records history. processSession
 * runs a loop in which each pass refreshes configuration when due through syncConfig, claims rows
 * with markProcessingMo, reads them back with getListMo, then picks an outcome per message from
 * the checkExists result. beforeSession must run first so that storeId is loaded. Each pass
 * commits its reply inserts, history rows, deletes and profile updates together. The command map,
 * limit profile id and next sync time are replaced under lock.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.entity.MoQueue;
import com.meldevel.cbs.entity.SmsComand;
import com.meldevel.cbs.entity.SubscriberStore;
import com.meldevel.cbs.util.Constant;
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
import telrofen.util.StringUtil;

public class HandleLimitationProfileSms extends DBManageableThread {

    /**
     * Monitor held only while syncConfig and its helpers assign the refreshed command map, limit
     * profile id and next sync time.
     */
    private final Object lock = new Object();

    /**
     * Command code to command map, replaced as a whole on each sync. The lookup of processCode in
     * processSession relies on syncCommandMap having checked that key.
     */
    private HashMap<String, SmsComand> hmSmsCommand = new HashMap<>();
    private int processAmount;
    private int intervalProcess;
    /**
     * Sync period in seconds. fillParameter overwrites this default.
     */
    private int intervalSyncConfig = 60;
    private String channelType;
    private String storeCode;
    private String processCode;
    private String successCode;
    private String registeredCode;
    private String failCode;
    private String notTargetCode;
    private String limitProfileCode;
    /**
     * Stays null when limitProfileCode is empty, so the update then writes a null profile and the
     * registered check matches subscribers that have no profile.
     */
    private Long limitProfileId;
    private String threadName;
    private String targetSubType;

    /**
     * Set at construction, so the first pass of processSession finds it already past and loads the
     * configuration.
     */
    private Date nextTimeSyncConfig = new Date();
    private Long storeId;

    @Override
    public Vector getParameterDefinition() {
        // This thread's own parameters are listed first, then the parent's definitions are
        // appended.
        Vector<ThreadParameter> vtReturn = new Vector<>();
        vtReturn.add(createParameter("ThreadName", "", 2, "99999", "Ma tien trinh xu ly de danh dau ban ghi dang duoc xu ly"));
        vtReturn.add(createParameter("Target Subscriber Type", "", 4, Constant.SUBSCRIBER_TYPE.class, "Handle Limitation SMS for subscriber type"));
        vtReturn.add(createParameter("Process amount", "", 1, "9999", "So ban ghi xu ly trong 1 lan lay du lieu trong queue"));
        vtReturn.add(createParameter("Store code", "", 2, "99999", "Code cua kho ung dung"));
        vtReturn.add(createParameter("Channel type", "", 2, "99999", "SYS, API, SMS, WAP, WEB, APP"));
        vtReturn.add(createParameter("Limit Profile Code", "", 2, "99999", "Ma han muc se thiet lap cho thue bao"));
        vtReturn.add(createParameter("Process SMS Command Code", "", 2, "99999", "SMS command code MO se xu ly"));
        vtReturn.add(createParameter("Success SMS Command Code", "", 2, "99999", "SMS command code MT phan hoi neu xu ly thanh cong"));
        vtReturn.add(createParameter("Registered SMS Command Code", "", 2, "99999", "SMS command code MT phan hoi neu thue bao da dang ky han muc tuong ung"));
        vtReturn.add(createParameter("Fail SMS Command Code", "", 2, "99999", "SMS command code MT phan hoi neu xu ly that bai"));
        vtReturn.add(createParameter("Not Target SubType SMS Command Code", "", 2, "99999", "SMS command code MT phan hoi neu loai thue bao khong phu hop"));
        vtReturn.add(createParameter("Interval Process(ms)", "", 1, "9999", "Khoang thoi gian nghi giua cac lan xu ly"));
        vtReturn.add(createParameter("Interval Sync Config(s)", "", 1, "9999", "Khoang thoi gian dong bo lai config"));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        super.fillParameter();

        threadName = loadString("ThreadName");
        processAmount = loadUnsignedInteger("Process amount");
        channelType = loadString("Channel type");
        storeCode = loadString("Store code");
        processCode = loadString("Process SMS Command Code");
        successCode = loadString("Success SMS Command Code");
        failCode = loadString("Fail SMS Command Code");
        // The registered reply, not-target reply and profile code are optional and default to an
        // empty string. An empty reply code makes checkAddMT send no reply, and an empty profile
        // code leaves limitProfileId null.
        registeredCode = StringUtil.nvl(getParameter("Registered SMS Command Code"), "");
        notTargetCode = StringUtil.nvl(getParameter("Not Target SubType SMS Command Code"), "");
        limitProfileCode = StringUtil.nvl(getParameter("Limit Profile Code"), "");
        intervalProcess = loadUnsignedInteger("Interval Process(ms)");
        intervalSyncConfig = loadUnsignedInteger("Interval Sync Config(s)");
        targetSubType = loadString("Target Subscriber Type");
    }

    @Override
    protected void beforeSession() throws Exception {
        super.beforeSession();
        // The store id is resolved once per session. An unknown store code throws here, before any
        // queue row is claimed.
        storeId = loadStoreId(storeCode);
    }

    private void syncConfig() throws Exception {
        // The next sync time is advanced only after both loads succeed. If either throws, the
        // exception reaches processSession's catch and ends the session. For example, with
        // intervalSyncConfig 60 the next refresh comes 60 seconds after this one finishes.
        if (new Date().after(nextTimeSyncConfig)) {
            syncLimitProfile();
            syncCommandMap();

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, intervalSyncConfig);
            synchronized (lock) {
                nextTimeSyncConfig = cal.getTime();
            }
            logMonitor("Config is updated");
        }
    }

    private void syncLimitProfile() throws Exception {
        // The query runs outside the lock, and only the assignment is guarded.
        Long result = loadLimitProfileId(limitProfileCode);
        synchronized (lock) {
            limitProfileId = result;
        }
    }

    private Long loadLimitProfileId(String limitProfileCode) throws Exception {
        Long result = null;
        // An empty code returns null with no query. A non-empty code that is not found throws, and
        // the error is logged and rethrown.
        if (!StringUtils.isEmpty(limitProfileCode)) {
            String sqlGetProfileId = "select id from cb_limit_profile where code =?";
            try (PreparedStatement pstmLimitProfile = mcnMain.prepareStatement(sqlGetProfileId)) {
                pstmLimitProfile.setString(1, limitProfileCode);
                try (ResultSet rsLimitProfile = pstmLimitProfile.executeQuery()) {
                    if (rsLimitProfile.next()) {
                        result = rsLimitProfile.getLong("id");
                    } else
                        throw new Exception("Can not find code " + limitProfileCode + " in database");
                }
            } catch (Exception ex) {
                logMonitor("Error when find limit profile code " + limitProfileCode + ": " + ex.getMessage());
                throw ex;
            }
        } else
            result = null;
        return result;
    }

    /**
     * Returns either the id of the first matching row or throws. It never returns a missing value.
     */
    private long loadStoreId(String storeCode) throws Exception {
        Long result = null;
        String sql = "select id from cb_store where store_code = ?";
        try (PreparedStatement pstmt = mcnMain.prepareStatement(sql)) {
            pstmt.setString(1, storeCode);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    result = rs.getLong("id");
                } else
                    throw new Exception("Can not find store code " + storeCode + " in database");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logMonitor("Error when find store code " + storeCode + ": " + ex.getMessage());
            throw ex;
        }
        return result;
    }

    private void syncCommandMap() throws Exception {
        // Only the success, fail and process codes are required. The registered and not-target
        // codes may be absent from the map, because checkAddMT then sends no reply.
        HashMap<String, SmsComand> hmCommand = SmsUtils.loadHmCommandFromDB(mcnMain);
        if (hmCommand.get(successCode) == null)
            throw new Exception("Error: Can not find code " + successCode + " in database");
        if (hmCommand.get(failCode) == null)
            throw new Exception("Error: Can not find code " + failCode + " in database");
        if (hmCommand.get(processCode) == null)
            throw new Exception("Error: Can not find code " + processCode + " in database");

        synchronized (lock) {
            hmSmsCommand = hmCommand;
        }
    }

    protected void processSession() throws Exception {
        // Claims up to processAmount of the oldest rows (by receive_time) for processCode that are
        // unmarked or already carry this thread's mark. Because rownum is applied outside the
        // ordered subquery, the oldest rows are chosen. With processAmount 100 and 250 waiting
        // rows, each pass claims 100.
        String sqlMarkMo = "update cb_mo_queue set mark = ?  where rowid in " +
                " (select rowid from (select rowid from cb_mo_queue a " +
                "       where cmd_code = ? and (mark is null or mark = ?) order by a.receive_time) where rownum <= ? )";

        // Selects by mark alone, so every row stamped with this thread name is read, including
        // rows left over from a failed pass.
        String sqlSelectMo = "select id,isdn,type,store_code,content,trans_id,receive_time,address from cb_mo_queue where mark = ?";

        // retries is bound to 3 for every reply, and sent_time is set by the database.
        String sqlInsertMt = " insert into cb_mt_queue(id, isdn, content, store_code,retries,sent_time,channel_type,command_id)\n" +
                "values (seq_mt_queue.nextval,?,?,?,?,sysdate,?,?)";

        String sqlInsertMoHist = "insert into cb_mo_history(isdn,store_code,content,command_id,request_time,source, status) values (?,?,?,?,sysdate,?,?)";

        String sqlDeleteMo = "delete from cb_mo_queue where id=?";

        // Set the limit profile of an active subscriber of the target type in the store
        String sqlUpdateLimitProfile = "update cb_sub_store set limit_profile_id =? " +
                "where sub_id=(select id from cb_subscriber where isdn=? and status = 1 and sub_type=?) " +
                " and store_id = ?";

        // Returns a row only for an active subscriber who has a subscription in the given store.
        String sqlCheckExistSubscriber = "select s.isdn, s.SUB_TYPE, s.status, s.VASGATE_STATUS, ss.STORE_ID, ss.REG_DATE, ss.LIMIT_PROFILE_ID \n" +
                " from cb_subscriber s, cb_sub_store ss \n" +
                " where 1=1 \n" +
                " and s.isdn = ? \n" +
                " and s.status = 1\n" +
                " and ss.STORE_ID = ? \n" +
                " and s.ID = ss.SUB_ID\n";

        PreparedStatement pstmMarkMo = null;
        PreparedStatement pstmSelectMo = null;
        PreparedStatement pstmInsertMt = null;
        PreparedStatement pstmInsertMoHis = null;
        PreparedStatement pstmDeleteMo = null;
        PreparedStatement pstmUpdateLimitProfile = null;
        PreparedStatement pstmCheckExist = null;
        try {
            // Autocommit is turned off so that a pass's profile updates, reply inserts, history
            // rows and deletes commit as one unit. The claim update commits on its own inside
            // markProcessingMo.
            mcnMain.setAutoCommit(false);

            pstmMarkMo = mcnMain.prepareStatement(sqlMarkMo);
            pstmSelectMo = mcnMain.prepareStatement(sqlSelectMo);
            pstmInsertMt = mcnMain.prepareStatement(sqlInsertMt);
            pstmInsertMoHis = mcnMain.prepareStatement(sqlInsertMoHist);
            pstmDeleteMo = mcnMain.prepareStatement(sqlDeleteMo);
            pstmUpdateLimitProfile = mcnMain.prepareStatement(sqlUpdateLimitProfile);
            pstmCheckExist = mcnMain.prepareStatement(sqlCheckExistSubscriber);

            // Repeats until miThreadCommand or miThreadStatus equals 2.
            while (miThreadCommand != 2 && miThreadStatus != 2) {
                fillLogFile();
                validateParameter();

                syncConfig();

                markProcessingMo(pstmMarkMo);

                List<MoQueue> lstMo = getListMo(pstmSelectMo, threadName);
                for (MoQueue mo : lstMo) {
                    boolean addMT = true;
                    logMonitor("Process MO: ISDN - " + mo.getIsdn() + ", content - " + mo.getContent());

                    // Four outcomes follow: the subscriber is not found in the store, has the
                    // wrong type, already has the profile, or is updated.
                    SubscriberStore subscriberStore = checkExists(pstmCheckExist, mo.getIsdn(), storeId);
                    // The reused statement keeps earlier bindings. The reply is batched only when
                    // checkAddMT returned true, and in that case it has just rebound the content
                    // and command id.
                    pstmInsertMt.setString(1, mo.getIsdn());
                    pstmInsertMoHis.setObject(4, hmSmsCommand.get(processCode).getId());
                    // A sender who is not found gets no reply, but the message still goes to
                    // history as a failure and is deleted.
                    if (subscriberStore == null) {
                        logMonitor("ISDN " + mo.getIsdn() + " is not exist or not registered in store " + storeCode);
                        pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
                        addMT = false;
                    } else if (!targetSubType.equalsIgnoreCase(subscriberStore.getSubType())) {
                        logMonitor("ISDN " + mo.getIsdn() + " is not a " + targetSubType + " subscriber");
                        pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
                        addMT = checkAddMT(pstmInsertMt, notTargetCode);
                    } else if ((limitProfileId == null && subscriberStore.getLimitProfileId() == null)
                            || (limitProfileId != null && limitProfileId.equals(subscriberStore.getLimitProfileId()))) {
                        logMonitor("ISDN " + mo.getIsdn() + " is registered with profile " + limitProfileCode);
                        pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
                        addMT = checkAddMT(pstmInsertMt, registeredCode);
                    } else {
                        // setObject is used so that a null profile id can be bound, which clears
                        // the subscriber's profile.
                        pstmUpdateLimitProfile.setObject(1, limitProfileId);
                        pstmUpdateLimitProfile.setString(2, mo.getIsdn());
                        pstmUpdateLimitProfile.setString(3, targetSubType);
                        pstmUpdateLimitProfile.setLong(4, storeId);
                        try {
                            // The update also requires an active subscriber of the target type, so
                            // 0 rows sends the fail reply. A failing update is caught so that the
                            // rest of the batch still runs.
                            int updRs = pstmUpdateLimitProfile.executeUpdate();
                            if (updRs > 0) {
                                pstmInsertMoHis.setLong(6, Constant.SMS_PROCESS_STATUS.SUCCESS.getCode());
                                addMT = checkAddMT(pstmInsertMt, successCode);
                            } else {
                                pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
                                addMT = checkAddMT(pstmInsertMt, failCode);
                            }
                        } catch (Exception updateError) {
                            logMonitor("Error: can't update limit profile for " + mo.getIsdn() + "\t" + updateError.getMessage());
                            pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
                            addMT = checkAddMT(pstmInsertMt, failCode);
                        }
                    }

                    // A reply is skipped when checkAddMT finds no usable content for the chosen
                    // code.
                    if (addMT) {
                        pstmInsertMt.setString(3, storeCode);
                        pstmInsertMt.setLong(4, 3L);
                        pstmInsertMt.setString(5, channelType);
                        pstmInsertMt.addBatch();
                    }

                    // Every claimed message gets a history row and a delete, whatever the outcome,
                    // so it is not read again after the commit.
                    pstmInsertMoHis.setString(1, mo.getIsdn());
                    pstmInsertMoHis.setString(2, mo.getStoreCode());
                    pstmInsertMoHis.setString(3, mo.getContent());
                    pstmInsertMoHis.setString(5, mo.getAddress());
                    pstmInsertMoHis.addBatch();

                    pstmDeleteMo.setLong(1, mo.getId());
                    pstmDeleteMo.addBatch();
                }

                // The batches run before the commit. The profile updates already ran one by one
                // but belong to the same transaction.
                pstmInsertMt.executeBatch();
                pstmInsertMoHis.executeBatch();
                pstmDeleteMo.executeBatch();

                mcnMain.commit();
                // The pause comes after the commit, so a stop request is seen only after the sleep
                // ends.
                Thread.sleep(intervalProcess);
            }
        } catch (Exception ex) {
            // The rollback drops the current pass's updates and batches. Claim marks committed
            // earlier stay in place, so those rows are selected again by the mark condition in a
            // later session.
            mcnMain.rollback();
            logMonitor("Error when process" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Autocommit is restored and every prepared statement is closed, whether the loop
            // ended normally or by an exception.
            mcnMain.setAutoCommit(true);
            Database.closeObject(pstmUpdateLimitProfile);
            Database.closeObject(pstmDeleteMo);
            Database.closeObject(pstmInsertMoHis);
            Database.closeObject(pstmInsertMt);
            Database.closeObject(pstmSelectMo);
            Database.closeObject(pstmMarkMo);
            Database.closeObject(pstmCheckExist);
        }
    }

    /**
     * Returns true only for a non-empty code mapped to a non-null command with non-empty content.
     * It binds that content as parameter 2 and the command id as parameter 6 of the reply insert.
     */
    private boolean checkAddMT(PreparedStatement pstmInsertMt, String smsCode) throws SQLException {
        boolean addMT;
        if (!StringUtils.isEmpty(smsCode)
                && hmSmsCommand.containsKey(smsCode)
                && hmSmsCommand.get(smsCode) != null
                && !StringUtils.isEmpty(hmSmsCommand.get(smsCode).getContent())) {
            addMT = true;
            pstmInsertMt.setString(2, hmSmsCommand.get(smsCode).getContent());
            pstmInsertMt.setLong(6, hmSmsCommand.get(smsCode).getId());
        } else {
            addMT = false;
        }
        return addMT;
    }

    /**
     * threadName is bound twice, once as the new mark and once to match rows this thread already
     * claimed. The immediate commit makes the claim visible to other threads before processing
     * starts.
     */
    private void markProcessingMo(PreparedStatement pstmMarkMo) throws SQLException {
        try {
            pstmMarkMo.setString(1, threadName);
            pstmMarkMo.setString(2, processCode);
            pstmMarkMo.setString(3, threadName);
            pstmMarkMo.setInt(4, processAmount);
            pstmMarkMo.executeUpdate();
            mcnMain.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            logMonitor("Error when mark record, re-running: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Returns true when an active subscriber with this number and subscriber type exists. It
     * prepares and closes its own statement instead of reusing one from processSession.
     */
    private boolean checkSubType(String isdn, String subType) throws SQLException {
        boolean result = false;
        String sql = "select 1 from cb_subscriber where isdn=? and sub_type=? and status = 1";
        try (PreparedStatement pstm = mcnMain.prepareStatement(sql)) {
            pstm.setString(1, isdn);
            pstm.setString(2, subType);
            try (ResultSet rs = pstm.executeQuery()) {
                if (rs.next()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns null when there is no active subscription in the store. Only the first row is read.
     */
    private SubscriberStore checkExists(PreparedStatement pstm, String isdn, Long storeId) throws SQLException {
        SubscriberStore subscriberStore = null;
        try {
            pstm.setString(1, isdn);
            pstm.setLong(2, storeId);

            try (ResultSet rs = pstm.executeQuery()) {
                if (rs.next()) {
                    subscriberStore = new SubscriberStore();
                    subscriberStore.setSubType(rs.getString("sub_type"));
                    subscriberStore.setIsdn(isdn);
                    subscriberStore.setStoreId(storeId);
                    // JDBC getLong gives 0 for SQL NULL, so wasNull keeps a missing profile as
                    // null. The registered check in processSession depends on that.
                    Long limitProfile = rs.getLong("LIMIT_PROFILE_ID");
                    if (!rs.wasNull())
                        subscriberStore.setLimitProfileId(limitProfile);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logMonitor("Error when check exists " + isdn);
            throw ex;
        }

        return subscriberStore;
    }

    /**
     * Maps each row marked with this thread name to a MoQueue in result order. Errors are logged
     * and rethrown so the session's rollback handles them.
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
        } catch (Exception ex) {
            ex.printStackTrace();
            logMonitor("Error when getListMo: " + ex.getMessage());
            throw ex;
        }
        return lstMo;
    }
}
