package valvadex.util;

/**
 * Stand-in for the monitoring agent's hash of names; null hashes to 0.
 */
public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
