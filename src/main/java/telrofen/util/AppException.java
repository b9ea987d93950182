package telrofen.util;

/**
 * Error of the application, raised with a message code, the place that raised it and the parameter
 * concerned, or wrapping another exception.
 */
public class AppException extends Exception
{
	public AppException(String strCode, String strSource, String strParameter)
	{
		super(strCode + " at " + strSource + ": " + strParameter);
	}

	public AppException(Exception e, String strSource)
	{
		super(strSource + ": " + e.getMessage(), e);
	}
}
