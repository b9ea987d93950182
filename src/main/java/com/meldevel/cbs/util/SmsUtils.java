/*
 * Reads the SMS command definitions from the cb_sms_command table into a map keyed by command
 * code. The caller supplies and keeps ownership of the connection. The statement and result set
 * are closed here by try-with-resources, even when reading fails.
 */
package com.meldevel.cbs.util;

import com.meldevel.cbs.entity.SmsComand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class SmsUtils {

    public static HashMap<String, SmsComand> loadHmCommandFromDB(final Connection mcnMain) throws Exception {

        HashMap<String, SmsComand> result = new HashMap<>();
        String sql = "select cmd_id,cmd_code,cmd_type,cmd_msg_content,cmd_param_count,description,cmd_regex,status from cb_sms_command where status = ?";
        try (
                final PreparedStatement pstmtSmsCmd = mcnMain.prepareStatement(
                        sql
                )
        ) {
            // only active commands
            pstmtSmsCmd.setInt(1, 1);
            try (final ResultSet rsSmsCmd = pstmtSmsCmd.executeQuery()) {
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
                    // Keys on cmd_code, so a later row with the same code replaces an earlier one.
                    result.put(cmd.getCode(), cmd);
                }
            }
        }

        // The map is empty, not null, when there are no rows with status 1; any SQL error
        // propagates to the caller.
        return result;
    }
}
