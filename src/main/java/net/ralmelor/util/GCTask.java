package net.ralmelor.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Garbage collector figures for the status page.
 */
public final class GCTask {
	private GCTask() {
	}

	/**
	 * @param detailed add one {@code <collector>} per garbage collector
	 * @return {@code <gc count="..." ms="...">} with the totals of all collectors, or null when the
	 *         JVM reports none
	 */
	public static XMLElement getStatus(final boolean detailed) {
		final List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
		if (gcbeans.isEmpty())
			return null;

		final XMLElement retel = XMLElement.createElement("gc");
		long count = 0;
		long ms = 0;
		for (final GarbageCollectorMXBean gcbean : gcbeans) {
			// -1 means the collector does not report the value.
			final long gccount = Math.max(0, gcbean.getCollectionCount());
			final long gcms = Math.max(0, gcbean.getCollectionTime());
			count += gccount;
			ms += gcms;
			if (detailed) {
				final XMLElement tel = XMLElement.createElement("collector", gcbean.getName());
				tel.setAttribute("count", gccount);
				tel.setAttribute("ms", gcms);
				retel.appendChild(tel);
			}
		}
		retel.setAttribute("count", count);
		retel.setAttribute("ms", ms);
		return retel;
	}
}
