/*
 * Maps keys to values that are created on demand and held through soft or weak references, so the
 * garbage collector may drop them. Every public call starts with clearRefQ, which removes entries
 * whose values were collected and returns a read-lock stamp that the caller must release. get
 * upgrades that stamp to a write lock only on a miss.
 */
package net.ralmelor.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Cache<K, T> {

	private final ReferenceQueue<T> refQ = new ReferenceQueue<>();
	private final Map<K, Reference<T>> cachemap = new HashMap<>();
	private final Map<Reference<T>, K> refmap = new IdentityHashMap<>();
	private Function<T, Reference<T>> refSupplier = t -> new SoftReference<>(t, refQ);
	private final StampedLock cachelock = new StampedLock();

	/**
	 * Drains the reference queue under a write lock and then downgrades it. cachemap.remove(key,
	 * ref) removes an entry only while it still holds that dead reference, so a newer value stored
	 * under the same key survives.
	 */
	private long clearRefQ() {
		Reference<? extends T> refT;
		if((refT = refQ.poll()) == null)
			return cachelock.readLock();
		else {
			long stamp = cachelock.writeLock();
			while(refT != null) {
				K tkey;
				if((tkey = refmap.remove(refT)) != null)
					cachemap.remove(tkey, refT);
				refT = refQ.poll();
			}
			return cachelock.tryConvertToReadLock(stamp);
		}
	}

	public void setWeakReference(boolean useWeak) {
		if(useWeak)
			refSupplier = t -> new WeakReference<>(t, refQ);
	}

	public T get(K key, Function<K, T> newInstance) {
		return get(key, newInstance, null);
	}

	public T get(K key, Function<K, T> newInstance, Function<T, K> replaceKey) {
		Reference<T> refcached;
		T cached, cachedAfterLock, created;
		long stamp, ts;
		stamp = clearRefQ();
		try {
			// check cache
			if((refcached = cachemap.get(key)) != null && (cached = refcached.get()) != null)
				return cached;
			// If the upgrade fails, the read lock is released before waiting for the write lock,
			// so the lookup below is repeated because another thread may have inserted the key in
			// between.
			ts = cachelock.tryConvertToWriteLock(stamp);
			if(ts == 0) {
				cachelock.unlock(stamp);
				stamp = cachelock.writeLock();
			} else
				stamp = ts;
			if((refcached = cachemap.get(key)) != null && (cachedAfterLock = refcached.get()) != null)
				return cachedAfterLock;
			// A null result from newInstance caches nothing, so the next get for this key calls
			// newInstance again.
			if((created = newInstance.apply(key)) == null)
				return null;
			refcached = refSupplier.apply(created);
			// With replaceKey the value is stored under the key it yields, and the entry for the
			// requested key is dropped.
			if(replaceKey != null)
				cachemap.remove(key);
			K newkey = replaceKey == null ? key : replaceKey.apply(created);
			cachemap.put(newkey, refcached);
			refmap.put(refcached, newkey);
			return created;
		}finally {
			cachelock.unlock(stamp);
		}
	}

	public void forEach(Consumer<T> action) {
		long stamp = clearRefQ();
		try {
			if(cachemap.isEmpty())
				return;
			// The action runs on parallel-stream worker threads, and values already collected are
			// skipped.
			cachemap.values().parallelStream()
			.map(t->t.get())
			.filter(Objects::nonNull)
			.forEach(action);
		}finally {
			cachelock.unlockRead(stamp);
		}
	}

	public int size() {
		long stamp = clearRefQ();
		try {
			return cachemap.size();
		}finally {
			cachelock.unlockRead(stamp);
		}
	}

}
