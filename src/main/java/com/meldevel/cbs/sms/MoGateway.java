/*
 * Runs as a managed database thread that moves queued mobile-originated messages of one command
 * code from cb_mo_queue to a remote CBS service and records each outcome in cb_mo_history. Each
 * pass of processSession reloads the command map once the sync interval has passed. It then claims
 * up to processAmount rows by writing threadName into their mark column, reads back every row with
 * that mark, and submits each one through the CBSClient opened in beforeSession. For each row it
 * batches one history insert and one queue delete, then commits the pass. The command map and the
 * next sync time are replaced under a shared lock, and afterSession stops the client.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.entity.MoQueue;
import com.meldevel.cbs.entity.SmsComand;
import com.meldevel.cbs.module.cbsrest.client.CBSClient;
import com.meldevel.cbs.module.cbsrest.domain.Attribute;
import com.meldevel.cbs.module.cbsrest.domain.CBCommand;
import com.meldevel.cbs.module.cbsrest.domain.RestRequest;
import com.meldevel.cbs.module.cbsrest.domain.RestResponse;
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

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import telrofen.database.Database;
import telrofen.thread.DBManageableThread;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;

/**
 * Lay MO trong cb_mo_queue theo ma lenh, gui sang CBS va ghi vao cb_mo_history
 */
public class MoGateway extends DBManageableThread {
    /**
     * Monitor held while replacing hmSmsCommand and nextTimeSyncConfig.
     */
    private final Object lock = new Object();

    // LOAD HASHMAP COMMAND DATABASE
    private HashMap<String, SmsComand> hmSmsCommand = new HashMap<>();

    // THREAD PARAMETER
    private int processAmount;
    /**
     * Milliseconds slept after each committed pass, including passes that found no rows.
     */
    private int delayTime;
    private String channelType;
    private String storeCode;
    private String processCode;
    List<String> lstCmdI = new ArrayList<>();
    SmsComand cmd = null;
    private String threadName;
    private String cbsUrl;
    private String source;
    CBSClient cbsClient;
    /**
     * Seconds added to the current time to get nextTimeSyncConfig.
     */
    private int intervalSyncConfig;
    /**
     * Starts at construction time, so the first syncConfig call after that loads the command map.
     */
    private Date nextTimeSyncConfig = new Date();

    /**
     * Declares this thread's own parameters and then appends the parent's definitions; the names
     * here are the keys fillParameter reads.
     */
    public Vector getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<>();

        vtReturn.add(createParameter("ThreadName", "", 2, "99999", ""));
        vtReturn.add(createParameter("Process amount", "", 1, "9999", ""));
        vtReturn.add(createParameter("Store code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Channel type", "", 2, "99999", ""));

        vtReturn.add(createParameter("Process SMS Command Code", "", 2, "99999", ""));
        vtReturn.add(createParameter("Interval(ms)", "", 1, "9999", ""));
        vtReturn.add(createParameter("Interval Sync Config(s)", "", 1, "9999", "Khoang thoi gian dong bo lai config"));

        vtReturn.add(createParameter("CBS Url", "", 2, "99999", ""));
        vtReturn.add(createParameter("Source", "", 2, "99999", ""));


        vtReturn.addAll(super.getParameterDefinition());

        return vtReturn;
    }

    public void fillParameter() throws AppException {
        // The parent runs first, then each value is read by the exact name declared in
        // getParameterDefinition.
        super.fillParameter();
        threadName = loadString("ThreadName");
        processAmount = loadUnsignedInteger("Process amount");
        delayTime = loadUnsignedInteger("Interval(ms)");
        channelType = loadString("Channel type");
        storeCode = loadString("Store code");
        processCode = loadString("Process SMS Command Code");
        cbsUrl = loadString("CBS Url");
        source = loadString("Source");
        intervalSyncConfig = loadUnsignedInteger("Interval Sync Config(s)");

    }

    private void syncConfig() throws Exception {
        // For example, with intervalSyncConfig 60 and a sync at 10:00:00, the next reload happens
        // on the first pass after 10:01:00.
        if (new Date().after(nextTimeSyncConfig)) {
            // The map is loaded before the next time is moved forward, so a failed load throws
            // with the old time still in place and the next session tries again at once.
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
        // Failing here ends the session, so after any successful sync the loop can rely on
        // hmSmsCommand.get(processCode) being non-null when it reads the command id.
        if (hmCommand.get(processCode) == null) {
            throw new Exception("Error: Can not find sms code " + processCode + " in database");
        }
        // The new map is fully built before the swap, so readers see either the old map or the
        // complete new one.
        synchronized (lock) {
            hmSmsCommand = hmCommand;
        }
    }

    @Override
    protected void beforeSession() throws Exception {
        super.beforeSession();
        try {
            // The client is built from the Source, Store code and CBS Url parameters; a failure is
            // logged and rethrown so the session does not start.
            cbsClient = new CBSClient(source, storeCode, cbsUrl);
            cbsClient.start();
        } catch (Exception ex) {
            logMonitor("Error when create cbs client: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    protected void afterSession() throws Exception {
        // Null when beforeSession failed before assigning the client.
        if (cbsClient != null) {
            cbsClient.stop();
        }
        super.afterSession();
    }

    protected void processSession() throws Exception {

        // The inner query orders candidate rows by receive_time, and rownum is applied to that
        // ordered result, so the oldest rows are taken. "mark = ?" also re-claims rows this thread
        // name marked earlier but never deleted. Example: with processAmount 100 and 250 unmarked
        // rows of the code, the 100 oldest get mark = threadName.
        String sqlMarkMo = "update cb_mo_queue set mark = ? " +
                " where rowid in  (select rowid from (select rowid from cb_mo_queue a " +
                "        where cmd_code = ? and (mark is null or mark = ?) order by a.receive_time) where rownum <= ? )";
        // Selects by mark alone, so it returns every row this thread name holds.
        String sqlSelectMo = "select id,isdn,type,store_code,content,trans_id,receive_time,address from cb_mo_queue where mark = ?";
        String sqlInsertMoHist = "insert into cb_mo_history(isdn,store_code,content,command_id," +
                "request_time,source,status,request_id) values (?,?,?,?,sysdate,?,?,?)";
        String sqlDeleteMo = "delete from cb_mo_queue where id=?";

        PreparedStatement pstmMarkMo = null;
        PreparedStatement pstmSelectMo = null;
        PreparedStatement pstmInsertMoHis = null;
        PreparedStatement pstmDeleteMo = null;

        try {
            // With autocommit off, the history inserts and deletes of a pass commit together; the
            // mark update is committed on its own inside markProcessingMo.
            mcnMain.setAutoCommit(false);
            pstmMarkMo = mcnMain.prepareStatement(sqlMarkMo);
            pstmSelectMo = mcnMain.prepareStatement(sqlSelectMo);
            pstmInsertMoHis = mcnMain.prepareStatement(sqlInsertMoHist);
            pstmDeleteMo = mcnMain.prepareStatement(sqlDeleteMo);

            List<MoQueue> lstMo = null;
            // Checked once per pass; the loop ends when either miThreadCommand or miThreadStatus
            // equals 2.
            while (this.miThreadCommand != 2 && this.miThreadStatus != 2) {
                fillLogFile();
                validateParameter();
                syncConfig();

                // The mark is committed before the select, so claimed rows stay tied to this
                // thread name even if the rest of the pass rolls back.
                markProcessingMo(pstmMarkMo);
                lstMo = getListMo(pstmSelectMo, threadName);
                for (MoQueue mo : lstMo) {
                    logMonitor("Process MO: ISDN - " + mo.getIsdn() + ", content - " + mo.getContent());
                    // The queue id is sent as the transaction id and the address as the short
                    // code. If the call throws, the whole pass rolls back and the session ends.
                    RestResponse response = submitMO(mo.getIsdn(), mo.getContent(), mo.getId() + "", mo.getAddress());
                    // Code 0 records success and any other code records failure. In both cases the
                    // row gets a history entry and is deleted, so a refused MO is not resubmitted.
                    if (response.getCode() == 0) {
                        pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.SUCCESS.getCode());
                    } else {
                        logMonitor(response.getDescription() + " at " + mo.getIsdn() + " - " + mo.getContent() + " to " + mo.getAddress());
                        pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
                    }

                    pstmInsertMoHis.setString(1, mo.getIsdn());
                    pstmInsertMoHis.setString(2, mo.getStoreCode());
                    pstmInsertMoHis.setString(3, mo.getContent());
                    // The command id comes from the current map entry for processCode.
                    pstmInsertMoHis.setLong(4, hmSmsCommand.get(processCode).getId());
                    pstmInsertMoHis.setString(5, mo.getAddress());
                    // request_id stores the queue row id, the same value sent to CBS as the
                    // transaction id.
                    pstmInsertMoHis.setObject(7, mo.getId());
                    pstmInsertMoHis.addBatch();


                    pstmDeleteMo.setLong(1, mo.getId());
                    pstmDeleteMo.addBatch();
                }

                // The history insert runs before the delete; both take effect only at the commit
                // below.
                pstmInsertMoHis.executeBatch();
                pstmDeleteMo.executeBatch();

                mcnMain.commit();
                Thread.sleep(delayTime);
            }
        } catch (Exception ex) {
            // Discards the batched history rows and deletes of the current pass. The earlier
            // committed mark remains, so those rows are picked up again by the same thread name.
            mcnMain.rollback();
            logMonitor(ex.toString());
        } finally {
            Database.closeObject(pstmDeleteMo);
            Database.closeObject(pstmInsertMoHis);
            Database.closeObject(pstmSelectMo);
            Database.closeObject(pstmMarkMo);
            // Restored after the statements are closed, leaving the shared connection in
            // autocommit mode for later users.
            mcnMain.setAutoCommit(true);
        }
    }

    // Danh dau toi da processAmount ban ghi chua xu ly cua ma lenh cho tien trinh nay
    private void markProcessingMo(PreparedStatement pstmMarkMo) throws SQLException {

        try {
            // Parameters 1 and 3 are both threadName: 1 sets the new mark, and 3 lets rows already
            // marked by this thread match again.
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
     * Copies the columns of each marked row into a MoQueue in result order; a failure is logged
     * and rethrown to processSession.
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

    /**
     * Dựa vào nội dụng tin nhắn để phân biệt
     */
    protected String parseCommand(MoQueue mo) {
        // The first entry of lstCmdI that prefixes the uppercased content wins. If one is found,
        // the whole content must then match that command's regex, or null is returned. With no
        // prefix match, null is logged and returned without a regex check. Example: with lstCmdI
        // ["DK", "DKY"] and content "dky 1", "DK" is chosen and "DKY 1" is tested against DK's
        // regex.
        String content = mo.getContent().toUpperCase();
        if ("".equals(content)) {
            return null;
        }
        String cmdCode;
        cmdCode = lstCmdI.stream().filter(content::startsWith).findFirst().orElse(null);//maybe null
        if (cmdCode != null) {
            String regex = hmSmsCommand.get(cmdCode).getRegex();
            if (!content.matches(regex)) {
                return null;
            }
        }
        logMonitor("ParseCommand, Message: " + content + ", Calling: " + mo.getIsdn() + ". Return " + cmdCode);
        return cmdCode;
    }

    public RestResponse submitMO(String msisdn, String content, String transactionId, String shortCode) throws Exception {
        // Builds a SUBMIT_MO request; the same transactionId fills both the request's transaction
        // id and the client_request_id parameter, and channel_type is always "API". cbsClient must
        // already have been created by beforeSession.
        RestRequest request = new RestRequest();
        request.setName(CBCommand.SUBMIT_MO);
        request.setStore_code(storeCode);
        request.setTransaction_id(transactionId);
        request.setSource(source);
        request.setIsdn(msisdn);

        request.getParameters().add(new Attribute("content", content));
        request.getParameters().add(new Attribute("isdn", msisdn));
        request.getParameters().add(new Attribute("client_request_id", transactionId));
        request.getParameters().add(new Attribute("channel_type", "API"));
        request.getParameters().add(new Attribute("short_code", shortCode));

        return cbsClient.execute(null, request);
    }

    public RestResponse submitMOMbf(HttpServletRequest httpServletRequest, String msisdn, String content, String transactionId) {
        // Builds a request that carries only parameters, with no name, store code or source set,
        // and posts it through execute. It returns null when execute returns null or when building
        // the request throws.
        RestResponse restResponse = null;
        try {
            RestRequest request = new RestRequest();
            request.getParameters().add(new Attribute("content", content));
            request.getParameters().add(new Attribute("msisdn", msisdn));
            request.getParameters().add(new Attribute("cbs_transaction_id", transactionId));
            request.getParameters().add(new Attribute("short_code", "API"));

            restResponse = execute(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return restResponse;
    }

    /**
     * Posts the request as XML to cbsUrl with a new client on each call, closed at its end. Returns
     * null on a non-200 status or on any exception.
     */
    RestResponse execute(RestRequest request) {
        // A new client is made for each call and closed in finally, even on an error.
        Client client = ClientBuilder.newClient();
        try {
            WebTarget target = client.target(cbsUrl);
            Invocation.Builder invocationBuilder = target.request("application/xml");
            invocationBuilder.header("X-Forward-For", "10.10.10.1");

            Response response;
            // A null request sends a POST with no body.
            if (request != null) {
                response = invocationBuilder.method("POST", Entity.entity(request, "application/xml"));
            } else {
                response = invocationBuilder.method("POST");
            }

            if (response.getStatus() != 200) {
                throw new RuntimeException("Failed : HTTP error code : " + response.getStatus());
            }
            // The XML body is read into a RestResponse.
            return response.readEntity(RestResponse.class);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        return null;
    }

}
