package net.ralmelor.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream reading the bytes of a ByteBuffer. The stream keeps its own position and limit,
 * so the buffer can be filled again (a received datagram) and read anew with
 * {@link #resetPointers(int)}.
 */
public final class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	/**
	 * @param buffer Read from its position up to its limit; the content is shared, not copied
	 */
	public ByteBufferInputStream(final ByteBuffer buffer) {
		this.buffer = buffer.duplicate();
	}

	public ByteBufferInputStream(final byte[] data) {
		this(ByteBuffer.wrap(data));
	}

	public ByteBufferInputStream(final byte[] data, final int offset, final int length) {
		this(ByteBuffer.wrap(data, offset, length).slice());
	}

	/**
	 * Reads the buffer again from 0 up to length.
	 *
	 * @param length The number of bytes to read
	 */
	public void resetPointers(final int length) {
		buffer.limit(length).position(0);
	}

	@Override
	public int read() {
		return buffer.hasRemaining() ? (buffer.get() & 0xFF) : -1;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) {
		if (0 == len) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		final int n = Math.min(len, buffer.remaining());
		buffer.get(b, off, n);
		return n;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
