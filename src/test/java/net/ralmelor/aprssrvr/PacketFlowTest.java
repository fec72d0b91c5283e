/*
 * Checks packet flow between clients on one shared server: q constructs, dupes, loops, unverified
 * senders, read-only ports, keepalives, stalled readers, and the logs. Four TCP ports are opened:
 * a general one, a full feed, a read-only one, and a full feed with 1 s keepalives. Every log goes
 * to TestServer.dir(), which the stall test and assertLogged read back. Each test opens its own
 * clients, and most of them wait for a marker packet from a verified sender, so that the absence
 * of a packet before the marker can be asserted.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Packets between clients (q constructs, dupes, loops, unverified senders), keepalives, full-feed
 * and read-only ports, and the packet and connection logs.
 */
class PacketFlowTest
{
    static int port;
    static int feedPort;
    static int readOnlyPort;
    static int keepAlivePort;

    @BeforeAll
    static void start() throws Exception
    {
        port = TestServer.freePort();
        feedPort = TestServer.freePort();
        readOnlyPort = TestServer.freePort();
        keepAlivePort = TestServer.freePort();
        final Path dir = TestServer.dir();
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port},
                new String[] {"PortType=TCP", "NICPort=" + feedPort, "FullFeed=true"},
                new String[] {"PortType=TCP", "NICPort=" + readOnlyPort, "ReadOnly=true"},
                new String[] {"PortType=TCP", "NICPort=" + keepAlivePort, "FullFeed=true", "KeepAliveInterval=1"}),
                "StandardLog=" + dir.resolve("std.log"), "ErrorLog=" + dir.resolve("error.log"),
                "DupeLog=" + dir.resolve("dupe.log"), "ConnectLog=" + dir.resolve("connect.log"));
    }

    @Test
    void verifiedPacketReachesTheFullFeedWithqAC() throws Exception
    {
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client filtered = TestServer.client(port, "K1FLT", null);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            sender.send("K1SND>APRS,WIDE2-1:!4903.50N/07201.75W-flow");
            sender.send("K1SND>APRS::K1FLT    :to filtered");
            // The client's WIDE2-1 path is replaced by TCPIP*,qAC,T2SRV.
            assertEquals("K1SND>APRS,TCPIP*,qAC,T2SRV:!4903.50N/07201.75W-flow", feed.waitFor(l -> l.startsWith("K1SND>")));
            // a filtered port without filter gets the message to it but not the position
            assertEquals(List.of("K1SND>APRS,TCPIP*,qAC,T2SRV::K1FLT    :to filtered"), filtered.until("to filtered"));
        }
    }

    @Test
    void dupeWithin30SecondsIsDropped() throws Exception
    {
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            sender.send("K1SND>APRS:>dupe once");
            sender.send("K1SND>APRS:>dupe once");
            sender.send("K1SND>APRS:>after dupe");
            // Of all the lines up to the marker, exactly one is "dupe once".
            assertEquals(1, feed.until("after dupe").stream().filter(l -> l.endsWith("dupe once")).count());
        }
    }

    @Test
    void loopsAndDisallowedqConstructsAreRejected() throws Exception
    {
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            // The first four are rejected, each for a different reason: qAR naming this server,
            // qAR naming another logged-in client, a source call that belongs to another client,
            // and the qBR construct. Only K5QOK is accepted.
            sender.send("K5LPA>APRS,TCPIP*,qAR,T2SRV:>names the server");
            sender.send("K5LPB>APRS,TCPIP*,qAR,K1FED:>names another client");
            sender.send("K1FED>APRS,TCPIP*,qAR,K1SND:>from another client");
            sender.send("K5QBR>APRS,TCPIP*,qBR,K1SND:>other network");
            sender.send("K5QOK>APRS,TCPIP*,qAR,K1SND:>gated");
            // Because the list up to "gated" holds only that one line, none of the four rejected
            // packets reached the feed before it.
            assertEquals(List.of("K5QOK>APRS,TCPIP*,qAR,K1SND:>gated"), feed.until("gated"));
        }
    }

    /**
     * Logs the call in on the port, expects the unverified reply, and checks that its packet does
     * not reach the full feed before a verified sender's later one.
     */
    private static void assertNotPassed(final int loginPort, final String call, final boolean verified, final String data) throws Exception
    {
        // Opens the feed, the client under test and a verified sender, in that order.
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client client = new TestServer.Client(loginPort);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            assertEquals("# logresp " + call + " unverified, server T2SRV", client.login(call, verified, null));
            client.send(call + ">APRS:" + data);
            // The pause lets the client's packet be handled before the marker, so the marker
            // bounds how long to wait for it.
            Thread.sleep(200);
            sender.send("K1SND>APRS:>after " + call);
            assertTrue(feed.until("after " + call).stream().noneMatch(l -> l.startsWith(call)));
        }
    }

    @Test
    void unverifiedClientsPacketDoesNotPass() throws Exception
    {
        assertNotPassed(port, "K1UNV", false, "!4903.50N/07201.75W-unverified");
    }

    @Test
    void readOnlyPortTakesNoPackets() throws Exception
    {
        // The login asks to be verified, yet the read-only port still answers unverified.
        assertNotPassed(readOnlyPort, "K1ROP", true, ">read only");
    }

    @Test
    void idleClientGetsKeepalives() throws Exception
    {
        try(TestServer.Client idle = TestServer.client(keepAlivePort, "K1IDL", null))
        {
            // A keepalive is a comment line ending in the server name and this port's number.
            assertNotNull(idle.waitFor(l -> l.matches("# .+ T2SRV " + keepAlivePort)));
        }
    }

    /**
     * A client that stops reading while packets flow is closed once nothing was pulled from its
     * queue for twice the keepalive interval (the flood fills the socket buffers; it stops when
     * the connection log shows the disconnect).
     */
    @Test
    void clientThatStopsReadingIsDisconnected() throws Exception
    {
        try(TestServer.Client stalled = new TestServer.Client(keepAlivePort, 1024);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            assertNotNull(stalled.login("K1STL", true, null));
            // Each packet carries 241 characters plus its counter, so the socket buffers fill
            // quickly.
            final String fill = ">" + "x".repeat(240);
            final Path log = TestServer.dir().resolve("connect.log");
            final long end = System.nanoTime() + 10_000_000_000L;
            // Sends for at most 10 s. connect.log is read only when i is a multiple of 500 (0,
            // 500, 1000, ...), so the loop is not slowed by reading the file on every packet.
            for(int i = 0; System.nanoTime() < end && (i % 500 != 0 || !read(log).contains("disconnect K1STL")); i++)
            {
                sender.send("K1SND>APRS:" + fill + i);
            }
            // By now the server must have closed the stalled connection.
            assertTrue(stalled.closedByServer());
        }
    }

    @Test
    void logsGetPassedDupeRejectedPacketsAndConnections() throws Exception
    {
        try(TestServer.Client c = TestServer.client(port, "K1LOG", null))
        {
            // The repeat goes to dupe.log, and the qBR packet goes to error.log.
            c.send("K1LOG>APRS:>logged");
            c.send("K1LOG>APRS:>logged");
            c.send("K5ERR>APRS,TCPIP*,qBR,K1LOG:>rejected");
        }
        assertLogged("std.log", "K1LOG>APRS,TCPIP*,qAC,T2SRV:>logged");
        // The dupe entry keeps the path as it was received, without qAC,T2SRV.
        assertLogged("dupe.log", "K1LOG>APRS,TCPIP*:>logged");
        assertLogged("error.log", "K5ERR>APRS,TCPIP*,qBR,K1LOG:>rejected");
        assertLogged("connect.log", " connect K1LOG tcp ");
        assertLogged("connect.log", " disconnect K1LOG tcp ");
    }

    static String read(final Path file) throws Exception
    {
        return Files.readString(file, StandardCharsets.ISO_8859_1);
    }

    static void assertLogged(final String log, final String text) throws Exception
    {
        final Path file = TestServer.dir().resolve(log);
        // Checks up to 50 times, 100 ms apart (about 5 s), because the file may not yet exist or
        // hold the line when the sends return.
        for(int i = 0; i < 50; i++)
        {
            if(Files.exists(file) && read(file).contains(text))
            {
                return;
            }
            Thread.sleep(100);
        }
        fail(log + " lacks " + text);
    }
}
