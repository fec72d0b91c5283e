/*
 * Static helpers: a reusable per-thread regex Matcher, conversions between strings and UTF-8 or
 * single-byte arrays, path resolution against a settable working directory, Enumeration adapters,
 * thread-local integer formatting and two executors with daemon threads. InitializeJava changes
 * process-wide JVM defaults and then calls setupLogging. That resets logging configuration and
 * redirects System.out and System.err, so earlier settings of either are replaced.
 */
package net.ralmelor.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class MiscTools
{
    private MiscTools() {
    }

    private static final Logger classlogger = Logger.getLogger(MiscTools.class.getName());

    /**
     * Each thread keeps one Matcher, so a matcher returned by getMatcher stays valid only until
     * the same thread calls getMatcher again.
     */
    private static final ThreadLocal<Matcher> MatcherHolder = new ThreadLocal<>();

    public static Matcher getMatcher(Pattern pattern, CharSequence input) {
	Matcher matcher = MatcherHolder.get();
	if(matcher == null) {
	    matcher = pattern.matcher(input);
	    MatcherHolder.set(matcher);
	    return matcher;
	} else if(pattern.equals(matcher.pattern()))
	    return matcher.reset(input);
	else 
	    return matcher.usePattern(pattern).reset(input);
    }

    public static final Pattern semicolonPattern = Pattern.compile(";");
    public static final Pattern commaPattern = Pattern.compile(",");
    public static final Pattern periodPattern = Pattern.compile("\\.");
    public static final Pattern spacePattern = Pattern.compile(" ");
    public static final Pattern slashPattern = Pattern.compile("/");

    public final static String[] emptyStringArray = new String[0];
    public final static byte[] emptybyteArray = new byte[0];

    public static InetAddress getInetAddress(byte[] ipnums) {
	try {
	    return InetAddress.getByAddress(ipnums);
	} catch(UnknownHostException e) {
	    classlogger.log(Level.WARNING, "Error getting InetAddress for " + Arrays.toString(ipnums), e);
	    return null;
	}
    }

    public static final InetAddress IPv4zero = getInetAddress(new byte[4]);

    public static byte[] getUTF8Bytes(String utf8String) {
	return utf8String == null ? null : utf8String.isEmpty() ? emptybyteArray : utf8String.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getASCIIBytes(String asciiString) {
	if(asciiString == null)
	    return null;
	if(asciiString.isEmpty())
	    return emptybyteArray;
	// The deprecated getBytes overload keeps only the low eight bits of each char, giving one byte
	// per char, so chars above 255 lose their high bits.
	var retbytes = new byte[asciiString.length()];
	asciiString.getBytes(0, retbytes.length, retbytes, 0);
	return retbytes;
    }

    public static void getASCIIBytes(String asciiString, byte[] asciibytes, int startpos) {
	// Writes nothing when the string is null or empty, or would not fit after startpos.
	if(asciiString == null || asciiString.isEmpty() || asciiString.length() > asciibytes.length - startpos)
	    return;
	asciiString.getBytes(0, asciiString.length(), asciibytes, startpos);
    }

    public static String getUTF8(byte[] buffer) {
	return new String(buffer, StandardCharsets.UTF_8);
    }
    public static String getUTF8(byte[] buffer, int startpos, int length) {
	return new String(buffer, startpos, length, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("deprecation")
    public static String getASCII(byte[] buffer) {
	return new String(buffer, 0);
    }
    @SuppressWarnings("deprecation")
    public static String getASCII(byte[] buffer, int startpos, int length) {
	return new String(buffer, 0, startpos, length);
    }

    /**
     * Minimum of two indexes where a negative value means not found, as from indexOf: idxmin(-1,
     * 5) is 5 and idxmin(3, 5) is 3, and if both are negative valB is returned.
     */
    public static int idxmin(int valA, int valB) {
	return valA < 0 ? valB : valB < 0 ? valA : Math.min(valA, valB);
    }

    private static File workingdir = (new File("")).getAbsoluteFile();

    /**
     * A null path throws NullPointerException and an empty one yields null. Relative paths resolve
     * against workingdir rather than the JVM's current directory, except one whose parent starts
     * with the separator, which is left to getAbsoluteFile.
     */
    public static File getFile(String filepath) {
	File retfile = new File(Objects.requireNonNull(filepath));
	if(filepath.isEmpty())
	    return null;
	if(retfile.isAbsolute())
	    return retfile;
	if(retfile.getParent() != null && retfile.getParent().startsWith(File.separator))
	    return retfile.getAbsoluteFile();
	return new File(workingdir, filepath).getAbsoluteFile();
    }

    /**
     * Resolves the same way as getFile, except that null returns null instead of throwing.
     */
    public static Path getPath(String filepath) {
	if(filepath == null || filepath.isEmpty())
	    return null;
	Path retpath = Paths.get(filepath);
	if(retpath.isAbsolute())
	    return retpath;
	if(retpath.getParent() != null && retpath.getParent().startsWith(File.separator))
	    return retpath.toAbsolutePath();
	return workingdir.toPath().resolve(retpath).toAbsolutePath();
    }

    public static void setWorkingDirectory(String path) {
	workingdir = (new File(path)).getAbsoluteFile();
    }

    /**
     * Concatenates APJ, id and the specification version without dots, cut to six characters: id X
     * with version 1.2.3 gives APJX123, which is truncated to APJX12.
     */
    public static String createDestAddress(Class<?> baseclass, String id) {
	StringBuilder sb = new StringBuilder("APJ").append(id).append(LocalPackage.getPackage(baseclass).getSpecificationVersion().replace(".", ""));
	if(sb.length() > 6)
	    sb.setLength(6);
	return sb.toString();
    }

    public static <T> Iterable<T> enumerationIterable(final Enumeration<T> e) {
	return () -> enumerationIterator(e);
    }

    /**
     * The iterator consumes the Enumeration, so a second pass over an Iterable from
     * enumerationIterable finds it exhausted.
     */
    public static <T> Iterator<T> enumerationIterator(final Enumeration<T> e) {
	return new Iterator<>() {
	    @Override
	    public T next() {
		return e.nextElement();
	    }

	    @Override
	    public boolean hasNext() {
		return e.hasMoreElements();
	    }
	};
    }

    public static <T> Stream<T> enumerationAsStream(Enumeration<T> e)  {
	return StreamSupport.stream(
		Spliterators.spliteratorUnknownSize(
			enumerationIterator(e),
			Spliterator.ORDERED | Spliterator.IMMUTABLE
			),
		false
		);
    }

    public static LocalPackage InitializeJava(final ciPropMap mainprops,final Class<?> startupClass) {

	//make DNS records transient
	java.lang.System.setProperty	("sun.net.inetaddr.ttl",		"0");
	java.lang.System.setProperty  ("sun.net.inetaddr.negative.ttl",	"0");
	// The System properties cover the sun.net keys and the Security properties the standard
	// networkaddress keys, all set to zero seconds for both successful and failed lookups.
	java.security.Security.setProperty("networkaddress.cache.ttl","0");
	java.security.Security.setProperty("networkaddress.negative.cache.ttl","0");

	//set default locale and TZ
	TimeZone.getDefault();
	// A UTC default time zone and a US format locale make times and numbers render the same on
	// every host.
	TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.UTC));
	Locale.setDefault(Locale.Category.FORMAT,Locale.US);
	Thread.currentThread().setContextClassLoader(AddonClassLoader.getClassLoader());
	java.lang.System.setProperty("jna.nosys", "true");
	java.lang.System.setProperty("jna.encoding", "UTF8");

	try
	{
	    // With no properties set, logs go to err.%g.log, three files of 20000 bytes, at INFO. Any
	    // failure in setup ends the process with exit status 1.
	    LoggingSupport.setupLogging(mainprops.getProperty("stderr", "err.%g.log").trim(), mainprops.getProperty("MaxLogSize",20000),mainprops.getProperty("MaxLogs", 3),mainprops.getProperty(".level", "INFO"));
	} catch(final Exception e)
	{
	    classlogger.log(Level.SEVERE, mainprops.getProperty("stderr", "err.%g.log"), e);
	    java.lang.System.exit(1);
	}

	LocalPackage pkg = LocalPackage.getPackage(startupClass);
	System.setProperty("ralmelor.packagename", pkg.getSpecificationTitle());
	// Specification and implementation versions are joined with no separator.
	System.setProperty("ralmelor.packageversion", pkg.getSpecificationVersion() + pkg.getImplementationVersion());
	return pkg;
    }

    public static <T> Predicate<T> not(Predicate<T> t) {
	return t.negate();
    }

    public static boolean notEmpty(String tstr) {
	return !tstr.isEmpty();
    } 

    /**
     * Returns the text after the last period, so a.b.Name gives Name, and null or blank input
     * gives null.
     */
    public static String getClassName(String orgClassName) {
	if(orgClassName == null || orgClassName.trim().isEmpty())
	    return null;
	String[] allelements = periodPattern.split(orgClassName.trim());
	return allelements[allelements.length - 1];
    }

    private final static ThreadLocal<NumberFormat> intNF = ThreadLocal.withInitial(()->{
	NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
	nf.setGroupingUsed(false);
	return nf;
    });

    /**
     * Sets exactly numberOfDigits integer digits with no grouping, on a per-thread instance
     * because NumberFormat keeps mutable state. formatInteger(4, 42) gives 0042, and
     * formatInteger(2, 1234) keeps only the low digits, 34.
     */
    public static String formatInteger(int numberOfDigits, Number toFormat) {
	NumberFormat nf = intNF.get();
	nf.setMaximumIntegerDigits(numberOfDigits);
	nf.setMinimumIntegerDigits(numberOfDigits);
	return nf.format(toFormat);
    }

    public static String formatMessage(MessageFormat msgFormat, Object...arguments) {
	return msgFormat.format(arguments);
    }

    /**
     * Integer.getInteger returns 8 when the property is missing or not a plain integer such as
     * 1.8.
     */
    public static final int javaVersion = Integer.getInteger("java.vm.specification.version", 8);

    /**
     * Makes daemon threads named from the pool name plus -thread-N, with N counting up from 1, so
     * these pools never keep the JVM from exiting.
     */
    private static class CachedThreadFactory implements ThreadFactory {
	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;

	private CachedThreadFactory(String poolName) {
	    SecurityManager s = System.getSecurityManager();
	    this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
	    this.namePrefix = poolName + "-thread-";
	}

	@Override
	public Thread newThread(Runnable r) {
	    Thread t = new Thread(this.group, r, this.namePrefix + threadNumber.getAndIncrement());
	    if(!t.isDaemon())
		t.setDaemon(true);
	    return t;
	}
    }

    public static final ExecutorService threadPerTaskExecSvc = Executors.newCachedThreadPool(new CachedThreadFactory("Cached"));

    /**
     * A single core thread runs all scheduled tasks, one at a time.
     */
    public static final ScheduledThreadPoolExecutor scheduledTasks = new ScheduledThreadPoolExecutor(1,new CachedThreadFactory("Scheduled"));

    public static void getASCIIChars(byte[] src,int srcstart,char[] dest,int deststart,int length) {
	// Bounds are checked before any copying, so dest is left unchanged when the range does not
	// fit.
	if(srcstart+length > src.length || deststart+length > dest.length)
	    throw new IndexOutOfBoundsException();
	for(int i = srcstart,j=deststart;i < srcstart+length;i++,j++)
	    dest[j]=(char)(src[i] &0xFF);
    }

}
