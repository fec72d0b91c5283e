/*
 * Checks that KISS frames survive a round trip. Frames are built with createKISSCommand, and the
 * test compares their bytes with the expected FEND-delimited and escaped output. It then parses
 * single frames back with parseRawPacket. Finally it reads several frames laid end to end from one
 * stream with receivePacket, using ClearBytestoNextFEND to skip ahead to the next frame start.
 */
package net.ralmelor.serintf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class KISSTest
{
    /**
     * Compares all three fields a parsed KISS carries (port, command and data) against the
     * expected values.
     */
    private static void assertKISS(final int port, final KISS.Commands cmd, final byte[] data, final KISS k)
    {
        assertEquals(port, k.port);
        assertEquals(cmd, k.cmd);
        assertArrayEquals(data, k.data);
    }

    @Test
    void framesComeBackThroughParseAndReceive() throws Exception
    {
        // Port 12 makes the Data command byte 0xC0, which must be escaped as well.
        final byte[] data = {'A', (byte)0xC0, 'B', (byte)0xDB, (byte)0xDC, 'C'};
        final byte[] frame = KISS.createKISSCommand(12, KISS.Commands.Data, data).frameRawPacket();
        // Trace of the escaping: each 0xC0 inside the frame becomes 0xDB 0xDC, and the 0xDB
        // becomes 0xDB 0xDD. A lone 0xDC passes unchanged, and only the two outer 0xC0 bytes stay
        // bare.
        assertArrayEquals(new byte[] {(byte)0xC0, (byte)0xDB, (byte)0xDC, 'A', (byte)0xDB, (byte)0xDC, 'B', (byte)0xDB, (byte)0xDD, (byte)0xDC, 'C', (byte)0xC0}, frame);
        assertKISS(12, KISS.Commands.Data, data, KISS.parseRawPacket(ByteBuffer.wrap(frame)));
        // The int value 50 is carried as one data byte, which is why the parse check expects {50}.
        final byte[] txdelay = KISS.createKISSCommand(1, KISS.Commands.TXDelay, 50).frameRawPacket();
        assertKISS(1, KISS.Commands.TXDelay, new byte[] {50}, KISS.parseRawPacket(ByteBuffer.wrap(txdelay)));
        // the KISS command numbers: 2 persistence, 3 slot time
        assertArrayEquals(new byte[] {(byte)0xC0, 0x02, 63, (byte)0xC0}, KISS.createKISSCommand(0, KISS.Commands.Persistance, 63).frameRawPacket());
        assertArrayEquals(new byte[] {(byte)0xC0, 0x03, 10, (byte)0xC0}, KISS.createKISSCommand(0, KISS.Commands.SlotTime, 10).frameRawPacket());
        // a command with no data bytes is framed as its command byte alone
        final KISS bare = KISS.createKISSCommand(2, KISS.Commands.SetHardware);
        // 0x26 has the port 2 in its high nibble and the SetHardware command 6 in its low nibble.
        assertArrayEquals(new byte[] {(byte)0xC0, 0x26, (byte)0xC0}, bare.frameRawPacket());
        // createRawKISS gives the same bytes without the FEND at each end.
        assertArrayEquals(new byte[] {0x26}, bare.createRawKISS());
        // A frame with no payload parses to an empty data array, not null.
        assertKISS(2, KISS.Commands.SetHardware, new byte[0], KISS.parseRawPacket(ByteBuffer.wrap(bare.frameRawPacket())));

        final byte[] plain = KISS.createKISSCommand(0, KISS.Commands.Data, (byte)'x', (byte)'y').frameRawPacket();
        final ByteBuffer stream = ByteBuffer.allocate(frame.length + txdelay.length + plain.length);
        stream.put(frame).put(txdelay).put(plain);
        final InputStream in = new ByteArrayInputStream(stream.array());
        // The first call returns the data frame. The second yields null, and after the skip to the
        // next FEND the third call lands on the last frame, so the TXDelay frame is never handed
        // back.
        assertKISS(12, KISS.Commands.Data, data, KISS.receivePacket(in));
        assertNull(KISS.receivePacket(in));
        KISS.ClearBytestoNextFEND(in);
        assertKISS(0, KISS.Commands.Data, new byte[] {'x', 'y'}, KISS.receivePacket(in));
    }
}
