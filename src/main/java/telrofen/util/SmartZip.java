/*
 * Compresses one file into a gzip file.
 */
package telrofen.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class SmartZip
{
	/**
	 * Writes the gzip-compressed content of strSource to strDestination.
	 */
	public static void GZip(String strSource, String strDestination) throws IOException
	{
		// Closing the GZIPOutputStream writes the gzip trailer, so the destination is complete
		// only after this block ends.
		try(InputStream is = new FileInputStream(strSource);
			OutputStream os = new GZIPOutputStream(new FileOutputStream(strDestination)))
		{
			is.transferTo(os);
		}
	}
}
