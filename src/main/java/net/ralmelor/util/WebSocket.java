package net.ralmelor.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Client or Server WebSocket connection.
 * Only supports unfragmented messages of up to 512 bytes.
 * The CLOSE code and reason are not interpreted.
 */
class WebSocket extends Socket {
	/**
	 * Warnings here cover a missing SHA-1 digest.
	 */
	private final static Logger classlogger=Logger.getLogger(WebSocket.class.getName());

	private final static SecureRandom keygen;
	/**
	 * Shared scratch buffer for every handshake key, so it is only touched while holding its own
	 * lock.
	 */
	private final static byte[] keybytes=new byte[16];
	private final static Base64.Encoder keyencoder;
	private final static Base64.Encoder accencoder;
	static {
		keygen=new SecureRandom();
		keyencoder=Base64.getEncoder();
		accencoder=Base64.getEncoder();
	}

	static String getEncodedKey() {
		// Filling and encoding happen under one lock so two threads cannot interleave and encode
		// each other's random bytes.
		synchronized (keybytes) {
			keygen.nextBytes(keybytes);
			return keyencoder.encodeToString(keybytes);
		}
	}

	static String getEncodedAcceptKey(String base64key) {
		try {
			synchronized (accencoder) {
				// Base64 of the SHA-1 of the client key joined to the fixed protocol GUID; client
				// and server must produce the identical string for the handshake to match.
				return accencoder.encodeToString(MessageDigest.getInstance("SHA-1").digest(MiscTools.getUTF8Bytes(base64key+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11")));
			}
		} catch (NoSuchAlgorithmException e) {
			classlogger.log(Level.WARNING, "SHA-1 Not Found", e);
			// Callers get null instead of an accept value.
			return null;
		}
	}

	/**
	 * WebSocket end point versions
	 */
	static final String version="13";

	/**
	 * WebSocket comand types
	 */
	public enum opcode {
		/**
		 * The ordinal is the wire opcode, so constants must stay in numeric order; all 16 exist so
		 * any 4-bit value maps to one.
		 */
		CONTINUATION,		// 0
		TEXT,				// 1
		BINARY,				// 2
		R3,					// 3
		R4,					// 4
		R5,					// 5
		R6,					// 6
		R7,					// 7
		CLOSE,				// 8
		PING,				// 9
		PONG,				// 10
		RB,					// 11
		RC,					// 12
		RD,					// 13
		RE,					// 14
		RF;					// 15

		/**
		 * finFlag
		 * @return The Opcode byte with the FIN bit set
		 */
		public byte finFlag() {
			// Sets FIN because every frame sent is a complete, unfragmented message; e.g. PING
			// gives 0x89.
			return (byte)(0x80|(ordinal()&0xFF));
		}

		/**
		 * Parse a byte read from the socket to a WebSocket opcode and FIN flag.
		 * @param flag The byte to parse.
		 * @return the opcode.
		 */
		public static opcode parse(byte flag) {
			// Only the low 4 bits select the opcode; FIN and RSV bits are discarded, e.g. 0x81
			// gives TEXT.
			return values()[0xF&flag];
		}
	}

	/**
	 * WebSocket close comand reason codes
	 */
	public enum closecode {
		NORMAL(1000,""),
		GOING_AWAY(1001,"Bye"),
		PROTOCOL_ERROR(1002,"Subprotocol not supported."),
		REFUSE(1003,"Data type invalid.");

		public final short code;
		public final String reason;
		public final ByteBuffer data;

		closecode(int code,String reason) {
			this.code=(short)code;
			this.reason=reason;
			// Payload is the big-endian code then the ASCII reason; the reason must be ASCII so
			// its byte count equals its length. GOING_AWAY is 5 bytes: 0x03 0xE9 then "Bye".
			data=ByteBuffer.allocate(2+reason.length()).order(ByteOrder.BIG_ENDIAN).putShort((short)code);
			if (!reason.isEmpty()) data.put(MiscTools.getASCIIBytes(reason));
			// Leaves position at 0 so the whole payload is sent.
			data.rewind();
		}

		public static closecode find(short code) {
			// Returns null for any code not listed.
			for(closecode value : values()) if (value.code==code) return value;
			return null;
		}
	}

	private final boolean isClient;
	private final Socket tcpsocket;
	private final InputStream is;
	private final OutputStream os;

	protected final wsInputStream sis=new wsInputStream();
	private final wsOutputStream sos=new wsOutputStream();

	/**
	 * Create a Websocket socket on an already opened TCP socket
	 * @param isClient True if we this is a client, false if a server
	 * @param httpSocket The Socket
	 * @param lis The LineInputStream the WebSocket frames are read from
	 */
	protected WebSocket(boolean isClient,Socket httpSocket,LineInputStream lis) throws IOException {
		// No socket implementation is attached; the overrides below forward everything to
		// tcpsocket.
		super((SocketImpl)null);
		this.isClient=isClient;
		this.tcpsocket=httpSocket;
		// Frames are read through the same LineInputStream that parsed the handshake, so bytes it
		// already buffered past the header are not lost.
		this.is=lis;
		os=httpSocket.getOutputStream();
	}

	public final class wsOutputStream extends OutputStream {
		private wsOutputStream() {}

		/**
		 * XOR with the 4-byte key repeating, so payload byte 5 uses key[1]; a read-only view
		 * leaves orgdata's position untouched.
		 */
		private void Encode(ByteBuffer orgdata,ByteBuffer encdata,byte[] key) {
			int i=0;
			ByteBuffer torgdata=orgdata.asReadOnlyBuffer();
			while (torgdata.hasRemaining()) {
				encdata.put((byte)(torgdata.get()^key[i&3]));
				i++;
			}
		}

		/**
		 * Construct a WebSocket data frame
		 * <pre>
		 * 0 1 2 3 4 5 6 7 8 91011121314151617181920212223242526272829303132
		 * |F|R|R|R| opcode    |M| PayloadLength        |Extended PayloadLen|
		 * |I|S|S|S|   4       |A|        7             |       16          |
		 * |N|V|V|V|           |S|                      |                   |
		 * | |1|2|3|           |K|      Extended PayloadLength continued      |
		 * |  |               |Y|                                             |
		 * |Extended PayloadLength continued ...   | Masking Key if MASK set  |
		 * |                                            |    32 bits           |
		 * |Masking-key continued                       | Payload Data       ...
		 * |                                            |
		 * |Payload Data continued ...                                        
		 * |                                                                       
		 * </pre>
		 * @param oc The opcode of the frame.
		 * @param data The ByteBuffer to Encode.
		 * @return The WebSocket Encoded frame.
		 */
		private byte[] Encode(opcode oc,ByteBuffer data) {
			// Callers pass this straight to os.write, which then throws on null.
			if (data==null) return null;
			ByteBuffer xmtdata;
			// Client frames must carry the MASK bit and a key; server frames must not.
			int masked=isClient?0x80:0x00;
			if (data.remaining()<126) {
				// 7-bit length form: 2 header bytes, plus 4 key bytes for a client; a 10-byte
				// client payload gives a 16-byte frame.
				xmtdata=ByteBuffer.allocate(data.remaining()+(isClient?6:2));
				xmtdata.put(oc.finFlag());
				xmtdata.put((byte)(masked|(data.remaining()&0x7F)));
				if (isClient) {
					byte[] key=new byte[4];
					ThreadLocalRandom.current().nextBytes(key);
					xmtdata.put(key);
					if (data.hasRemaining()) Encode(data,xmtdata,key);
				} else {
					// A duplicate, so a shared close payload keeps its position for the next frame.
					if (data.hasRemaining()) xmtdata.put(data.duplicate());
				}
			} else if (data.remaining()<=65535) {
				xmtdata=ByteBuffer.allocate(data.remaining()+(isClient?8:4)).order(ByteOrder.BIG_ENDIAN);
				xmtdata.put(oc.finFlag());
				xmtdata.put((byte)(masked|0x7E));
				// The short cast keeps the low 16 bits, so 65535 still goes out as 0xFFFF.
				xmtdata.putShort((short)(data.remaining()&0xFFFF));
				if (isClient) {
					byte[] key=new byte[4];
					ThreadLocalRandom.current().nextBytes(key);
					xmtdata.put(key);
					Encode(data,xmtdata,key);
				} else {
					xmtdata.put(data);
				}
			} else {
				// Larger payloads use marker 127 and a 64-bit length: 10 header bytes, 14 for a
				// client.
				xmtdata=ByteBuffer.allocate(data.remaining()+(isClient?14:10)).order(ByteOrder.BIG_ENDIAN);
				xmtdata.put(oc.finFlag());
				xmtdata.put((byte)(masked|0x7F));
				xmtdata.putLong(data.remaining());
				if (isClient) {
					byte[] key=new byte[4];
					ThreadLocalRandom.current().nextBytes(key);
					xmtdata.put(key);
					Encode(data,xmtdata,key);
				} else {
					xmtdata.put(data);
				}
			}
			// The buffer was sized exactly, so after rewind remaining() is the full frame length.
			xmtdata.rewind();
			byte[] xmtbytes=new byte[xmtdata.remaining()];
			xmtdata.get(xmtbytes);
			return xmtbytes;
		}

		private void pong(ByteBuffer appdata) throws IOException {
			// Locks os so concurrent ping and pong frames are not interleaved on the wire.
			synchronized (os) {
				os.write(Encode(opcode.PONG,appdata));
				os.flush();
			}
		}

		public void ping(byte[] pingdata) throws IOException {
			synchronized (os) {
				os.write(Encode(opcode.PING,ByteBuffer.wrap(pingdata)));
				os.flush();
			}
		}

		/**
		 * Sends a CLOSE frame, then closes the TCP socket; errors from either step are ignored so
		 * the socket is still closed when the write fails.
		 */
		private void close(ByteBuffer reason) {
			try {
				os.write(Encode(opcode.CLOSE,reason));
				os.flush();
			} catch (Exception ex) {}
			try {
				WebSocket.this.close();
			} catch (Exception ex2) {}
		}

		@Override
		public void close() throws IOException {
			close(closecode.NORMAL.data);
		}

		@Override
		public void write(int b) throws IOException {
			throw new UnsupportedOperationException("Not supported.");
		}

		@Override
		public void write(byte[] b,int off,int len) throws IOException {
			// Trailing CR/LF are stripped because received messages get CRLF appended, making each
			// message one line; "abc\r\n" is sent as 3 bytes.
			if ((off+len)>b.length) throw new IndexOutOfBoundsException("offset + length exceeds array size");
			int tlen=len;
			while ((tlen>0)&&((b[off+tlen-1]==(byte)'\r')||(b[off+tlen-1]==(byte)'\n'))) tlen--;
			// Empty lines and lines over 512 bytes are dropped without error; 512 is the largest
			// frame the reading side accepts.
			if ((tlen==0)||(tlen>512)) return;
			os.write(Encode(opcode.BINARY,ByteBuffer.wrap(b,off,tlen)));
			os.flush();
		}
	}

	/**
	 * Zero capacity, so it never has remaining bytes and read() keeps decoding.
	 */
	private final static ByteBuffer emptyByteBuffer=ByteBuffer.allocate(0);

	protected final class wsInputStream extends InputStream {

		protected ByteBuffer messagein=emptyByteBuffer;

		private wsInputStream() {}

		@Override
		public synchronized int read() throws IOException {
			while (!messagein.hasRemaining()) Decode();
			return 0xFF&messagein.get();
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public int available() throws IOException {
			// Counts only the current decoded message, not undecoded bytes on the TCP stream.
			return messagein.remaining();
		}

		/**
		 * decode (read in received Websocket frame to next attribute)
		 * <pre>
		 * 0 1 2 3 4 5 6 7 8 91011121314151617181920212223242526272829303132
		 * |F|R|R|R| opcode    |M| PayloadLength        |Extended PayloadLen|
		 * |I|S|S|S|   4       |A|        7             |       16          |
		 * |N|V|V|V|           |S|                      |                   |
		 * | |1|2|3|           |K|      Extended PayloadLength continued      |
		 * |  |               |Y|                                             |
		 * |Extended PayloadLength continued ...   | Masking Key if MASK set  |
		 * |                                            |    32 bits           |
		 * |Masking-key continued                       | Payload Data       ...
		 * |                                            |
		 * |Payload Data continued ...                                        
		 * |                                                                       
		 * </pre>
		 */
		private void Decode() throws IOException {
			/*
			The FIN and RSV bits are ignored, as fragmentation and extensions are not supported.
			Only the opcode part of the flag byte is used.
			 */
			final int flag=is.read();
		/*
		A server never masks its frames and a client always masks its frames,
		so a frame with the wrong MASK bit is rejected with an exception
		 */
			final int bytecount=is.read();
			// A -1 here means the stream ended before a frame header.
			if (bytecount<0) throw new EOFException("Invalid byte count");
			boolean masked=(bytecount&0x80)==0x80;
			if (isClient&&masked) throw new UnsupportedEncodingException("Server packet masked");
			if (!isClient&&!masked) throw new UnsupportedEncodingException("Client packet not masked");
			// Low 7 bits: a length, or the markers 126/127 for extended lengths.
			int len=bytecount&0x7F;
			switch(len) {
				// 64-bit lengths exceed the 512-byte limit, so the peer is sent CLOSE 1003 and the
				// socket is closed.
				case 127:
					byte[] blen=new byte[8];
					is.read(blen);
					sos.close(closecode.REFUSE.data);
					throw new UnsupportedEncodingException("64 bit data length not allowed: "+ByteBuffer.wrap(blen).order(ByteOrder.BIG_ENDIAN).getLong());
				case 126:
				// Big-endian 16-bit length; values under 126 belong in the 7-bit form, and values
				// over 512 exceed the size limit. No break, so it falls into default.
				len=(is.read()<<8)|is.read();
				if ((len<126)||(len>512)) {
					sos.close(closecode.REFUSE.data);
					throw new UnsupportedEncodingException("16 bit data length invalid: "+len);
				}
				default: // default just handles every value less than 126 - the 7 bit length
			}
			// read in the xor key to use to decode the incoming message body data
			byte[] maskkey=null;
			// Only frames from a client are masked, so only the server reads a key.
			if (!isClient) {
				maskkey=new byte[4];
				// A short read raises EOFException.
				if (is.read(maskkey)!=4) throw new EOFException();
			}
			if (len==0) {
				messagein=emptyByteBuffer;
			} else {
				// Two spare bytes hold the CRLF added for TEXT and BINARY.
				messagein=ByteBuffer.allocate(len+2);
				for (int i=0;i<len;i++) {
					int tbyte=is.read();
					if (tbyte==-1) {
						// Drops the partial message so read() does not return truncated data.
						messagein=emptyByteBuffer;
						throw new EOFException("EOF reading websocket message read "+i+" expected "+len);
					}
					if (isClient) {
						messagein.put((byte)tbyte);
					} else {
						// Unmask with the key repeating every 4 bytes, as on the sending side.
						messagein.put((byte)(tbyte^maskkey[i&3]));
					}
				}
			}
			
			switch(opcode.parse((byte)flag)) {
				case CLOSE:
					// Echoes the received close payload back, closes the socket and throws so the
					// reader stops; flip limits the buffer to the bytes received.
					sos.close(messagein.flip());
					messagein=emptyByteBuffer;
					throw new EOFException("Websocket Closed");
				case PING:
					// Answers with a PONG carrying the same payload.
					sos.pong(messagein.flip());
					messagein=emptyByteBuffer;
					break;
				case PONG:
					messagein=emptyByteBuffer;
					break;
				case TEXT:
				case BINARY:
					// True only for a non-empty payload, since the two spare bytes are still free;
					// an empty message stays empty and read() skips it. "hi" becomes the 4 bytes
					// "hi\r\n".
					if (messagein.hasRemaining()) { // add \r\n so every message reads as a line
						messagein.put((byte)'\r');
						messagein.put((byte)'\n');
						messagein.rewind();
					}
					break;
				// CONTINUATION and reserved opcodes are rejected.
				default:
					messagein=emptyByteBuffer;
					throw new UnsupportedEncodingException("Invalid comand byte: "+flag);
			}
		}
	}

	//**********************************************************************
	// Subclassed Socket methods
	//**********************************************************************

	@Override
	public String toString() {
		return tcpsocket.toString();
	}

	@Override
	public int getSoLinger() throws SocketException {
		return tcpsocket.getSoLinger();
	}

	@Override
	public void setSoLinger(boolean on,int linger) throws SocketException {
		tcpsocket.setSoLinger(on,linger);
	}

	@Override
	public void shutdownOutput() throws IOException {
		tcpsocket.shutdownOutput();
	}

	//**********************************************************************
	// Delegated Socket methods
	//**********************************************************************

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		tcpsocket.setSoTimeout(timeout);
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		tcpsocket.setTcpNoDelay(on);
	}

	@Override
	public boolean isBound() {
		// Reports true regardless of tcpsocket's state.
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public OutputStream getOutputStream() {
		// Writes through this stream are framed; the raw TCP stream is not exposed.
		return sos;
	}

	@Override
	public InputStream getInputStream() {
		return sis;
	}

	@Override
	public int getLocalPort() {
		return tcpsocket.getLocalPort();
	}

	@Override
	public int getPort() {
		return tcpsocket.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return tcpsocket.getLocalAddress();
	}

	@Override
	public InetAddress getInetAddress() {
		return tcpsocket.getInetAddress();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return tcpsocket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return tcpsocket.getLocalSocketAddress();
	}

	/**
	 * Closes the underlying TCP socket.
	 * @throws IOException If the TCP socket fails to close.
	 */
	@Override
	synchronized public void close() throws IOException {
		// Sends no CLOSE frame; closing the output stream sends one first.
		tcpsocket.close();
	}

	//**********************************************************************
	// End of delegated Socket methods
	//**********************************************************************
}
