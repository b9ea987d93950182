/*
 * Connects per session: the three database settings join the inherited definitions, fillParameter
 * reads them after the inherited ones, beforeSession connects, and afterSession closes the
 * connection; run calls afterSession even after a failed session.
 */
package telrofen.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import telrofen.database.Database;
import telrofen.util.AppException;
import telrofen.util.StringUtil;

/**
 * A ManageableThread with a database connection, mcnMain, open from beforeSession to
 * afterSession.
 */
public abstract class DBManageableThread extends ManageableThread
{
	protected Connection mcnMain = null;
	private String mstrUrl;
	private String mstrUser;
	private String mstrPassword;

	public Vector<ThreadParameter> getParameterDefinition()
	{
		Vector<ThreadParameter> vtReturn = new Vector<>();
		vtReturn.addElement(createParameter("DatabaseUrl", "", 2, "1024", "JDBC URL of the database"));
		vtReturn.addElement(createParameter("DatabaseUser", "", 2, "100", "Database user"));
		vtReturn.addElement(createParameter("DatabasePassword", "", 2, "100", "Database password"));
		vtReturn.addAll(super.getParameterDefinition());
		return vtReturn;
	}

	public void fillParameter() throws AppException
	{
		super.fillParameter();
		// A missing or blank URL throws here, so the session fails before connecting; user and
		// password may be absent and become empty.
		mstrUrl = loadString("DatabaseUrl");
		mstrUser = StringUtil.nvl(getParameter("DatabaseUser"), "");
		mstrPassword = StringUtil.nvl(getParameter("DatabasePassword"), "");
	}

	protected void beforeSession() throws Exception
	{
		mcnMain = DriverManager.getConnection(mstrUrl, mstrUser, mstrPassword);
	}

	protected void afterSession() throws Exception
	{
		// closeObject skips null, so this also works when beforeSession threw before mcnMain was
		// set.
		Database.closeObject(mcnMain);
		mcnMain = null;
	}
}
