/*
 * Sends all java.util.logging output, plus the standard streams, into rotating log files.
 * setupLogging clears the existing configuration, attaches a FileHandler with the UTC formatter to
 * the root logger and sets the root level. It then replaces System.out and System.err with
 * PrintStreams whose output is logged line by line at two custom levels.
 */
package net.ralmelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class LoggingSupport
{
    public static void setupLogging(final String LogFileName, final int MaxLogSize, final int MaxLogs,  final String BaseLevel ) throws Exception {
	final LogManager logManager = LogManager.getLogManager();
	logManager.reset();

	// The pattern may contain %g for the generation number. MaxLogSize is the byte limit per file
	// and MaxLogs the number of files, and false starts new files instead of appending.
	final Handler fileHandler = new FileHandler(LogFileName,MaxLogSize,MaxLogs,false);
	fileHandler.setFormatter(new LoggingSimpleUTCFormatter());
	fileHandler.setLevel(Level.ALL);

	final Logger logger = Logger.getLogger("");
	logger.addHandler(fileHandler);
	Level baselevel=Level.INFO;
	try
	{
	    baselevel=Level.parse(BaseLevel);
	} catch(Exception e)
	{
	    // invalid level names fall back to INFO
	}
	logger.setLevel(baselevel);

	System.setOut(new PrintStream(new LoggingOutputStream(Logger.getLogger("stdout"), StdOutErrLevel.STDOUT), true));
	System.setErr(new PrintStream(new LoggingOutputStream(Logger.getLogger("stderr"), StdOutErrLevel.STDERR), true));

    }

    final private static class StdOutErrLevel extends Level
    {
	private static final long serialVersionUID = 3644130814140183621L;

	private StdOutErrLevel(final String name, final int value)
	{
	    super(name, value);
	}

	/**
	 * Values 853 and 953 rank stdout output just above INFO and stderr output just above WARNING,
	 * both below SEVERE, so a root level of INFO records both.
	 */
	public static final Level STDOUT = new StdOutErrLevel("STDOUT", INFO.intValue() + 53);
	public static final Level STDERR = new StdOutErrLevel("STDERR", WARNING.intValue() + 53);

	/**
	 * Keeps deserialized instances identical to the two constants, matched by their integer value.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
	    if(this.intValue() == STDOUT.intValue())
		return STDOUT;
	    if(this.intValue() == STDERR.intValue())
		return STDERR;
	    throw new InvalidObjectException("Unknown instance :" + this);
	}

    }

    final private static class LoggingOutputStream extends ByteArrayOutputStream
    {
	private final Logger logger;
	private final Level   level;

	public LoggingOutputStream(final Logger logger, final Level level)
	{
	    this.logger = logger;
	    this.level = level;
	}

	/**
	 * The autoflushing PrintStream calls this when a line is printed, so each printed line becomes
	 * one record with surrounding whitespace trimmed. The buffer is reset before logging, which
	 * leaves it empty even if logging throws.
	 */
	@Override
	public synchronized void flush() throws IOException
	{
	    final String record = this.toString("UTF-8").trim();
	    this.reset();

	    if(record.isEmpty())
	    {
		// avoid empty records
		return;
	    }
	    logger.logp(level, "", "", record);
	}
    }

    final private static class LoggingSimpleUTCFormatter extends Formatter
    {
	@Override
	public String format(final LogRecord record)
	{
	    StringWriter sb = new StringWriter();
	    try(final PrintWriter pw = new PrintWriter(sb))
	    {
		// The first line holds the UTC instant from Instant.toString, followed by the source class
		// and method or, when no class is set, the logger name. Records from LoggingOutputStream
		// carry empty source names, so their first line holds only the instant and spaces.
		pw.append(Instant.ofEpochMilli(record.getMillis()).toString()).append(' ');
		if(record.getSourceClassName() != null)
		{
		    pw.append(record.getSourceClassName());
		    if(record.getSourceMethodName() != null)
		    {
			pw.append(' ').append(record.getSourceMethodName());
		    }
		} else
		{
		    pw.append(record.getLoggerName());
		}
		pw.println();
		pw.append(record.getLevel().getLocalizedName()).append(": ");
		pw.println(formatMessage(record));
		if(record.getThrown() != null)
		{
		    record.getThrown().printStackTrace(pw);
		    pw.println();
		}
	    }
	    return sb.toString();
	}
    }

}
