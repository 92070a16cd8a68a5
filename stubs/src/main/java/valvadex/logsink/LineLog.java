package valvadex.logsink;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the monitoring agent's log sink record.
 */
public class LineLog {
	public long time;
	public String category;
	public String content;
	public boolean truncated;
	public int orgContentLength;
	public final StringMap fields = new StringMap();
	public final StringMap tags = new StringMap();

	/** Names to values, kept in name order. */
	public static class StringMap extends TreeMap<String, String> {
		public void putStringMapAll(Map<String, String> map) {
			putAll(map);
		}
	}
}
