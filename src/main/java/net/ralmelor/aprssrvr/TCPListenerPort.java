/*
 * Accepts inbound client connections on one configured address and port, either as a line-based
 * APRS-IS TCP feed or as HTTP/HTTPS, where a GET may be upgraded to a WebSocket and a PUT/POST
 * carries a batch of packets. The accept loop drops blocked addresses, refuses extra TCP clients
 * with a "# Port Full" line when the port is at capacity, and hands each remaining socket to a
 * receiver task on the shared subthreads executor. A TCP receiver sends a banner, reads one login
 * line, optionally negotiates UDP delivery, then reads packets and passes them on. Its paired
 * transmitter task drains an output queue to the socket or to the shared UDP channel, and writes
 * timestamped keepalive lines when no TCP data has gone out for the configured interval.
 * Connection counters rise when a TCP receiver is built and fall once in its idempotent close; an
 * HTTP receiver hands its socket and byte counts to a TCP receiver when a WebSocket upgrade
 * succeeds.
 */
package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.HTTPHeader;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.PwdED;
import net.ralmelor.util.WebSocketServer;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

public final class TCPListenerPort extends PortListener {
	private static final Logger classlogger = Logger.getLogger(TCPListenerPort.class.getName());
	/**
	 * Built from two system properties; if either is unset, Java string concatenation inserts the
	 * text "null" in its place.
	 */
	private static final String srvrNameVersion = System.getProperty("ralmelor.packagename")+' '
			+System.getProperty("ralmelor.packageversion");
	/**
	 * Banner written by TCPClientRcv.run as the first bytes to every TCP and WebSocket client,
	 * before the login line is read.
	 */
	private static final byte[] initialComment = MiscTools.getUTF8Bytes("# "+srvrNameVersion+"\r\n");

	/**
	 * Start of every keepalive line; the transmitter appends the current instant, the server call,
	 * the listener port and the optional KeepAliveMessage, then CR LF.
	 */
	private static final String keepalivelineprefix = "# "+srvrNameVersion+' ';

	/**
	 * When true, accepted sockets go to HTTPClientRcv and the port-wide capacity check is deferred
	 * until a WebSocket upgrade succeeds.
	 */
	private final boolean HTTPClient;

	/**
	 * Comma-joined DNS subject alternative names, overwritten by each keystore certificate that
	 * lists any SANs, so the last such alias wins; stays empty for plain sockets and appears in
	 * detailed status only when non-empty.
	 */
	private String subjectAltNames = "";

	/**
	 * Single UDP channel shared by every client of this port; non-null only on a non-HTTP port
	 * with OfferUDP or UDPMandatory whose TCP socket bound and whose UDP bind also succeeded.
	 */
	private final UDPSocket UDPsock;
	private final boolean UDPMandatory;

	/**
	 * Matches login extra info such as "UDP 14580" or "UDP 14580 more text"; group 1 holds the 1
	 * to 5 digit port, and the possessive quantifiers and atomic group keep matching from
	 * backtracking.
	 */
	private static final Pattern udpregex = Pattern.compile("^UDP\\s+([0-9]{1,5}+)(?>\\s+(.+)?+)?+$");
	private final String description;
	private final ServerSocket srvrSock;
	/**
	 * Adjusts the port properties before the base constructor receives them: every listener is
	 * forced to be non-upstream, a History port becomes read-only, non-HTTP and not local-only,
	 * and an HTTP port loses server adjuncts and full feed and gets -1 for both hold times.
	 * History is checked first, so it overrides an HTTPClient setting.
	 */
	private static ciPropMap InitProps(ciPropMap portProps) {
		portProps.setProperty("Upstream", false);
		if (portProps.getProperty("History", false)) {
			// history connection
			portProps.setProperty("HTTPClient", false);
			portProps.setProperty("ReadOnly", true);
			portProps.setProperty("LocalOnly", false);
		} else if (portProps.getProperty("HTTPClient", false)) {
			portProps.setProperty("ServerAdjuncts", false);
			portProps.setProperty("FullFeed", false);
			portProps.setProperty("MessageHoldTime", -1L);
			portProps.setProperty("LastHeardTime", -1L);
		}
		return portProps;
	}
	/**
	 * Leaves every field null or false, so run returns at once because there is no server socket.
	 */
	public TCPListenerPort() {
		super();
		HTTPClient = false;
		UDPsock = null;
		UDPMandatory = false;
		description = null;
		srvrSock = null;
	}
	/**
	 * Builds the listening socket from the properties: TLS when HTTPClient is set and a PKCS12Cert
	 * file is named, a plain socket otherwise. Any failure leaves srvrSock null, which makes run
	 * return immediately and prevents UDP setup.
	 */
	private TCPListenerPort(ciPropMap portProps) {
		super(InitProps(portProps));
		UDPMandatory = portProps.getProperty("UDPMandatory", false);
		// UDPMandatory implies offering UDP even when OfferUDP is absent or false.
		boolean offerUDP = UDPMandatory || portProps.getProperty("OfferUDP", false);
		HTTPClient = portProps.getProperty("HTTPClient", false);
		final String pkfile = portProps.getProperty("PKCS12Cert", "");
		description = portProps.getProperty("Description");
		ServerSocket ss = null;
		// An HTTP port without a PKCS12Cert file falls through to a plain, unencrypted server
		// socket.
		if (HTTPClient && !pkfile.isEmpty()) {
			// create HTTPS socket
			try {
				final KeyStore ks = KeyStore.getInstance("PKCS12");
				// The keystore password comes from the certpwd property decoded by PwdED, with a
				// built-in default when the property is absent.
				final char[] pwd = PwdED.decPassword(portProps.getProperty("certpwd",
						"2I3duI89GGBWYOvg2bxyhw==")).toCharArray();
				try (final FileInputStream fis = new FileInputStream(MiscTools.getFile(pkfile))) {
					ks.load(fis, pwd);
				}
				// Each alias is logged and its validity window checked against the same instant:
				// severe if not yet valid or already expired, a warning when fewer than 30 whole
				// days remain, for example 12 days left logs "expires in 12 days."
				final Instant now = Instant.now();
				for (final String alias : Collections.list(ks.aliases())) {
					final X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
					if (null != cert) {
						classlogger.info(pkfile + " alias=" + alias);
						classlogger.info(alias + " Subject=" + cert.getSubjectX500Principal().getName());
						final Collection<List<?>> sanlist = cert.getSubjectAlternativeNames();
						if (null != sanlist) {
							// type 2 is a DNS name
							subjectAltNames = sanlist.stream()
									.filter(list -> list.get(0).equals(2))
									.map(list -> list.get(1).toString())
									.collect(Collectors.joining(","));
						}
						classlogger.info(alias + " SANs=" + subjectAltNames);
						Instant certdate = cert.getNotBefore().toInstant();
						if (now.isBefore(certdate)) {
							classlogger.severe(alias + " is not yet valid!");
						}
						certdate = cert.getNotAfter().toInstant();
						if (now.isAfter(certdate)) {
							classlogger.severe(alias + " has expired!");
						} else if (now.until(certdate, ChronoUnit.DAYS)<30L) {
							classlogger.warning(alias + " expires in "+now.until(certdate, ChronoUnit.DAYS) +" days.");
						}
					}
				}
				// The key manager is initialised with the same password as the keystore; the TLS
				// context uses a strong SecureRandom, and the server socket is bound to the
				// listener address with backlog 0, which ServerSocket treats as the default.
				final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pwd);
				final SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, SecureRandom.getInstanceStrong());
				final SSLServerSocket ssl = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(
						listenerPort.getPort(), 0, listenerPort.getAddress());
				// Enabled protocols and cipher suites are narrowed by HTTPHeader.HTTPSecure from
				// what this socket reports as supported.
				ssl.setSSLParameters(HTTPHeader.HTTPSecure.setProtocolsCiphers(ssl.getSSLParameters(),
						ssl.getSupportedCipherSuites(), ssl.getSupportedProtocols()));
				ss = ssl;
			} catch (final Exception e) {
				// The exception is only logged, leaving ss null so this listener accepts nothing.
				classlogger.log(Level.WARNING, "Error creating secure socket", e);
			}
		} else {
			try {
				// Creating the socket unbound and then binding separately lets a bind failure be
				// logged with the listener address.
				ss = new ServerSocket();
				ss.bind(listenerPort);
			} catch (final IOException e) {
				classlogger.log(Level.WARNING, listenerPort.toString(), e);
				ss = null;
			}
		}
		srvrSock = ss;
		// UDP setup is attempted only when the TCP socket exists and the port is not HTTP; the UDP
		// channel binds to the same address and port as TCP.
		if (null != ss) {
			if (offerUDP && !HTTPClient) {
				UDPSocket tudp = null;
				try {
					tudp = new UDPSocket();
				} catch (final IOException ignored) {}
				UDPsock = tudp;
				if (null != UDPsock) {
					// The UDP receive loop runs for the life of the process on the shared
					// executor.
					subthreads.execute(UDPsock);
				}
			} else {
				UDPsock = null;
			}
		} else {
			UDPsock = null;
		}
		// Sets a static flag on UpstreamDialer, so one LocalOnly port changes it for every
		// listener.
		if (portProps.getProperty("LocalOnly", false)) {
			UpstreamDialer.isSubnet = true;
		}
	}
	/**
	 * Extends the base status with the bound interface and port and any SANs when detailed, adds
	 * the description whenever one is configured, and stamps the live TCP client count on the
	 * connections element the base status already contains.
	 */
	public XMLElement getStatus(boolean detailed) {
		final XMLElement retxml = super.getStatus(detailed);
		if (detailed) {
			XMLElement tel = XMLElement.createElement("networkinterface",
					listenerPort.getAddress().getHostAddress());
			tel.setAttribute("port", listenerPort.getPort());
			if (!subjectAltNames.isEmpty()) {
				tel.setAttribute("sans", subjectAltNames);
			}
			retxml.appendChild(tel);
		}
		if (null != description) {
			final XMLElement tel = XMLElement.createElement("description", description);
			tel.setAttribute("Port", listenerPort.getPort());
			retxml.appendChild(tel);
		}
		final XMLElement tel = retxml.getFirstElementByTagName("connections").get();
		// portConnections counts TCPClientRcv instances of this port that have been built but not
		// yet closed.
		tel.setAttribute("current", portConnections.get());
		return retxml;
	}
	
	/**
	 * Sent to a client refused because the port is at capacity, just before its socket is closed.
	 */
	private static final byte[] portFullMsg = MiscTools.getUTF8Bytes("# Port Full\r\n");
	
	/**
	 * Accept loop; it ends on the first accept error, which includes the server socket being
	 * closed.
	 */
	public void run() {
		if (null == srvrSock) {
			return;
		}
		while (true) {
			Socket connsock;
			try {
				connsock = srvrSock.accept();
			} catch (IOException e) {
				classlogger.log(Level.WARNING, "Accept Error", e);
				return;
			}
			if (null == connsock) {
				continue;
			}

			// Blocked addresses get linger 0, so close resets the connection without sending any
			// data.
			if (alwaysBlock.contains(connsock.getInetAddress())) {
				try {
					connsock.setSoLinger(true, 0);
				} catch (SocketException ignored) {}
				try {
					connsock.close();
				} catch (final IOException ignored) {}
				Thread.yield();
				continue;
			}
			OutputStream os = null;
			try {
				// TLS endpoint identification and application protocols are set per connection
				// before any I/O; if that or getOutputStream fails, the socket is closed and
				// skipped.
				if (connsock instanceof SSLSocket) {
					((SSLSocket)connsock).setSSLParameters(HTTPHeader.HTTPSecure.setEndIDAppProtos(
							((SSLSocket)connsock).getSSLParameters()));
				}
				os = connsock.getOutputStream();
			} catch (final Exception e) {
				try {
					connsock.close();
				} catch (final IOException ignored) {}
				Thread.yield();
				continue;
			}
			// Counts every accepted, unblocked socket whose output stream was obtained, including
			// those later refused as full.
			++totalConnections;
			if (connsock.isClosed()) {
				Thread.yield();
				continue;
			}
			// HTTP connections skip the capacity check here; HTTPClientRcv applies it only after a
			// WebSocket upgrade.
			if (HTTPClient) {
				subthreads.execute(new HTTPClientRcv(connsock, os));
			} else if (atMaxConnections() && !alwaysAllow.contains(connsock.getInetAddress())) {
				try {
					os.write(portFullMsg);
					os.flush();
				} catch (final IOException ignored) {
				} finally {
					try {
						connsock.close();
					} catch (final IOException ignored) {}
				}
			} else {
				subthreads.execute(new TCPClientRcv(connsock, os));
			}

			Thread.yield();
		}
	}
	
	/**
	 * The membership test uses the trimmed PortType while the switch upper-cases it; HTTP and
	 * HTTPS both set HTTPClient, and whether TLS is used depends only on PKCS12Cert.
	 */
	private static final Set<String> supportedPortTypes = createPortTypeSet("TCP", "HTTP", "HTTPS");
	protected PortListener getListener(ciPropMap props) {
		if (supportedPortTypes.contains(props.getProperty("PortType", "").trim())) {
			switch (props.getProperty("PortType", "").trim().toUpperCase()) {
			case "TCP":
				return new TCPListenerPort(props);
			case "HTTP":
			case "HTTPS":
				props.setProperty("HTTPClient", true);
				return new TCPListenerPort(props);
				// no default case needed
			}
		}

		// Types not in the set are offered to loadHelper; null means this class does not handle
		// the properties.
		if (loadHelper(props)) {
			return new TCPListenerPort(props);
		}
		return null;
	}
	/**
	 * Holds the port's shared UDP channel, used to send packets to clients that negotiated UDP.
	 * Its run loop drains incoming datagrams into a one-byte buffer and discards them;
	 * DatagramChannel drops any bytes beyond the buffer, and receive errors are ignored.
	 */
	private class UDPSocket implements Runnable {
		private final DatagramChannel ds;
		private final ByteBuffer rdp = ByteBuffer.allocate(1);
		private UDPSocket() throws IOException {
			ds = DatagramChannel.open().bind(listenerPort);
		}
		public void run() {
			if (null == ds) {
				return;
			}
			while (true) {
				rdp.clear();
				try {
					ds.receive(rdp);
				} catch (final IOException ignored) {}
				Thread.yield();
			}
		}
		/**
		 * Sends one datagram from the shared channel; callers pass a buffer wrapping a packet's
		 * TNC2 bytes.
		 */
		private void sendData(ByteBuffer xmtbuf, SocketAddress rmtsa) throws IOException {
			ds.send(xmtbuf, rmtsa);
		}
	}
	/**
	 * Builds a fresh property map per WebSocket client: history sockets are read-only with -1 hold
	 * times, others can send. Both enable server adjuncts, unlike the HTTP port's own properties.
	 */
	private static ciPropMap initWebSocketProps(WebSocketServer ws) {
		final ciPropMap props = new ciPropMap();
		props.setProperty("History", ws.porttype == WebSocketServer.wsprotocol.history);
		if (ws.porttype == WebSocketServer.wsprotocol.history) {
			props.setProperty("HTTPClient", false);
			props.setProperty("ReadOnly", true);
			props.setProperty("LocalOnly", false);
			props.setProperty("ServerAdjuncts", true);
			props.setProperty("FullFeed", false);
			props.setProperty("MessageHoldTime", -1L);
			props.setProperty("LastHeardTime", -1L);
		} else {
			props.setProperty("HTTPClient", false);
			props.setProperty("ReadOnly", false);
			props.setProperty("LocalOnly", false);
			props.setProperty("ServerAdjuncts", true);
			props.setProperty("FullFeed", false);
		}
		return props;
	}
	/**
	 * Serves one TCP or upgraded WebSocket client: reads the login and inbound lines, answers
	 * server commands, and owns the TCPClientXmt that writes to the client.
	 */
	private class TCPClientRcv extends PortRcv {
		private final int BufferSize;
		private final Socket sock;
		private final InetSocketAddress remoteAddr;
		private final boolean isHistory;
		// UDP transmit address
		private SocketAddress rmtUDP = null;
		/**
		 * Sequence used to build message IDs for the server's reply messages.
		 */
		private int replynum = 0;
		
		/**
		 * WebSocket path: the byte and packet counts gathered while reading the HTTP upgrade
		 * request are carried over. counts[0] is bytes and counts[1] packets, and each packet is
		 * recorded by a separate zero-byte call.
		 */
		private TCPClientRcv(WebSocketServer sock, AtomicCounters rcounters, AtomicCounters xcounters) {
			super(initWebSocketProps(sock));
			isHistory = portProps.getProperty("History", false);
			this.sock = sock;
			remoteAddr = (InetSocketAddress)sock.getRemoteSocketAddress();
			BufferSize = portProps.getProperty("BufferSize", 512); // get starting buffer size
			// Both counters are decremented exactly once in close.
			currentConnections.incrementAndGet();
			portConnections.incrementAndGet();
			xmtThread = new TCPClientXmt(sock.getOutputStream());
			long[] counts = rcounters.get();
			updateRcvdTotals((int)counts[0], false, false);
			for (long i=0L; i<counts[1]; ++i) {
				updateRcvdTotals(0, true, false);
			}
			if (null == xmtThread) {
				xmtPortCounts.add(xcounters.get());
			} else {
				counts = xcounters.get();
				xmtThread.updateXmtdTotals((int)counts[0], false, false);
				for (long i=0L; i<counts[1]; ++i) {
					xmtThread.updateXmtdTotals(0, true, false);
				}
			}
		}
		
		/**
		 * Plain TCP path. Linger 0 makes close reset the connection instead of waiting to drain
		 * unsent data.
		 */
		private TCPClientRcv(Socket sock, OutputStream os) {
			super();
			isHistory = portProps.getProperty("History", false);
			this.sock = sock;
			try {
				sock.setSoLinger(true, 0);
			} catch (final SocketException ignored) {}
			remoteAddr = (InetSocketAddress)sock.getRemoteSocketAddress();
			BufferSize = portProps.getProperty("BufferSize", 512); // get starting buffer size
			currentConnections.incrementAndGet();
			portConnections.incrementAndGet();
			xmtThread = new TCPClientXmt(os);
		}
		/**
		 * Makes close idempotent, since the receive loop's finally and the transmitter's finally
		 * both call it; only the first call decrements counters, closes the socket and logs the
		 * disconnect.
		 */
		private final AtomicBoolean isClosed = new AtomicBoolean(false);
		public void close() {
			if (isClosed.getAndSet(true)) {
				return;
			}
			super.close();
			portConnections.decrementAndGet();
			currentConnections.decrementAndGet();
			closeTCP(sock);
			// A disconnect is logged only when a login was recorded.
			if (null != Login) {
				LogPort.StandardLogPorts.ConnectLogSend(this, true);
			}
		}
		public XMLElement getStatus(boolean detailed) {
			final XMLElement retxml = super.getStatus(detailed);
			if (detailed) {
				XMLElement tel = XMLElement.createElement("client", remoteAddr.getAddress().getHostAddress());
				tel.setAttribute("port", remoteAddr.getPort());
				retxml.appendChild(tel);
				tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
				tel.setAttribute("port", listenerPort.getPort());
				retxml.appendChild(tel);
			}
			return retxml;
		}
		private volatile String logtxt = null;
		/**
		 * Builds the connection log text once and caches it; it needs Login to be set.
		 */
		public String getLogText() {
			if (null == logtxt) {
				logtxt = Login.login.callSSID+" tcp " 
						+listenerPort.getAddress().getHostAddress()+' '
						+listenerPort.getPort()+" r "
						+remoteAddr.getAddress().getHostAddress()+' '
						+remoteAddr.getPort();
			}
			return logtxt;
		}
		/**
		 * Returns a reply only for '#' lines of at least 3 bytes when server adjuncts are enabled
		 * and no FixedCommand is set. The text after the '#' is run as a server command and the
		 * reply is wrapped as '#' plus the result plus CR LF. Every other case returns null and
		 * nothing is sent back.
		 */
		private byte[] processCommentLine(byte[] buffer, int startpos, int length) {
			if (length>=3 && buffer[startpos]=='#') {
				if (null != xmtThread && xmtThread.SrvrAdjuncts.length>0 && null == FixedCommand) {
					return MiscTools.getUTF8Bytes('#'+processServerAdjunctCommand(MiscTools.getUTF8(buffer, 1, length-1))+"\r\n");
				} else {
					return null;
				}
			}
			return null;
		}
		
		// return false to prevent packet from being sent to client!
		protected boolean processServerMessagePacket(ClientPacket packet) {
			// For third-party packets the deepest encapsulated packet is inspected, and a message
			// addressed to SERVER or the server call is not forwarded.
			if (packet.containsThirdParty()) {
				final APRSPacket tpack = packet.getDeepest3rdParty();
				if (tpack.dataField[0]==':' && tpack.dataField.length>=11) {
					tpack.parseAPRS();
					final PacketInfo pi = tpack.getPacketInfo();
					return !(pi instanceof MessageInfo) || (!((MessageInfo)pi).Addressee.equals(SERVER) 
							&& !((MessageInfo)pi).Addressee.equals(serverCall));
				} else {
					return true;
				}
			} else if (packet.dataField[0]==':' && packet.dataField.length>=11
					&&packet.dataField[10]==':') {
				final CallsignSSID addresseecall = CallsignSSID.parse(MiscTools.getASCII(packet.dataField, 1, 9).trim());
				if (SERVER.equals(addresseecall) || serverCall.equals(addresseecall)) {
					// Commands are processed only from a verified, non-upstream client whose
					// packet originates from its own login; otherwise the packet is just dropped.
					if (null != xmtThread && Login.canSendPackets && !isUpstream
							&& packet.OrgCall.equals(Login.login)) {
						// parse server commands from client
						packet.parseAPRS();
						final PacketInfo pi = packet.getPacketInfo();
						if (pi instanceof MessageInfo) {
							final MessageInfo msginfo = (MessageInfo)pi;

							// ignore ack/rej responses
							if (msginfo.msginfo instanceof MessageInfo.ackRejInfo) {
								return false; // do not forward packets send to the server!
							}
						
							// send Ack
							if (null != msginfo.MessageID && null == msginfo.AckNumber
									&& null != xmtThread) {
								sendPacket(addresseecall, serverDest, 0, msginfo.ackRej(packet.OrgCall, true), serverqAZPath);
							}

							final StringBuilder sb = new StringBuilder();
							// The reply text explains that commands are unsupported when adjuncts
							// are off or a FixedCommand is set; otherwise it is the command's
							// result.
							if (0 == xmtThread.SrvrAdjuncts.length) {
								sb.append("Server commands not supported on this port.");
							} else if (null != FixedCommand) {
								sb.append("User commands not supported on this port.");
							} else {
								sb.append(processServerAdjunctCommand(msginfo.msgText));
							}
							
							// send reply message
							if (null == xmtThread) {
								return false;
							}
							final MessageInfo tmsg = new MessageInfo(Login.login);
							tmsg.msgText = sb.toString();
							if (null == msginfo.MessageID) {
								sendPacket(addresseecall, serverDest, 0,
										tmsg, serverqAZPath);
							} else {
								// send reply
								final StringBuilder msgn = new StringBuilder();
								if (null == msginfo.AckNumber) {
									msgn.append(replynum++);
								} else {
									// new style msg ids
									if (replynum<36) {
										msgn.append('0');
									}
									msgn.append(Integer.toString(replynum++, 36));
									msgn.append('}').append(msginfo.MessageNumber);
									if (replynum>=36*36) {
										replynum = 0;
									}
								}
								tmsg.MessageID = msgn.toString();
								sendPacket(addresseecall, serverDest, 0,
										tmsg, serverqAZPath);
							}
						}
					}
					// Every message addressed to the server is kept out of forwarding, whether or
					// not a command was run.
					return false; // do not forward packets send to the server!
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
		/**
		 * Order matters: banner, login read under a timeout, recorded counts, timeout cleared,
		 * optional UDP negotiation, queued login reply, then the packet loop. Every return or
		 * exception reaches the finally that calls close.
		 */
		public void run() {
			if (isClosed.get()) {
				return; // socket was already closed!
			}
			// One matcher is reused, reset with the login's extra info.
			final Matcher mudp = udpregex.matcher("");
			try {
				((TCPClientXmt)this.xmtThread).os.write(initialComment);
				((TCPClientXmt)this.xmtThread).os.flush();
				final long[] counts;
				// The login must arrive within the APRSISLogin timeout; afterwards the timeout is
				// set to 0, so an idle connected client never times out on reads.
				sock.setSoTimeout(APRSISLogin.getTimeoutInt());
				final LineInputStream lis = new LineInputStream(sock.getInputStream(), BufferSize, true);
				final AtomicCounters counters = new AtomicCounters(2);
				final StringBuilder respcomment = processLoginLine(lis, counters);
				counts = counters.get();
				updateRcvdTotals((int)counts[0], false, false);
				for (long i=0L; i<counts[1]; ++i) {
					updateRcvdTotals(0, true, false);
				}
				sock.setSoTimeout(0);
				// A failed login clears xmtThread before the finally block closes the connection.
				if (null == respcomment) {
					xmtThread = null;
					return; // closes in finally block
				} else {
					LogPort.StandardLogPorts.ConnectLogSend(this, false);
					// UDP negotiation happens only when this port owns a UDP channel.
					if (null != UDPsock) {
						if (null == Login.extrainfo && UDPMandatory) {
							// no UDP info and UDP was mandatory
							return; // UDP useage must be broadcast in extra info field!
							// closes in finally block
						}
						// UDP string has been parsed, now "validate" it
						int UDPPort = -1;
						// For example extra info "UDP 14580" gives UDPPort 14580, inserts " UDP"
						// right after the server call in the reply comment, and sets rmtUDP to the
						// client's address at port 14580. Port 0 or above 65535 counts as invalid,
						// and non-matching extra info is ignored unless UDP is mandatory.
						if (!Login.extrainfoIsEmpty()) {
							mudp.reset(Login.extrainfo.toString());
							if (mudp.matches()) {
								try {
									UDPPort = Integer.parseUnsignedInt(mudp.group(1));
								} catch (final NumberFormatException ignored) {/* ignored */}
								if (UDPPort>65535) {
									UDPPort = -1;
								}
								if (UDPMandatory && UDPPort<=0) {
									// UDP is supported but the port is invalid/was not specified!
									return; // invalid UDP port! 
									// closes in finally block
								}
								if (UDPPort>0) {
									respcomment.insert(
											respcomment.indexOf(serverCall.callSSID) + serverCall.callSSID.length(),
											" UDP"); // insert UDP
								}
							} else if (UDPMandatory) {
								return; // no or invalid UDP extra info
									// closes in finally block
							}
						}
						if (UDPPort>0) {
							this.rmtUDP = new InetSocketAddress(remoteAddr.getAddress(), UDPPort);
						}
					}
					// CR LF is appended only after any UDP insertion, so the reply line stays
					// intact.
					respcomment.append("\r\n");

					// Nagle is disabled only for verified clients that also read the feed.
					if (Login.canSendPackets && !isXmtOnly) {
						sock.setTcpNoDelay(true);
					}
					
					// just add the queue to the list to send
					if (isHistory) {
						// A history client gets the login reply followed by the history list,
						// filtered through the transmitter's pass and length check.
						xmtThread.outqueue.enable(Stream.concat(
								Stream.of(getRawClientPacket(MiscTools.getUTF8Bytes(respcomment.toString()))),
								DupeProcessing.historyList.stream()
								.filter(xmtThread::sendPacketToClient)));
					} else {
						xmtThread.outqueue.enable(getRawClientPacket(MiscTools.getUTF8Bytes(respcomment.toString())));
					}
				}
				// loop through processing incoming packets
				while (true) {
					// End of stream becomes EOFException, which reaches the finally and closes the
					// connection.
					final byte[] line = lis.readLine(true);
					if (null == line) {
						throw new EOFException();
					}
					// A blank line is counted as one packet, with the bytes consumed plus one.
					if (0 == line.length) {
						updateRcvdTotals(lis.getBytesReadLine()+1, true, false);
						Thread.yield();
						continue;
					}
					// Comment lines are counted and may trigger a queued server-adjunct reply.
					if (line[0] == '#') {
						updateRcvdTotals(line.length, true, false);
						final byte[] saresp = processCommentLine(line, 0, line.length);
						if (null != saresp) {
							xmtThread.outqueue.enable(getRawClientPacket(saresp));
						}
						Thread.yield(); // may want to respond, so yield
						continue;
					}
					// Lines from unverified clients are counted and discarded unless unverified
					// position and weather packets are allowed.
					if (!Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx()) {
						updateRcvdTotals(line.length, true, false);
						Thread.yield(); // may want to respond, so yield
						continue;
					}
					// Unparseable lines raise the shared error-packet count; parsed ones go to
					// passPacket for validation and forwarding.
					final ClientPacket packet = parseTNC2Header(line, 0);
					if (null == packet) {
						updateRcvdTotals(line.length, true, false);
						DupeProcessing.errorPackets.increment();
						Thread.yield(); // may want to respond, so yield
						continue;
					}
					updateRcvdTotals(line.length, true, true);
					passPacket(packet); // validate and send to other clients/upstreams

					Thread.yield(); // may want to respond, so yield
				}
			} catch (final IOException e) {
				// The exception is logged only when the socket reports it is not connected;
				// otherwise it just leads to close.
				if (!sock.isConnected()) {
					classlogger.log(Level.WARNING, "TCP Run Error", e);
				}
			} finally {
				close();
			}
		}
		/**
		 * Writes to one client from its output queue, sending the TCP keepalive when nothing has
		 * been written for keepAliveInterval. With the default 20 seconds, the interval is
		 * 20,000,000,000 ns and msKeepAliveDisconnect is 40,000 ms.
		 */
		private class TCPClientXmt extends PortXmt {
			private final OutputStream os;
			private final long keepAliveInterval; // in nanoseconds
			private final String keepAliveMessage;
			/**
			 * Sized for the longest packet sendPacketToClient accepts plus CR LF.
			 */
			private final nsByteArrayOutputStream tcpbuf = new nsByteArrayOutputStream(BufferSize+2);
			private final long msKeepAliveDisconnect; // in milliseconds, if > 0 disconnect if no packets pulled within this time
			private TCPClientXmt(OutputStream os) {
				super();
				this.os = os;
				final long tkeepalive = portProps.getProperty("KeepAliveInterval", 20L);
				// A KeepAliveInterval of 0 or less disables keepalives and the pull-delay
				// disconnect, both left at -1.
				if (tkeepalive > 0) {
					keepAliveInterval = TimeUnit.NANOSECONDS.convert(portProps.getProperty("KeepAliveInterval", 20L), TimeUnit.SECONDS);
					keepAliveMessage = portProps.getProperty("KeepAliveMessage", "").trim();
					msKeepAliveDisconnect = TimeUnit.MILLISECONDS.convert(keepAliveInterval, TimeUnit.NANOSECONDS)*2L;
					outqueue.UseLastPull();
				} else {
					keepAliveInterval = -1L;
					keepAliveMessage = "";
					msKeepAliveDisconnect = -1L;
				}
			}
			// rejects packets that are too long
			protected boolean sendPacketToClient(ClientPacket packetOut) {
				return (super.passPacketToClient(packetOut)
						&& packetOut.getTNC2Bytes().length<BufferSize);
			}
			protected XMLElement getStatus(boolean detailed) {
				final XMLElement retel = super.getStatus(detailed);
				retel.getFirstElementByTagName("xmtqueue").get().setAttribute("lastpulldelay", outqueue.LastPullDelay(TimeUnit.MILLISECONDS));
				return retel;
			}
			/**
			 * Returns false once the queue is disabled; otherwise true if the base accepts the
			 * packet, the queue depth exceeds maxwaittime milliseconds, or no pull has happened
			 * for longer than msKeepAliveDisconnect.
			 */
			public boolean SendPacket(ClientPacket packetOut) {
				if (outqueue.isDisabled()) {
					return false;
				}
				return super.SendPacket(packetOut)
						|| outqueue.QueueDepth(TimeUnit.MILLISECONDS)>maxwaittime
						|| (msKeepAliveDisconnect>0L && msKeepAliveDisconnect<outqueue.LastPullDelay(TimeUnit.MILLISECONDS));
			}
			/**
			 * The first packet pulled is the login reply queued by the receiver; it is written
			 * only if it is raw data for this client, that is, one whose OrgCall is the empty
			 * call.
			 */
			public void run() {
				try {
					ClientPacket packet = GetPacket();
					if (outqueue.isCleared()) {
						return; // queue was cleared by client receiver
					}
					if (packet.getClientRcv().equals(TCPClientRcv.this)
							&& CallsignSSID.emptyCall.equals(packet.OrgCall)) {
						updateXmtdTotals(packet.dataField.length, true, false);
						os.write(packet.dataField);
						os.flush();
					}
					// Only TCP writes reset lasttcpout, so a UDP client still gets TCP keepalives.
					// For example, with a 20 s interval and 15 s since the last write, GetPacket
					// waits up to 5 s.
					long lasttcpout = System.nanoTime();
					while (true) {
						if (keepAliveInterval <= 0) { // no keepalive
							// just do a normal get
							packet = GetPacket();
						} else {
							// if queue empty and keep alive interval surpassed send keepalive message
							final long curdiff = keepAliveInterval-(System.nanoTime()-lasttcpout);
							if (curdiff<=0) { // time to send keepalive
								// Keepalive format: prefix, ISO-8601 instant, server call,
								// listener port, optional message, CR LF. It is built as a raw
								// packet so the next branch writes it.
								final StringJoiner keepaliveline = new StringJoiner(" ",
										keepalivelineprefix, "\r\n");
								keepaliveline
								.add(Instant.now().toString())
								.add(serverCall.callSSID)
								.add(Integer.toString(listenerPort.getPort()));
								if (!keepAliveMessage.isEmpty()) {
									keepaliveline.add(keepAliveMessage);
								}
								packet = getRawClientPacket(MiscTools.getUTF8Bytes(keepaliveline.toString()));
							} else {
								packet = GetPacket(curdiff, TimeUnit.NANOSECONDS);
							}
						}
						// A null packet means the wait timed out or the queue was cleared; a
						// cleared queue ends the transmitter.
						if (null == packet) {
							// queue is empty
							if (outqueue.isCleared()) {
								return; // queue disabled
							}
							Thread.yield(); // just wait for the next packet
						} else if (packet.getClientRcv().equals(TCPClientRcv.this)
									&& CallsignSSID.emptyCall.equals(packet.OrgCall)) { // raw data generated for this client
							os.write(packet.dataField);
							os.flush();
							updateXmtdTotals(packet.dataField.length, true, false);
							lasttcpout = System.nanoTime();
						} else {// write packet out!
							// UDP clients get bare TNC2 datagrams without CR LF, and packets of
							// BufferSize or more are skipped without being counted.
							if (null != rmtUDP) { // UDP
								if (packet.getTNC2Bytes().length<BufferSize) {
									UDPsock.sendData(ByteBuffer.wrap(packet.getTNC2Bytes()), rmtUDP);
									updateXmtdUDPTotals(packet.getTNC2Bytes().length, true, true);
								}
							} else { // TCP
								// Packet and CR LF are assembled in tcpbuf and written in one
								// call; transmit-only ports skip the flush.
								tcpbuf.reset();
								tcpbuf.write(packet.getTNC2Bytes());
								tcpbuf.write('\r');
								tcpbuf.write('\n');
								tcpbuf.writeTo(os);
								if (!isXmtOnly) {
									os.flush();
								}
								updateXmtdTotals(tcpbuf.size(), true, true);
								lasttcpout = System.nanoTime();
							}
						}
						Thread.yield();
					}
				} catch (IOException e) {
					// Errors are logged at FINE only while the socket is still open, and the
					// finally closes the whole receiver.
					if (!sock.isClosed()) {
						classlogger.log(Level.FINE, e, ()->("TCP Xmt"));
					}
				} finally {
					close();
				}
			}
		}
	}
	/**
	 * Handles one HTTP request per connection: a GET that becomes a WebSocket is handed to a new
	 * TCPClientRcv, and a PUT/POST body of packets is read, authenticated, passed on and answered
	 * with a status code.
	 */
	private class HTTPClientRcv extends PortRcv { // for HTTP connections
		private final Socket sock;
		private final InetAddress clientAddr;
		private final int clientPort;
		private final OutputStream os;
		private HTTPClientRcv(Socket sock, OutputStream os) {
			super(false);
			this.sock = sock;
			clientAddr = sock.getInetAddress();
			clientPort = sock.getPort();
			this.os = os;
		}
		private final AtomicBoolean isClosed = new AtomicBoolean(false);
		/**
		 * Only closes the socket; this receiver never touched the connection counters.
		 */
		public void close() {
			if (isClosed.getAndSet(true)) {
				return;
			}
			closeTCP(sock);
		}
		public XMLElement getStatus(boolean detailed) {
			final XMLElement retxml = super.getStatus(detailed);
			if (detailed) {
				XMLElement tel = XMLElement.createElement("client", clientAddr.getHostAddress());
				tel.setAttribute("port", Integer.toString(clientPort));
				retxml.appendChild(tel);
				tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
				tel.setAttribute("port", Integer.toString(listenerPort.getPort()));
				retxml.appendChild(tel);
			}
			return retxml;
		}
		private volatile String logtxt = null;
		public String getLogText() {
			if (null == logtxt) {
				logtxt = Login.login.callSSID+" http " 
						+listenerPort.getAddress().getHostAddress()+' '
						+listenerPort.getPort()+" r "
						+clientAddr.getHostAddress()+' '
						+clientPort;
			}
			return logtxt;
		}
		/**
		 * Headers and body must arrive within 10 seconds; an unreadable header becomes IOException
		 * and a 400 reply.
		 */
		public void run() {
			try {
				final AtomicCounters tcounts = new AtomicCounters(2);
				sock.setSoTimeout(10000); // 10 second timeout to read in HTTP headers/content
				final LineInputStream is = new LineInputStream(sock.getInputStream(), 8192, true);
				final HTTPHeader readheader = HTTPHeader.readHTTP(is, tcounts);
				if (null == readheader) {
					throw new IOException("Invalid HTTP request.");
				}
				// A GET that cannot be upgraded gets 405 with Allow POST,PUT after its counts are
				// recorded; the read timeout is cleared first because a WebSocket client may stay
				// idle.
				if (readheader.getMethod() == HTTPHeader.HTTPMethod.GET) {
					// upgrade to a WebSocket if possible
					final AtomicCounters xcounts = new AtomicCounters(2);
					sock.setSoTimeout(0);
					final WebSocketServer ws = WebSocketServer.createWebSocket(readheader, sock, is, xcounts);
					if (null == ws) {
						xmtPortCounts.add(xcounts.get());
						final long[] counts = tcounts.get();
						updateRcvdTotals((int)counts[0], false, false);
						for (long i=0L; i<counts[1]; ++i) {
							updateRcvdTotals(0, true, false);
						}
						final HTTPHeader resp = HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc405, false);
						resp.setHeader("Allow", "POST,PUT");
						resp.writeHTTP(os, xmtPortCounts);
					} else {
						// The port's capacity limit applies here, after the upgrade, with the Port
						// Full line sent over the WebSocket.
						if (atMaxConnections() && !alwaysAllow.contains(sock.getInetAddress())) {
							try {
								final OutputStream tos = ws.getOutputStream();
								tos.write(portFullMsg);
								tos.flush();
							} catch (final IOException ignored) {
							} finally {
								try {
									ws.close();
								} catch (final IOException ignored) {}
							}
						} else {
							// create new thread to actually pass packets to/from the WebSocket
							subthreads.execute(new TCPClientRcv(ws, tcounts, xcounts));
							// prevent socket close, TCPClientRcv will handle socket closures now!
							isClosed.set(true);
						}
					}
				} else {
					final long[] counts = tcounts.get();
					updateRcvdTotals((int)counts[0], false, false);
					for (long i=0L; i<counts[1]; ++i) {
						updateRcvdTotals(0, true, false);
					}
					// HTTP PUT/POST packets
					if (readheader.getMethod() == HTTPHeader.HTTPMethod.PUT || readheader.getMethod() == HTTPHeader.HTTPMethod.POST) {
						// Only application/octet-stream is accepted (415 otherwise). A missing
						// length or one under 8 gives 411; over 4096 when gzipped or 8192
						// otherwise gives 413; a short read gives 417.
						if ("application/octet-stream".equals(readheader.getHeaderValue("content-type"))) {
							final Integer contentlength = readheader.getHeaderInteger("content-length");
							if (null == contentlength || contentlength<8) {
								HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc411, true).writeHTTP(os, xmtPortCounts);
							} else {
								final boolean gzipped = readheader.containsIgnoreCase("content-encoding", "gzip"); 
								if (contentlength>(gzipped?4096:8192)) {
									HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc413, true).writeHTTP(os, xmtPortCounts);
								} else {
									byte[] content = readheader.getContent(is, contentlength);
									updateRcvdTotals(content.length, false, false);
									if (content.length != contentlength) {
										HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc417, true).writeHTTP(os, xmtPortCounts);
									} else {
										// uncompress if needed
										if (gzipped) {
											// Decompression reads at most 8192 bytes; exactly 8192
											// is treated as possibly truncated and under 8 as too
											// small, both giving 413.
											try (final GZIPInputStream gis = new GZIPInputStream(new ByteBufferInputStream(content))) {
												final byte[] tbuf = new byte[8192];
												final int tlen = gis.readNBytes(tbuf, 0, tbuf.length);
												if (tlen<8 || tlen==8192) {
													HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc413, true).writeHTTP(os, xmtPortCounts);
													return;
												} else {
													content = Arrays.copyOf(tbuf, tlen);
												}
											}
										}
										// ignore last null if present
										final int inlen = content.length - ((content[content.length-1]==(byte)0)?1:0);
										// process HTTP call
										final LineInputStream bis = new LineInputStream(new ByteBufferInputStream(content, 0, inlen), 512);
										final AtomicCounters counters = new AtomicCounters(2);
										final String authorization = readheader.getHeader("Authorization");
										// With an "APRS-IS " Authorization header of at least 16
										// characters, the rest of the header is read as the login
										// line; otherwise the body's first line is the login and
										// the packets follow it.
										if (null != authorization && authorization.startsWith("APRS-IS ") && authorization.length()>=16) {
											final byte[] authbytes = MiscTools.getASCIIBytes(authorization.substring(8).trim());
											try (final LineInputStream b64is = new LineInputStream(new ByteBufferInputStream(authbytes), authbytes.length)) {
												processLoginLine(b64is, counters);
											}
										} else {
											processLoginLine(bis, counters);
											final long[] counts2 = counters.get();
											for (long i=0L; i<counts2[1]; ++i) {
												updateRcvdTotals(0, true, false);
											}
										}
										// No login, or an unverified one when unverified packets
										// are not allowed, gives 401 with an APRS-IS challenge; a
										// blocked login or one present in qVerified gives 409.
										if (null == Login || (!Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx())) {
											final HTTPHeader resp = HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc401, true);
											resp.setHeader("WWW-Authenticate", "APRS-IS realm=\"APRS-IS Valid Login\"");
											resp.writeHTTP(os, xmtPortCounts);
										} else if (isBlocked(Login.login) || qVerified.containsKey(Login.login)) {
											HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc409, true).writeHTTP(os, xmtPortCounts);
										} else {
											int packetsin = 0;
											byte[] inpckt = bis.readLine(true);
											while (null != inpckt) {
												// An empty line with bytes consumed aborts with 413;
												// truly empty lines are skipped.
												if (0 == inpckt.length) {
													if (bis.getBytesReadLine()>0) {
														HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc413, true).writeHTTP(os, xmtPortCounts);
														return;
													}
												} else {
													final ClientPacket packet = parseTNC2Header(inpckt, 0);
													if (null == packet) {
														DupeProcessing.errorPackets.increment();
														updateRcvdTotals(0, true, false);
													} else {
														updateRcvdTotals(0, true, true);
														if (passPacket(packet)) {
															++packetsin;
														}
													}
												}
												inpckt = bis.readLine(true);
											}
											// If no packet passed, the reply is 400; otherwise 204
											// with x-packetsrcvd and, when the header login was
											// used, authentication-info.
											if (0 == packetsin) {
												HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc400, false).writeHTTP(os, xmtPortCounts);
											} else {
												try {
													final HTTPHeader verified = HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc204, true);
													if (null != authorization && authorization.startsWith("APRS-IS ") && authorization.length()>=16) {
														verified.setHeader("authentication-info", "login=verified");
													}
													verified.setHeader("x-packetsrcvd", packetsin);
													verified.writeHTTP(os, xmtPortCounts);
												} catch (final IOException ignored) {
												}
											}
										}
									}
								}
							}
						} else {
							HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc415, true).writeHTTP(os, xmtPortCounts);
						}
					} else {
						final HTTPHeader resp = HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc405, false);
						resp.setHeader("Allow", "POST,PUT");
						resp.writeHTTP(os, xmtPortCounts);
					}
				}
				return; // socket will close
			} catch (final SocketTimeoutException ste) {
				// just close the socket
				try {
					// On a read timeout no response is sent; linger 0 makes close reset the
					// connection.
					sock.setSoLinger(true, 0);
				} catch (final Exception ignored) {}
				return;
			} catch (IOException e) {
				classlogger.log(Level.FINE, e, ()->("HTTP read error"));
				try {
					// Other read or protocol errors are answered with 400 before closing.
					HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc400, false).writeHTTP(os, xmtPortCounts);
				} catch (final IOException ignored) {}
				return;
			} finally {
				try {
					// The finally always flushes; close does nothing after a WebSocket handoff
					// because isClosed was already set.
					os.flush();
				} catch (final IOException ignored) {
				} catch (final NullPointerException ignored) {}
				close();
			}
		}
	}
}
