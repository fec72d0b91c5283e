package net.ralmelor.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A set class where the objects are timed to be automatically expired
 *
 * <T> is the class of the in-stored object.
 *
 */
public final class TimedSet<T> extends AbstractSet<T> {
	private boolean m_isCleared = false;
	private long nanoHoldTime;
	/**
	 * With access order (true), a put of an existing key refreshes its expiry and moves it to the
	 * end, so the oldest expiry stays at the front.
	 */
	private final Map<T, Long> timedmap = new LinkedHashMap<T, Long>(16, .75F, true);

	/**
	 * Construct a TimedSet. If the HoldTime is <=0, the buffer is defined to be always empty.
	 *
	 * @param HoldTime A long defining the time that object can be held on the set
	 * @param unit A TimeUnit that defines the units in which the hold time is defined
	 */
	public TimedSet(long HoldTime, TimeUnit unit) {
		// A HoldTime of 0 or less keeps the set empty; add() still returns true.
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
	public boolean add(T e) {
		// Reports success while disabled, even though nothing is stored.
		if (m_isCleared)
			return true;
		deleteExpired();
		return (timedmap.put(Objects.requireNonNull(e, "No null keys"), System.nanoTime() + nanoHoldTime) == null);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		if (m_isCleared)
			return true;
		deleteExpired();
		boolean retval = false;
		// Every element in this batch gets the same expiry instant.
		Long exptime = System.nanoTime() + nanoHoldTime;
		for(T setel : c) {
			if (timedmap.put(setel, exptime) == null)
				retval = true;
		}
		return retval;
	}

	@Override
	public boolean contains(Object o) {
		if (m_isCleared)
			return false;
		// containsKey does not count as an access, so it neither reorders entries nor extends
		// their lifetime; expired entries still count as present.
		return timedmap.containsKey(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		if (m_isCleared)
			return false;
		return timedmap.keySet().containsAll(c);
	}

	@Override
	public boolean isEmpty() {
		return timedmap.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return timedmap.keySet().iterator();
	}

	@Override
	public boolean remove(Object o) {
		if (m_isCleared)
			return false;
		return timedmap.remove(o) != null;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if (m_isCleared)
			return false;
		return timedmap.keySet().removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		if (m_isCleared)
			return false;
		return timedmap.keySet().retainAll(c);
	}

	@Override
	public int size() {
		return timedmap.size();
	}

	@Override
	public Object[] toArray() {
		return timedmap.keySet().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return timedmap.keySet().toArray(a);
	}

	private void deleteExpired() {
		if (!timedmap.isEmpty()) {
			long curtime = System.nanoTime();
			// The body is empty: next() tests each expiry and remove() drops it, stopping at the
			// first entry that has not expired.
			for (Iterator<Long> mapit = timedmap.values().iterator();mapit.hasNext() && ((curtime - mapit.next()) > 0);mapit.remove());
		}
	}
}
