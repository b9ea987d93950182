/*
 * Checks settings text: loadString refuses null or blank, and loadInteger also needs an int.
 */
package telrofen.thread;

import telrofen.util.AppException;

public class ParameterUtil
{
	/**
	 * The value, which must not be null or blank.
	 */
	public static String loadString(String strName, String strValue) throws AppException
	{
		if(strValue == null || strValue.trim().length() == 0)
			throw new AppException("MELDEVEL-00001", "ParameterUtil.loadString", strName);
		return strValue;
	}

	public static int loadInteger(String strName, String strValue) throws AppException
	{
		try
		{
			// The text is trimmed first, so " 12 " gives 12; a sign is kept, so "-5" gives -5,
			// unlike loadUnsignedLong.
			return Integer.parseInt(loadString(strName, strValue).trim());
		}
		catch(NumberFormatException e)
		{
			throw new AppException("MELDEVEL-00002", "ParameterUtil.loadInteger", strName);
		}
	}
}
