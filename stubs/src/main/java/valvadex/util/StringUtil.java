package valvadex.util;

import java.util.StringTokenizer;

/**
 * Stand-in for the monitoring agent's string helpers.
 */
public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/** Splits at any of the delimiter characters, skipping empty tokens; null for null. */
	public static String[] tokenizer(String s, String delim) {
		if (s == null)
			return null;
		StringTokenizer tokens = new StringTokenizer(s, delim);
		String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tokens.nextToken();
		}
		return result;
	}
}
