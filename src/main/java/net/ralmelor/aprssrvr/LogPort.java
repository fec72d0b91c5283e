package net.ralmelor.aprssrvr;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * A log file of packets or connections. Each line is a UTC timestamp followed by the text. Lines
 * are queued and appended to the file by a background thread, so a caller never waits for the
 * disk. A log with no file is off and takes nothing.
 */
public final class LogPort implements Runnable
{
    private final static Logger classlogger = Logger.getLogger(LogPort.class.getName());
    private final static DateTimeFormatter timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final BlockingQueue<byte[]> lines = new LinkedBlockingQueue<>();
    /**
     * Null while the log is off.
     */
    private volatile OutputStream os = null;

    private LogPort()
    {
    }

    /**
     * Opens the file for appending and starts the writer. An unopenable file leaves the log off.
     */
    private void open(final Path logfile)
    {
        try
        {
            os = new BufferedOutputStream(Files.newOutputStream(logfile, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
            MiscTools.threadPerTaskExecSvc.execute(this);
        }
        catch(IOException e)
        {
            classlogger.log(Level.WARNING, "Unable to open log " + logfile, e);
        }
    }

    /**
     * Queues the packet's TNC2 text as one line.
     */
    public void SendLog(final ClientRcv.ClientPacket packet)
    {
        if(os != null)
        {
            queueLine(packet.getTNC2Bytes());
        }
    }

    private void queueLine(final byte[] text)
    {
        final byte[] stamp = MiscTools.getASCIIBytes(timestamp.format(Instant.now()));
        final byte[] line = Arrays.copyOf(stamp, stamp.length + text.length + 2);
        line[stamp.length] = ' ';
        System.arraycopy(text, 0, line, stamp.length + 1, text.length);
        line[line.length - 1] = '\n';
        lines.offer(line);
    }

    /**
     * Writes the queued lines, flushing whenever the queue is empty. A write error turns the log
     * off.
     */
    @Override
    public void run()
    {
        try
        {
            while(true)
            {
                os.write(lines.take());
                if(lines.isEmpty())
                {
                    os.flush();
                }
            }
        }
        catch(IOException | InterruptedException e)
        {
            os = null;
            classlogger.log(Level.SEVERE, "Log writer stopped", e);
        }
    }

    /**
     * The server's logs, each written to the file the main configuration names under its key
     * (StandardLog, ErrorLog, DupeLog, ConnectLog) and off when none is named.
     */
    public static final class StandardLogPorts
    {
        /**
         * Packets passed to the clients.
         */
        public final static LogPort StandardLogPort = new LogPort();
        /**
         * Packets rejected.
         */
        public final static LogPort ErrorLogPort = new LogPort();
        /**
         * Packets dropped as duplicates.
         */
        public final static LogPort DupeLogPort = new LogPort();
        /**
         * Client connects and disconnects.
         */
        private final static LogPort ConnectLogPort = new LogPort();

        private StandardLogPorts()
        {
        }

        /**
         * Opens the logs named in the main configuration.
         */
        public static void init(final ciPropMap mainProps)
        {
            openLog(StandardLogPort, mainProps, "StandardLog");
            openLog(ErrorLogPort, mainProps, "ErrorLog");
            openLog(DupeLogPort, mainProps, "DupeLog");
            openLog(ConnectLogPort, mainProps, "ConnectLog");
        }

        private static void openLog(final LogPort log, final ciPropMap mainProps, final String key)
        {
            mainProps.getPropertyString(key)
                .map(String::trim)
                .map(MiscTools::getPath)
                .ifPresent(log::open);
        }

        /**
         * Logs a client's connect (after its login) or disconnect with the client's log text.
         */
        public static void ConnectLogSend(final ClientRcv client, final boolean disconnect)
        {
            if(ConnectLogPort.os != null)
            {
                ConnectLogPort.queueLine(MiscTools.getUTF8Bytes((disconnect ? "disconnect " : "connect ") + client.getLogText()));
            }
        }
    }
}
