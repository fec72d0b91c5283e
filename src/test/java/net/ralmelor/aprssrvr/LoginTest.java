/*
 * Checks logins on TCP ports of one shared server: verified and unverified passcodes, a
 * base64-encoded login line, blocked calls, duplicate logins, a connection cap, and the login
 * timeout. The server has a general port, a port capped at one connection and a full-feed port.
 * The main settings give a 1 s login timeout, block K9BAD, and let unverified clients pass their
 * own positions.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logins on a TCP port, and the packets of unverified clients where the main configuration lets
 * their own positions pass.
 */
class LoginTest
{
    static int port;
    static int onePort;
    static int feedPort;

    @BeforeAll
    static void start() throws Exception
    {
        port = TestServer.freePort();
        onePort = TestServer.freePort();
        feedPort = TestServer.freePort();
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port},
                new String[] {"PortType=TCP", "NICPort=" + onePort, "MaximumConnects=1"},
                new String[] {"PortType=TCP", "NICPort=" + feedPort, "FullFeed=true"}),
                "LoginTimeout=1", "BlockedCalls=K9BAD", "PassUnverifiedPackets=true", "UnverifiedPositsWx=true");
    }

    @Test
    void wrongOrMissingPasscodeLogsInUnverified() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(port))
        {
            c.readLine();
            // Adding 1 and masking with 0x7fff always gives a passcode that differs from the right
            // one yet stays within 0..32767. For example, 32767 becomes 32768, which masks to 0.
            c.send("user K1ABD pass " + ((TestServer.passcode("K1ABD") + 1) & 0x7fff) + " vers test 1.0");
            assertEquals("# logresp K1ABD unverified, server T2SRV", c.readLine());
        }
        try(TestServer.Client c = new TestServer.Client(port))
        {
            c.readLine();
            // Gives no pass at all.
            c.send("user K1ABE");
            assertEquals("# logresp K1ABE unverified, server T2SRV", c.readLine());
        }
    }

    @Test
    void base64LoginLineAfterTheBanner() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(port))
        {
            // The banner has the form "# word word".
            assertTrue(c.readLine().matches("# \\S+ \\S+"));
            // The whole login line is sent base64-encoded instead of as plain text.
            c.send(Base64.getEncoder().encodeToString(TestServer.loginLine("K1ABF", true).getBytes(StandardCharsets.US_ASCII)));
            assertEquals("# logresp K1ABF verified, server T2SRV", c.readLine());
        }
    }

    @Test
    void blockedCallIsRefused() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(port))
        {
            c.readLine();
            // The SSID -3 does not escape the block on K9BAD.
            c.send(TestServer.loginLine("K9BAD-3", true));
            assertTrue(c.closedByServer());
        }
    }

    /**
     * A client's login is remote, so a second verified login of the call replaces the first.
     */
    @Test
    void duplicateVerifiedLoginClosesTheOlderConnection() throws Exception
    {
        try(TestServer.Client first = new TestServer.Client(port); TestServer.Client second = new TestServer.Client(port))
        {
            assertEquals("# logresp K1DUP verified, server T2SRV", first.login("K1DUP", true, null));
            assertEquals("# logresp K1DUP verified, server T2SRV", second.login("K1DUP", true, null));
            assertTrue(first.closedByServer());
        }
    }

    @Test
    void portFullAtMaximumConnects() throws Exception
    {
        try(TestServer.Client first = new TestServer.Client(onePort))
        {
            first.readLine();
            try(TestServer.Client second = new TestServer.Client(onePort))
            {
                // While the first connection is still open, the second one on the port limited to
                // one connection gets "# Port Full" instead of a banner.
                assertEquals("# Port Full", second.readLine());
            }
        }
    }

    @Test
    void noLoginLineWithinLoginTimeoutCloses() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(port))
        {
            c.readLine();
            // Timing starts after the banner. With LoginTimeout=1, the close must come within 3 s,
            // which leaves 2 s of slack.
            final long start = System.nanoTime();
            assertTrue(c.closedByServer());
            assertTrue(System.nanoTime() - start < 3_000_000_000L);
        }
    }

    @Test
    void unverifiedClientsOwnPositionPassesWhereAllowed() throws Exception
    {
        try(TestServer.Client feed = new TestServer.Client(feedPort); TestServer.Client c = new TestServer.Client(port))
        {
            assertNotNull(feed.login("K1FED", true, null));
            assertEquals("# logresp K1UNV unverified, server T2SRV", c.login("K1UNV", false, null));
            // Of the three packets, the status and the other station's position are dropped. Only
            // the client's own position passes, marked TCPXX and qAX.
            c.send("K1UNV>APRS,TCPIP*:>status");
            c.send("K2ABC>APRS,TCPIP*:!4903.50N/07201.75W-other");
            c.send("K1UNV>APRS,TCPIP*:!4903.50N/07201.75W-own");
            assertEquals(List.of("K1UNV>APRS,TCPXX*,qAX,T2SRV:!4903.50N/07201.75W-own"), feed.until("-own"));
        }
    }
}
