package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A buffered InputStream that reads lines ended by CR, LF or CR LF. The bytes it has buffered past
 * a line are served first by read(), so data that follows the lines (HTTP content, WebSocket
 * frames) is not lost.
 */
public final class LineInputStream extends InputStream {
	private final InputStream in;
	private final int maxLine;
	private final boolean throwTimeouts;
	private final byte[] buf = new byte[8192];
	private int pos = 0;
	private int count = 0;
	/** The bytes of the line being read; only the first maxLine are kept. */
	private final byte[] line;
	private int lineBytes = 0;
	private int bytesReadLine = 0;
	/** The last line ended in CR, so an LF right after it still belongs to that line end. */
	private boolean skipLF = false;

	/**
	 * Same as {@code LineInputStream(in, maxLine, false)}.
	 *
	 * @param in The stream to read
	 * @param maxLine The longest line returned
	 */
	public LineInputStream(final InputStream in, final int maxLine) {
		this(in, maxLine, false);
	}

	/**
	 * @param in The stream to read
	 * @param maxLine The longest line returned; longer lines come back as an empty array
	 * @param throwTimeouts True: a read timeout of the socket under the stream is thrown to the
	 * caller as the SocketTimeoutException (client sockets of the listening ports, which reset the
	 * connection or fail the login on it). False: a read timeout ends the reading as the end of
	 * the stream does (readLine returns what it has, read returns -1).
	 */
	public LineInputStream(final InputStream in, final int maxLine, final boolean throwTimeouts) {
		this.in = in;
		this.maxLine = maxLine;
		this.throwTimeouts = throwTimeouts;
		line = new byte[maxLine];
	}

	/**
	 * Refills the empty buffer, asking only for the bytes the stream has available (at least one),
	 * so a stream that blocks until a read is full does not stall.
	 *
	 * @return The bytes read, -1 at the end of the stream
	 */
	private int fill() throws IOException {
		pos = 0;
		count = 0;
		final int avail = in.available();
		final int r;
		try {
			r = in.read(buf, 0, avail > 0 ? Math.min(avail, buf.length) : 1);
		} catch (final SocketTimeoutException ste) {
			if (throwTimeouts) {
				throw ste;
			}
			return -1;
		}
		if (r > 0) {
			count = r;
		}
		return r;
	}

	/**
	 * Reads the next line. The line end is not part of it; an LF after a CR is taken with the next
	 * read or by {@link #drainNewLine()}.
	 *
	 * @param nullAtEnd At the end of the stream with nothing read: true returns null, false an
	 * empty array
	 * @return The line, an empty array for an empty line or for a line longer than maxLine (then
	 * {@link #getBytesReadLine()} is above 0)
	 * @throws IOException If reading the stream fails
	 */
	public byte[] readLine(final boolean nullAtEnd) throws IOException {
		while (true) {
			if (pos >= count && fill() < 0) {
				skipLF = false;
				if (0 == lineBytes) {
					bytesReadLine = 0;
					return nullAtEnd ? null : MiscTools.emptybyteArray;
				}
				return endLine();
			}
			final byte b = buf[pos++];
			if (skipLF) {
				skipLF = false;
				if ('\n' == b) {
					continue;
				}
			}
			if ('\r' == b || '\n' == b) {
				skipLF = ('\r' == b);
				return endLine();
			}
			if (lineBytes < maxLine) {
				line[lineBytes] = b;
			}
			++lineBytes;
		}
	}

	private byte[] endLine() {
		bytesReadLine = lineBytes;
		lineBytes = 0;
		if (bytesReadLine > maxLine) {
			return MiscTools.emptybyteArray;
		}
		return Arrays.copyOf(line, bytesReadLine);
	}

	/**
	 * @return The length of the last line read, without its line end (the full length of an
	 * over-long line)
	 */
	public int getBytesReadLine() {
		return bytesReadLine;
	}

	/**
	 * Takes now the LF that may follow the CR that ended the last line.
	 */
	public void drainNewLine() throws IOException {
		if (!skipLF) {
			return;
		}
		skipLF = false;
		if (pos >= count && fill() < 0) {
			return;
		}
		if ('\n' == buf[pos]) {
			++pos;
		}
	}

	/**
	 * Drops the buffered bytes and any partly read line, for a stream that is read again from the
	 * start (a reused datagram buffer).
	 */
	public void clear() {
		pos = 0;
		count = 0;
		lineBytes = 0;
		bytesReadLine = 0;
		skipLF = false;
	}

	@Override
	public int read() throws IOException {
		drainNewLine();
		if (pos >= count && fill() < 0) {
			return -1;
		}
		return buf[pos++] & 0xFF;
	}

	/**
	 * Serves the buffered bytes first, then what the stream has available without blocking again.
	 */
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (0 == len) {
			return 0;
		}
		drainNewLine();
		int n = 0;
		while (n < len) {
			if (pos >= count) {
				if (n > 0 && in.available() <= 0) {
					break;
				}
				if (fill() < 0) {
					return n > 0 ? n : -1;
				}
			}
			final int k = Math.min(count - pos, len - n);
			System.arraycopy(buf, pos, b, off + n, k);
			pos += k;
			n += k;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
