/*
 * Exposes the appender name that OutputStreamAppender passes to its encoder.
 */
package ch.qos.logback.core;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class UnsynchronizedAppenderBase<E> {
	protected String name;
}
