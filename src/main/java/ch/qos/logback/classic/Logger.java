/*
 * Hooks logback's Logger.callAppenders so that each logging event also goes to the log sink. After
 * the OriginMethod.call() step, and only when the log sink and console tracing are both on, the
 * event becomes a LineLog. The LineLog gets a level tag, thread and logger name fields, and the
 * message, which may be truncated. If there is an exception, it also gets the exception class, its
 * message and a bounded number of stack frames. The LineLog then goes through LogTracer. Any
 * failure is printed by the agent's logger and never reaches the application.
 */
package ch.qos.logback.classic;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;

@Weaving
public class Logger {
	public void callAppenders(ILoggingEvent event) {
        OriginMethod.call();

        // With console tracing off, nothing is sent here, and PatternLayoutBase becomes the only
        // path to the sink.
        if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_console_enabled && event!=null) {
        	try {
        		LineLog lineLog = new LineLog();
        		Map<String, String> tags = new HashMap<String, String>();
        		Map<String, String> fields = new HashMap<String, String>();

        		lineLog.time = event.getTimeStamp();
        		if (event.getLevel() != null) tags.put("level", event.getLevel().levelStr);
        		if (event.getThreadName() != null) fields.put("threadName", event.getThreadName());
        		if (event.getLoggerName() != null) fields.put("loggerName", event.getLoggerName());

        		StringBuilder sb = new StringBuilder();
        		String formattedMessage = null;
				int orgContentLength = 0;

            	if (event.getFormattedMessage() != null) {
            		orgContentLength = event.getFormattedMessage().length();
					// Truncation happens only while the content limit is on. For example, with a
					// limit of 1000, a 1500-character message keeps its first 1000 characters plus
					// " ...(truncated)", and orgContentLength records 1500.
					if (ConfLogSink.logsink_limit_content_enabled && orgContentLength > WeaveConf.trace_logback_limit_content_length) {
						formattedMessage = event.getFormattedMessage().substring(0, WeaveConf.trace_logback_limit_content_length) + " ...(truncated)";
						lineLog.truncated = true;
						lineLog.orgContentLength = orgContentLength;
					} else {
						formattedMessage = event.getFormattedMessage();
					}
            		// An empty message adds no line, so content may hold only the exception text
            		// or be empty.
            		if (formattedMessage != null && formattedMessage.length() > 0) {
            			sb.append(formattedMessage).append("\n");
            		}
				}

        		IThrowableProxy iThrowableProxy = event.getThrowableProxy();
        		if (iThrowableProxy != null) {
					tags.put("exception", iThrowableProxy.getClassName());

                    sb.append(iThrowableProxy.getClassName()).append(": ").append(iThrowableProxy.getMessage()).append("\n");
                    StackTraceElementProxy[] stackTraceElementProxies = iThrowableProxy.getStackTraceElementProxyArray();
                    // WeaveConf clamps the depth to zero or more, and zero keeps only the class
                    // and message line. For example, a depth of 50 with 3 frames appends 3
                    // tab-indented lines.
                    if (WeaveConf.trace_logback_stack_depth > 0) {
						int len = Math.min(WeaveConf.trace_logback_stack_depth, stackTraceElementProxies.length);
						for (int i = 0; i < len; i++) {
							sb.append("\t").append(stackTraceElementProxies[i]);
							sb.append("\n");
						}
					}
                }

        		lineLog.content = sb.toString();
				lineLog.category = "AppLog";

	            lineLog.fields.putStringMapAll(fields);
	            lineLog.tags.putStringMapAll(tags);
	            
	    		LogTracer.addTraceTag(lineLog);
	    		LogTracer.send(lineLog);
			} catch (Throwable t) {
				valvadex.agent.Logger.println(WeaveConf.weaving_plugin_title, t);
			}
        }
	}
}
