package net.ralmelor.aprssrvr;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.ralmelor.aprs.CallsignSSID;

/**
 * Starts the server of a test JVM through ServerMain (each test class runs in its own JVM), from
 * configuration files written to a temporary folder, and talks to its ports as a client does.
 */
final class TestServer
{
    static final String SERVERCALL = "T2SRV";
    static Path dir;

    private TestServer()
    {
    }

    private static final Set<Integer> handedOut = new HashSet<>();

    /**
     * A port free now and not handed out before in this JVM. Call it after the test's own sockets
     * are open, or the system may give one of them the same port.
     */
    static int freePort() throws IOException
    {
        while(true)
        {
            try(ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                if(handedOut.add(ss.getLocalPort()))
                {
                    return ss.getLocalPort();
                }
            }
        }
    }

    /**
     * The temporary folder of this test JVM, made on first use (so files can be written before
     * start).
     */
    static Path dir() throws IOException
    {
        if(dir == null)
        {
            dir = Files.createTempDirectory("aprssrvr");
        }
        return dir;
    }

    static Path write(final String name, final String... lines) throws IOException
    {
        return Files.write(dir().resolve(name), List.of(lines), StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes each port file (its lines) and a main configuration with the extra lines, then starts
     * the server.
     */
    static void start(final List<String[]> ports, final String... mainLines) throws IOException
    {
        final List<String> main = new ArrayList<>(List.of("ServerCall=" + SERVERCALL, "stderr=" + dir().resolve("err.%g.log")));
        final StringBuilder portfiles = new StringBuilder();
        for(int i = 0; i < ports.size(); i++)
        {
            portfiles.append(write("port" + i + ".properties", ports.get(i))).append(';');
        }
        main.add("PortFiles=" + portfiles);
        main.addAll(List.of(mainLines));
        ServerMain.main(new String[] {write("main.properties", main.toArray(new String[0])).toString()});
    }

    static int passcode(final String call)
    {
        return APRSISLogin.calcPasscode(CallsignSSID.parse(call));
    }

    /**
     * The login line, without line end: verified with the call's passcode, else with -1.
     */
    static String loginLine(final String call, final boolean verified)
    {
        return "user " + call + " pass " + (verified? passcode(call) : -1) + " vers test 1.0";
    }

    /**
     * A client logged in verified, with the login command when not null.
     */
    static Client client(final int port, final String call, final String command) throws IOException
    {
        final Client c = new Client(port);
        if(c.login(call, true, command) == null)
        {
            c.close();
            throw new IOException("no login reply for " + call);
        }
        return c;
    }

    /**
     * A TCP client of the server, reading lines with a 5 second timeout.
     */
    static final class Client implements Closeable
    {
        final Socket sock;
        final BufferedReader in;
        final OutputStream out;

        Client(final int port) throws IOException
        {
            this(port, 0);
        }

        /**
         * With a receive buffer size over 0, set before connecting.
         */
        Client(final int port, final int rcvbuf) throws IOException
        {
            sock = new Socket();
            if(rcvbuf > 0)
            {
                sock.setReceiveBufferSize(rcvbuf);
            }
            sock.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            sock.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            out = sock.getOutputStream();
        }

        String readLine() throws IOException
        {
            return in.readLine();
        }

        void send(final String line) throws IOException
        {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /**
         * Reads the banner, sends the login line (verified with the call's passcode) and returns
         * the server's reply.
         */
        String login(final String call, final boolean verified, final String rest) throws IOException
        {
            readLine();
            send(loginLine(call, verified) + (rest == null? "" : " " + rest));
            return readLine();
        }

        /**
         * The first line that matches, or null when none comes within the timeout.
         */
        String waitFor(final Predicate<String> test) throws IOException
        {
            try
            {
                for(String line = readLine(); line != null; line = readLine())
                {
                    if(test.test(line))
                    {
                        return line;
                    }
                }
            }
            catch(SocketTimeoutException e)
            {
            }
            return null;
        }

        /**
         * The lines read up to and including the first that ends with the marker.
         */
        List<String> until(final String marker) throws IOException
        {
            final List<String> lines = new ArrayList<>();
            if(waitFor(line -> lines.add(line) && line.endsWith(marker)) == null)
            {
                throw new IOException("no line ending with " + marker);
            }
            return lines;
        }

        /**
         * True when the server ends the connection (end of stream or reset) within 5 seconds.
         */
        boolean closedByServer() throws IOException
        {
            final long end = System.nanoTime() + 5_000_000_000L;
            try
            {
                while(System.nanoTime() < end)
                {
                    if(readLine() == null)
                    {
                        return true;
                    }
                }
            }
            catch(SocketException e)
            {
                return true;
            }
            catch(SocketTimeoutException e)
            {
            }
            return false;
        }

        @Override
        public void close() throws IOException
        {
            sock.close();
        }
    }
}
