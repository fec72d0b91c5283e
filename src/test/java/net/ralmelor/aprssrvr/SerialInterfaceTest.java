/*
 * Checks a File-type serial interface against a real terminal device. A python3 script opens a raw
 * pseudo-terminal and prints the slave's path. The script then relays the test's writes to the
 * master end and the master's output back to the test. The server is started with only an
 * interface file pointing at that slave. The test expects the init bytes on the terminal, the
 * written bytes read back unchanged, a status entry for the interface, and end of stream once the
 * device is gone.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import net.ralmelor.serintf.SerialIntf;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SerialInterfaceTest
{
    /**
     * Opens a pseudo-terminal in raw mode, prints the slave's path, then relays stdin to the master
     * and the master to stdout (ending after 30 s without traffic).
     */
    private static final String PTY_RELAY = String.join("\n",
        "import os, pty, tty, select",
        "m, s = pty.openpty()",
        "tty.setraw(s)",
        "os.write(1, (os.ttyname(s) + '\\n').encode())",
        "while True:",
        "    r = select.select([0, m], [], [], 30)[0]",
        "    if not r: break",
        "    if 0 in r:",
        "        d = os.read(0, 1024)",
        "        if not d: break",
        "        os.write(m, d)",
        "    if m in r: os.write(1, os.read(m, 1024))");

    /**
     * Daemon threads keep a read that is still blocked after a timeout from holding the JVM open.
     */
    private static final ExecutorService reader = Executors.newCachedThreadPool(r ->
    {
        final Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    private static <T> T within5s(final Callable<T> task) throws Exception
    {
        // A read that takes longer than 5 s fails with a TimeoutException; the task itself keeps
        // running on its thread.
        return reader.submit(task).get(5, TimeUnit.SECONDS);
    }

    @Test
    void fileInterfaceSendsInitBytesAndHandsOnWhatItReads() throws Exception
    {
        final Process relay = new ProcessBuilder("python3", "-c", PTY_RELAY).start();
        try
        {
            final InputStream fromTerminal = relay.getInputStream();
            final String slave = within5s(() ->
            {
                final StringBuilder sb = new StringBuilder();
                // Reads the slave's path one byte at a time, up to the newline the script prints
                // after it.
                for(int b = fromTerminal.read(); b != '\n'; b = fromTerminal.read())
                {
                    sb.append((char)b);
                }
                return sb.toString();
            });
            final Path intf = Files.createTempFile("intf", ".properties");
            Files.write(intf, List.of("InterfaceType=File", "SerialFileName=" + slave, "InitString=AT\\r\\u00C0", "InterfaceName=tnc"),
                StandardCharsets.ISO_8859_1);
            // No ports are opened; the server gets only the interface file.
            TestServer.start(List.of(), "InterfaceFiles=" + intf);

            assertArrayEquals(new byte[] {'A', 'T', '\r', (byte)0xC0}, within5s(() -> fromTerminal.readNBytes(4)));
            // Looked up as "TNC" though configured as tnc; the status below still reports the name
            // as configured.
            final SerialIntf si = SerialIntf.getInterface("TNC");
            final InputStream in = si.getInputStream();
            // The bytes include CR and values above 0x7F, which the raw-mode terminal must pass
            // through unaltered.
            final byte[] sent = {(byte)0xC0, 0, 'h', 'i', (byte)0xDB, (byte)0xFF, '\r', (byte)0xC0};
            final OutputStream toTerminal = relay.getOutputStream();
            toTerminal.write(sent);
            toTerminal.flush();
            assertArrayEquals(sent, within5s(() -> in.readNBytes(sent.length)));

            final Element status = SerialIntf.getAllStatus(true).convertToXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
            assertEquals("1", status.getAttribute("total"));
            final Element tnc = (Element)status.getElementsByTagName("serialinterface").item(0);
            assertEquals("tnc", tnc.getAttribute("name"));
            assertEquals("FileIntf", tnc.getAttribute("type"));
            assertEquals("true", tnc.getAttribute("connected"));
            assertEquals(slave, tnc.getElementsByTagName("commport").item(0).getTextContent());
            // once the device has ended, a reader asked for afterwards ends at once
            relay.destroyForcibly().waitFor();
            // Both the stream already held and a stream asked for after the device ended report
            // end of stream.
            assertEquals(-1, within5s(() -> in.read()));
            assertEquals(-1, within5s(() -> si.getInputStream().read()));
        }
        finally
        {
            // Runs even when an assertion fails, so the relay is always killed.
            relay.destroyForcibly();
        }
    }
}
