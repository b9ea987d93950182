/*
 * Runs as a managed database thread that handles SMS requests for one command code by removing a
 * configured limit profile from postpaid subscribers and queueing a reply. fillParameter reads the
 * thread settings. beforeSession then loads the active SMS commands and resolves the limit profile
 * id, and it must run before processSession. Each pass of processSession claims queued MO rows
 * under this thread's name and checks each sender with the three private query helpers. It then
 * clears the profile where found, batches an MT reply, a history row and a delete, and commits
 * them together. Setting miThreadCommand to 2 anywhere stops the loop.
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

public class HandleDestroy5mSms extends DBManageableThread {
	/**
	 * Active commands keyed by code, filled in beforeSession; a later row with the same code
	 * replaces the earlier entry. processSession reads the success and fail entries for their id
	 * and message content.
	 */
	private HashMap<String, SmsComand> hmSmsCommand = new HashMap<String, SmsComand>();
	private int processAmount;
	private int delayTime;
	private String channelType;
	private String storeCode;
	private String processCode;
	private String successCode;
	private String failCode;
	private String limitProfileCode;
	/**
	 * Resolved from limitProfileCode in beforeSession and stays null when no row matches, in which
	 * case the stop flag is also set.
	 */
	private Long limitProfileId;
	/**
	 * Filled in beforeSession with the codes of commands whose type equals "I" ignoring case.
	 */
	List<String> lstCmdI = new ArrayList<>();

	private String threadName;

	/**
	 * Constructor.
	 */
	public HandleDestroy5mSms() {
		super();
	}

	/**
	 * getParameterDefinition.
	 *
	 * @return Vector
	 */
	@SuppressWarnings("rawtypes")
	public Vector getParameterDefinition() {
		// Each name here must match the string later passed to loadString or loadUnsignedInteger
		// in fillParameter, or the value cannot be found.
		Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
		vtReturn.add(createParameter("ThreadName"             ,""   , 2, "99999", ""));
		vtReturn.add(createParameter("Process amount"         ,""   , 1, "9999" , ""));
		vtReturn.add(createParameter("Store code"             ,""   , 2, "99999", ""));
		vtReturn.add(createParameter("Channel type"           ,""   , 2, "99999", ""));
		vtReturn.add(createParameter("Limit Profile Code"     ,""   , 2, "99999", ""));
		vtReturn.add(createParameter("Process SMS Command Code",""   , 2, "99999", ""));
		vtReturn.add(createParameter("Success SMS Command Code",""   , 2, "99999", ""));
		vtReturn.add(createParameter("Fail SMS Command Code"   ,""   , 2, "99999", ""));
		vtReturn.add(createParameter("Interval(ms)"            ,""   , 1, "9999" , ""));
		vtReturn.addAll(super.getParameterDefinition());
		return vtReturn;
	}

	/**
	 * fillParameter.
	 *
	 * @throws AppException AppException
	 */
	public void fillParameter() throws AppException {
		super.fillParameter();
		threadName    = loadString("ThreadName");
		// Caps how many unmarked queue rows one mark update may claim, through the rownum filter.
		processAmount = loadUnsignedInteger("Process amount");
		channelType   = loadString("Channel type");
		storeCode     = loadString("Store code");
		processCode   = loadString("Process SMS Command Code");
		successCode   = loadString("Success SMS Command Code");
		failCode      = loadString("Fail SMS Command Code");
		limitProfileCode = loadString("Limit Profile Code");
		// Milliseconds slept after every pass of processSession, whether the pass succeeded or
		// not.
		delayTime     = loadUnsignedInteger("Interval(ms)");
	}

	/**
	 * beforeSession.
	 *
	 * @throws Exception Exception
	 */
	protected void beforeSession() throws Exception {
		super.beforeSession();
		PreparedStatement pstmtSmsCmd = null;
	    PreparedStatement pstmLimitProfile = null;
		ResultSet rsSmsCmd = null;
		ResultSet rsLimitProfile = null;
		try {
			String sql = "select cmd_id,cmd_code,cmd_type,cmd_msg_content,cmd_param_count,description,cmd_regex,status from cb_sms_command where status = ?";
			// Load SMS Command
			pstmtSmsCmd = this.mcnMain.prepareStatement(sql);
			// Binding status 1 limits the command map to active commands.
			pstmtSmsCmd.setInt(1, 1);
			//load limit profile id
			sql= "select id from cb_limit_profile where code =?";
			pstmLimitProfile = this.mcnMain.prepareStatement(sql);
			pstmLimitProfile.setString(1,limitProfileCode); 
			rsLimitProfile=pstmLimitProfile.executeQuery();
			// Only the first matching profile row is used.
			if (rsLimitProfile.next()) {
				limitProfileId = rsLimitProfile.getLong("id");
			}else {
				this.logMonitor("Can not find code " + limitProfileCode + " in database");
				// Loading continues after this flag is set, so every missing code is logged in one
				// run before the loop refuses to start.
				this.miThreadCommand = 2;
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
				if (cmd.getType().equalsIgnoreCase("I")) {
					lstCmdI.add(cmd.getCode());
				}
				hmSmsCommand.put(cmd.getCode(), cmd);
			}
			// processSession calls getId and getContent on these three entries, so each of them
			// must be present before any row is processed.
			if (hmSmsCommand.get(successCode) == null) {
				this.logMonitor("Can not find code " + successCode + " in database");
				this.miThreadCommand = 2;
			}
			if (hmSmsCommand.get(failCode) == null) {
				this.logMonitor("Can not find code " + failCode + " in database");
				this.miThreadCommand = 2;
			}
			if (hmSmsCommand.get(processCode) == null) {
				this.logMonitor("Can not find code " + processCode + " in database");
				this.miThreadCommand = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.miThreadCommand = 2;
		} finally {
			Database.closeObject(rsLimitProfile);
			Database.closeObject(rsSmsCmd);
			Database.closeObject(pstmtSmsCmd);
			Database.closeObject(pstmLimitProfile);
		}
	}

	/**
	 * processSession.
	 *
	 * @throws Exception Exception
	 */
	protected void processSession() throws Exception {
		// Claims work by stamping queue rows with this thread's name, so threads with different
		// names take disjoint rows. Because the filter is rownum <= amount, at most amount rows are
		// claimed per pass.
		String sqlMarkMo = "update cb_mo_queue set mark = ? where rownum<=? and cmd_code=? and mark is null";
		String sqlSelectMo = "select id,isdn,type,store_code,content,trans_id,receive_time,address from cb_mo_queue where mark = ?";
		String sqlInsertMt = " insert into cb_mt_queue(id, isdn, content, store_code,retries,sent_time,channel_type,command_id)\n"
				+ "values (seq_mt_queue.nextval,?,?,?,?,sysdate,?,?)";
		String sqlInsertMoHist = "insert into cb_mo_history(isdn,store_code,content,command_id,request_time,source) values (?,?,?,?,sysdate,?)";
		String sqlDeleteMo = "delete from cb_mo_queue where id=?";
		String sqlProcessDestroy5M = "update cb_sub_store set limit_profile_id = null where sub_id=(select id from cb_subscriber where isdn=? and status = 1 and sub_type=?) and limit_profile_id = ?";
		PreparedStatement pstmMarkMo = null;
		PreparedStatement pstmSelectMo = null;
		PreparedStatement pstmInsertMt = null;
		PreparedStatement pstmInsertMoHis = null;
		PreparedStatement pstmDeleteMo = null;
		PreparedStatement pstmProcessDestroy5M = null;
		ResultSet rs = null;
		while (this.miThreadCommand != 2) {
			// Log file and parameters are refreshed at the start of every pass.
			fillLogFile();
			validateParameter();
			try {
				try {
					// Update MO is in process
					pstmMarkMo = this.mcnMain.prepareStatement(sqlMarkMo);
					pstmMarkMo.setString(1, threadName);
					pstmMarkMo.setInt(2, processAmount);
					pstmMarkMo.setString(3,processCode);
					pstmMarkMo.executeUpdate();
				} catch (Exception e) {
					this.logMonitor("Mark record failed, re-running");
					// The outer finally still runs, restoring autocommit, closing statements and
					// sleeping, before the method returns and the loop ends.
					return;
				} finally {
					Database.closeObject(pstmMarkMo);
				}
				pstmSelectMo = this.mcnMain.prepareStatement(sqlSelectMo);
				pstmInsertMt = this.mcnMain.prepareStatement(sqlInsertMt);
				pstmInsertMoHis = this.mcnMain.prepareStatement(sqlInsertMoHist);
				pstmDeleteMo = this.mcnMain.prepareStatement(sqlDeleteMo);
				// From here on, the destroy updates, MT inserts, history inserts and deletes of
				// one pass share one transaction.
				this.mcnMain.setAutoCommit(false);
				List<MoQueue> lstMo = new ArrayList<MoQueue>();
				pstmSelectMo.setString(1, threadName);
				rs = pstmSelectMo.executeQuery();
				// All rows are read into a list first, so the helper queries below run on the same
				// connection only after this result set is consumed.
				while(rs.next()) {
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
					this.logMonitor("Process MO: ISDN - " + mo.getIsdn() + ", content - " + mo.getContent());
					// Branch order decides the outcome. An inactive or unknown number, a prepaid
					// number, or a number without the profile gets a history row with a null
					// command and no MT reply. A sub_type other than PREPAID or POSTPAID also
					// reaches the last branch, because checkLimitProfile5M filters on POSTPAID.
					if(!checkExist(mo.getIsdn())){
						this.logMonitor("ISDN " + mo.getIsdn() + " is not exist");
						pstmInsertMoHis.setObject(4, null);
					}else if(checkSubType(mo.getIsdn(),"PREPAID")){
						this.logMonitor("ISDN " + mo.getIsdn() + " is not a postpaid subscriber");
						pstmInsertMoHis.setObject(4, null);
					}else if(checkLimitProfile5M(mo.getIsdn(),"POSTPAID")){ // user is postpaid and is limit profile 5m.
						// An MT reply is batched only in this branch.
						pstmInsertMt.setString(1, mo.getIsdn());
						pstmProcessDestroy5M =this.mcnMain.prepareStatement(sqlProcessDestroy5M);
						pstmProcessDestroy5M.setString(1,mo.getIsdn());
						pstmProcessDestroy5M.setString(2,"POSTPAID");
						pstmProcessDestroy5M.setLong(3,limitProfileId);
						try {
							int updRs = pstmProcessDestroy5M.executeUpdate();
							// A count of zero means no store row still held the profile when the
							// update ran, so the fail reply is chosen.
							if (updRs > 0) {
								pstmInsertMoHis.setLong(4, hmSmsCommand.get(successCode).getId());
								pstmInsertMt.setString(2, hmSmsCommand.get(successCode).getContent());
								pstmInsertMt.setLong(6, hmSmsCommand.get(successCode).getId());
							} else {
								pstmInsertMoHis.setLong(4, hmSmsCommand.get(failCode).getId());
								pstmInsertMt.setString(2, hmSmsCommand.get(failCode).getContent());
								pstmInsertMt.setLong(6, hmSmsCommand.get(failCode).getId());
							}
						}catch (Exception e) {
							this.logMonitor("Can't destroy 5M limit profile");
							pstmInsertMoHis.setLong(4, hmSmsCommand.get(failCode).getId());
							pstmInsertMt.setString(2, hmSmsCommand.get(failCode).getContent());
							pstmInsertMt.setLong(6, hmSmsCommand.get(failCode).getId());
						}finally {
							Database.closeObject(pstmProcessDestroy5M);
						}
						pstmInsertMt.setString(3, storeCode);
						// Retries column value for the queued reply.
						pstmInsertMt.setLong(4, 3);
						pstmInsertMt.setString(5, channelType);
						pstmInsertMt.addBatch();
					} else {
						this.logMonitor("ISDN " + mo.getIsdn() + " don't have 5m limit profile");
						pstmInsertMoHis.setObject(4, null);
					}
					// Parameter 4 was bound in whichever branch ran above; the rest are bound for
					// every row before the batch entry is added.
					pstmInsertMoHis.setString(1, mo.getIsdn());
					pstmInsertMoHis.setString(2, mo.getStoreCode());
					pstmInsertMoHis.setString(3, mo.getContent());
					pstmInsertMoHis.setString(5, mo.getAddress());
					pstmInsertMoHis.addBatch();
					
					// Every claimed row is deleted, whatever the branch, so it is not processed
					// twice once the pass commits.
					pstmDeleteMo.setLong(1, mo.getId());
					pstmDeleteMo.addBatch();
				}
				// The three batches commit together with the destroy updates, so a failure in any
				// of them undoes the whole pass.
				pstmInsertMt.executeBatch();
				pstmInsertMoHis.executeBatch();
				pstmDeleteMo.executeBatch();
				this.mcnMain.commit();
			} catch (Exception e) {
				// Rollback discards this pass's profile changes and queue writes, but the marks
				// made earlier remain, so the same rows are retried next pass.
				this.mcnMain.rollback();
				this.logMonitor(e.toString());
			} finally {
				// Autocommit is restored so the next pass's mark update commits on its own again.
				this.mcnMain.setAutoCommit(true);
				Database.closeObject(rs);
				Database.closeObject(pstmProcessDestroy5M);
				Database.closeObject(pstmDeleteMo);
				Database.closeObject(pstmInsertMoHis);
				Database.closeObject(pstmInsertMt);
				Database.closeObject(pstmSelectMo);
				Thread.sleep(delayTime);
			}
		}
	}
/**
 * checkSubType.
 *
 * @param isdn String
 * @param subType String
 * @return boolean
 * @throws SQLException SQLException
 */
private boolean checkSubType(String isdn, String subType) throws SQLException {
    String sql = "select 1 from cb_subscriber where isdn=? and sub_type=? and status = 1";
    // Returns true when at least one active subscriber row has this number and sub type.
    try (PreparedStatement pstm = this.mcnMain.prepareStatement(sql)) {
        pstm.setString(1, isdn);
        pstm.setString(2, subType);
        try (ResultSet rs = pstm.executeQuery()) {
            return rs.next();
        }
    }
}
/**
 * checkExist.
 *
 * @param isdn String
 * @return boolean
 * @throws SQLException SQLException
 */
private boolean checkExist(String isdn) throws SQLException {
    String sql = "select 1 from cb_subscriber where isdn=? and status = 1";
    // True when any active subscriber row has this number, regardless of type.
    try (PreparedStatement pstm = this.mcnMain.prepareStatement(sql)) {
        pstm.setString(1, isdn);
        try (ResultSet rs = pstm.executeQuery()) {
            return rs.next();
        }
    }
}
/**
 * checkLimitProfile5M.
 *
 * @param isdn String
 * @param subType String
 * @return boolean
 * @throws SQLException SQLException
 */
private boolean checkLimitProfile5M(String isdn, String subType) throws SQLException {	
	// Matches store rows of active subscribers with this number and sub type whose limit profile
	// equals the id resolved in beforeSession.
	String sql ="SELECT * FROM CB_SUB_STORE css WHERE css.SUB_ID IN (SELECT id FROM CB_SUBSCRIBER cs WHERE isdn = ? AND status = 1 AND SUB_TYPE = ?) AND css.LIMIT_PROFILE_ID = ? ";
    try (PreparedStatement pstm = this.mcnMain.prepareStatement(sql)) {
        pstm.setString(1, isdn);
        pstm.setString(2, subType);
        pstm.setLong(3, this.limitProfileId);
        try (ResultSet rs = pstm.executeQuery()) {
            // True when any store row of the subscriber holds the configured profile.
            return rs.next() && this.limitProfileId == rs.getLong("limit_profile_id");
        }
    }
}
}
