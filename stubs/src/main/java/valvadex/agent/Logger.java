package valvadex.agent;

/**
 * Stand-in for the monitoring agent's own log: prints to standard error.
 */
public class Logger {
	public static void println(String title, Throwable t) {
		System.err.println("[" + title + "] " + t);
		t.printStackTrace();
	}
}
