package telrofen.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class Database
{
	/**
	 * Closes the result set; a null one or an error in closing is ignored.
	 */
	public static void closeObject(ResultSet rs)
	{
		try
		{
			if(rs != null)
				rs.close();
		}
		catch(Exception e)
		{
		}
	}

	public static void closeObject(Statement stmt)
	{
		try
		{
			if(stmt != null)
				stmt.close();
		}
		catch(Exception e)
		{
		}
	}

	public static void closeObject(Connection cn)
	{
		try
		{
			if(cn != null)
				cn.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * The next value of the named sequence, as text.
	 */
	public static String getSequenceValue(Connection cn, String strSequenceName) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = cn.createStatement();
			rs = stmt.executeQuery("select " + strSequenceName + ".nextval from dual");
			rs.next();
			return rs.getString(1);
		}
		finally
		{
			closeObject(rs);
			closeObject(stmt);
		}
	}
}
