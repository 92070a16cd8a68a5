/*
 * Tests the plugin by logging one error event through the logger it and reading what the sink
 * printed on standard output. Each test calls configure first, which rewrites and reloads the
 * configuration so its settings hold before the next event. send captures the output, keeps it
 * whole in console and returns only the sink's record lines, which appenders and content reduce to
 * appender names or the last record's content.
 */
package valvadex.logback1_2_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvadex.agent.Configure;
import valvadex.logsink.fw.LogTracer;

/**
 * Runs under the stand-in agent, which weaves the plugin jar into logback (see the pom).
 */
public class WeaveIT {
	/**
	 * The name appears in expected records and console lines, so renaming it breaks the
	 * assertions.
	 */
	private static final Logger log = LoggerFactory.getLogger("it");
	private String console;

	/** Writes the configuration file and reloads it, as the agent does when the file changes. */
	private static void configure(String... lines) throws Exception {
		// A later logsink_enabled line overrides this, since Properties keeps the last value of a
		// repeated key.
		List<String> all = new ArrayList<String>(Arrays.asList("logsink_enabled=true"));
		all.addAll(Arrays.asList(lines));
		// valvadex.config must be set: Configure would otherwise read valvadex.conf, but this has
		// no fallback.
		Files.write(Paths.get(System.getProperty("valvadex.config")), all);
		// Reloads now rather than waiting for the watcher's one-second poll.
		Configure.getInstance().reload();
	}

	/** The records that the sink printed while the event was logged. */
	private List<String> send(String message, Throwable t) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			log.error(message, t);
		} finally {
			// Restored in finally so a throwing log call cannot leave output redirected.
			System.setOut(out);
		}
		console = buffer.toString();
		List<String> records = new ArrayList<String>();
		for (String line : console.split("\n")) {
			// Drops appender output such as ERROR it - hello; the sink escapes newlines, so each
			// record is one line.
			if (line.startsWith(LogTracer.PREFIX)) {
				records.add(line);
			}
		}
		return records;
	}

	/** The appender of each record sent, "" for the Logger hook's. */
	private List<String> appenders(String message) {
		List<String> names = new ArrayList<String>();
		for (String record : send(message, null)) {
			// tags={appender=FILE, level=ERROR} gives FILE.
			names.add(record.contains("appender=") ? record.replaceAll(".*appender=(\\w+).*", "$1") : "");
		}
		return names;
	}

	private String content(String message, Throwable t) {
		List<String> records = send(message, t);
		// The hook's record comes last; ...content=12345\n gives 12345\n.
		return records.get(records.size() - 1).replaceAll(".* content=", "");
	}

	@Test
	public void loggerHookSendsEventAfterAppenders() throws Exception {
		// By default CONSOLE sends no record, leaving FILE's and then the hook's.
		configure();
		List<String> records = send("boom", new IllegalStateException("bad"));
		assertEquals(2, records.size());
		String record = records.get(1);
		assertTrue(record, record.contains(" category=AppLog tags={exception=java.lang.IllegalStateException, level=ERROR}"
				+ " fields={loggerName=it, threadName=" + Thread.currentThread().getName() + "}"
				+ " truncated=false orgContentLength=0 content=boom\\njava.lang.IllegalStateException: bad\\n\\tat "));
		assertTrue(console, console.startsWith("ERROR it - boom\njava.lang.IllegalStateException: bad\n"));
		assertTrue(new String(Files.readAllBytes(Paths.get("target/it.log"))).contains("ERROR it - boom\n"));
	}

	@Test
	public void appenderRecordsAreTaggedAndOutputUnchanged() throws Exception {
		// With console tracing off, CONSOLE sends its own record, printed before its output, and
		// the hook sends none.
		configure("trace_logback_console_enabled=false");
		List<String> records = send("hello", null);
		assertTrue(records.get(0), records.get(0).contains("tags={appender=CONSOLE, level=ERROR}"));
		assertTrue(records.get(1), records.get(1).contains("tags={appender=FILE, level=ERROR}"));
		assertEquals(records.get(0) + "\nERROR it - hello\n" + records.get(1) + "\n", console);
	}

	@Test
	public void switchesTakeEffectOnReload() throws Exception {
		configure("trace_logback_appender_enabled=false");
		assertEquals(Arrays.asList(""), appenders("a"));
		// While console tracing is on, a console appender's event is sent by the Logger hook alone.
		configure();
		assertEquals(Arrays.asList("FILE", ""), appenders("b"));
		configure("trace_logback_console_enabled=false");
		assertEquals(Arrays.asList("CONSOLE", "FILE"), appenders("c"));
		// Overrides the logsink_enabled=true written first.
		configure("logsink_enabled=false");
		assertEquals(Arrays.asList(), appenders("d"));
	}

	@Test
	public void contentIsTruncatedOverTheLimit() throws Exception {
		configure("logsink_limit_content_length=5");
		// The limit counts the message without the trailing \n: 123456 is cut to 12345 with
		// orgContentLength 6, while 12345 fits.
		assertTrue(send("123456", null).get(1).contains(" truncated=true orgContentLength=6 content=12345 ...(truncated)\\n"));
		assertEquals("12345\\n", content("12345", null));
		configure("logsink_limit_content_length=5", "logsink_limit_content_enabled=false");
		assertEquals("123456\\n", content("123456", null));
	}

	@Test
	public void stackFramesAreCutAtTheDepth() throws Exception {
		Throwable t = new IllegalStateException("bad");
		t.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "a", "A.java", 1),
				new StackTraceElement("B", "b", "B.java", 2), new StackTraceElement("C", "c", "C.java", 3) });
		configure("trace_logback_stack_depth=2");
		assertEquals("x\\njava.lang.IllegalStateException: bad\\n\\tat A.a(A.java:1)\\n\\tat B.b(B.java:2)\\n", content("x", t));
		configure("trace_logback_stack_depth=0");
		// Depth 0 and negative depths both keep only the exception line.
		assertEquals("x\\njava.lang.IllegalStateException: bad\\n", content("x", t));
		configure("trace_logback_stack_depth=-1");
		assertEquals("x\\njava.lang.IllegalStateException: bad\\n", content("x", t));
	}

	@Test
	public void ignoreAndTraceSetsFilterAppenders() throws Exception {
		String off = "trace_logback_console_enabled=false";
		// The blank entry is skipped and both names are ignored.
		configure(off, "ignore_logback_appender_set=CONSOLE, ,FILE");
		assertEquals(Arrays.asList(), appenders("a"));
		// Ignore wins over trace: CONSOLE is in both and sends nothing.
		configure(off, "ignore_logback_appender_set=CONSOLE", "trace_logback_appender_set=CONSOLE,FILE");
		assertEquals(Arrays.asList("FILE"), appenders("b"));
		configure(off, "trace_logback_appender_set=CONSOLE");
		assertEquals(Arrays.asList("CONSOLE"), appenders("c"));
		configure(off);
		assertEquals(Arrays.asList("CONSOLE", "FILE"), appenders("d"));
	}
}
