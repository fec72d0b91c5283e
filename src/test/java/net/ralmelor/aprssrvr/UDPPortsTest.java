/*
 * One server, started once for all tests, has six ports. Three are TCP: a plain full feed, one
 * offering UDP, and one requiring it. Two are UDP listeners, one of which always allows loopback
 * senders. One is Srvr-Srvr, whose ServerList names the test's peer socket as PEER1. The shared
 * client full sits on the full-feed port, and the tests find out where a packet went by waiting on
 * its lines or by reading a datagram. Because the feed is shared, each test uses its own callsigns
 * and texts, so lines left over from another test cannot match.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Packets by UDP: to a TCP client that asked for them at login, into the UDP listener port, and
 * between servers on the Srvr-Srvr port (the test plays the peer server).
 */
class UDPPortsTest
{
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    static int feed;
    static int offer;
    static int mandatory;
    static int allowed;
    static int udp;
    static int srvr;
    static DatagramSocket peer;
    static TestServer.Client full;

    @BeforeAll
    static void start() throws Exception
    {
        // The peer socket is opened before any freePort call, so the port handed to a server
        // listener can never be the peer's.
        peer = socket();
        feed = TestServer.freePort();
        offer = TestServer.freePort();
        mandatory = TestServer.freePort();
        allowed = TestServer.freePort();
        udp = TestServer.freePort();
        srvr = TestServer.freePort();
        // The second ServerList entry carries the peer socket's port and the call PEER1, which is
        // the last path element the peer later puts on its packets.
        TestServer.start(List.of(new String[] {"PortType=TCP", "NICPort=" + feed, "FullFeed=true"},
            new String[] {"PortType=TCP", "NICPort=" + offer, "FullFeed=true", "OfferUDP=true"},
            new String[] {"PortType=TCP", "NICPort=" + mandatory, "FullFeed=true", "UDPMandatory=true"},
            new String[] {"PortType=UDP", "NICPort=" + allowed, "AlwaysAllowIP=" + LO.getHostAddress()},
            new String[] {"PortType=UDP", "NICPort=" + udp},
            new String[] {"PortType=Srvr-Srvr", "NICPort=" + srvr,
                "ServerList=" + LO.getHostAddress() + ",port,PEER3;" + LO.getHostAddress() + "," + peer.getLocalPort() + ",PEER1"}));
        // The client logs in on the FullFeed port, so every packet the server passes on reaches
        // it.
        full = new TestServer.Client(feed);
        full.login("K1FF", true, null);
    }

    @AfterAll
    static void stop() throws IOException
    {
        full.close();
        peer.close();
    }

    static DatagramSocket socket() throws SocketException
    {
        // Bound to loopback on a system-chosen port. The 5 s timeout makes receive throw
        // SocketTimeoutException instead of blocking the test.
        final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(LO, 0));
        ds.setSoTimeout(5000);
        return ds;
    }

    static void send(final DatagramSocket ds, final int port, final String text) throws IOException
    {
        final byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        ds.send(new DatagramPacket(b, b.length, LO, port));
    }

    static String receive(final DatagramSocket ds) throws IOException
    {
        // A 600-byte buffer: any datagram longer than that would be cut to 600 bytes.
        final DatagramPacket p = new DatagramPacket(new byte[600], 600);
        ds.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
    }

    /**
     * The first line the full feed gets that ends with the info; null when none comes.
     */
    static String arrives(final String info) throws IOException
    {
        // The match is on ":>" plus the info, because the server inserts a q construct and its own
        // call before the info.
        return full.waitFor(l -> l.endsWith(":>" + info));
    }

    /**
     * The reply to the login on the UDPMandatory port, null when the server drops the connection.
     */
    static String mandatoryLogin(final String call, final String command) throws IOException
    {
        // A dropped connection shows up either as end of stream, where login returns null, or as a
        // reset, caught below as SocketException.
        try(TestServer.Client c = new TestServer.Client(mandatory))
        {
            return c.login(call, true, command);
        }
        catch(SocketException e)
        {
            return null;
        }
    }

    @Test
    void tcpClientGetsPacketsByUDP() throws Exception
    {
        try(DatagramSocket ds = socket(); TestServer.Client c = new TestServer.Client(offer);
            TestServer.Client sender = new TestServer.Client(feed))
        {
            // Asking for UDP at login adds " UDP" to the logresp. A packet from another client
            // then arrives in a datagram, with qAC and the server call added.
            assertEquals("# logresp K1UDP verified, server " + TestServer.SERVERCALL + " UDP",
                c.login("K1UDP", true, "UDP " + ds.getLocalPort()));
            sender.login("K2UDP", true, null);
            sender.send("K2UDP>APRS,TCPIP*:>by udp");
            assertEquals("K2UDP>APRS,TCPIP*,qAC," + TestServer.SERVERCALL + ":>by udp", receive(ds));
        }
        // On the UDPMandatory port, a login without a UDP command is dropped.
        assertNull(mandatoryLogin("K3UDP", null));
    }

    @Test
    void udpMandatoryDropsLoginsWithoutAUsablePort() throws Exception
    {
        // "UDP 0" is dropped, and so is a filter without UDP. "UDP 1234" followed by a filter is
        // accepted.
        assertNull(mandatoryLogin("K4UDP", "UDP 0"));
        assertNull(mandatoryLogin("K4UDP", "filter p/K"));
        assertEquals("# logresp K4UDP verified, server " + TestServer.SERVERCALL + " UDP",
            mandatoryLogin("K4UDP", "UDP 1234 filter p/K"));
    }

    @Test
    void udpPortTakesALoginDatagramAndAlwaysAllowedSenders() throws Exception
    {
        try(DatagramSocket ds = socket(); DatagramSocket other = socket())
        {
            // The login line and the packet share one datagram, separated by CRLF. The verified
            // login gives qAC.
            send(ds, udp, TestServer.loginLine("K5UDP", true) + "\r\nK5UDP>APRS,TCPIP*:>udp login\r\n");
            assertEquals("K5UDP>APRS,TCPIP*,qAC," + TestServer.SERVERCALL + ":>udp login", arrives("udp login"));
            // The sender has no login but comes from the AlwaysAllowIP address, so the packet
            // passes with qAU instead of qAC.
            send(other, allowed, "K5UDP>APRS,TCPIP*:>udp allowed\r\n");
            assertEquals("K5UDP>APRS,TCPIP*,qAU," + TestServer.SERVERCALL + ":>udp allowed", arrives("udp allowed"));
            send(other, allowed, "K5UDP>APRS,TCPIP*:>udp allowed again\r\n");
            assertNotNull(arrives("udp allowed again"));
            // back to back: each datagram's packet keeps its own login through the dupe thread
            final Set<String> burst = new HashSet<>();
            // Each round sends one datagram of each kind; twenty rounds give forty expected infos.
            for(int i = 0; i < 20; i++)
            {
                send(ds, udp, TestServer.loginLine("K5UDP", true) + "\r\nK5UDP>APRS,TCPIP*:>udp burst " + i + "\r\n");
                send(other, allowed, "K5UDP>APRS,TCPIP*:>udp allowed burst " + i + "\r\n");
                burst.addAll(List.of("udp burst " + i, "udp allowed burst " + i));
            }
            // Lines may arrive in any order. Each one removes its info, the text after ":>", from
            // the set. The assertion message shows whatever is still missing.
            while(!burst.isEmpty())
            {
                final String line = full.waitFor(l -> l.contains(" burst "));
                assertNotNull(line, burst.toString());
                burst.remove(line.substring(line.indexOf(":>") + 2));
            }
        }
    }

    @Test
    void udpPortDropsDatagramsWithoutAVerifiedLogin() throws Exception
    {
        try(DatagramSocket ds = socket())
        {
            send(ds, udp, "K6UDP>APRS,TCPIP*:>udp no login\r\n");
            send(ds, udp, TestServer.loginLine("K6UDP", false) + "\r\nK6UDP>APRS,TCPIP*:>udp unverified\r\n");
            send(ds, udp, TestServer.loginLine("K6UDP", true) + "\r\nK6UDP>APRS,TCPIP*:>udp verified\r\n");
            // The first K6UDP line must be the verified one, which shows that the two earlier
            // datagrams were dropped.
            assertTrue(full.waitFor(l -> l.startsWith("K6UDP>")).endsWith(":>udp verified"));
        }
    }

    @Test
    void serversExchangePacketsOnSrvrSrvrPort() throws Exception
    {
        try(DatagramSocket stranger = socket())
        {
            // This sender is not in ServerList, so its packet must not reach the feed. The check
            // below sees only the peer's K7UDP line first.
            send(stranger, srvr, "K7UDP>APRS,TCPIP*,qAC,PEER2:>from stranger");
        }
        send(peer, srvr, "K7UDP>APRS,TCPIP*,qAC,PEER1:>from peer");
        // A packet from a listed peer passes with its path unchanged; the server adds no q
        // construct of its own.
        assertEquals("K7UDP>APRS,TCPIP*,qAC,PEER1:>from peer", full.waitFor(l -> l.startsWith("K7UDP>")));
        try(TestServer.Client c = new TestServer.Client(feed))
        {
            c.login("K8UDP", true, null);
            c.send("K8UDP>APRS,TCPIP*:>to peer");
            String got = receive(peer);
            // Other traffic to the peer is skipped. The loop also stops on K7UDP, so if the peer's
            // own packet were sent back to it, the assertion would fail.
            while(!got.startsWith("K7UDP>") && !got.startsWith("K8UDP>"))
            {
                got = receive(peer);
            }
            assertEquals("K8UDP>APRS,TCPIP*,qAC," + TestServer.SERVERCALL + ":>to peer", got);
        }
    }
}
