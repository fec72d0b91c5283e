package net.ralmelor.serintf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import net.ralmelor.util.nsByteArrayOutputStream;

public final class KISS
{
	public enum SpecialBytes
	{
		FEND(0xC0),
		FESC(0xDB),
		TFEND(0xDC),
		TFESC(0xDD);

		public final int value;

		private SpecialBytes(int value)
		{
			this.value = value;
		}
		public static SpecialBytes isSpecial(byte testbyte)
		{
			switch(testbyte)
			{
				// Bytes are signed, so the cases are 0xC0, 0xDB, 0xDC and 0xDD seen as negative
				// values.
				case -64:
					return FEND;
				case -37:
					return FESC;
				case -36:
					return TFEND;
				case -35:
					return TFESC;
				default:
					return null;
			}
		}
	}
	public enum Commands
	{
		Data, TXDelay, Persistance, SlotTime, TXTail, FullDuplex, SetHardware;

		public byte[] createKISS(int port, byte... data)
		{
			// An empty payload yields a bare command byte.
			if(data.length == 0)
				return new byte[] {(byte) ((port << 4) | ordinal())};
			byte[] kisspack = new byte[data.length + 1];
			// High nibble is the port, low nibble the command ordinal: port 1 with TXDelay gives
			// 0x11.
			kisspack[0] = (byte) ((port << 4) | ordinal());
			System.arraycopy(data, 0, kisspack, 1, data.length);
			return kisspack;
		}
	}
	public final int port;
	public final Commands cmd;
	public final byte[] data;

	/**
	 * Inclusive range TXDelay through FullDuplex: the commands that take one parameter byte. Data
	 * and SetHardware are excluded.
	 */
	private static final EnumSet<Commands> intcmds = EnumSet.<Commands>range(Commands.TXDelay, Commands.FullDuplex);

	public static KISS createKISSCommand(int port, Commands cmd, int parameter)
	{
		if(!intcmds.contains(cmd))
			throw new IllegalArgumentException("Invalid KISS command");
		// Only the low 8 bits of the parameter are sent.
		return new KISS(port, cmd, (byte)parameter);
	}

	public static KISS createKISSCommand(int port, Commands cmd, byte... data)
	{
		return new KISS(port, cmd, data);
	}

	public byte[] frameRawPacket()
	{
		byte[] packet = cmd.createKISS(port, data);
		// Worst case every byte is escaped to two, plus the opening and closing FEND: a 3-byte
		// packet needs 8 bytes.
		ByteBuffer outdata = ByteBuffer.allocate(packet.length * 2 + 2);
		outdata.put((byte)SpecialBytes.FEND.value);
		for(byte outbyte: packet)
		{
			SpecialBytes sb = SpecialBytes.isSpecial(outbyte);
			if(sb == null)
			{
				outdata.put(outbyte);
				continue;
			}
			switch(sb)
			{
				case FEND:
					outdata.put((byte)SpecialBytes.FESC.value);
					outdata.put((byte)SpecialBytes.TFEND.value);
					break;
				case FESC:
					outdata.put((byte)SpecialBytes.FESC.value);
					outdata.put((byte)SpecialBytes.TFESC.value);
					break;
				default:
					outdata.put(outbyte);
					break;
			}
		}
		outdata.put((byte)SpecialBytes.FEND.value);
		outdata.flip();
		byte[] outbytes = new byte[outdata.remaining()];
		outdata.get(outbytes);
		return outbytes;
	}

	public byte[] createRawKISS()
	{
		byte[] packet = cmd.createKISS(port, data);
		ByteBuffer outdata = ByteBuffer.allocate(packet.length * 2);
		for(byte outbyte: packet)
		{
			SpecialBytes sb = SpecialBytes.isSpecial(outbyte);
			if(sb == null)
			{
				outdata.put(outbyte);
				continue;
			}
			switch(sb)
			{
				case FEND:
					outdata.put((byte)SpecialBytes.FESC.value);
					outdata.put((byte)SpecialBytes.TFEND.value);
					break;
				case FESC:
					outdata.put((byte)SpecialBytes.FESC.value);
					outdata.put((byte)SpecialBytes.TFESC.value);
					break;
				default:
					outdata.put(outbyte);
					break;
			}
		}
		outdata.flip();
		// Equal length means no byte needed escaping.
		if(outdata.remaining() == packet.length)
		{
			return packet.clone();	// no special bytes - return a copy of the unescaped packet
		}
		byte[] outbytes = new byte[outdata.remaining()];
		outdata.get(outbytes);
		return outbytes;
	}

	private KISS(int port, Commands cmd, byte... data)
	{
		this.port = port;
		this.cmd = cmd;
		this.data = data;
	}

	public static KISS parsePacket(ByteBuffer packet)
	{
		// Needs a command byte plus at least one data byte.
		if((packet == null) || (packet.remaining() < 2))
			return null;
		int cmdbyte = 0xFF & packet.get();
		// 0x10 gives port 1 and Data. Low nibbles 7 to 15 name no command and are rejected.
		int port = 0x0F & (cmdbyte >>> 4);
		cmdbyte &= 0x0F;
		if(cmdbyte >= Commands.values().length)
			return null;
		byte[] data = new byte[packet.remaining()];
		packet.get(data);
		return new KISS(port, Commands.values()[cmdbyte], data);
	}

	public static KISS parseRawPacket(ByteBuffer rawPacket)
	{
		// First byte must be port number/command type
		if((rawPacket == null) || (rawPacket.remaining() < 2))
			return null;
		int cmdbyte = 0xFF & rawPacket.get();
		// skip over any packet separators
		while((cmdbyte == SpecialBytes.FEND.value) && rawPacket.hasRemaining())
			cmdbyte = 0xFF & rawPacket.get();
		if(!rawPacket.hasRemaining())
			return null;	// runt packet
		// packet can start with one ESC character (and be a data packet)
		// any other ESC should be treated as an error...
		if(SpecialBytes.isSpecial((byte)cmdbyte) == SpecialBytes.FESC)
		{
			SpecialBytes sb = SpecialBytes.isSpecial(rawPacket.get());
			if(sb == null)
				return null; //unknown - therefore invalid escape
			switch(sb)
			{	// escape OK. Process it.
				case TFEND:
					cmdbyte = SpecialBytes.FEND.value;
					break;
				case TFESC:
					cmdbyte = SpecialBytes.FESC.value;
					break;
				default:
					return null;	// invalid escape
			}
		}
		if(!rawPacket.hasRemaining())
			return null;	// runt packet
		int port = (cmdbyte & 0xF0) >>> 4;
		cmdbyte &= 0xF;
		if(cmdbyte >= Commands.values().length)
			return null;	// invalid command
		// Unescaping never grows the data, so the remaining length is enough.
		ByteBuffer outdata = ByteBuffer.allocate(rawPacket.remaining());
		int nextbyte = 0xFF & rawPacket.get();
		// Now the next byte must be the first data byte of the packet.
		// We have to have at least one more. It could be a specially
		// encoded byte or the end of the packet.
		while(nextbyte != SpecialBytes.FEND.value)
		{
			if(SpecialBytes.isSpecial((byte)nextbyte) == SpecialBytes.FESC)
			{	// found an escape. This could be an error
				if(!rawPacket.hasRemaining())
				{	// end of packet
					return null;
				}
				SpecialBytes sb = SpecialBytes.isSpecial(rawPacket.get());
				if(sb == null)
					return null;	// invalid escape
				switch(sb)
				{
					case TFEND:
						nextbyte = SpecialBytes.FEND.value;
						break;
					case TFESC:
						nextbyte = SpecialBytes.FESC.value;
						break;
					default:
						return null; // invalid escape
				}
			}
			// put the (unescaped) byte in the packet
			outdata.put((byte)nextbyte);
			if(!rawPacket.hasRemaining())
			{	// missing terminating FEND - we'll put up with it
				break;
			}
			// set up for next pass through the loop
			nextbyte = 0xFF & rawPacket.get();
		}
		// Should be at a terminating FEND or multiple FENDs or end
		// of buffer. As this is a received packet, let's not worry.
		// Prepare the data array and return the packet...
		outdata.flip();
		byte[] outbytes = new byte[outdata.remaining()];
		outdata.get(outbytes);
		return new KISS(port, Commands.values()[cmdbyte], outbytes);
	}

	/**
	 * Consumes up to and including the next FEND. End of stream first raises EOFException.
	 */
	public static void ClearBytestoNextFEND(InputStream is) throws IOException
	{
		int inbyte = is.read();
		while(inbyte != (SpecialBytes.FEND.value))
		{
			if(inbyte < 0)
			{
				throw new EOFException("Error reading serial port");
			}
			inbyte = is.read();
		}
	}

	public static KISS receivePacket(InputStream is) throws IOException
	{
		int inchar = is.read();
		// Skips frame separators before the command byte.
		while(inchar == SpecialBytes.FEND.value)
		{
			inchar = is.read();
		}
		if(inchar == -1)
			throw new EOFException("EOF received");
		int cmdbyte = inchar;
		if(inchar == SpecialBytes.FESC.value)	// this shouldn't happen
		{
			inchar = is.read();
			// A -1 from end of stream casts to 0xFF, which is not special, so null is returned.
			SpecialBytes sb = SpecialBytes.isSpecial((byte)inchar);
			if(sb == null)
				return null;
			switch(sb)
			{
				case TFEND:
					cmdbyte = SpecialBytes.FEND.value;
					break;
				case TFESC:
					cmdbyte = SpecialBytes.FESC.value;
					break;
				default:
					return null;
			}
		}
		// Non-data frames return null without reading the rest of the frame from the stream.
		if((cmdbyte & 0xF) != 0)	// not data, ignore it...
			return null;
		nsByteArrayOutputStream baos = new nsByteArrayOutputStream(256);
		inchar = is.read();
		while(inchar != SpecialBytes.FEND.value)
		{
			if(inchar == -1)	// EOF reached
			{
				throw new EOFException("EOF received");
			}
			if(inchar == SpecialBytes.FESC.value)
			{
				inchar = is.read();
				SpecialBytes sb = SpecialBytes.isSpecial((byte)inchar);
				if(sb == null)
					return null;
				switch(sb)
				{
					case TFEND:
						baos.write((byte)SpecialBytes.FEND.value);
						break;
					case TFESC:
						baos.write((byte)SpecialBytes.FESC.value);
						break;
					default:
						return null;
				}
			}
			else
			{
				baos.write(inchar);
			}
			inchar = is.read();
		}
		return new KISS((cmdbyte >>> 4) & 0xF, Commands.Data, baos.toByteArray());
	}
}
