package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * This is the subclass of LoginAuthority that has the traditional APRS-IS authentication operations
 * in it.
 * <p>
 * The server config option {@code LoginTimeout} will set the number of seconds that the login
 * request must be sent in (default 30).
 *
 */
public final class APRSISLogin extends LoginAuthority {
	/**
	 * The login timeout is held in milliseconds, so getTimeoutInt returns milliseconds, not
	 * seconds.
	 */
	private static final Logger classlogger = Logger.getLogger(APRSISLogin.class.getName());

	/**
	 * Groups: 1 callsign-SSID, 2 passcode, 3 software name, 4 software version, 5 the rest of the
	 * line. Each later part is optional only together with everything after it.
	 */
	private static final Pattern loginregex = Pattern.compile(
		"^[\\x00-\\x20]*user\\s+(\\p{Alnum}{1,9}+(?>-\\p{Alnum}{1,2})?+)"
			+ "(?>\\s+pass\\s+([-]?+[0-9]{1,5}+)"
			+ "(?>\\s+vers\\s+(\\S+)"
			+ "(?>\\s+(\\S+)"
			+ "(?>\\s+(.+)?+)?+"
			+ ")?+"
			+ ")?+"
			+ ")?+$", Pattern.CASE_INSENSITIVE);
	private static final Pattern base64login = Pattern.compile(
		"^[\\x00-\\x20]*(dXNlci[+/=0-9A-Za-z]+)$");

	/**returns timeout (in ms) that logins must have to be sent in*/
	public static final int getTimeoutInt() {
		return (int)timeout;
	}
	
	private static long timeout;
	
	/**
	 * Set login timeout in seconds for the provider
	 * @param props A Map of properties for configuring the provider
	 */
	@Override
	protected void Init(final ciPropMap props) {
		// The LoginTimeout property is in seconds and the default is 30, so 30 becomes 30000 ms.
		timeout = TimeUnit.SECONDS.toMillis(props.getProperty("LoginTimeout", 30L));
	}

	/**
	 * Create an APRS-IS login for filter lines
	 * @param login
	 * @param software Software name
	 * @param version Software version
	 * @param extrainfo Holder object for processor to store parsed filter lines
	 * @param canSendPackets Set send permission
	 * @param isRemote This is for a remote connection
	 * @return The constructed APRS-IS LoginInfo object
	 */
	@Override
	public APRSISLoginInfo createLogin(final CallsignSSID login, final String software,
		final String version, final Object extrainfo, final boolean canSendPackets,
		final boolean isRemote) {
		return (new APRSISLoginInfo(login, software, version, extrainfo, canSendPackets, isRemote));
	}
	
	/**
	 * Calculate an APRS-IS passcode
	 * @param logincall
	 * @return The passcode calculated
	 */
	public static int calcPasscode(final CallsignSSID logincall) {
		// Only the callsign is hashed, not the SSID, so every SSID of one callsign gets the same
		// passcode.
		int hash=0x73e2;
		final char[] hashuser=logincall.callsign.toUpperCase(Locale.US).toCharArray();
		for (int i=0; i<hashuser.length; i++) {
			// Characters are taken in pairs: the first goes into the high byte and the second into
			// the low byte. An odd-length callsign leaves its last character in the high byte
			// only.
			hash^=hashuser[i++]<<8;
			if (i<hashuser.length) hash^=hashuser[i];
		}
		// The result is masked to 15 bits, so it is always between 0 and 32767.
		return (hash&0x7fff);
	}

	/** Reads a login line from a connection and parses it.
	 * @param is InputStream from the connection
	 * @return LoginInfo created from the login line read
	 */
	public APRSISLoginInfo parseLogin(final LineInputStream is, final AtomicCounters bytecount)
		throws IOException {
		byte[] loginline;
		// The deadline is checked only after a line arrives. A connection that sends nothing stays
		// blocked in readLine.
		final long endtime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		final Matcher tm = MiscTools.getMatcher(loginregex, "");
		final Matcher b64 = base64login.matcher("");
		while (true)
		{
			Thread.yield();
			loginline = is.readLine(true);
			if (loginline == null)
				throw (new EOFException());
			bytecount.add(is.getBytesReadLine(), 1);
			// A line that arrives after the deadline is not parsed, and the login fails with null.
			if (System.nanoTime()-endtime>0)
				return (null);
			if (loginline.length == 0)
				continue;
			String tstr = MiscTools.getASCII(loginline);
			b64.reset(tstr);
			if (b64.matches()) {
				// A Base64 line is decoded first and then goes through the same login regex as
				// plain text. A line that does not decode is skipped like any other non-login line.
				try {
					tstr = MiscTools.getASCII(Base64.getDecoder().decode(b64.group(1)));
				} catch (final IllegalArgumentException ex) {
					continue;
				}
			}
			classlogger.fine(tstr);
			tm.reset(tstr);
			if (tm.matches())
				break;
		}
		final String logincallssid=tm.group(1);
		final String passcode=tm.group(2);
		final String swname=tm.group(3);
		final String swvers=tm.group(4);
		final String adjunctcmd=tm.group(5);

		final CallsignSSID login=CallsignSSID.parse(logincallssid);
		if (!login.isValidCallSSID)
			return (null);
		
		// With no pass field the login is accepted, but it may not send packets.
		if (passcode == null) {
			return(new APRSISLoginInfo(
				login, null, null, null, false, true));
		}
		boolean isvalid=false;
		try {
			// parseUnsignedInt rejects a leading minus sign, so "-1" or any negative passcode is
			// simply treated as invalid.
			isvalid=calcPasscode(login)==Integer.parseUnsignedInt(passcode);
		} catch (final NumberFormatException ex) {}
		// With ValidateCallsigns set, a correct passcode is still refused for a callsign that is
		// not a ham call.
		if (isvalid && ValidateCallsigns && !login.isHamCall())
			isvalid = false;
		
		return (new APRSISLoginInfo(
			login, swname, swvers, ((adjunctcmd==null)||adjunctcmd.trim().isEmpty())?null:adjunctcmd,
			isvalid, true));
	}

	/**
	 * Login information object for use by {@link APRSISLogin}
	 */
	public final class APRSISLoginInfo extends LoginInfo {
		protected APRSISLoginInfo(
			final CallsignSSID login, final String software,
			final String version, final Object extrainfo, final boolean canSendPackets,
			final boolean isRemote) {

			super(login, software, version, extrainfo, canSendPackets, isRemote);
		}

		public APRSISLoginInfo loginToRemoteServer(final LineInputStream is, final OutputStream os,
			final AtomicCounters inByteCount, final AtomicCounters outByteCount)
				throws IOException {
			
			return (loginToRemoteServer(is, os, inByteCount, outByteCount, false));
		}

		public APRSISLoginInfo loginToRemoteServer(final LineInputStream is,
			final OutputStream os, final AtomicCounters inByteCount,
			final AtomicCounters outByteCount, final boolean b64) throws IOException {
				
			byte[] inputline;
			byte[] outline;
			String tstr = null;
			final StringJoiner sj = genLogin();
			final long endtime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
			while (true) {
				inputline = is.readLine(true);
				if (inputline == null)
					throw (new EOFException());
				// One byte is added to each line's count here, unlike in parseLogin.
				inByteCount.add(is.getBytesReadLine() + 1, 1);
				if (inputline.length==0)
					continue;

				tstr = MiscTools.getASCII(inputline);
				classlogger.fine(tstr);
				// Only a "# " banner line starts the login exchange. Any other line just runs down
				// the deadline.
				if (tstr.startsWith("# ")) {
					APRSISLoginInfo linfo;
					final String[] st = whitespacepat.split(tstr);
					if (st.length < 3) {
						linfo = createLogin(
							CallsignSSID.emptyCall, "", "", null,
							canSendPackets, true);
					} else
						linfo = createLogin(
							CallsignSSID.emptyCall, st[1], st[2], extrainfo,
							canSendPackets, true);

					// Servers reporting software "aprsd" are sent no extrainfo and no Base64, and
					// they answer with a USERLIST message instead of a logresp.
					if (linfo.software.equalsIgnoreCase("aprsd")) {
						outline = MiscTools.getASCIIBytes(sj.toString() + "\r\n");
					} else {
						if (!extrainfoIsEmpty())
							sj.add(extrainfo.toString());
						if (b64)
							outline = MiscTools.getASCIIBytes(
								Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(sj.toString())) + "\r\n");
						else {
							outline = MiscTools.getASCIIBytes(sj.toString() + "\r\n");
						}
					}

					try {
						os.write(outline);
						os.flush();
						outByteCount.add(outline.length, 1);
					} catch (IOException ex) {
						return (null);
					}

					if (linfo.software.equalsIgnoreCase("aprsd")) {
						while (true)
						{
							inputline = is.readLine(true);
							if (inputline == null)
								throw (new EOFException());
							inByteCount.add(is.getBytesReadLine() + 1, 1);

							if (inputline.length==0)
								continue;

							tstr=MiscTools.getASCII(inputline);
							// "erified user" matches both "Verified" and "Unverified". Send
							// permission is then cleared when the text is "Unverified user".
							if ((tstr.indexOf("::USERLIST :") > 0) &&
								(tstr.indexOf("erified user " + ClientRcv.serverCall.callSSID) > 0)) {
							return (createLogin(
								CallsignSSID.parse(tstr.substring(0, tstr.indexOf('>'))),
								linfo.software, linfo.version, null, linfo.canSendPackets
								&& !tstr.contains("Unverified user"),
								isRemote));
							} else {
							if (System.nanoTime() - endtime > 0)
								return (null);
						}
							Thread.yield();
							}
					}
					
					// The logresp must name this login. Group 1 is the verification state, group 2
					// the upstream server call, group 3 the adjunct command and group 4 any trailing
					// text.
					final Pattern logresppat = Pattern.compile("^#\\s+logresp\\s+"
						+ login + "\\s+(unverified|verified),\\s+server\\s+"
						+ "([0-9A-Za-z-]{3,9})(?>\\s+UDP)?+(?>,\\s+adjunct\\s+\"(.+)\")?+"
						+ "(?>\\s+(.+))?+$");
					final Matcher matcher = MiscTools.getMatcher(logresppat, "");
					while (true) {
						inputline = is.readLine(true);
						if (inputline == null)
							throw (new EOFException());
						inByteCount.add(is.getBytesReadLine() + 1, 1);
						if (inputline.length==0)
							continue;
						matcher.reset(MiscTools.getASCII(inputline));
						if (matcher.matches()) {
							final String upstrcall = matcher.group(2);
							final String adjcmd = matcher.group(3);
							if (adjcmd == null)
								return (createLogin(
									CallsignSSID.parse(upstrcall), linfo.software, linfo.version, null, linfo.canSendPackets
										&& !matcher.group(1).equals("unverified"), isRemote));
							else
								return (createLogin(
									CallsignSSID.parse(upstrcall), linfo.software, linfo.version, adjcmd.trim(),
									linfo.canSendPackets && !matcher.group(1).equals("unverified"), isRemote));
						} else {
							if (System.nanoTime() - endtime > 0)
								return (null);
						}
						Thread.yield();
					}	//end	while (true)
				} else {	//end if (tstr.startsWith("# "))
					if (System.nanoTime() - endtime > 0)
						return (null);
				}
				Thread.yield();
			}
		}

		public byte[] generateLoginLine (final boolean b64) {
			final StringJoiner sj = genLogin();
			if (!extrainfoIsEmpty())
				sj.add(extrainfo.toString());
			if (b64)
				return (MiscTools.getASCIIBytes(
					Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(sj.toString())) + "\r\n"));
			else
				return (MiscTools.getASCIIBytes(sj.toString() + "\r\n"));
		}

		public byte[] generateLoginLine () {
			return (generateLoginLine (false));
		}
		
		private StringJoiner genLogin() {
			final StringJoiner sj = new StringJoiner(" ", "user ", "");
			sj.add(ClientRcv.serverCall.callSSID);
			sj.add("pass");
			// -1 is sent when this connection may not send packets, so the upstream server treats
			// it as unverified.
			if (canSendPackets)
				sj.add(Integer.toString(calcPasscode(login)));
			else
				sj.add("-1");
			sj.add("vers").add(ClientRcv.serverSoftwareName).add(ClientRcv.serverSoftwareVersion);
			return (sj);
		}
	}
	
	private static final Pattern whitespacepat = Pattern.compile("\\s");
}
