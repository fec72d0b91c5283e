/*
 * Reports figures about the running JVM, its operating system, memory use and threads by reading
 * the platform management beans. The class only has static methods, so callers use it without an
 * instance. Each getter passes one value straight through from a bean, so every call returns the
 * value at the moment it is made rather than a stored copy.
 */
package net.ralmelor.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

/**
 * JVM, operating system, memory and thread figures from the java.lang.management beans.
 */
public final class ManagementInfo {
	/**
	 * The four beans are fetched once when the class loads and then shared by all calls.
	 */
	private static final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	private static final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
	private static final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	/**
	 * The private constructor means no instance can be made.
	 */
	private ManagementInfo() {
	}

	public static String getVmVendor() {
		return runtime.getVmVendor();
	}

	public static String getVmVersion() {
		return runtime.getVmVersion();
	}

	public static String getSpecVersion() {
		return runtime.getSpecVersion();
	}

	/** @return JVM start time in milliseconds since the epoch */
	public static long getStartTime() {
		return runtime.getStartTime();
	}

	/** @return JVM uptime in milliseconds */
	public static long getUptime() {
		return runtime.getUptime();
	}

	public static String getOSName() {
		return os.getName();
	}

	public static String getOSVersion() {
		return os.getVersion();
	}

	public static String getArch() {
		return os.getArch();
	}

	public static int getAvailableProcessors() {
		return os.getAvailableProcessors();
	}

	/**
	 * Each call takes a new heap usage snapshot. Used and committed figures read by two separate
	 * calls may come from different moments, so used can briefly exceed a committed value read
	 * earlier.
	 */
	public static long getHeapUsed() {
		return memory.getHeapMemoryUsage().getUsed();
	}

	public static long getHeapCommitted() {
		return memory.getHeapMemoryUsage().getCommitted();
	}

	public static long getNonHeapUsed() {
		return memory.getNonHeapMemoryUsage().getUsed();
	}

	public static long getNonHeapCommitted() {
		return memory.getNonHeapMemoryUsage().getCommitted();
	}

	/**
	 * Counts the threads alive now, while the total started and peak counts below cover the whole
	 * life of the JVM.
	 */
	public static int getThreadCount() {
		return threads.getThreadCount();
	}

	public static long getTotalStartedThreadCount() {
		return threads.getTotalStartedThreadCount();
	}

	public static int getPeakThreadCount() {
		return threads.getPeakThreadCount();
	}
}
