package telrofen.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
	/**
	 * The object's text, or strDefault when the object is null.
	 */
	public static String nvl(Object obj, String strDefault)
	{
		return obj == null ? strDefault : obj.toString();
	}

	/**
	 * Replaces every occurrence of strFind, in any case, with strReplace taken literally.
	 */
	public static String replaceAllIgnoreCase(String strSource, String strFind, String strReplace)
	{
		return Pattern.compile(Pattern.quote(strFind), Pattern.CASE_INSENSITIVE).matcher(strSource)
				.replaceAll(Matcher.quoteReplacement(strReplace));
	}
}
