package net.ralmelor.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A set of prefixes: {@link #contains(Object)} is true when a stored prefix begins the string
 * given. It may be read while another thread changes it.
 */
public final class StringPrefixSet extends AbstractSet<String> {
	private final ConcurrentSkipListSet<String> prefixes;

	/**
	 * @param ignoreCase True to compare the prefixes without regard to case
	 */
	public StringPrefixSet(final boolean ignoreCase) {
		prefixes = new ConcurrentSkipListSet<>(ignoreCase ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder());
	}

	@Override
	public boolean add(final String prefix) {
		return prefixes.add(prefix);
	}

	/**
	 * @return True when a stored prefix begins the String o
	 */
	@Override
	public boolean contains(final Object o) {
		if (!(o instanceof String)) {
			return false;
		}
		final String s = (String) o;
		for (int i = 1; i <= s.length(); i++) {
			if (prefixes.contains(s.substring(0, i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the prefixes equal (under this set's comparison) to one in c.
	 */
	@Override
	public boolean retainAll(final Collection<?> c) {
		final TreeSet<String> keep = new TreeSet<>(prefixes.comparator());
		for (final Object o : c) {
			if (o instanceof String) {
				keep.add((String) o);
			}
		}
		return prefixes.removeIf(p -> !keep.contains(p));
	}

	@Override
	public void clear() {
		prefixes.clear();
	}

	@Override
	public Iterator<String> iterator() {
		return prefixes.iterator();
	}

	@Override
	public int size() {
		return prefixes.size();
	}
}
