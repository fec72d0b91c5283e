/*
 * Three loopback server sockets play upstream servers. tcp and ws are listed in one dialer's
 * UpstreamServers, and second is the only entry of another dialer. The test first follows a plain
 * TCP session: banner, login, logresp with a filter, a packet fed down, and a local packet sent
 * up. Once that session closes, the dialer moves to the WebSocket URL and repeats the exchange.
 * When that one closes, it returns to tcp, where an unverified logresp ends the session and ws
 * gets no new call.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.HTTPHeader;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.WebSocketServer;

class UpstreamDialerTest
{
    /**
     * Plays the upstream server on a connection: banner, the dialer's login line, logresp, then
     * one packet. Returns the login line.
     */
    private static String serve(final LineInputStream in, final OutputStream out, final String data) throws Exception
    {
        out.write("# upstream 1.0\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        final String login = new String(in.readLine(true), StandardCharsets.ISO_8859_1);
        out.write(("# logresp " + TestServer.SERVERCALL + " verified, server UPSRV, adjunct \"filter p/W1\" filter p/W1 active\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(("W1UP>APRS,TCPIP*,qAC,UPSRV:>" + data + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return login;
    }

    @Test
    void dialsLogsInFeedsSendsUpAndRedialsOverWebSocket() throws Exception
    {
        // Backlog 1 and a 10 s accept timeout, so a dialer that never dials fails the test instead
        // of hanging it.
        try(ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            ServerSocket ws = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            ServerSocket second = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            tcp.setSoTimeout(10000);
            ws.setSoTimeout(10000);
            second.setSoTimeout(10000);
            // Taken after the three sockets are open, so it cannot collide with their ports.
            final int port = TestServer.freePort();
            final Path dialer = Files.write(Files.createTempFile("dialer", ".properties"), List.of(
                "UpstreamServers=127.0.0.1:" + tcp.getLocalPort() + ";ws://127.0.0.1:" + ws.getLocalPort() + "/",
                "Bidirectional=true"), StandardCharsets.ISO_8859_1);
            final Path secondDialer = Files.write(Files.createTempFile("dialer", ".properties"), List.of(
                "UpstreamServers=127.0.0.1:" + second.getLocalPort(), "Bidirectional=true"), StandardCharsets.ISO_8859_1);
            // a LocalOnly port sets subnet mode, where every Bidirectional dialer starts
            TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port, "FullFeed=true"},
                new String[] {"PortType=TCP", "NICPort=" + TestServer.freePort(), "LocalOnly=true"}),
                "UpstreamFiles=" + dialer + ";" + secondDialer);
            // Accepting shows that the second dialer also started; the connection is then dropped
            // at once.
            second.accept().close();
            try(TestServer.Client c = new TestServer.Client(port))
            {
                c.login("K1ABC", true, null);
                try(Socket s = tcp.accept())
                {
                    s.setSoTimeout(5000);
                    final LineInputStream in = new LineInputStream(s.getInputStream(), 512, true);
                    final String login = serve(in, s.getOutputStream(), "by tcp");
                    // The dialer logs in with the server call and that call's passcode.
                    assertTrue(login.startsWith("user " + TestServer.SERVERCALL + " pass " + TestServer.passcode(TestServer.SERVERCALL) + " vers "), login);
                    assertNotNull(c.waitFor(l -> l.equals("W1UP>APRS,TCPIP*,qAC,UPSRV:>by tcp")));
                    // The filter from the upstream's logresp must show in the status as
                    // upstreamfilter.
                    assertEquals("filter p/W1", ClientRcv.getAllStatus(true).convertToXML(DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().newDocument()).getElementsByTagName("upstreamfilter").item(0).getTextContent());
                    c.send("K1ABC>APRS,TCPIP*:>to up");
                    // Lines starting with "#" are skipped until the relayed packet comes, with qAC
                    // and the server call added.
                    String up;
                    do
                    {
                        up = new String(in.readLine(true), StandardCharsets.ISO_8859_1);
                    }
                    while(up.startsWith("#"));
                    assertEquals("K1ABC>APRS,TCPIP*,qAC," + TestServer.SERVERCALL + ":>to up", up);
                }
                // The ws socket is only dialed after the TCP session above has closed.
                try(Socket raw = ws.accept())
                {
                    raw.setSoTimeout(5000);
                    // The HTTP upgrade request is read first. createWebSocket then returns a
                    // socket whose streams are used below as a plain line stream.
                    final LineInputStream lis = new LineInputStream(raw.getInputStream(), 8192, true);
                    final Socket s = WebSocketServer.createWebSocket(HTTPHeader.readHTTP(lis, new AtomicCounters(2)), raw, lis,
                        new AtomicCounters(2));
                    final String login = serve(new LineInputStream(s.getInputStream(), 512, true), s.getOutputStream(), "by ws");
                    assertTrue(login.startsWith("user " + TestServer.SERVERCALL + " pass "), login);
                    assertNotNull(c.waitFor(l -> l.equals("W1UP>APRS,TCPIP*,qAC,UPSRV:>by ws")));
                }
                // a login the upstream does not verify ends the session, and the dialer pauses
                try(Socket s = tcp.accept())
                {
                    s.setSoTimeout(5000);
                    final LineInputStream in = new LineInputStream(s.getInputStream(), 512, true);
                    s.getOutputStream().write("# upstream 1.0\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    in.readLine(true);
                    s.getOutputStream().write(("# logresp " + TestServer.SERVERCALL + " unverified, server UPSRV\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    // Null means the dialer closed the connection after the unverified logresp.
                    assertNull(in.readLine(true));
                }
                // Within 3 s, no new connection may reach the WebSocket upstream.
                ws.setSoTimeout(3000);
                assertThrows(SocketTimeoutException.class, ws::accept);
            }
        }
    }
}
