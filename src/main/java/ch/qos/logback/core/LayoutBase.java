/*
 * Adds the appender name and console flag that LayoutWrappingEncoder copies onto each layout.
 */
package ch.qos.logback.core;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class LayoutBase<E> {
	public String weaveAppenderName;
	public boolean isConsoleAppender;
}
