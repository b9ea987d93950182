package telrofen.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a wildcard, where * stands for any run of characters and ?
 * for one character, e.g. "*.log" or "cdr_??.txt".
 */
public class WildcardFilter implements FilenameFilter
{
	private final Pattern mptnWildcard;

	public WildcardFilter(String strWildcard)
	{
		StringBuilder strRegex = new StringBuilder();
		for(char c : strWildcard.toCharArray())
		{
			if(c == '*')
				strRegex.append(".*");
			else if(c == '?')
				strRegex.append('.');
			else
				strRegex.append(Pattern.quote(String.valueOf(c)));
		}
		mptnWildcard = Pattern.compile(strRegex.toString());
	}

	public boolean accept(File flDir, String strName)
	{
		return mptnWildcard.matcher(strName).matches();
	}
}
