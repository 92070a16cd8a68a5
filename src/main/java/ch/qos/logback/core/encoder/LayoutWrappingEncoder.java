/*
 * Relays the appender name and console flag, which OutputStreamAppender set, onto the wrapped
 * LayoutBase before encoding, so PatternLayoutBase can read them. The encoded bytes come from
 * OriginMethod.call(), and copy failures are ignored.
 */
package ch.qos.logback.core.encoder;

import ch.qos.logback.core.Layout;
import ch.qos.logback.core.LayoutBase;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;

@Weaving
public class LayoutWrappingEncoder<E> {
    protected Layout<E> layout;
    public String weaveAppenderName;
    public boolean isConsoleAppender;

    public byte[] encode(E event) {
    	try {
	    	if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled && layout instanceof LayoutBase) {
	    		((LayoutBase) layout).weaveAppenderName = weaveAppenderName;
	    		((LayoutBase) layout).isConsoleAppender = isConsoleAppender;
	        }
    	} catch (Throwable t) {
		}
    	
        return (byte[]) OriginMethod.call();
    }
}
