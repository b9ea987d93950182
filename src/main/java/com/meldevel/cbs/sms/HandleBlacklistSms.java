/*
 * Moves incoming SMS rows for one configured command code from cb_mo_queue into a list table. Each
 * sender's ISDN is inserted into CB_ITEM_ISDN under the configured list, a success or failure
 * reply is queued in cb_mt_queue, the MO is copied to cb_mo_history, and the MO is deleted from
 * the queue. Each pass of processSession's loop first claims up to processAmount rows by stamping
 * them with threadName and commits that claim. It then reads the stamped rows back, batches the
 * writes and commits them together. The store id is resolved in beforeSession, the list id once
 * per session, and the SMS command map is reloaded whenever nextTimeSyncConfig has passed.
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

public class HandleBlacklistSms extends DBManageableThread {
	/**
	 * Monitor held while replacing hmSmsCommand and nextTimeSyncConfig with new values.
	 */
	private final Object lock = new Object();
	/**
	 * Maps a command code to its SmsComand; syncCommandMap replaces the whole map rather than
	 * editing it in place.
	 */
	private HashMap<String, SmsComand> hmSmsCommand = new HashMap<>();
	private int processAmount, intervalProcess;
	/**
	 * Seconds between command map reloads; 60 until fillParameter overwrites it.
	 */
	private int intervalSyncConfig = 60;
	private String channelType, storeCode, processCode, successCode, failCode, blacklistName, blacklistReason,
			threadName;
	/**
	 * Starts at construction time, so a syncConfig call made after that instant loads the command
	 * map straight away.
	 */
	private Date nextTimeSyncConfig = new Date();
	/**
	 * Stays null when Store code is empty, and is then passed as is to the list insert.
	 */
	private Long storeId = null;

	@SuppressWarnings("rawtypes")
	@Override
	public Vector getParameterDefinition() {
		// This thread's own parameters come first in the vector, followed by those of the
		// superclass.
		Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
		vtReturn.add(createParameter("ThreadName", "", 2, "99999", "Ma tien trinh xu ly de danh dau ban ghi dang duoc xu ly"));
		vtReturn.add(createParameter("Process amount", "", 1, "9999", "So ban ghi xu ly trong 1 lan lay du lieu trong queue"));
		vtReturn.add(createParameter("Store code", "", 2, "99999", "Code cua kho ung dung, co the bo trong de chan tat ca cac kho"));
		vtReturn.add(createParameter("Channel type", "", 2, "99999", "SYS, API, SMS, WAP, WEB, APP"));
		vtReturn.add(createParameter("Blacklist name", "", 2, "99999", "Ten list se them thue bao vao"));
		vtReturn.add(createParameter("Blacklist Reason", "", 2, "99999", "Noi dung them"));
		vtReturn.add(createParameter("Process SMS Command Code", "", 2, "99999", "SMS command code MO se xu ly"));
		vtReturn.add(createParameter("Success SMS Command Code", "", 2, "99999", "SMS command code MT phan hoi neu xu ly thanh cong"));
		vtReturn.add(createParameter("Fail SMS Command Code", "", 2, "99999", "SMS command code MT phan hoi neu xu ly that bai"));
		vtReturn.add(createParameter("Interval Process(ms)","",1, "9999", "Khoang thoi gian nghi giua cac lan xu ly"));
		vtReturn.add(createParameter("Interval Sync Config(s)","",1, "9999", "Khoang thoi gian dong bo lai config"));
		vtReturn.addAll(super.getParameterDefinition());
		return vtReturn;
	}

	@Override
	public void fillParameter() throws AppException {
		super.fillParameter();
		threadName = loadString("ThreadName");
		processAmount = loadUnsignedInteger("Process amount");
		channelType = loadString("Channel type");
		// Unlike the other string parameters, Store code may be absent; nvl turns that into an
		// empty string, which beforeSession reads as no store.
		storeCode = StringUtil.nvl(getParameter("Store code"), "");
		processCode = loadString("Process SMS Command Code");
		successCode = loadString("Success SMS Command Code");
		failCode = loadString("Fail SMS Command Code");
		blacklistName = loadString("Blacklist name");
		blacklistReason = loadString("Blacklist Reason");
		intervalProcess = loadUnsignedInteger("Interval Process(ms)");
		intervalSyncConfig = loadUnsignedInteger("Interval Sync Config(s)");
	}

	@Override
	protected void beforeSession() throws Exception {
		super.beforeSession();
		// A store code with no matching cb_store row throws here, so the session does not start.
		if (!StringUtils.isEmpty(storeCode)) {
			storeId = loadStoreId(storeCode);
		} else {
			storeId = null;
		}

	}

	private void syncConfig() throws Exception {
		// Example: with intervalSyncConfig 60 and a reload at 10:00:00, the next reload happens on
		// the first pass after 10:01:00. If syncCommandMap throws, the time is not advanced and
		// the exception leaves processSession's loop.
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

	/**
	 * Returns null for an empty name, otherwise the list_id of the first matching cb_list row. A
	 * missing row throws, and the error is logged and rethrown.
	 */
	private Long loadBlacklistId(String blacklistName) throws Exception {
		Long result = null;
		if (!StringUtils.isEmpty(blacklistName)) {
			String sqlGetListId = "select list_id from cb_list where list_name =?";
			try (PreparedStatement pstmList = mcnMain.prepareStatement(sqlGetListId)) {
				pstmList.setString(1, blacklistName);
				try (ResultSet rsList = pstmList.executeQuery()) {
					if (rsList.next()) {
						result = rsList.getLong("list_id");
					} else {
						throw new Exception("Can not find list " + blacklistName + " in database");
					}
				}
			} catch (Exception ex) {
				logMonitor("Error when find list " + blacklistName + ": " + ex.getMessage());
				throw ex;
			}
		} else {
			result = null;
		}
		return result;
	}

	

	/**
	 * Returns the id of the first cb_store row with this code; no row throws after logging.
	 */
	private long loadStoreId(String storeCode) throws Exception {
		Long result = null;
		String sql = "select id from cb_store where store_code = ?";
		try(PreparedStatement pstmt = mcnMain.prepareStatement(sql)){
			pstmt.setString(1, storeCode);
			try(ResultSet rs = pstmt.executeQuery()){
				if(rs.next()) {
					result = rs.getLong("id");
				}else {
					throw new Exception("Can not find store code " + storeCode + " in database");
				}
			}
		}catch(Exception ex ) {
			ex.printStackTrace();
			logMonitor("Error when find store code " + storeCode + ": " + ex.getMessage());
			throw ex;			
		}
		return result;
	}

	/**
	 * All three configured codes must exist in the freshly loaded map before it replaces
	 * hmSmsCommand, so a failed check keeps the previous map.
	 */
	private void syncCommandMap() throws Exception {
		HashMap<String, SmsComand> hmCommand = SmsUtils.loadHmCommandFromDB(mcnMain);
		if (hmCommand.get(successCode) == null) {
			throw new Exception("Error: Can not find code " + successCode + " in database");
		}
		if (hmCommand.get(failCode) == null) {
			throw new Exception("Error: Can not find code " + failCode + " in database");
		}
		if (hmCommand.get(processCode) == null) {
			throw new Exception("Error: Can not find code " + processCode + " in database");
		}
		synchronized (lock) {
			hmSmsCommand = hmCommand;
		}
	}

	@Override
	protected void processSession() throws Exception {
		// Claims up to processAmount of the oldest rows by receive_time that have this command
		// code and are either unmarked or already marked by this thread, setting mark to
		// threadName. Example: with processAmount 100 and 250 pending rows, the 100 oldest are
		// stamped and the rest wait for later passes.
		String sqlMarkMo = "update cb_mo_queue set mark = ?  where rowid in  (select rowid from (select rowid from cb_mo_queue a " + 
				"       where cmd_code = ? and (mark is null or mark = ?) order by a.receive_time) where rownum <= ? )";
		String sqlSelectMo = "select id,isdn,type,store_code,content,trans_id,receive_time,address from cb_mo_queue where mark = ?";
		String sqlInsertMt = " insert into cb_mt_queue(id, isdn, content, store_code,retries,sent_time,channel_type,command_id)\n"
				+ "values (seq_mt_queue.nextval,?,?,?,?,sysdate,?,?)";
		String sqlInsertMoHist = "insert into cb_mo_history(isdn,store_code,content,command_id,request_time,source, status) values (?,?,?,?,sysdate,?,?)";
		String sqlDeleteMo = "delete from cb_mo_queue where id=?";
		// One row per ISDN, list and store; a duplicate is reported by the database as a
		// unique-key error.
		String sqlProcess = "insert into CB_ITEM_ISDN (isdn, reason, issue_time, list_id, store_id) values (?,?, sysdate,?,?)";
		
		PreparedStatement pstmMarkMo = null;
		PreparedStatement pstmSelectMo = null;
		PreparedStatement pstmInsertMt = null;
		PreparedStatement pstmInsertMoHis = null;
		PreparedStatement pstmDeleteMo = null;
		PreparedStatement pstmProcess = null;
		
		try {
			boolean addMT;
			// Resolved once per session, so a renamed list only takes effect in a new session.
			Long listId = loadBlacklistId(blacklistName);
			// Manual commit lets a pass's list inserts and batches commit or roll back together;
			// markProcessingMo commits its claim separately.
			mcnMain.setAutoCommit(false);
			pstmMarkMo = mcnMain.prepareStatement(sqlMarkMo);
			pstmSelectMo = mcnMain.prepareStatement(sqlSelectMo);
			pstmInsertMt = mcnMain.prepareStatement(sqlInsertMt);
			pstmInsertMoHis = mcnMain.prepareStatement(sqlInsertMoHist);
			pstmDeleteMo = mcnMain.prepareStatement(sqlDeleteMo);
			pstmProcess = mcnMain.prepareStatement(sqlProcess);
			// Runs until miThreadCommand or miThreadStatus equals 2, checked once per pass before
			// new rows are claimed.
			while (miThreadCommand != 2 && miThreadStatus != 2) {
				fillLogFile();
				validateParameter();
				syncConfig();

				// Bat dau xu ly
				markProcessingMo(pstmMarkMo);
				// Reads back every row currently marked with threadName, not just the ones stamped
				// in this pass.
				List<MoQueue> lstMo = getListMo(pstmSelectMo, threadName);
				for (MoQueue mo : lstMo) {
					logMonitor("Process MO: ISDN - " + mo.getIsdn() + ", content - " + mo.getContent());
					// The history command id always comes from processCode, taken from the map as
					// it stands for this pass.
					pstmInsertMoHis.setObject(4, hmSmsCommand.get(processCode).getId());
					addMT = true;

					// them MT
					pstmInsertMt.setString(1, mo.getIsdn());

					// them vao blacklist
					pstmProcess.setString(1, mo.getIsdn());
					pstmProcess.setString(2, blacklistReason);
					pstmProcess.setLong(3, listId);
					pstmProcess.setObject(4, this.storeId);
					try {
						// Executed at once rather than batched, so its update count can choose the
						// reply.
						int updRs = pstmProcess.executeUpdate();
						if (updRs > 0) {
							pstmInsertMoHis.setLong(6, Constant.SMS_PROCESS_STATUS.SUCCESS.getCode());
							addMT = checkAddMT(pstmInsertMt, successCode);
						} else {
							pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
							addMT = checkAddMT(pstmInsertMt, failCode);
						}
					} catch (Exception e) {
						// ORA-00001 is Oracle's unique-constraint error: an ISDN already on the
						// list counts as success and gets the success reply.
						if (e.getMessage().contains("ORA-00001")) {//ton tai
							pstmInsertMoHis.setLong(6, Constant.SMS_PROCESS_STATUS.SUCCESS.getCode());
							addMT = checkAddMT(pstmInsertMt, successCode);
						} else {
							logMonitor("Error: can't add to Blacklist " + blacklistName + " for " + mo.getIsdn() + "\t"+e.getMessage() );
							pstmInsertMoHis.setObject(6, Constant.SMS_PROCESS_STATUS.FAILURE.getCode());
							addMT = checkAddMT(pstmInsertMt, failCode);
						}
					}

					// send MT
					if (addMT) {
						// Parameters 2 and 6 were set by checkAddMT and parameter 1 earlier; these
						// fill the rest, with the retries column set to 3.
						pstmInsertMt.setString(3, storeCode);
						pstmInsertMt.setLong(4, 3l);
						pstmInsertMt.setString(5, channelType);
						pstmInsertMt.addBatch();
					}

					// move mo to MO history
					pstmInsertMoHis.setString(1, mo.getIsdn());
					// History keeps the MO's own store code and puts its address in the source
					// column, while the reply uses the configured storeCode.
					pstmInsertMoHis.setString(2, mo.getStoreCode());
					pstmInsertMoHis.setString(3, mo.getContent());
					pstmInsertMoHis.setString(5, mo.getAddress());
					pstmInsertMoHis.addBatch();

					// delete mo
					pstmDeleteMo.setLong(1, mo.getId());
					pstmDeleteMo.addBatch();
				}
				// MT inserts, history inserts and deletes run in this order and share one commit
				// with the list inserts. An exception rolls all of them back, leaving the claimed
				// rows marked so this thread can re-claim them later.
				pstmInsertMt.executeBatch();
				pstmInsertMoHis.executeBatch();
				pstmDeleteMo.executeBatch();
				mcnMain.commit();

				// sleep
				Thread.sleep(intervalProcess);
			}
		} catch (Exception ex) {
			// Undoes only the uncommitted part of the current pass, and the session then ends
			// after logging.
			mcnMain.rollback();
			logMonitor("Error when process" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Restores auto-commit on the shared connection before the statements are closed.
			mcnMain.setAutoCommit(true);
			Database.closeObject(pstmProcess);
			Database.closeObject(pstmDeleteMo);
			Database.closeObject(pstmInsertMoHis);
			Database.closeObject(pstmInsertMt);
			Database.closeObject(pstmSelectMo);
			Database.closeObject(pstmMarkMo);
		}
	}

	/**
	 * Returns true only when the code is non-empty, is in the map and has non-empty content. It
	 * then sets the reply text as parameter 2 and the command id as parameter 6. When it returns
	 * false no reply is queued, but history and delete still happen.
	 */
	private boolean checkAddMT(PreparedStatement pstmInsertMt, String smsCode) throws SQLException {
		boolean addMT;
		if (!StringUtils.isEmpty(smsCode) && hmSmsCommand.containsKey(smsCode) && hmSmsCommand.get(smsCode) != null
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
	 * Commits the claim immediately, so the mark is stored before this pass's work begins; any
	 * failure is logged and rethrown, ending the session.
	 */
	private void markProcessingMo(PreparedStatement pstmMarkMo) throws SQLException {
		try {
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
	 * True when cb_subscriber has a row with this ISDN and sub type and status 1.
	 */
	@SuppressWarnings("unused")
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
	 * The caller's statement must take the ISDN as parameter 1 and the store id as parameter 2.
	 * Returns null when no row matches. The limit profile is set only when the column was not SQL
	 * NULL, because getLong gives 0 for NULL.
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
					Long limitProfile = rs.getLong("LIMIT_PROFILE_ID");
					if (!rs.wasNull()) {
						subscriberStore.setLimitProfileId(limitProfile);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			logMonitor("Error when check exists " + isdn);
			throw e;
		}
		return subscriberStore;
	}

	/**
	 * Maps each row marked with threadName to a MoQueue. When nothing is marked the list is empty,
	 * and the pass commits empty batches.
	 */
	private List<MoQueue> getListMo(PreparedStatement pstmSelectMo, String threadName) throws Exception {
		List<MoQueue> lstMo = new ArrayList<MoQueue>();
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

	
}
