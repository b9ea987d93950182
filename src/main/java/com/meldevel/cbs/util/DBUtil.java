package com.meldevel.cbs.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import telrofen.database.Database;

public class DBUtil {

    /**
     * Binds the values to the statement's parameters in order and executes it. Returns the number
     * of rows it changed.
     */
    public static int crud(PreparedStatement pstmt, Object... values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            pstmt.setObject(i + 1, values[i]);
        }
        return pstmt.executeUpdate();
    }

    public static void closeObject(Statement... statements) {
        for (Statement statement : statements) {
            Database.closeObject(statement);
        }
    }

    /**
     * Puts the code and text of each active MT (type O) command of dsp_sms_command into the map.
     */
    public static void getSMSCmdMT(Connection connection, Map<String, String> mapCmdMT) throws Exception {
        String sql = "SELECT cmd_code, cmd_msg_content FROM dsp_sms_command WHERE status = ? AND cmd_type = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, "1");
            pstmt.setString(2, "O");
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    mapCmdMT.put(rs.getString("cmd_code"), rs.getString("cmd_msg_content"));
                }
            }
        }
    }
}
