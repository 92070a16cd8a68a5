/*
 * After the original layout formatting, decides from the relayed appender name and console flag
 * whether the event also goes to the log sink. If it does, builds and sends a LineLog the same way
 * the Logger hook does, with an added appender tag. The caller always gets the original formatted
 * string. Sink errors are printed, not thrown.
 */
package ch.qos.logback.core.pattern;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logback1_2_8.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;

@Weaving
public abstract class PatternLayoutBase<E> extends LayoutBase<E> {
	protected String writeLoopOnConverters(E event) {
		// The original result is taken first, so it is returned unchanged even when the sink work
		// below fails.
		String originResult = (String) OriginMethod.call();

		try {
			// While console tracing is on, the Logger hook already sends a console appender's event.
			if (ConfLogSink.logsink_enabled && WeaveConf.trace_logback_appender_enabled && !(isConsoleAppender && WeaveConf.trace_logback_console_enabled)) {
				// When an ignore list is configured, an appender whose name hash is in it is
				// skipped, even if the trace list also names it.
				if (!WeaveConf._empty_ignore_logback_appender_set) {
					if (!WeaveConf.ignore_logback_appender_set.contains(HashUtil.hash(weaveAppenderName))) {
						// A non-empty trace list acts as an allow-list. For example, with trace
						// "FILE" and no ignore list, only the appender named FILE is sent.
						if (!WeaveConf._empty_trace_logback_appender_set) {
							if (WeaveConf.trace_logback_appender_set.contains(HashUtil.hash(weaveAppenderName)) && weaveAppenderName != null && weaveAppenderName.length() > 0) {
								weaveAppender(event, weaveAppenderName);
							}
						} else {
							// With an empty trace list, every named appender not ignored is sent;
							// appenders with a null or empty name never are.
							if (weaveAppenderName != null && weaveAppenderName.length() > 0) {
								weaveAppender(event, weaveAppenderName);
							}
						}
					}
				} else {
					// The same trace-list rules apply when no ignore list exists.
					if (!WeaveConf._empty_trace_logback_appender_set) {
						if (WeaveConf.trace_logback_appender_set.contains(HashUtil.hash(weaveAppenderName)) && weaveAppenderName != null && weaveAppenderName.length() > 0) {
							weaveAppender(event, weaveAppenderName);
						}
					} else {
						if (weaveAppenderName != null && weaveAppenderName.length() > 0) {
							weaveAppender(event, weaveAppenderName);
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.println(WeaveConf.weaving_plugin_title, t);
		}

		return originResult;
	}

	/**
	 * Only LoggingEvent instances produce a record; other event types are dropped silently.
	 * Exceptions thrown here propagate to writeLoopOnConverters, which prints them.
	 */
	public void weaveAppender(E event, String appenderName) {
		if (event instanceof LoggingEvent) {
			LoggingEvent loggingEvent = (LoggingEvent) event;
			LineLog lineLog = new LineLog();
			Map<String, String> tags = new HashMap<String, String>();
			Map<String, String> fields = new HashMap<String, String>();

			lineLog.time = loggingEvent.getTimeStamp();
			if (loggingEvent.getLevel() != null) tags.put("level", loggingEvent.getLevel().levelStr);
			if (loggingEvent.getThreadName() != null) fields.put("threadName", loggingEvent.getThreadName());
			if (loggingEvent.getLoggerName() != null) fields.put("loggerName", loggingEvent.getLoggerName());

			StringBuilder sb = new StringBuilder();
			String formattedMessage = null;
			int orgContentLength = 0;

			if (loggingEvent.getFormattedMessage() != null) {
				orgContentLength = loggingEvent.getFormattedMessage().length();
				if (ConfLogSink.logsink_limit_content_enabled && orgContentLength > WeaveConf.trace_logback_limit_content_length) {
					formattedMessage = loggingEvent.getFormattedMessage().substring(0, WeaveConf.trace_logback_limit_content_length) + " ...(truncated)";
					lineLog.truncated = true;
					lineLog.orgContentLength = orgContentLength;
				} else {
					formattedMessage = loggingEvent.getFormattedMessage();
				}
				if (formattedMessage != null && formattedMessage.length() > 0) {
					sb.append(formattedMessage).append("\n");
				}
			}

			IThrowableProxy iThrowableProxy = loggingEvent.getThrowableProxy();
			if (iThrowableProxy != null) {
				tags.put("exception", iThrowableProxy.getClassName());

				sb.append(iThrowableProxy.getClassName()).append(": ").append(iThrowableProxy.getMessage()).append("\n");
				StackTraceElementProxy[] stackTraceElementProxies = iThrowableProxy.getStackTraceElementProxyArray();
				// For example, a depth of 2 with 10 frames appends only the first 2 frames.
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
			// The appender tag sets these records apart from the Logger hook's records, which
			// carry no appender tag.
			tags.put("appender", appenderName);

			lineLog.fields.putStringMapAll(fields);
			lineLog.tags.putStringMapAll(tags);

			LogTracer.addTraceTag(lineLog);
			LogTracer.send(lineLog);
		}
	}
}
