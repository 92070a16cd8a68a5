/*
 * The first getInstance loads the file and starts a daemon thread that reloads it when its
 * modification time changes, polled each second; reload swaps in fresh properties, updates
 * ConfLogSink and runs observers.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the monitoring agent's configuration: a properties file named by the system
 * property valvadex.config, read again when it changes.
 */
public class Configure {
	private static Configure instance;

	private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
	private volatile Properties properties = new Properties();
	private long lastModified;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			Thread watcher = new Thread("valvadex-config-watcher") {
				public void run() {
					while (true) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
						if (instance.file.lastModified() != instance.lastModified) {
							instance.reload();
						}
					}
				}
			};
			watcher.setDaemon(true);
			watcher.start();
		}
		return instance;
	}

	/** Reads the file, refreshes the log sink settings, then runs every observer. */
	public synchronized void reload() {
		lastModified = file.lastModified();
		Properties read = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				read.load(in);
			} catch (IOException e) {
				Logger.println("config", e);
			}
		}
		properties = read;
		ConfLogSink.apply(this);
		ConfObserver.run();
	}

	public String getValue(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public String getValue(String key, String def) {
		String value = getValue(key);
		return value == null ? def : value;
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, "" + def));
	}
}
