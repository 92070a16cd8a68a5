package valvadex.logsink.fw;

import valvadex.logsink.LineLog;

/**
 * Stand-in for the monitoring agent's log sink: instead of sending a record to the sink's server it
 * prints it as one line on standard output.
 */
public class LogTracer {
	public static final String PREFIX = "[logsink] ";

	/** The stand-in traces no transactions, so there is no trace to tag the record with. */
	public static void addTraceTag(LineLog lineLog) {
	}

	public static void send(LineLog lineLog) {
		String content = lineLog.content == null ? "" : lineLog.content;
		System.out.println(PREFIX + "time=" + lineLog.time + " category=" + lineLog.category
				+ " tags=" + lineLog.tags + " fields=" + lineLog.fields + " truncated=" + lineLog.truncated
				+ " orgContentLength=" + lineLog.orgContentLength + " content="
				+ content.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
	}
}
