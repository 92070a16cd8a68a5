import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small application that logs through logback as any application does; run under the agent as
 * the README says, the plugin sends its events to the log sink.
 */
public class Example {
	public static void main(String[] args) {
		Logger log = LoggerFactory.getLogger(Example.class);
		log.info("started");
		log.warn("a long message: {}", "0123456789012345678901234567890123456789");
		log.error("failed", new IllegalStateException("no connection"));
	}
}
