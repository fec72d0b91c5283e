/*
 * Holds a fixed number of long counters behind one StampedLock. add, set and inc take the write
 * lock, while get and getNumbers take the read lock and return copies, so a caller sees every
 * counter from the same moment.
 */
package net.ralmelor.util;

import java.util.Arrays;
import java.util.concurrent.locks.StampedLock;

public final class AtomicCounters
{
    private final long[] counters;
    private final StampedLock lock = new StampedLock();
    public AtomicCounters(int length) {
	counters = new long[length];
    }

    /**
     * Arguments are paired with counters by index up to the shorter length, so with three counters
     * add(5) changes only the first and add(1,2,3,4) ignores the 4.
     */
    public void add(long...counts) {
	long sl = lock.writeLock();
	try {
            for(int i = 0; i < counts.length && i < counters.length; i++) {
        	if(counts[i] != 0)
        	    counters[i] += counts[i];
            }
	} finally {
            lock.unlock(sl);
	}
    }

    public void set(long...counts) {
	long sl = lock.writeLock();
	try {
	    for(int i = 0; i < counts.length && i < counters.length; i++) {
		counters[i] = counts[i];
	    }
	} finally {
	    lock.unlock(sl);
	}
    }

    public long[] get() {
	long sl = lock.readLock();
	try { 
	    return Arrays.copyOf(counters, counters.length);
	} finally {
            lock.unlock(sl);
	}
    }

    public void inc() {
	long sl = lock.writeLock();
	try { 
	    for(int i = 0; i < counters.length; i++)
		counters[i]++;
	} finally {
            lock.unlock(sl);
	}
    }

    public Number[] getNumbers() {
	final Long[] tcounts = new Long[counters.length];
	long sl = lock.readLock();
	try {            
            Arrays.setAll(tcounts, i->counters[i]);
	} finally {
            lock.unlock(sl);
	}
        return tcounts;
    }

}
