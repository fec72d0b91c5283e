package net.ralmelor.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

/**
 * A blocking FIFO queue that can be cleared, and a thread wake-up broadcast to
 * all listeners
 */
public final class ResetableBlockingQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {
	// Note: reads don't need to be locked
	// Other operations need locking
	private volatile boolean m_isCleared;
	private volatile boolean m_disabled;
	private final ReentrantLock queuelock;
	private final Condition notEmpty;
	/**
	 * head is never null: an empty queue keeps the same head object with a null value, and tail is
	 * null only while the queue is empty.
	 */
	private QueueElement tail;
	private QueueElement head;
	/**
	 * Reads of count are not locked, so size() can be stale by the time the caller uses it.
	 */
	private volatile int count;
	private volatile long lastPull;
	private boolean useLastPull;

	/**
	 * Creates an empty enabled Queue that does NOT supply lastPull stats
	 */
	public ResetableBlockingQueue() {
		this(true, false);
	}

	/**
	 * Creates an empty Queue that does NOT supply lastPull stats
	 */
	public ResetableBlockingQueue(boolean enabled) {
		this(enabled, false);
	}

	/**
	 * Creates an empty Queue that does optionally supply lastPull stats
	 */
	public ResetableBlockingQueue(boolean enabled, boolean enablestats) {
		m_isCleared = false;
		m_disabled = false;
		// A fair lock hands the lock to the longest-waiting thread first.
		queuelock = new ReentrantLock(true);
		notEmpty = queuelock.newCondition();
		tail = null;
		head = new QueueElement(null);
		count = 0;
		lastPull = System.nanoTime();
		m_disabled = !enabled;
		useLastPull = enablestats;
	}

	public void UseLastPull() {
		useLastPull = true;
	}

	@Override
	public Iterator<T> iterator() {
		return new QueueElementIterator();
	}

	@Override
	public void clear() {
		// Unlocked fast path only; each locked method checks m_isCleared again because disable()
		// can run between the two checks.
		if (m_isCleared)
			return;
		queuelock.lock();
		try {
			this.count = 0;
			// head is emptied rather than replaced, so the sentinel object survives a clear.
			head.value = null;
			head.youngerElement = null;
			this.tail = null;
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public T poll() { // remove, but on empty return null
		if (m_isCleared)
			return null;
		queuelock.lock();
		try {
			// Repeated under the lock because disable() may have run after the unlocked check.
			if (m_isCleared)
				return null;
			if (useLastPull)
				lastPull = System.nanoTime();
			return removeHead(); // on empty will return null
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public int drainTo(Collection<? super T> c) {
		if (m_isCleared)
			return 0;
		queuelock.lock();
		try {
			if (m_isCleared)
				return 0;
			if (useLastPull)
				lastPull = System.nanoTime();
			// The count is taken before clear() runs and becomes the return value.
			int drainsize = this.count;
			QueueElement ele = head;
			// Stops at the first null value, which is the empty head of an empty queue.
			while ((ele != null) && (ele.value != null)) {
				c.add(ele.value);
				ele = ele.youngerElement;
			}
			// Calling clear() while already holding queuelock works because ReentrantLock is
			// reentrant.
			clear();
			return drainsize;
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public int drainTo(Collection<? super T> c, int maxElements) {
		if (m_isCleared)
			return 0;
		queuelock.lock();
		try {
			if (m_isCleared)
				return 0;
			// A request for at least count elements becomes a full drain, and the lock is
			// re-entered.
			if (maxElements >= this.count)
				return drainTo(c);
			if (useLastPull)
				lastPull = System.nanoTime();
			if (maxElements <= 0)
				return 0;
			int i = 0;
			while ((head.value != null) && (i < maxElements)) {
				c.add(removeHead());
				i++;
			}
			return i;
		} finally {
			queuelock.unlock();
		}

	}

	@Override
	public boolean offer(T e, long timeout, TimeUnit unit) throws InterruptedException {
		// The queue has no capacity limit, so this never waits and the timeout is ignored.
		return offer(e);
	}

	@Override
	public void put(T e) throws InterruptedException {
		offer(e);
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean offer(T inobj) { // add, but on full return false
		if (m_disabled || m_isCleared)
			return false;
		queuelock.lock();
		try {
			if (m_disabled || m_isCleared)
				return false;
			addTail(Objects.requireNonNull(inobj));
			// Only the first element wakes a reader; removeHead() then passes the wake-up on while
			// elements remain.
			if (count == 1) // was an empty queue
				notEmpty.signal();
			return true;
		} finally {
			queuelock.unlock();
		}
	}

	/**
	 * Enables the queue and adds the given elements to it. Sending a zero
	 * length array is just an enable.
	 */
	@SafeVarargs
	public final void enable(T... inobj) {
		if (m_isCleared)
			return;
		queuelock.lock();
		try {
			if (m_isCleared)
				return;
			m_disabled = false;
			if (inobj.length == 0)
				return; // data-less enable
			// The lock is still held, and the Stream overload re-enters it.
			enable(Stream.of(inobj));
		} finally {
			queuelock.unlock();
		}
	}

	/**
	 * Enables the queue and adds the given elements to it. If the queue already
	 * holds elements, the new ones are put ahead of them, so readers receive
	 * these newest objects before older ones. Any nulls encountered are
	 * ignored.
	 */
	public final void enable(Stream<T> startStream) {
		if (m_isCleared)
			return;
		queuelock.lock();
		try {
			if (m_isCleared)
				return;
			m_disabled = false;
			if (count == 0) { 
				// work like this is just an addTail
				startStream.filter(Objects::nonNull).forEachOrdered(this::addTail);
				if (count > 0)
					notEmpty.signal(); // if there is at least one element, then tell some one
			} else {
				QueueElement newHead = null;
				QueueElement prevElement = null;
				// work like is more complicated
				for (T obj : (Iterable<T>) startStream::iterator) {
					if (obj == null)
						continue;
					QueueElement newel = new QueueElement(obj);
					if (newHead == null)
						newHead = newel;
					if (prevElement != null)
						prevElement.youngerElement = newel;
					prevElement = newel;
					newel.youngerElement = head;
					count++;
				}
				if (newHead != null) { // if this is not a empty update
					// Only the old elements are restamped because head still points at them; new
					// elements keep their own creation times.
					for (QueueElement curElement = head; curElement != null; curElement = curElement.youngerElement)
						curElement.created = System.nanoTime(); // make it like all elements were added at the same time
					head = newHead;
				}
			}
		} finally {
			queuelock.unlock();
		}
	}

	public boolean isCleared() {
		return m_isCleared;
	}

	/**
	 * A method to inquire the disable state of the queue
	 * 
	 * @return true of the queue is disabled, false otherwise
	 */
	public boolean isDisabled() {
		return m_disabled;
	}

	/**
	 * Stop all further writes and reads from the queue return true if the
	 * queue had to be cleared, false otherwise Only important to know if you
	 * may have put data on the object otherwise whose reference you have just
	 * discarded.
	 */
	public boolean disable() {
		if (m_isCleared)
			return false;
		queuelock.lock();
		try {
			if (m_isCleared)
				return false;
			// Nothing sets m_isCleared back to false, so after this the queue stays empty
			// and refuses offer() and enable().
			m_isCleared = true;
			m_disabled = true;
			this.count = 0;
			head.value = null;
			head.youngerElement = null;
			this.tail = null;
			// Every reader blocked in take() or poll(timeout) wakes, sees m_isCleared and returns
			// null.
			notEmpty.signalAll(); // wake readers
			return true;
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public T peek() {
		if (m_isCleared)
			return null;
		queuelock.lock();
		try {
			return head.value;
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public T take() throws InterruptedException {
		// After disable(), take() returns null rather than blocking.
		if (m_isCleared)
			return null;
		queuelock.lock();
		try {
			if (m_isCleared)
				return null;
			if (useLastPull)
				lastPull = System.nanoTime();
			for (;;) {
				// The check is repeated after every wake-up, so a spurious or lost race simply
				// waits again.
				if (head.value != null) // not null test
					return removeHead();
				notEmpty.await();
				// what if cleared?
				if (m_isCleared)
					return null;
			}
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public T poll(long timeout, TimeUnit unit) throws InterruptedException { // remove, wait only if empty
		if (m_isCleared)
			return null;
		queuelock.lock();
		try {
			if (m_isCleared)
				return null;
			if (useLastPull)
				lastPull = System.nanoTime();
			if (count == 0) {
				// awaitNanos returns the time left, and the loop waits on that remainder until an
				// element arrives, the queue is cleared or time runs out; on timeout removeHead()
				// returns null.
				long waitnanos = notEmpty.awaitNanos(unit.toNanos(timeout));
				while ((waitnanos > 0) && (count == 0) && !m_isCleared)
					waitnanos = notEmpty.awaitNanos(waitnanos);
				if (m_isCleared)
					return null;
			}
			return removeHead();
		} finally {
			queuelock.unlock();
		}
	}

	@Override
	public int size() {
		return count;
	}

	/**
	 * Measure the age of the oldest element in the queue, if any.
	 * 
	 * @param unit
	 *            in which the result is desired
	 * @return 0 if the queue is empty, else queue age.
	 */
	public long QueueDepth(TimeUnit unit) {
		if (m_isCleared || (count == 0))
			return 0;
		queuelock.lock();
		try {
			if (head.value == null)
				return 0; // empty queue
			// The age of the oldest element: an element created 3 s ago with unit SECONDS gives 3.
			return unit.convert(System.nanoTime() - head.created, TimeUnit.NANOSECONDS);
		} finally {
			queuelock.unlock();
		}
	}

	/**
	 * Measure the time since the data Queue was last reading desired.
	 * 
	 * @param unit
	 *            that the result is desired in
	 * @return zero if not enabled to gather stats otherwise the actual delay.
	 */
	public long LastPullDelay(TimeUnit unit) {
		if (useLastPull)
			return unit.convert(System.nanoTime() - lastPull, TimeUnit.NANOSECONDS);
		else
			return 0;
	}

	private class QueueElementIterator implements Iterator<T> {
		private QueueElement nextElement;

		QueueElementIterator() {
			// This iterator takes no lock and follows live links, so concurrent changes can show
			// through it.
			nextElement = (head.value == null) ? null : head;
		}

		@Override
		public boolean hasNext() {
			return (nextElement != null);
		}

		@Override
		public T next() {
			if (nextElement == null)
				throw new NoSuchElementException();
			T retval = nextElement.value;
			nextElement = nextElement.youngerElement;
			return retval;
		}
	}

	private T removeHead() {
		// The caller must hold queuelock.
		if (head.value == null)
			return null; // empty queue
		T retval = head.value;
		count--;
		if (head.youngerElement == null) { // single element
			// The last element keeps its object as the sentinel and only loses its value.
			head.value = null; // don't mess with head here
			tail = null;
			return retval;
		} else {
			head = head.youngerElement;
			// Passes the wake-up on to the next waiting reader, because offer() signals only on
			// the transition from empty.
			notEmpty.signal(); // not the last element, so another reader may proceed
		}
		return retval;
	}

	private void addTail(T value) { // must hold lock when called
		++count;
		if (tail == null) { // empty queue
			// An empty queue reuses the sentinel head, so its creation time must be reset here.
			head.created = System.nanoTime();
			head.value = value;
			tail = head;
		} else {
			QueueElement tel = new QueueElement(value);
			tail.youngerElement = tel;
			tail = tel;
		}
	}

	private class QueueElement {
		private T value;
		private long created;
		private QueueElement youngerElement;

		private QueueElement(T value) {
			created = System.nanoTime();
			youngerElement = null;
			this.value = value;
		}
	}
}
