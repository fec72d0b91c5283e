package net.ralmelor.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A map class where the objects are timed to be automatically expired
 *
 * <K> is the class of the keys
 * <V> is the value of the keys
 *
 */
public final class TimedMap<K, V> extends AbstractMap<K, V> {
	private class mapentry extends AbstractMap.SimpleEntry<K, V> {
		/**
		 * timestamp is the expiry instant, not the insertion time.
		 */
		private long timestamp = System.nanoTime() + nanoHoldTime;
		
		private mapentry(K key, V value) {
			super(key, value);
		}
		
		private void resetTimestamp() {
			timestamp = System.nanoTime() + nanoHoldTime;
		}
	 }
	
	private boolean m_isCleared = false;
	private long nanoHoldTime;
	private final Map<K, Map.Entry<K, V>> timedmap = new LinkedHashMap<K, Map.Entry<K, V>>();

	/**
	 * Construct a TimedMap. If the HoldTime is <=0, the buffer is defined to be always empty.
	 *
	 * @param HoldTime A long defining the time that object can be held on the map.
	 * @param unit     A TimeUnit that defines the units in which the hold time is defined.
	 */
	public TimedMap(long HoldTime, TimeUnit unit) {
		// A HoldTime of 0 or less makes put() store nothing and return null.
		if (HoldTime > 0)
			nanoHoldTime = unit.toNanos(HoldTime);
		else {
			nanoHoldTime = -1L;
			m_isCleared = true;
		}
	}
	
	public long getHoldTime(TimeUnit unit) {
		if (nanoHoldTime < 0)
			return nanoHoldTime;
		else
			return unit.convert(nanoHoldTime, TimeUnit.NANOSECONDS);
	}
	
	public void setHoldTime(long HoldTime, TimeUnit unit) {
		if (HoldTime > 0) {
			nanoHoldTime = unit.toNanos(HoldTime);
			m_isCleared = false;
		} else {
			timedmap.clear();
			nanoHoldTime = -1L;
			m_isCleared = true;
		}
	}

	@Override
	public void clear() {
		timedmap.clear();	
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new EntrySet();
	}

	private class EntrySet extends AbstractSet<Map.Entry<K, V>> {
	
		@Override
		public Iterator<Entry<K, V>> iterator() {
			return timedmap.values().iterator();
		}

		@Override
		public int size() {
			return timedmap.size();
		}
	}

	@Override
	public V get(Object key) {
		// Expired entries that have not been swept are still returned; a null key throws.
		return Optional.ofNullable(timedmap.get(Objects.requireNonNull(key, "No null keys"))).map(Entry::getValue).orElse(null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		if (m_isCleared)
			return null;
		deleteExpired();
		// Removing and then re-putting moves the key to the end of insertion order, which keeps
		// the soonest expiry at the front.
		mapentry oldvalue = (mapentry)timedmap.remove(key);
		if (oldvalue == null) {
			timedmap.put(key, new mapentry(key, value));
			return null;
		} else {
			V retval = oldvalue.getValue();
			oldvalue.setValue(value);
			oldvalue.resetTimestamp();
			timedmap.put(key, oldvalue);
			return retval;
		}
	}

	@Override
	public int size() {
		// Counts entries that are expired but not yet swept.
		return timedmap.size();
	}
	
	@SuppressWarnings("unchecked")
	private void deleteExpired() {
		if (!timedmap.isEmpty()) {
			long curtime = System.nanoTime();
			// The for loop has an empty body: the condition advances and tests each entry, and the
			// update removes it. The loop stops at the first live entry.
			for (Iterator<Map.Entry<K, V>> mapit = timedmap.values().iterator();mapit.hasNext() && ((curtime - ((mapentry)mapit.next()).timestamp) > 0);mapit.remove());
		}
	}
}
