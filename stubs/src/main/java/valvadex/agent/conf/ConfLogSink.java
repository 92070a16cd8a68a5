package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Stand-in for the monitoring agent's log sink settings, read from the configuration file.
 */
public class ConfLogSink {
	public static boolean logsink_enabled;
	public static boolean logsink_limit_content_enabled;
	public static int logsink_limit_content_length;

	/** The first use reads the configuration, which sets the values through apply. */
	static {
		Configure.getInstance();
	}

	public static void apply(Configure conf) {
		logsink_enabled = conf.getBoolean("logsink_enabled", false);
		logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
		logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 10000);
	}
}
