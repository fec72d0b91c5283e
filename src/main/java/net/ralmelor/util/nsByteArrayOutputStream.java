package net.ralmelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream without synchronization, for buffers used by one thread at a time.
 */
public final class nsByteArrayOutputStream extends OutputStream {
	private byte[] buf;
	private int count = 0;

	/**
	 * @param size The starting capacity; the buffer grows as needed
	 */
	public nsByteArrayOutputStream(final int size) {
		buf = new byte[size];
	}

	private void ensureCapacity(final int mincap) {
		if (mincap > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(mincap, buf.length << 1));
		}
	}

	@Override
	public void write(final int b) {
		ensureCapacity(count + 1);
		buf[count++] = (byte) b;
	}

	@Override
	public void write(final byte[] b) {
		write(b, 0, b.length);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) {
		ensureCapacity(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Empties the stream; the buffer is kept.
	 */
	public void reset() {
		count = 0;
	}

	public int size() {
		return count;
	}

	public void writeTo(final OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	/**
	 * @return A view (no copy) of the bytes written, valid until the next write or reset
	 */
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(buf, 0, count);
	}

	/**
	 * Has no effect.
	 */
	@Override
	public void close() {
	}
}
