package net.ralmelor.aprssrvr;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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

    static int freePort() throws IOException
    {
        try(ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return ss.getLocalPort();
        }
    }

    static Path write(final String name, final String... lines) throws IOException
    {
        return Files.write(dir.resolve(name), List.of(lines), StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes each port file (its lines) and a main configuration with the extra lines, then starts
     * the server.
     */
    static void start(final List<String[]> ports, final String... mainLines) throws IOException
    {
        dir = Files.createTempDirectory("aprssrvr");
        final List<String> main = new ArrayList<>(List.of("ServerCall=" + SERVERCALL, "stderr=" + dir.resolve("err.%g.log")));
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
     * A TCP client of the server, reading lines with a 5 second timeout.
     */
    static final class Client implements Closeable
    {
        final Socket sock;
        final BufferedReader in;
        final OutputStream out;

        Client(final int port) throws IOException
        {
            sock = new Socket(InetAddress.getLoopbackAddress(), port);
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
            send("user " + call + " pass " + (verified? passcode(call) : -1) + " vers test 1.0" + (rest == null? "" : " " + rest));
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

        @Override
        public void close() throws IOException
        {
            sock.close();
        }
    }
}
