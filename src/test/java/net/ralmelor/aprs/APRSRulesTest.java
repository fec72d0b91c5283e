/*
 * Unit tests for APRS packet handling, driven by TNC2 text lines. The helpers turn a line into an
 * APRSPacket, parse its data field into position or message info, and turn bytes back into text.
 * The tests cover header parsing and rebuilding, third-party nesting, duplicate equality, message
 * IDs with acks and replies, Mic-E detection and the position formats.
 */
package net.ralmelor.aprs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class APRSRulesTest
{
    /**
     * ISO-8859-1 maps each char to exactly one byte, so the byte offsets match the string
     * positions. Parsing starts at offset 0, and the result is null for a header the parser
     * rejects.
     */
    private static APRSPacket parse(final String tnc2)
    {
        return APRSPacket.parseTNCHeader(tnc2.getBytes(StandardCharsets.ISO_8859_1), 0);
    }

    private static String text(final byte[] bytes)
    {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * parseAPRS must run before getPacketInfo can return anything. Null here means the data field
     * produced no packet info.
     */
    private static PositInfo posit(final String tnc2)
    {
        final APRSPacket p = parse(tnc2);
        p.parseAPRS();
        return (p.getPacketInfo() == null)? null : p.getPacketInfo().getPositInfo();
    }

    /**
     * Takes only the data field, starting at the leading ':'. It returns null when the addressee
     * field is malformed.
     */
    private static MessageInfo message(final String data)
    {
        return MessageInfo.parse(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void tnc2HeaderRoundTripsWithItsDigipeatedPath()
    {
        // The '*' marks WIDE2-1 as the last digipeater used. The data field holds more colons, so
        // only the first ':' ends the header.
        final String line = "K1RF-9>APRS,WIDE1-1,WIDE2-1*,qAR,K1GATE:!4903.50N/07201.75W-Test: a:b";
        final APRSPacket p = parse(line);
        assertEquals("K1RF-9", p.OrgCall.callSSID);
        assertEquals("K1RF", p.OrgCall.callsign);
        assertEquals("APRS", p.DestCall.callSSID);
        // The '*' is not kept in callSSID. lastdigi 1 is the index of WIDE2-1 in this path list.
        assertEquals(List.of("WIDE1-1", "WIDE2-1", "qAR", "K1GATE"), p.path.stream().map(c -> c.callSSID).collect(Collectors.toList()));
        assertEquals(1, p.lastdigi);
        assertEquals("!4903.50N/07201.75W-Test: a:b", text(p.dataField));
        // Rebuilding the line puts the '*' back after the path entry at lastdigi, so the line
        // round-trips byte for byte.
        assertEquals(line, text(p.getTNC2Bytes()));
        assertEquals(line.indexOf(':') + 1, p.TNC2HeaderLength());
        // With no digipeated entry, lastdigi is -1.
        assertEquals(-1, parse("K1RF>APRS:>status").lastdigi);

        // Each of these is rejected: a missing '>', an empty source, an empty path entry, and an
        // empty data field.
        assertNull(parse("K1RF APRS:data"));
        assertNull(parse(">APRS:data"));
        assertNull(parse("K1RF>APRS,,WIDE1-1:data"));
        assertNull(parse("K1RF>APRS,WIDE1-1:"));
    }

    @Test
    void thirdPartyLayersAreParsed()
    {
        // Each '}' starts a nested TNC2 packet inside the data field, giving three layers in all.
        final APRSPacket p = parse("K1GATE>APRS,TCPIP*,qAC,T2SRV:}K2ABC>APRS,TCPIP,K1GATE*:}K3XYZ>APDR15,WIDE1-1:!4903.50N/07201.75W-");
        assertTrue(p.containsThirdParty());
        final List<String> origins = new ArrayList<>();
        // forEach visits the layers from the outermost inward.
        p.forEach(layer -> origins.add(layer.OrgCall.callSSID));
        assertEquals(List.of("K1GATE", "K2ABC", "K3XYZ"), origins);
        // getAll3rdParty counts only the two inner layers.
        assertEquals(2, p.getAll3rdParty().count());
        final APRSPacket deepest = p.getDeepest3rdParty();
        assertEquals("APDR15", deepest.DestCall.callSSID);
        // The innermost path WIDE1-1 carries no '*', so lastdigi is -1.
        assertEquals(-1, deepest.lastdigi);
        deepest.parseAPRS();
        assertTrue(deepest.isPosit());

        final APRSPacket plain = parse("K1RF>APRS:!4903.50N/07201.75W-");
        assertFalse(plain.containsThirdParty());
        // A packet without third-party content is its own deepest layer, checked here by identity.
        assertTrue(plain == plain.getDeepest3rdParty());
        assertEquals(0, plain.getAll3rdParty().count());
    }

    @Test
    void dupesAreEqualWithoutThePathAndWithoutTrailingSpaces()
    {
        final APRSPacket a = parse("K1RF>APRS,WIDE1-1*:>Hello");
        final APRSPacket b = parse("K1RF>APRS,WIDE2-2,qAR,K1GATE:>Hello");
        // Equality and the hash ignore the path. The lines below show that the data, the source
        // SSID and the destination all count.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, parse("K1RF>APRS,WIDE1-1*:>Hello!"));
        assertNotEquals(a, parse("K1RF-1>APRS,WIDE1-1*:>Hello"));
        assertNotEquals(a, parse("K1RF>APZ,WIDE1-1*:>Hello"));

        assertTrue(a.getCompensateDupes().isEmpty());
        // The trailing space and line end make this packet unequal to a. getCompensateDupes yields
        // the trimmed form, which does equal a, while a, having nothing to trim, yields none.
        final APRSPacket padded = parse("K1RF>APRS:>Hello \r\n");
        assertNotEquals(a, padded);
        assertEquals(List.of(a), new ArrayList<>(padded.getCompensateDupes()));
    }

    @Test
    void messageIdFormsAndTheAcksAndRepliesBuiltFromThem()
    {
        // The addressee field is nine characters, space padded. Text after '{' is the ID, and
        // without '}' the whole ID is the message number and there is no ack number.
        final MessageInfo old = message(":T2SRV    :filter r/33/-97/200{12");
        assertEquals("T2SRV", old.Addressee.callSSID);
        assertEquals("filter r/33/-97/200", old.msgText);
        assertEquals("12", old.MessageID);
        assertEquals("12", old.MessageNumber);
        assertNull(old.AckNumber);
        assertNull(old.msginfo);

        // In the reply-ack form "MM}AA", the part before '}' is the number and the part after it
        // is the ack. "MM}" gives an empty ack, and no '{' gives a null ID.
        final MessageInfo replyAck = message(":T2SRV    :hi{MM}AA");
        assertEquals("MM}AA", replyAck.MessageID);
        assertEquals("MM", replyAck.MessageNumber);
        assertEquals("AA", replyAck.AckNumber);
        assertEquals("", message(":T2SRV    :hi{MM}").AckNumber);
        assertNull(message(":T2SRV    :no id").MessageID);
        // "ack" or "rej" followed by an ID makes ack/reject info, whereas "acknowledged" does not.
        assertInstanceOf(MessageInfo.ackRejInfo.class, message(":K1ABC    :ack12").msginfo);
        assertInstanceOf(MessageInfo.ackRejInfo.class, message(":K1ABC    :rej12345").msginfo);
        assertNull(message(":K1ABC    :acknowledged").msginfo);
        // An addressee field of only eight characters makes the message unparseable.
        assertNull(message(":K1ABC   :short addressee"));

        final CallsignSSID srv = CallsignSSID.create("T2SRV");
        final List<CallsignSSID> path = List.of(CallsignSSID.create("TCPIP"));
        // ackRej builds the ack from the message number 12, addressed to the given call with its
        // field padded to nine characters. With false, the same call builds a "rej" instead.
        final APRSPacket ack = new APRSPacket(srv, CallsignSSID.create("APJS10"), path, 0, old.ackRej(CallsignSSID.create("K1ABC"), true));
        assertEquals(":K1ABC    :ack12", text(ack.dataField));
        assertInstanceOf(MessageInfo.class, ack.getPacketInfo());
        assertEquals(":K1ABC-10 :rej12", text(new APRSPacket(srv, srv, path, 0, old.ackRej(CallsignSSID.create("K1ABC-10"), false)).dataField));
        // A reply's MessageID is written after '{' unchanged. Parsing it back splits it into
        // number 05 and ack MM.
        final MessageInfo reply = new MessageInfo(CallsignSSID.create("K1ABC"));
        reply.msgText = "filter set";
        reply.MessageID = "05}MM";
        final APRSPacket sent = new APRSPacket(srv, srv, path, 0, reply);
        assertEquals(":K1ABC    :filter set{05}MM", text(sent.dataField));
        final MessageInfo back = message(text(sent.dataField));
        assertEquals("05", back.MessageNumber);
        assertEquals("MM", back.AckNumber);
    }

    @Test
    void micEIsFoundFromTheDestinationCall()
    {
        // The destination call, not the data field, selects Mic-E decoding. The same data under
        // destination APRS gives no position.
        final APRSPacket p = parse("K1ABC-9>S32U6T-1,WIDE1-1:`dYg0+/>/");
        p.parseAPRS();
        assertTrue(p.isPosit());
        final PositInfo pos = p.getPacketInfo().getPositInfo();
        assertInstanceOf(PositInfo.MicEInfo.class, pos.dataextension);
        // The test pins the decoded values. Changing destination or data characters in the next
        // lines changes the longitude and the hemisphere of the latitude that are reported.
        assertEquals(33 + 25.64 / 60, pos.latitude, 1e-6);
        assertEquals(-(72 + 1.75 / 60), pos.longitude, 1e-6);
        assertEquals(-(112 + 1.75 / 60), posit("K1ABC>S32UVT:'(Yg0+/>/").longitude, 1e-6);
        assertEquals(-(33 + 25.64 / 60), posit("K1ABC>S325VT:`dYg0+/>/").latitude, 1e-6);
        assertNull(posit("K1ABC>APRS:`dYg0+/>/"));
    }

    @Test
    void positionsDecode()
    {
        // 4903.50N is 49 degrees plus 3.50 minutes, so 49 + 3.5/60 ≈ 49.0583. West longitudes are
        // negative.
        final double lat = 49 + 3.5 / 60;
        final double lon = -(72 + 1.75 / 60);
        // These cover the plain, timestamped, object and item forms, all encoding the same
        // coordinates with no data extension.
        for(String data : new String[] {"!4903.50N/07201.75W-Test", "=4903.50N/07201.75W-", "@092345z4903.50N/07201.75W-",
            "/092345h4903.50N/07201.75W-", ";LEADER   *092345z4903.50N/07201.75W>", ")AID #2!4903.50N/07201.75WA"})
        {
            final PositInfo pos = posit("K1ABC>APRS:" + data);
            assertEquals(lat, pos.latitude, 1e-6, data);
            assertEquals(lon, pos.longitude, 1e-6, data);
            assertNull(pos.dataextension);
        }
        assertEquals(-lat, posit("K1ABC>APRS:!4903.50S/07201.75E-").latitude, 1e-6);
        // Spaces in place of digits still parse. Blank minutes count as zero, giving exactly 49.
        assertEquals(49, posit("K1ABC>APRS:!49  .  N/072  .  W-").latitude, 1e-6);
        // '_' marks a killed object. It is not a position, but its packet info is its own
        // object/item info.
        final APRSPacket object = parse("K1ABC>APRS:;LEADER   _092345z4903.50N/07201.75W>");
        object.parseAPRS();
        assertFalse(object.isPosit());
        assertTrue(object.getPacketInfo() == object.getPacketInfo().getObjectItemInfo());
        final APRSPacket report = parse("K1ABC>APRS:!4903.50N/07201.75W-");
        report.parseAPRS();
        assertNull(report.getPacketInfo().getObjectItemInfo());

        // A compressed position is checked to 1e-4 against the values the test expects.
        final PositInfo compressed = posit("K1ABC>APRS:=/5L!!<*e7>7P[");
        assertEquals(49.5, compressed.latitude, 1e-4);
        assertEquals(-72.75, compressed.longitude, 1e-4);
        // A non-digit in the minutes makes the position unparseable.
        assertNull(posit("K1ABC>APRS:!4903.5xN/07201.75W-"));
    }
}
