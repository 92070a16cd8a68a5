/*
 * Before each subAppend, while the log sink and appender tracing are on, copies the appender's
 * name onto a LayoutWrappingEncoder and marks it when this appender is a ConsoleAppender. Only
 * then does OriginMethod.call() run, and errors in the copy are swallowed.
 */
package ch.qos.logback.core;

import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;

@Weaving
public class OutputStreamAppender<E> extends UnsynchronizedAppenderBase<E> {
    protected Encoder<E> encoder;

    protected void subAppend(E event) {
    	try {
	    	if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled && encoder instanceof LayoutWrappingEncoder) {
	    		((LayoutWrappingEncoder) encoder).weaveAppenderName = name;
	    		// The console flag is only ever set to true here, never cleared.
	    		if (this instanceof ConsoleAppender) {
	    			((LayoutWrappingEncoder) encoder).isConsoleAppender = true;
				}
	        }
    	} catch (Throwable t) {
		}

        OriginMethod.call();
    }
}
