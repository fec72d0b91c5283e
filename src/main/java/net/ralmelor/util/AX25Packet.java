package net.ralmelor.util;

import java.util.Arrays;
import java.util.List;

/**
 * An AX.25 UI frame as a KISS data frame carries it (no flags, no FCS).
 */
public final class AX25Packet {
	/** One AX.25 address: callsign (upper case, padding spaces removed), SSID 0..15, H bit. */
	public static final class AddressField {
		public final String callsign;
		public final int ssid;
		public final boolean hbit;

		public AddressField(final String callsign, final int ssid, final boolean hbit) {
			this.callsign = callsign;
			this.ssid = ssid;
			this.hbit = hbit;
		}

		/**
		 * Decodes the 7 address bytes at pos: six callsign bytes shifted left one bit, then the
		 * SSID byte (H bit 0x80, SSID in bits 1 to 4).
		 */
		private static AddressField parse(final byte[] frame, final int pos) {
			final char[] call = new char[6];
			int len = 0;
			for (int i = 0; i < 6; i++) {
				call[i] = (char) ((frame[pos + i] & 0xFF) >> 1);
				if (' ' != call[i]) {
					len = i + 1;
				}
			}
			final int ssidbyte = frame[pos + 6] & 0xFF;
			return new AddressField(new String(call, 0, len), (ssidbyte >> 1) & 0x0F, (ssidbyte & 0x80) != 0);
		}

		/**
		 * @return "CALL" when the SSID is 0, else "CALL-SSID"
		 */
		@Override
		public String toString() {
			return (0 == ssid) ? callsign : callsign + '-' + ssid;
		}
	}

	public final AddressField destination;
	public final AddressField source;
	/** In frame order, unmodifiable. */
	public final List<AddressField> digipeaters;
	public final int control;
	public final int pid;
	public final byte[] information;

	private AX25Packet(final AddressField destination, final AddressField source, final List<AddressField> digipeaters,
			final int control, final int pid, final byte[] information) {
		this.destination = destination;
		this.source = source;
		this.digipeaters = digipeaters;
		this.control = control;
		this.pid = pid;
		this.information = information;
	}

	/**
	 * Parses a UI frame as a KISS data frame carries it (no flags, no FCS): 7-byte shifted
	 * addresses (destination, source, 0..8 digipeaters; the low bit of the last address byte ends
	 * the list), control 0x03, PID, information.
	 *
	 * @param frame The bytes holding the frame
	 * @param offset Where the frame starts
	 * @param length The frame length
	 * @return The packet, null when the frame is malformed or not UI
	 */
	public static AX25Packet parse(final byte[] frame, final int offset, final int length) {
		final int end = offset + length;
		final AddressField[] addrs = new AddressField[10];
		int n = 0;
		int pos = offset;
		while (true) {
			if (n == addrs.length || pos + 7 > end) {
				return null;
			}
			addrs[n++] = AddressField.parse(frame, pos);
			pos += 7;
			if ((frame[pos - 1] & 0x01) != 0) {
				break;
			}
		}
		if (n < 2 || pos + 2 > end) {
			return null;
		}
		final int control = frame[pos] & 0xFF;
		if (0x03 != control) {
			return null;
		}
		return new AX25Packet(addrs[0], addrs[1], List.of(Arrays.copyOfRange(addrs, 2, n)),
				control, frame[pos + 1] & 0xFF, Arrays.copyOfRange(frame, pos + 2, end));
	}
}
