/*
 * Abstract base for SMS worker threads that share command tables and prepared statements on
 * mcnMain. beforeSession loads the active inbound command codes with their regexes and the
 * outbound command map, then prepares the queue and history statements. The protected helpers bind
 * arguments to those statements, so subclasses may call them only between beforeSession and
 * afterSession. afterSession closes every statement before the parent ends the session.
 * parseCommand matches an uppercased message against the longest inbound code it starts with and
 * then checks that code's regex.
 */
package com.meldevel.cbs.sms;

import com.meldevel.cbs.util.DBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import telrofen.database.Database;
import telrofen.thread.DBManageableThread;

public abstract class BaseSMSThread extends DBManageableThread {

    /**
     * Ordered by the query's ORDER BY LENGTH(cmd_code) DESC; parseCommand depends on that order to
     * choose the longest matching prefix.
     */
    List<String> lstCmdI;
    Map<String, String> mapCmdIRegex;
    Map<String, String> mapCmdO;

    PreparedStatement stmtCmd = null;

    PreparedStatement insMTQueue = null;
    PreparedStatement delMTQueue = null;
    PreparedStatement delMOQueue = null;
    PreparedStatement insMOHis = null;

    @Override
    public void beforeSession() throws Exception {

        ResultSet rs = null;

        // Rebuilt on each session, so codes from an earlier session never stay behind.
        lstCmdI = new ArrayList<>();
        mapCmdIRegex = new HashMap<>();
        mapCmdO = new HashMap<>();

        try {

            super.beforeSession();
            String strSQL;

            strSQL = " SELECT cmd_id, cmd_code,cmd_msg_content,cmd_regex FROM dsp_sms_command WHERE status = '1' AND cmd_type = ? ORDER BY LENGTH(cmd_code) DESC";
            stmtCmd = mcnMain.prepareStatement(strSQL);
            stmtCmd.setString(1, "I");

            rs = stmtCmd.executeQuery();
            while (rs.next()) {
                lstCmdI.add(StringUtils.trimToEmpty(rs.getString("cmd_code")));
                // Codes are trimmed before they are used as keys. The regex is stored as read and
                // later passed to String.matches, so any code that can match a message needs a
                // non-null cmd_regex.
                mapCmdIRegex.put(StringUtils.trimToEmpty(rs.getString("cmd_code")), rs.getString("cmd_regex"));
            }
            Database.closeObject(rs);

            mapCmdO = new HashMap<>();
            // The map is filled in place by DBUtil.getSMSCmdMT; getSMSContentByCode reads it.
            DBUtil.getSMSCmdMT(mcnMain, mapCmdO);

            // Only five placeholders are bound, in the order id, request_id, isdn, content,
            // shortcode; retries is fixed at '3', process_time at sysdate and status at '0'.
            strSQL = "INSERT INTO dsp_mt_queue(id, request_id, isdn, content, shortcode, retries,process_time, status) VALUES (?, ?, ?, ?, ?, '3',sysdate, '0')";
            insMTQueue = mcnMain.prepareStatement(strSQL);

            strSQL = "DELETE dsp_mt_queue WHERE id =?";
            delMTQueue = mcnMain.prepareStatement(strSQL);

            strSQL = "DELETE dsp_mo_queue WHERE request_id =?";
            delMOQueue = mcnMain.prepareStatement(strSQL);

            strSQL = " INSERT INTO dsp_mo_history (request_id,isdn,TYPE,content,received_time,shortcode,retries,description) VALUES (?,?,?,?,sysdate,?,?,?)";
            insMOHis = mcnMain.prepareStatement(strSQL);

        } finally {
            Database.closeObject(rs);
        }
    }

    @Override
    public void afterSession() throws Exception {
        // The statements belong to mcnMain, so they are closed before the parent ends the session.
        DBUtil.closeObject(stmtCmd, insMTQueue, delMTQueue, delMOQueue, insMOHis);
        super.afterSession();
    }

    protected String getSMSContentByCode(String cmdCode) {
        // Returns null when the code is not in the outbound map.
        return mapCmdO.get(cmdCode);
    }

    protected void insertMTQueue(String request_id, String isdn, String content, String shortCode) throws Exception {
        // Each call takes a new ID from the sequence, which costs one extra database call per
        // inserted row.
        String seq = Database.getSequenceValue(mcnMain, "DSP_MT_QUEUE_SEQ");
        DBUtil.crud(insMTQueue, seq, request_id, isdn, content, shortCode);
    }

    protected void delMTQueue(String id) throws Exception {
        DBUtil.crud(delMTQueue, id);
    }

    protected void delMOQueue(String request_id) throws Exception {
        DBUtil.crud(delMOQueue, request_id);
    }

    protected void insertMOHistory(String request_id, String isdn, String type, String content, String shortcode, long retries, String description) throws Exception {
        // Arguments bind in placeholder order: request_id, isdn, TYPE, content, shortcode,
        // retries, description. received_time comes from sysdate.
        DBUtil.crud(insMOHis, request_id, isdn, type, content, shortcode, retries, description);
    }

    protected String parseCommand(String strCalling, String content) {

        String cmdCode = null;
        String regex;

        // Codes and regexes are compared against the uppercased text, so a code stored in
        // lowercase never matches. content must not be null.
        content = content.toUpperCase();
        if ("".equals(content)) {
            return null;
        }

        // command codes are ordered longest first, so the most specific prefix wins
        cmdCode = lstCmdI.stream().filter(content::startsWith).findFirst().orElse(null);
        if (cmdCode != null) {
            regex = mapCmdIRegex.get(cmdCode);
            // String.matches needs the whole message to match. For example, with codes BALANCE and
            // BAL, "BALANCE 5" picks BALANCE; if BALANCE's regex rejects it, the result is null,
            // with no fallback to BAL.
            if (!content.matches(regex)) {
                return null;
            }
        }

        // When no prefix matches, null is logged and returned.
        logMonitor("ParseCommand, Message: " + content + ", Calling: " + strCalling + ". Return " + cmdCode);
        return cmdCode;
    }
}
