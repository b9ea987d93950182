package telrofen.thread;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

import telrofen.util.AppException;
import telrofen.util.FileUtil;
import telrofen.util.StringUtil;

/**
 * A thread that runs sessions until its command is 2. Each session fills and validates the
 * parameters, then runs beforeSession, processSession and afterSession; afterSession runs even
 * when the session throws, and the next session starts after DelayTime seconds.
 */
public abstract class ManageableThread extends Thread
{
	// 2: the thread is asked to stop
	protected volatile int miThreadCommand = 0;
	// 1: running, 2: stopped
	protected volatile int miThreadStatus = 0;
	ThreadManager mmgrMain = null;

	private final Map<String, Object> mmapParameter = new ConcurrentHashMap<>();
	private final StringBuffer mstrLogBuffer = new StringBuffer();
	private int miDelayTime = 1;
	private boolean mbDebug = false;
	private String mstrLogFolder = "";

	//-------------------------------------------------------------------------
	// Session
	//-------------------------------------------------------------------------

	public void run()
	{
		miThreadStatus = 1;
		while(miThreadCommand != 2)
		{
			try
			{
				fillParameter();
				validateParameter();
				beforeSession();
				processSession();
			}
			catch(Exception e)
			{
				logMonitor("Session error: " + e);
			}
			finally
			{
				try
				{
					afterSession();
				}
				catch(Exception e)
				{
					logMonitor("Session error: " + e);
				}
				fillLogFile();
			}
			// Waits the delay in steps, so that a stop command ends the wait
			for(long lWait = 0; lWait < miDelayTime * 1000L && miThreadCommand != 2; lWait += 100)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					break;
				}
			}
		}
		miThreadStatus = 2;
	}

	protected void beforeSession() throws Exception
	{
	}

	protected abstract void processSession() throws Exception;

	protected void afterSession() throws Exception
	{
	}

	//-------------------------------------------------------------------------
	// Parameters
	//-------------------------------------------------------------------------

	public Vector<ThreadParameter> getParameterDefinition()
	{
		Vector<ThreadParameter> vtReturn = new Vector<>();
		vtReturn.addElement(createParameter("DelayTime", "", 1, "99999", "Seconds to wait between two sessions"));
		vtReturn.addElement(createParameter("Debug", "", 4, new Vector<>(Arrays.asList("Y", "N")), "Y logs the debug details"));
		vtReturn.addElement(createParameter("LogFolder", "", 8, "1024", "Folder of the thread's log file, none when empty"));
		return vtReturn;
	}

	public void fillParameter() throws AppException
	{
		miDelayTime = loadUnsignedInteger("DelayTime");
		mbDebug = "Y".equals(getParameter("Debug"));
		mstrLogFolder = StringUtil.nvl(getParameter("LogFolder"), "");
	}

	/**
	 * Refuses a choice parameter whose value is not one of its choices.
	 */
	public void validateParameter() throws Exception
	{
		for(ThreadParameter prm : getParameterDefinition())
		{
			Object objValue = getParameter(prm.getName());
			if(prm.getType() != 4 || objValue == null || "".equals(objValue))
				continue;
			Object objChoice = prm.getDefinition();
			Vector<Object> vtChoice = new Vector<>();
			if(objChoice instanceof Vector)
				vtChoice.addAll((Vector<?>)objChoice);
			else
				for(Object objConstant : ((Class<?>)objChoice).getEnumConstants())
					vtChoice.addElement(objConstant.toString());
			if(!vtChoice.contains(objValue))
				throw new AppException("MELDEVEL-00003", getClass().getSimpleName() + ".validateParameter", prm.getName());
		}
	}

	/**
	 * Sets a parameter from its settings text. Each value given to a table parameter (type 6) adds
	 * a row: its columns are separated by '|', and missing columns are empty.
	 */
	public void setParameter(String strName, String strValue)
	{
		for(ThreadParameter prm : getParameterDefinition())
		{
			if(prm.getName().equals(strName) && prm.getType() == 6)
			{
				Vector<String> vtRow = new Vector<>();
				for(String strColumn : strValue.split("\\|", -1))
					vtRow.addElement(strColumn.trim());
				while(vtRow.size() < ((Vector<?>)prm.getDefinition()).size())
					vtRow.addElement("");
				((Vector<Object>)mmapParameter.computeIfAbsent(strName, k -> new Vector<Object>())).addElement(vtRow);
				return;
			}
		}
		mmapParameter.put(strName, strValue);
	}

	/**
	 * The parameter's text, or a Vector of row Vectors for a table; null when it is not set.
	 */
	public Object getParameter(String strName)
	{
		return mmapParameter.get(strName);
	}

	public String loadString(String strName) throws AppException
	{
		return ParameterUtil.loadString(strName, StringUtil.nvl(getParameter(strName), null));
	}

	public int loadUnsignedInteger(String strName) throws AppException
	{
		long lValue = loadUnsignedLong(strName);
		if(lValue > Integer.MAX_VALUE)
			throw new AppException("MELDEVEL-00002", getClass().getSimpleName() + ".loadUnsignedInteger", strName);
		return (int)lValue;
	}

	public long loadUnsignedLong(String strName) throws AppException
	{
		try
		{
			long lValue = Long.parseLong(loadString(strName).trim());
			if(lValue >= 0)
				return lValue;
		}
		catch(NumberFormatException e)
		{
		}
		throw new AppException("MELDEVEL-00002", getClass().getSimpleName() + ".loadUnsignedLong", strName);
	}

	public ThreadParameter createParameter(String strName, String strValue, int iType, Object objDefinition, String strDescription)
	{
		return createParameter(strName, strValue, iType, objDefinition, strDescription, "");
	}

	public ThreadParameter createParameter(String strName, String strValue, int iType, Object objDefinition, String strDescription, String strIndex)
	{
		return new ThreadParameter(strName, strValue, iType, objDefinition, strDescription, strIndex);
	}

	public void removeParameterDefinition(Vector<ThreadParameter> vtDefinition, String strName)
	{
		vtDefinition.removeIf(prm -> prm.getName().equals(strName));
	}

	//-------------------------------------------------------------------------
	// Log and state
	//-------------------------------------------------------------------------

	/**
	 * Shows the line on the console at once and keeps it for the log file.
	 */
	public void logMonitor(String strLog)
	{
		LoggerFactory.getLogger(getName()).info(strLog);
		mstrLogBuffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ')
				.append(strLog).append(System.lineSeparator());
	}

	/**
	 * Appends the lines kept since the last call to LogFolder/thread-name.log.
	 */
	public void fillLogFile()
	{
		String strLog;
		synchronized(mstrLogBuffer)
		{
			strLog = mstrLogBuffer.toString();
			mstrLogBuffer.setLength(0);
		}
		if(strLog.length() == 0 || mstrLogFolder.length() == 0)
			return;
		try
		{
			FileUtil.forceFolderExist(mstrLogFolder);
			try(Writer wr = new FileWriter(Paths.get(mstrLogFolder, getName() + ".log").toFile(), true))
			{
				wr.write(strLog);
			}
		}
		catch(IOException e)
		{
			LoggerFactory.getLogger(getName()).error("Cannot write the log file: " + e);
		}
	}

	public boolean isDebug()
	{
		return mbDebug;
	}

	/**
	 * 0 while the thread is to run. No run schedule is set, so a thread always is.
	 */
	public int getScheduleStatus()
	{
		return 0;
	}

	public ThreadManager getManager()
	{
		return mmgrMain;
	}
}
