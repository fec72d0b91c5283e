/*
 * Checks that an in-server client subclassed in the test can hand AX.25 frames to the server. Gate
 * parses each frame's header into a packet and passes it under its own K1GATE login. A full-feed
 * client then sees the result with qAS,K1GATE added, and the test checks that CR/LF in an
 * information field cannot smuggle in a second packet. Last, it checks that a verified remote
 * login of the gate's call is refused.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.UtilRulesTest;
import net.ralmelor.util.ciPropMap;

import org.junit.jupiter.api.Test;

class InternalClientTest
{
    /**
     * An add-on's client inside the server: an IGate that hands in frames heard on the air.
     */
    private static final class Gate extends InternalClientRcv
    {
        Gate()
        {
            super(new ciPropMap());
            // The login is set in the constructor, before any frame is gated.
            setInternalClientLogin(CallsignSSID.parse("K1GATE"), true, null);
        }

        boolean gate(final byte[] frame)
        {
            // A frame whose header cannot be parsed gives false, and passPacket is never called
            // for it.
            final ClientPacket packet = parseAX25Header(AX25Packet.parse(frame, 0, frame.length));
            return packet != null && passPacket(packet);
        }

        void send(final String info)
        {
            sendPacket(CallsignSSID.parse("K1RF-9"), CallsignSSID.parse("APRS"), -1, info.getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        public String getLogText()
        {
            return "Gate";
        }

        @Override
        public void run()
        {
        }
    }

    @Test
    void ax25FrameFromAnInternalClientReachesAFullFeed() throws Exception
    {
        final int port = TestServer.freePort();
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port, "FullFeed=true"}));
        try(TestServer.Client c = new TestServer.Client(port))
        {
            c.login("K1ABC", true, null);
            final Gate gate = new Gate();
            // Judging from the expected line, the arguments after the control byte 0x03 are the
            // info, the destination, the source and the digipeaters, so the frame becomes
            // K1RF-9>APRS,WIDE1-1*,WIDE2-1.
            assertTrue(gate.gate(UtilRulesTest.ax25Frame(0x03, "!4903.50N/07201.75W-Test", "APRS", "K1RF-9", "WIDE1-1*", "WIDE2-1")));
            assertEquals("K1RF-9>APRS,WIDE1-1*,WIDE2-1,qAS,K1GATE:!4903.50N/07201.75W-Test", c.waitFor(l -> !l.startsWith("#")));
            // the information field is cut at its first CR or LF, and nothing left is not passed
            assertFalse(gate.gate(UtilRulesTest.ax25Frame(0x03, "\r\nFAKE>APRS:>forged", "APRS", "K1RF-9")));
            assertTrue(gate.gate(UtilRulesTest.ax25Frame(0x03, ">one\r\nFAKE>APRS:>forged", "APRS", "K1RF-9")));
            gate.send(">two\rFAKE>APRS:>forged");
            assertTrue(gate.gate(UtilRulesTest.ax25Frame(0x03, ">three", "APRS", "K1RF-9")));
            // The lines up to ">three" are exactly the three packets one, two and three; neither
            // forged FAKE half ever shows up as a packet of its own.
            final List<String> lines = c.until(":>three");
            assertEquals(3, lines.size());
            assertTrue(lines.get(0).endsWith(":>one") && lines.get(1).endsWith(":>two"), lines.toString());
        }
        // The gate's login is local, so a verified login with its call is refused.
        try(TestServer.Client dupe = new TestServer.Client(port))
        {
            // Reads past the banner before sending the login.
            dupe.readLine();
            dupe.send("user K1GATE pass " + TestServer.passcode("K1GATE"));
            assertTrue(dupe.closedByServer());
        }
    }
}
