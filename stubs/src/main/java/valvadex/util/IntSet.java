package valvadex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the monitoring agent's set of ints.
 */
public class IntSet {
	private final Set<Integer> values = new HashSet<Integer>();

	public void put(int value) {
		values.add(value);
	}

	public boolean contains(int value) {
		return values.contains(value);
	}
}
