package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the monitoring agent's API: marks a plugin class that the agent merges into the
 * library class of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
}
