/*
 * Exercises several utilities against hand-built input. It checks how LineInputStream splits lines
 * and what it leaves unread, and whether AX25Packet.parse refuses malformed or non-UI frames. It
 * also confirms that the queues lose no elements, that HTTPHeader reads a body under an oversized
 * Content-Length, and how ciPropMap writes a list. ax25Frame produces the raw AX.25 bytes for the
 * parser tests.
 */
package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

public class UtilRulesTest
{
    /**
     * An AX.25 frame as a KISS data frame carries it: each call ("CALL-SSID", '*' for the H bit)
     * shifted and padded, the end bit on the last, then control, PID 0xF0 and the information.
     */
    public static byte[] ax25Frame(final int control, final String info, final String... calls)
    {
        // Each call takes seven bytes: six address characters and one SSID byte, so the second
        // call's SSID byte sits at index 13.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int n = 0; n < calls.length; n++)
        {
            final boolean hbit = calls[n].endsWith("*");
            final String[] call = calls[n].replace("*", "").split("-");
            for(int i = 0; i < 6; i++)
            {
                // Each character is shifted left one bit and short calls are padded with spaces:
                // 'K' (0x4B) becomes 0x96 and a space becomes 0x40. Characters past the sixth are
                // dropped.
                out.write((i < call[0].length()? call[0].charAt(i) : ' ') << 1);
            }
            // A call without "-" gets SSID 0.
            final int ssid = (call.length > 1)? Integer.parseInt(call[1]) : 0;
            // 0x60 sets the two reserved bits, an SSID of 0 to 15 fills bits 1 to 4, and bit 0
            // marks the end of the addresses on the last call only. For example, "K1RF-3*" as the
            // last call gives 0x80|0x60|0x06|0x01 = 0xE7.
            out.write((hbit? 0x80 : 0) | 0x60 | (ssid << 1) | ((n == calls.length - 1)? 1 : 0));
        }
        out.write(control);
        out.write(0xF0);
        // ISO-8859-1 maps each char to exactly one byte.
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
        // CR, LF and CRLF each end one line, so "\r\n\r\n" yields "three" and then one empty line.
        // The unterminated "four" still comes back, then null marks the end.
        LineInputStream in = lines("one\rtwo\nthree\r\n\r\nfour", 80);
        for(String expected : new String[] {"one", "two", "three", "", "four", null})
        {
            assertEquals(expected, line(in));
        }
        // Once the stream is exhausted, readLine(false) returns an empty array rather than null.
        assertArrayEquals(new byte[0], in.readLine(false));

        // The header's blank line ends in CR: the body after it starts past its LF.
        in = lines("POST / HTTP/1.1\r\n\r\nBODY", 80);
        line(in);
        assertEquals("", line(in));
        in.drainNewLine();
        final byte[] body = new byte[10];
        // Only four bytes remain, so read fills four of the ten slots.
        assertEquals(4, in.read(body));
        assertEquals("BODY", new String(body, 0, 4, StandardCharsets.ISO_8859_1));
        in = lines("A\r\nB", 80);
        line(in);
        // The LF left over from the CRLF never reaches the caller, and the next single-byte read
        // already gives 'B'.
        assertEquals('B', in.read());

        // A line ended by CR comes back before the next byte arrives.
        final InputStream waiting = new InputStream()
        {
            private final byte[] bytes = "abc\r".getBytes(StandardCharsets.ISO_8859_1);
            private int pos = 0;

            @Override
            public int read()
            {
                // Any read past the CR throws, so the line check fails if readLine waits for a
                // possible LF after the CR.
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
    void ax25FramesWithoutAnAddressEndOrNotUIAreRefused()
    {
        final byte[] noEnd = ax25Frame(0x03, "x", "APRS", "K1RF");
        // Clears the end bit in the last SSID byte, so no address claims to be the final one.
        noEnd[13] &= ~1;
        assertNull(AX25Packet.parse(noEnd, 0, noEnd.length));
        // 0x3F is a control value other than the UI value 0x03 used above, so the frame is not UI.
        final byte[] notUI = ax25Frame(0x3F, "", "APRS", "K1RF");
        assertNull(AX25Packet.parse(notUI, 0, notUI.length));
    }

    @Test
    void queuesKeepEveryElement()
    {
        // offers from several threads are all counted; a null handed to enable is skipped
        final TimedConcurrentLinkedQueue<Integer> history = new TimedConcurrentLinkedQueue<>(1, TimeUnit.MINUTES);
        // A million offers from the parallel stream must all be counted, so the size has to match
        // exactly.
        IntStream.range(0, 1000000).parallel().forEach(history::offer);
        assertEquals(1000000, history.size());
        final ResetableBlockingQueue<String> out = new ResetableBlockingQueue<>(false);
        out.enable(null, "a");
        assertEquals("a", out.poll());
    }

    @Test
    void headerContentAndSubMapLists() throws Exception
    {
        // a Content-Length past the int range; a list in a sub map is stored joined
        final LineInputStream in = lines("POST / HTTP/1.1\r\nContent-Length: 4294967295\r\n\r\nabc", 80);
        // 4294967295 is 2^32 - 1, well past Integer.MAX_VALUE. With a limit of 10, getContent
        // returns just the three body bytes present.
        assertEquals("abc", new String(HTTPHeader.readHTTP(in, new AtomicCounters(2)).getContent(in, 10), StandardCharsets.ISO_8859_1));

        final ciPropMap props = new ciPropMap();
        props.setProperty("port", "calls", new String[] {"K1A", "K2B"});
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, null);
        // The stored key joins the sub map name and key with a comma, and the list values with
        // ';'.
        assertTrue(out.toString(StandardCharsets.ISO_8859_1).contains("port,calls=K1A;K2B"));
    }
}
