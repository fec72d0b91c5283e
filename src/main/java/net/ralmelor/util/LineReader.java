package net.ralmelor.util;

import java.io.IOException;

/**
 * Reads the lines of a {@link LineInputStream} as US-ASCII text.
 */
public final class LineReader {
	private final LineInputStream is;

	public LineReader(final LineInputStream is) {
		this.is = is;
	}

	/**
	 * @return The next line without its line end, "" for an empty or over-long line (see
	 * {@link #getReadLineLength()}), null at the end of the stream
	 * @throws IOException If reading the stream fails
	 */
	public String readLine() throws IOException {
		final byte[] line = is.readLine(true);
		return (null == line) ? null : MiscTools.getASCII(line);
	}

	/**
	 * @return The length of the last line read without its line end, above 0 for an over-long line
	 */
	public int getReadLineLength() {
		return is.getBytesReadLine();
	}
}
