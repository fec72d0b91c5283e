package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/** A time expiring concurrent queue class
 *
 * <T> is the class of the in-stored objects.
 */
public final class TimedConcurrentLinkedQueue<T> extends AbstractQueue<T> {
	private boolean m_isCleared = false;
	private long nanoHoldTime;
	
	private class Itr implements Iterator<T> { 
		private final Iterator<Element<T>> itr = tq.iterator();
	
		@Override
		public boolean hasNext() {
			return itr.hasNext();
		}
	
		@Override
		public T next() {
			return itr.next().obj;
		}
	}

	@Override
	public Iterator<T>iterator() { 
        deleteExpired();
		return new Itr();
	}

	@Override
	public T poll() {
		// Holding delLock keeps tq.poll() and size-- together with the sweep; deleteExpired
		// re-enters the same lock.
		delLock.lock();
		try {
			deleteExpired();
			return Optional.ofNullable(tq.poll()).map(t -> {
				size--;
				return t.obj;
			}).orElse(null);
		} finally {
			delLock.unlock();
		}
	}

	@Override
	public T peek() {
		deleteExpired();
		return Optional.ofNullable(tq.peek()).map(t -> t.obj).orElse(null);
	}

	private class Element<T> {
		private final T obj;
		private final long instime = System.nanoTime();

		private Element(T newobj) {
			obj = newobj;
		}

		private boolean isExpired(long curtime) {
			// The subtraction form stays correct across nanoTime wrap-around. With a 5 s hold, an
			// element is expired once it is 5 s old.
			return ((instime + nanoHoldTime) - curtime) <= 0;
		}
	}

	private final ConcurrentLinkedQueue<Element<T>> tq = new ConcurrentLinkedQueue<>();

	/**
	 * Construct a TimedConcurrentLinkedQueue. If the HoldTime is <=0, the buffer is defined to be always empty.
	 *
	 * @param HoldTime A long defining the time that object can be held on the queue
	 * @param unit A TimeUnit that defines the units in which the hold time is defined
	 */
	public TimedConcurrentLinkedQueue(long HoldTime, TimeUnit unit) {
		// A HoldTime of 0 or less makes offer() always return false.
		if (HoldTime > 0)
			nanoHoldTime = unit.toNanos(HoldTime);
		else {
			nanoHoldTime = -1L;
			m_isCleared = true;
		}
	}

	public long getHoldTime(TimeUnit unit) {
		// When disabled, the result is -1 in any unit, without conversion.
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
			m_isCleared = true;
			tq.clear();
			size = 0;
			nanoHoldTime = -1L;
		}
	}

	private volatile int size = 0;

	@Override
	public int size() {
		deleteExpired();
		return size;
	}

	private final ReentrantLock delLock = new ReentrantLock();
	private void deleteExpired() {
		// Unlocked fast path; size is volatile.
		if (size == 0) return;
	    delLock.lock();
	    try {
	        long curtime = System.nanoTime();
			Element<T> ele = tq.peek();
			// The queue is in insertion order, so the first unexpired element ends the sweep.
			while (ele != null && ele.isExpired(curtime)) {
				tq.poll();
				size--;
				ele = tq.peek();
			}
		} finally {
			delLock.unlock();
		}
	}

	@Override
	public boolean offer(T e) {
		if (m_isCleared)
			return false;
		// Under delLock, so tq.add() and size++ stay together against other offers, poll and the
		// sweep; deleteExpired re-enters the same lock.
		delLock.lock();
		try {
			deleteExpired();
			tq.add(new Element<T>(e));
			size++;
		} finally {
			delLock.unlock();
		}
		return true;
	}

    @Override
    public Spliterator<T> spliterator() {
        deleteExpired();
        return new cSpliterator();
    }

    /**
     * Maps each Element to its obj.
     */
    private class cSpliterator implements Spliterator<T> {
        private final Spliterator<Element<T>> cLstSpliterator;

        private cSpliterator() {
            cLstSpliterator = tq.spliterator();
        }

        private cSpliterator(Spliterator<Element<T>> cLstSpliterator) {
            this.cLstSpliterator = cLstSpliterator;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            return cLstSpliterator.tryAdvance(et -> action.accept(et.obj));
        }

        @Override
        public void forEachRemaining(Consumer<? super T> action) {
            cLstSpliterator.forEachRemaining(et -> action.accept(et.obj));
        }

        @Override
        public Spliterator<T> trySplit() {
            Spliterator<Element<T>> newSplit = cLstSpliterator.trySplit();
            if (newSplit == null)
                return null;
            else
                return new cSpliterator(newSplit);
        }

        @Override
        public long estimateSize() {
            return cLstSpliterator.estimateSize();
        }

        @Override
        public int characteristics() {
            return cLstSpliterator.characteristics();
        }
    }
}
