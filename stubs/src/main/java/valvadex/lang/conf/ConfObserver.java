package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the monitoring agent's configuration observers: each runs after every reload.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	public static synchronized void run() {
		for (Runnable observer : observers.values()) {
			observer.run();
		}
	}
}
