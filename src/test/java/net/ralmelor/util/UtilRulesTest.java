package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

public class UtilRulesTest
{
    /**
     * An AX.25 frame as a KISS data frame carries it: each call ("CALL-SSID", '*' for the H bit)
     * shifted and padded, the end bit on the last, then control, PID 0xF0 and the information.
     */
    public static byte[] ax25Frame(final int control, final String info, final String... calls)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int n = 0; n < calls.length; n++)
        {
            final boolean hbit = calls[n].endsWith("*");
            final String[] call = calls[n].replace("*", "").split("-");
            for(int i = 0; i < 6; i++)
            {
                out.write((i < call[0].length()? call[0].charAt(i) : ' ') << 1);
            }
            final int ssid = (call.length > 1)? Integer.parseInt(call[1]) : 0;
            out.write((hbit? 0x80 : 0) | 0x60 | (ssid << 1) | ((n == calls.length - 1)? 1 : 0));
        }
        out.write(control);
        out.write(0xF0);
        out.writeBytes(info.getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private static String line(final LineInputStream in) throws Exception
    {
        final byte[] l = in.readLine(true);
        return (l == null)? null : new String(l, StandardCharsets.ISO_8859_1);
    }

    private static LineInputStream lines(final String text, final int maxLine)
    {
        return new LineInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), maxLine);
    }

    @Test
    void lineInputStreamSplitsAtEveryLineEnd() throws Exception
    {
        LineInputStream in = lines("one\rtwo\nthree\r\n\r\nfour", 80);
        for(String expected : new String[] {"one", "two", "three", "", "four", null})
        {
            assertEquals(expected, line(in));
        }
        assertArrayEquals(new byte[0], in.readLine(false));

        // The header's blank line ends in CR: the body after it starts past its LF.
        in = lines("POST / HTTP/1.1\r\n\r\nBODY", 80);
        line(in);
        assertEquals("", line(in));
        in.drainNewLine();
        final byte[] body = new byte[10];
        assertEquals(4, in.read(body));
        assertEquals("BODY", new String(body, 0, 4, StandardCharsets.ISO_8859_1));
        in = lines("A\r\nB", 80);
        line(in);
        assertEquals('B', in.read());

        // A line ended by CR comes back before the next byte arrives.
        final InputStream waiting = new InputStream()
        {
            private final byte[] bytes = "abc\r".getBytes(StandardCharsets.ISO_8859_1);
            private int pos = 0;

            @Override
            public int read()
            {
                if(pos == bytes.length)
                {
                    throw new IllegalStateException("read past the line");
                }
                return bytes[pos++];
            }
        };
        assertEquals("abc", line(new LineInputStream(waiting, 80)));
    }

    @Test
    void overLongLinesComeBackEmptyWithTheirLength() throws Exception
    {
        final LineInputStream in = lines("123456\n12345\nab\n", 5);
        assertEquals("", line(in));
        assertEquals(6, in.getBytesReadLine());
        assertEquals("12345", line(in));
        assertEquals("ab", line(in));
        assertEquals(2, in.getBytesReadLine());
    }

    @Test
    void prefixSetMatchesStoredPrefixesOfAString()
    {
        final StringPrefixSet prefixes = new StringPrefixSet(true);
        prefixes.add("K1");
        prefixes.addAll(List.of("W1AW", "N0"));
        assertTrue(prefixes.contains("k1abc"));
        assertTrue(prefixes.contains("W1AWX"));
        assertFalse(prefixes.contains("W1A"));
        assertFalse(prefixes.contains("XK1"));
        prefixes.retainAll(List.of("k1", "w1aw"));
        assertEquals(2, prefixes.size());
        assertFalse(prefixes.contains("N0CALL"));
        assertTrue(prefixes.contains("W1AW-5"));

        final StringPrefixSet exact = new StringPrefixSet(false);
        exact.add("K1");
        assertFalse(exact.contains("k1abc"));
    }

    @Test
    void ax25AddressesDecode()
    {
        final byte[] frame = ax25Frame(0x03, "data", "APRS", "K1RF-9", "WIDE1-1*", "WIDE2-15");
        final AX25Packet p = AX25Packet.parse(frame, 0, frame.length);
        assertEquals("APRS", p.destination.toString());
        assertEquals("K1RF", p.source.callsign);
        assertEquals(9, p.source.ssid);
        assertEquals(2, p.digipeaters.size());
        assertTrue(p.digipeaters.get(0).hbit);
        assertEquals("WIDE1-1", p.digipeaters.get(0).toString());
        assertFalse(p.digipeaters.get(1).hbit);
        assertEquals(15, p.digipeaters.get(1).ssid);
        assertEquals(0xF0, p.pid);
        assertArrayEquals("data".getBytes(StandardCharsets.US_ASCII), p.information);

        final byte[] direct = ax25Frame(0x03, "x", "APRS", "K1RF");
        assertTrue(AX25Packet.parse(direct, 0, direct.length).digipeaters.isEmpty());
        final byte[] noEnd = ax25Frame(0x03, "x", "APRS", "K1RF");
        noEnd[13] &= ~1;
        assertNull(AX25Packet.parse(noEnd, 0, noEnd.length));
        final byte[] notUI = ax25Frame(0x3F, "", "APRS", "K1RF");
        assertNull(AX25Packet.parse(notUI, 0, notUI.length));
    }
}
