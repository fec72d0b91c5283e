/*
 * Uses a loopback UDP socket as the upstream for a UniUpstreamDialer set to UDP. After one local
 * packet, it expects a single datagram holding the server's login line, CRLF, and then the packet
 * with qAC and the server call added.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class UniUpstreamDialerUdpTest
{
    @Test
    void sendsEachLocalPacketAfterTheLoginInOneDatagram() throws Exception
    {
        final int port = TestServer.freePort();
        try(DatagramSocket up = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // The 5 s timeout makes receive throw rather than hang when no datagram comes.
            up.setSoTimeout(5000);
            final Path dialer = Files.write(Files.createTempFile("uni", ".properties"), List.of("Class=UniUpstreamDialer",
                "Protocol=UDP", "RemoteHost=127.0.0.1", "RemotePort=" + up.getLocalPort()), StandardCharsets.ISO_8859_1);
            TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port}), "UpstreamFiles=" + dialer);
            try(TestServer.Client c = new TestServer.Client(port))
            {
                c.login("K1ABC", true, null);
                c.send("K1ABC>APRS,TCPIP*:>to up");
                final DatagramPacket d = new DatagramPacket(new byte[600], 600);
                up.receive(d);
                assertEquals("user " + TestServer.SERVERCALL + " pass " + TestServer.passcode(TestServer.SERVERCALL) + " vers "
                    + ClientRcv.serverSoftwareName + " " + ClientRcv.serverSoftwareVersion + "\r\nK1ABC>APRS,TCPIP*,qAC,"
                    + TestServer.SERVERCALL + ":>to up", new String(d.getData(), 0, d.getLength(), StandardCharsets.ISO_8859_1));
            }
        }
    }
}
