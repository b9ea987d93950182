/*
 * Housekeeping thread task that walks each configured folder and compresses, deletes or moves
 * files older than a per-folder number of days. fillParameter reads the LocationList rows,
 * validateParameter rejects duplicate rows, and processSession passes each row to cleanFolder.
 * cleanFolder recurses through subfolders, picks old files with canProcess and hands each one to
 * cleanFile. Destination paths go through two formatPath passes: date tokens once per row, then
 * parent-folder tokens once per file. Rows are plain Vectors read by index, so the column order
 * declared in getParameterDefinition must stay in step with those indexes.
 */
package telrofen.thread.basic;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import telrofen.thread.ManageableThread;
import telrofen.thread.ParameterUtil;
import telrofen.util.AppException;
import telrofen.util.FileUtil;
import telrofen.util.SmartZip;
import telrofen.util.StringUtil;
import telrofen.util.WildcardFilter;

public class DiskCleaner extends ManageableThread
{
	private static final String CLEAN_COMPRESS = "Compress";
	private static final String CLEAN_NONE = "None";
	private static final String CLEAN_DELETE = "Delete";
	
	/**
	 * Configured rows, each a Vector whose columns are 0 path, 1 wildcard, 2 clean type, 3
	 * recursive flag, 4 keeping days, 5 destination and 6 delete-empty-folder flag.
	 */
	protected Vector mvtLocationList = null; //for parameter
	
	//-------------------------------------------------------------------------
	//Handling Parameter from file
	//-------------------------------------------------------------------------
	
	public void fillParameter() throws AppException
	{
		Object obj = null;

		//Get LocationList
		obj = getParameter("LocationList");
		// A missing or non-Vector value becomes an empty list, so the other methods can loop over
		// it without null checks and simply clean nothing.
		if(obj != null && obj instanceof Vector)
		mvtLocationList = (Vector)obj;
		else mvtLocationList = new Vector();

		//Call parent's fill parameter
		super.fillParameter();
	}
	
	//-------------------------------------------------------------------------
	
	public Vector getParameterDefinition()
	{
		Vector vtReturn = new Vector();
		
		Vector vtDefinition = new Vector();
		// The last argument of each column definition is its index in a row; validateParameter and
		// processSession read rows by these same indexes.
		vtDefinition.addElement(createParameter("FolderPath", "", 2, "1024", "Path to folder need to clean", "0"));
		vtDefinition.addElement(createParameter("Wildcard", "", 2, "256", "Wildcard", "1"));
		Vector vtValue = new Vector();
		vtValue.addElement(CLEAN_COMPRESS);
		vtValue.addElement(CLEAN_DELETE);
		vtValue.addElement(CLEAN_NONE);
		vtDefinition.addElement(createParameter("CleanType", "", 4, vtValue, "The file will be clean allow type", "2"));

		vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtDefinition.addElement(createParameter("Recursive", "", 4, vtValue, "Have process sub folder? ", "3"));
		vtDefinition.addElement(createParameter("KeepingDuration", "", 1, "99999990", "Number of day the file will be kept in disk", "4"));
		vtDefinition.addElement(createParameter("Destination", "", 2, "9999", "Backup file will be move to this destination", "5"));
		// vtValue still holds Y and N here, so DeleteEmptyFolder reuses the choice list of
		// Recursive.
		vtDefinition.addElement(createParameter("DeleteEmptyFolder", "", 4, vtValue, "Delete empty folder", "6"));

		vtReturn.addElement(createParameter("LocationList", "", 6, vtDefinition, "Contain location information"));
		
		//Add ManageableThread's parameters
		vtReturn.addAll(super.getParameterDefinition());
		
		return vtReturn;
	}
	
	//-------------------------------------------------------------------------
	
	public void validateParameter() throws Exception
	{
		super.validateParameter();
		
		Vector vtRow = null;
		Vector vtUnique = new Vector();
		String strPath = null;
		String strWildcard = null;
		String strCleanType = null;

		String strUnique = null;
		
		
		for(int i = 0; i < mvtLocationList.size(); i++)
		{
			vtRow = (Vector)mvtLocationList.elementAt(i);
			
			strPath = ParameterUtil.loadString("LocationList.FolderPath", (String)vtRow.elementAt(0));
			// A null wildcard is compared as *.* when checking for duplicate rows.
			strWildcard = StringUtil.nvl(vtRow.elementAt(1), "*.*");
			strCleanType = ParameterUtil.loadString("LocationList.CleanType", (String)vtRow.elementAt(2));
			// Recursive and KeepingDuration are loaded only to check that they parse; the results
			// are discarded and processSession reads the raw row values again.
			ParameterUtil.loadString("LocationList.Recursive", (String)vtRow.elementAt(3));
			ParameterUtil.loadInteger("LocationList.KeepingDuration", (String)vtRow.elementAt(4));
			
			// Rows count as duplicates only when path, wildcard and clean type match as exact
			// strings, so one folder written with and without a trailing separator passes as two
			// rows.
			strUnique = strPath + "|" + strWildcard + "|" + strCleanType;
			if(vtUnique.indexOf(strUnique) >= 0)
			{
				throw new AppException("MELDEVEL-00010", "DiskCleaner.validateParameter", "LocationList.FolderPath");
			}
			vtUnique.addElement(strUnique);
		}
	}
	
	//-------------------------------------------------------------------------
	// Session processing
	//-------------------------------------------------------------------------

	public void processSession() throws Exception
	{
		Vector vtRow = null;
		String strDestination = null;
		int iCount = -1;

		long lKeepingDuration = -1;
		
		logMonitor("Start cleaning");
		
		// This loop, like the recursion in cleanFolder, stops early once miThreadCommand becomes
		// 2, and later rows are left untouched in this session.
		for(int i = 0; (i < mvtLocationList.size()) && (miThreadCommand != 2); i++)
		{
			vtRow = (Vector)mvtLocationList.elementAt(i);
			
			lKeepingDuration = Long.parseLong(vtRow.elementAt(4).toString());
			// Days become milliseconds in long arithmetic: 7 days gives 7 * 24 * 3600 * 1000 =
			// 604,800,000 ms.
			lKeepingDuration = lKeepingDuration * 24 * 3600 * 1000;
			
			File flFolder = new File(vtRow.elementAt(0).toString());

			if(!flFolder.exists())
			{
				logMonitor("folder '" + flFolder.getPath() + "' not exists");
				continue;
			}

			logMonitor("Start cleaning folder '" + flFolder.getPath() + "'");
			
			strDestination = vtRow.elementAt(5).toString();

			// Date tokens are filled once per row here, so every file in the row shares one minute
			// stamp; parent-folder tokens are filled per file in cleanFile.
			if(strDestination != null && strDestination.length() > 0)
				strDestination = formatPath(strDestination);
			
			// Level 0 marks the configured folder itself, which cleanFolder never deletes as
			// empty.
			iCount = cleanFolder(flFolder, vtRow.elementAt(1).toString(), vtRow.elementAt(3).equals("Y"), vtRow.elementAt(2).toString(), lKeepingDuration, strDestination, "Y".equals(vtRow.get(6).toString()), 0);
			logMonitor("Cleaning folder '" + flFolder.getPath() + "' completed\r\n" + "\t" + iCount + " files was cleaned");
		}
		
		logMonitor("Cleaning completed");
	}

	//-------------------------------------------------------------------------
	
	// Replaces $Y, $M, $D, $H and $I with the current year, month, day, hour and minute
	private static String formatPath(String strFileFormat)
	{
		Calendar dt = new GregorianCalendar();
		
		// Replacement ignores case, so $y works like $Y, and values are not zero-padded, so minute
		// 5 gives 5 rather than 05.
		strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$Y", String.valueOf(dt.get(Calendar.YEAR)));
		// Calendar.MONTH counts from 0, so January gives 0 and the +1 makes it 1.
		strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$M", String.valueOf(dt.get(Calendar.MONTH) + 1));
		strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$D", String.valueOf(dt.get(Calendar.DAY_OF_MONTH)));
		strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$H", String.valueOf(dt.get(Calendar.HOUR_OF_DAY)));
		strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$I", String.valueOf(dt.get(Calendar.MINUTE)));
		
		return strFileFormat;
	}
	
	//-------------------------------------------------------------------------
	// Support method
	//-------------------------------------------------------------------------

	// Replaces $P1, $P2 and $P3 with the names of the file's parent, grandparent and great-grandparent folders
	private static String formatPath(File file, String strFileFormat)
	{
		// Each deeper token is filled only if that ancestor exists; for /data/logs/app/x.log, $P1
		// becomes app, $P2 logs and $P3 data, and a token whose ancestor is null stays literal.
		if(file.getParentFile() != null)
		{
			strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$P1", file.getParentFile().getName());

			if(file.getParentFile().getParentFile() != null)
			{
				strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$P2", file.getParentFile().getParentFile().getName());
				
				if(file.getParentFile().getParentFile().getParentFile() != null)
				{
					strFileFormat = StringUtil.replaceAllIgnoreCase(strFileFormat, "$P3", file.getParentFile().getParentFile().getParentFile().getName());
				}
			}
		}
		return strFileFormat; 
	}
	
	//-------------------------------------------------------------------------
	
	public int cleanFolder(File flFolder, String strWildcard, boolean bRecursive, String strCleanType, long lKeepingDuration, String strDestination, boolean deleteEmptyFolder, int iLevel) throws Exception
	{
		String strWC = strWildcard.trim(); 
		File[] flList = null;
		int iCount = 0;
		
		// The trimmed wildcard decides the listing; blank or *.* lists every entry without a
		// filter.
		if("".equals(strWC) || "*.*".equals(strWC))
			flList = flFolder.listFiles();
		else flList = flFolder.listFiles(new WildcardFilter(strWC));
		// A path that is not a readable folder has nothing to clean.
		if(flList == null)
			return 0;
		
		for(int i = 0; i < flList.length; i++)
		{
			// Only regular files older than the keeping duration are cleaned; the count rises only
			// after cleanFile returns, since any failure propagates out of the whole session.
			if(flList[i].isFile() && canProcess(flList[i], lKeepingDuration))
			{
				cleanFile(flList[i], strCleanType, strDestination);
				iCount++;
			}
		}
		
		if(bRecursive)
		{
			// Subfolders come from an unfiltered listing, so recursion also enters folders whose
			// names don't match the wildcard.
			File[] flDirList = flFolder.listFiles();
			
			for(int i = 0; (i < flDirList.length) && (miThreadCommand != 2); i++)
			{
				if(flDirList[i].isDirectory())
					iCount = iCount + cleanFolder(flDirList[i], strWildcard, bRecursive, strCleanType, lKeepingDuration, strDestination, deleteEmptyFolder, iLevel + 1);
			}
		}

		// A subfolder is deleted only if nothing remains in it after its own cleaning, including
		// files too young to clean or subfolders that were kept.
		if(deleteEmptyFolder && iLevel > 0)
		{
			File[] flDirList = flFolder.listFiles();
			if(flDirList.length == 0)
				flFolder.delete();
		}
		
		// The total includes files cleaned in every subfolder visited.
		return iCount;
	}
	
	//-------------------------------------------------------------------------
	
	public void cleanFile(File f, String strCleanType, String strDestination) throws Exception
	{
		// Clean type is compared case-sensitively; any value other than Compress or Delete,
		// including None, takes the move-only branch at the end.
		if(strCleanType.equals(CLEAN_COMPRESS))
		{
			logMonitor("Start compressing file '" + f.getPath() +"'");
			
			// The original is deleted only after GZip returns, and the move below works on the .gz
			// file, never on the original.
			SmartZip.GZip(f.getPath(), f.getPath() + ".gz");
			FileUtil.deleteFile(f.getPath());
			
			logMonitor("Compressing file '" + f.getPath() +"' completed");
			
			// With an empty destination the .gz file stays in the original folder.
			if(!strDestination.equals(""))
			{
				strDestination = formatPath(f, strDestination);
				
				logMonitor("Start moving file '" + f.getPath() +".gz' to '" + strDestination + "'");
				
				FileUtil.forceFolderExist(strDestination);
				try
				{
					// If the move fails with a "Cannot rename file" message, it falls back to copy
					// then delete; other exceptions are rethrown.
					FileUtil.backup(f.getParent() + File.separator, strDestination, f.getName() + ".gz", f.getName() + ".gz", "Directly");
				}catch(Exception ex)
				{
					if(ex.getMessage() != null && ex.getMessage().contains("Cannot rename file"))
					{
						// The fallback joins destination and file name directly, so the
						// destination is expected to end with a separator.
						FileUtil.copyFile(f.getPath() + ".gz", strDestination + f.getName() + ".gz");
						FileUtil.deleteFile(f.getPath() + ".gz");
					}
					else throw ex;
				}
				
				logMonitor("Moving file '" + f.getPath() + ".gz' completed");
			}
		}
		else if(strCleanType.equals(CLEAN_DELETE))
		{
			logMonitor("Start deleting file '" + f.getPath() +"'");
			FileUtil.deleteFile(f.getPath());
			logMonitor("Deleting file '" + f.getPath() + "' completed");
		}
		else
		{
			// With no destination this branch does nothing, yet cleanFolder still counts the file
			// as cleaned.
			if(!strDestination.equals(""))
			{
				strDestination = formatPath(f, strDestination);
				
				logMonitor("Start moving file '" + f.getPath() +"' to '" + strDestination + "'");
				
				FileUtil.forceFolderExist(strDestination);
				try
				{
					FileUtil.backup(f.getParent() + File.separator, strDestination, f.getName(), f.getName(), "Directly");
				}catch(Exception ex)
				{
					if(ex.getMessage() != null && ex.getMessage().contains("Cannot rename file"))
					{
						FileUtil.copyFile(f.getPath(), strDestination + f.getName());
						FileUtil.deleteFile(f.getPath());
					}
					else throw ex;
				}
			
				logMonitor("Moving file '" + f.getPath() + "' completed");
			}
		}
	}
	
	//-------------------------------------------------------------------------
	
	private static boolean canProcess(File f, long lKeepingDuration)
	{
		// Age must strictly exceed the duration, so with 0 days any file modified before now
		// qualifies; a file whose lastModified reports 0 counts as very old.
		long lNow = (new Date()).getTime();
		long lFileTime = f.lastModified();
		
		return ((lNow - lFileTime) > lKeepingDuration);
	}
}
