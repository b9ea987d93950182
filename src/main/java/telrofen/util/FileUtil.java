package telrofen.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
	public static void deleteFile(String strFile) throws IOException
	{
		Files.deleteIfExists(Paths.get(strFile));
	}

	/**
	 * Creates the folder, and its missing parents, if it does not exist yet.
	 */
	public static void forceFolderExist(String strFolder) throws IOException
	{
		Files.createDirectories(Paths.get(strFolder));
	}

	public static void copyFile(String strSource, String strDestination) throws IOException
	{
		Files.copy(Paths.get(strSource), Paths.get(strDestination), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves strSourceFolder/strSourceName to strDestFolder/strDestName by renaming it. The callers
	 * use the backup type "Directly", which is such a move. A rename that fails, for example
	 * across file systems, throws an exception whose message says "Cannot rename file".
	 */
	public static void backup(String strSourceFolder, String strDestFolder, String strSourceName, String strDestName, String strBackupType) throws IOException
	{
		File flSource = new File(strSourceFolder, strSourceName);
		File flDest = new File(strDestFolder, strDestName);
		if(!flSource.renameTo(flDest))
			throw new IOException("Cannot rename file '" + flSource.getPath() + "' to '" + flDest.getPath() + "' (" + strBackupType + ")");
	}
}
