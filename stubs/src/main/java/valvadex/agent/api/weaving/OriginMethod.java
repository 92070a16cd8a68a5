package valvadex.agent.api.weaving;

/**
 * Stand-in for the monitoring agent's API: a marker that the weaving replaces by a call of the
 * original method body.
 */
public class OriginMethod {
	public static Object call() {
		throw new IllegalStateException("OriginMethod.call() outside a woven method");
	}
}
