/*
 * Relays APRS packets between this server and a fixed list of peer servers over one UDP socket.
 * The constructor forces the port's properties, binds the socket and builds a RemoteServer for
 * each host,port,callsign entry. Each peer that parses registers its address in a map and its
 * transmitter in a shared list. The port's receive loop looks up each datagram's sender in that
 * map and hands the bytes, still in the shared receive buffer, to that peer to parse and pass on.
 * Outbound, only the first transmitter's queue runs, and it sends each packet from one shared
 * transmit buffer to every peer.
 */
package net.ralmelor.aprssrvr;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

final public class SrvrSrvrPort extends PortListener
{
	final private static Logger classlogger = Logger.getLogger(SrvrSrvrPort.class.getName());
	/**
	 * Forces the properties a peer link needs before the superclass reads them. It marks the port
	 * upstream and local-only, turns off history, adjuncts, read-only mode and fixed command, and
	 * drops any server or login commands. It changes and returns the caller's own map.
	 */
	final private static ciPropMap InitProps(final ciPropMap portProps)
	{
		portProps.setProperty("Upstream", true);
		portProps.setProperty("LocalOnly", true);
		portProps.setProperty("ServerAdjuncts", false);
		portProps.setProperty("MessageHoldTime", -1L);
		portProps.setProperty("LastHeardTime", -1L);
		portProps.setProperty("ReadOnly", false);
		portProps.setProperty("History", false);
		portProps.remove("ServerCommand");
		portProps.setProperty("FixedCommand", false);
		portProps.remove("LoginCommands");
		return portProps;
	}

	/**
	 * Size of both datagram buffers. An inbound datagram of exactly this length, or an outbound
	 * packet of this length or more, is not relayed.
	 */
	private final int BufferSize;
	/**
	 * Transmitters of every peer that parsed, in list order; index 0 is the one whose queue drives
	 * all sending.
	 */
	private final List<RemoteServer.SrvrSrvrClientXmt> xmts = new ArrayList<RemoteServer.SrvrSrvrClientXmt>();
	private final DatagramChannel ds;

	/**
	 * Receive buffer shared by the receive loop and procdgram through bis and lis, so datagrams
	 * must be handled one at a time on the receive thread.
	 */
	private final ByteBuffer buffer;
	private final ByteBufferInputStream bis;
	private final LineInputStream lis;
	/**
	 * Peers keyed by the address built from their server-list entry; datagrams from any other
	 * address are ignored.
	 */
	private final Map<SocketAddress, RemoteServer> rsrvrs = new HashMap<SocketAddress, RemoteServer>();
	/**
	 * Outbound staging buffer; each transmitter reads it only through its own read-only view.
	 */
	private final ByteBuffer xmtbuf;

	/**
	 * With no socket, run returns at once.
	 */
	public SrvrSrvrPort()
	{
		super();
		BufferSize = 0;
		ds = null;
		buffer = null;
		bis = null;
		lis = null;
		xmtbuf = null;
	}

	private SrvrSrvrPort(final ciPropMap portProps)
	{
		super(InitProps(portProps));
		BufferSize = portProps.getProperty("BufferSize", 512);
		DatagramChannel tds = null;
		try
		{
			// A failed bind is logged and leaves ds null, which makes run exit immediately.
			tds = DatagramChannel.open().bind(listenerPort);
		}
		catch (IOException e)
		{
			classlogger.log(Level.WARNING, listenerPort.toString(), e);
		}
		ds = tds;
		buffer = ByteBuffer.allocate(BufferSize);
		bis = new ByteBufferInputStream(buffer);
		lis = new LineInputStream(bis, BufferSize);
		xmtbuf = ByteBuffer.allocate(BufferSize);
		// Without a bound socket no peers are created, so xmts stays empty and nothing is enabled.
		if (tds == null)
			return;
		// The RemoteServer constructor registers itself in rsrvrs and xmts, so the created objects
		// need no reference here.
		portProps.getPropertiesStream("ServerList")
		.map(String::trim)
		.filter(MiscTools::notEmpty)
		.forEach(serverDef -> new RemoteServer(serverDef));
		// Only the first transmitter's queue is enabled; its run loop sends each packet to every
		// remote server. Without a usable entry the port stays idle.
		if (!xmts.isEmpty())
			xmts.get(0).enable();
	}

	@Override
	public XMLElement getStatus(final boolean detailed)
	{
		final XMLElement retxml = super.getStatus(detailed);
		if (detailed)
		{
			XMLElement tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
		    tel.setAttribute("port", listenerPort.getPort());
		    retxml.appendChild(tel);
		}
	    return retxml;
	}

	@Override
	public void run()
	{
		if (ds == null)
			return;
		try
		{
			while (true)
			{
				buffer.clear();
				final SocketAddress sa;
				try
				{
					// A failed receive is retried rather than ending the loop; only the
					// EOFException below stops it.
					sa = ds.receive(buffer);
				}
				catch (IOException ex)
				{
					Thread.yield();
					continue;
				}
				final int bytesin = buffer.position();
				if (bytesin < 0)
					throw new EOFException("Receive length less than zero");
				if (bytesin == 0)
				{
					Thread.yield();
					continue;
				}
				// Only configured peers are processed; datagrams from unknown senders are dropped
				// without being counted.
				final RemoteServer rsrvr = rsrvrs.get(sa);
				if (rsrvr != null)
					rsrvr.procdgram(bytesin);
				Thread.yield();
			}
		}
		catch (EOFException e)
		{
			classlogger.log(Level.WARNING, "UDP Read Error", e);
		}
	}

	@Override
	final protected PortListener getListener(final ciPropMap props)
	{
		// Accepts a PortType of Srvr-Srvr in any letter case, otherwise defers to loadHelper; null
		// means this class does not take the definition.
		if (!"Srvr-Srvr".equalsIgnoreCase(props.getProperty("PortType", "").trim()) && !loadHelper(props))
			return null;
		return new SrvrSrvrPort(props);
	}

	private class RemoteServer extends PortRcv
	{
		final private InetSocketAddress rmtServerAddr;

		private RemoteServer(final String serverDef)
		{
			super();
			final String[] st = MiscTools.commaPattern.split(serverDef);
			// Rejects entries without exactly three fields, with an empty host or port, or with a
			// callsign under three characters; e.g. "host,1234" splits into two fields and is
			// logged and closed.
			if (st.length != 3 || st[0].trim().isEmpty() || st[1].trim().isEmpty() || st[2].trim().length() < 3)
			{
				classlogger.warning("Unable to parse ".concat(serverDef).concat(" ").concat(Arrays.toString(st)));
				rmtServerAddr = null;
				logtext = null;
				close();
				return;
			}
			final CallsignSSID remoteCall = CallsignSSID.parse(st[2]);
			// A peer configured with this server's own callsign is dropped without a warning.
			if (!remoteCall.isValidCallSSID || remoteCall.equals(serverCall))
			{
				if (!remoteCall.isValidCallSSID)
					classlogger.warning(remoteCall.callSSID.concat(" is not valid."));
				rmtServerAddr = null;
				logtext = null;
				close();
				return;
			}
			InetSocketAddress tsa;
			try
			{
				// parseUnsignedInt refuses a sign or non-digits and the socket-address constructor
				// refuses ports above 65535; both throw IllegalArgumentException, since
				// NumberFormatException is a subclass.
				tsa = new InetSocketAddress(st[0].trim(), Integer.parseUnsignedInt(st[1].trim()));
			}
			catch (IllegalArgumentException e)
			{
				// a port field that is no number or out of range
				classlogger.warning("Unable to parse ".concat(serverDef).concat(" ").concat(e.toString()));
				rmtServerAddr = null;
				logtext = null;
				close();
				return;
			}
			rmtServerAddr = tsa;
			// The transmitter is built before it is added to xmts, because its constructor checks
			// whether the list is still empty to decide whether its queue starts disabled.
			xmtThread = new SrvrSrvrClientXmt();
			xmts.add((SrvrSrvrClientXmt) xmtThread);
			Login = APRSISloginauth.createLogin(remoteCall, serverSoftwareName, serverSoftwareVersion, null, true, false);
			// The login comes from the configured callsign rather than from anything the peer
			// sends.
			processValidLogin(null);
			SrvrSrvrPort.this.totalConnections += 1;
			rsrvrs.put(rmtServerAddr, this);
		}

		private void procdgram(final int bytesin)
		{
			// A datagram that fills the whole buffer may have been cut short, so it is counted but
			// not parsed.
			if (bytesin == BufferSize)
			{
				updateRcvdUDPTotals(bytesin, true, false);
				return;
			}
			// Points the shared stream at the first bytesin bytes of the receive buffer; only the
			// datagram's first line is read.
			bis.resetPointers(bytesin);
			lis.clear();
			try
			{
				byte[] tbuf = lis.readLine(false);
				// Lines under seven bytes are counted and dropped before header parsing.
				if (tbuf.length < 7)
				{
					updateRcvdUDPTotals(bytesin, true, false);
					return;
				}
				final ClientPacket packet = ClientRcv_parseTNC2Header(tbuf, 0);
				if (packet == null)
				{
					updateRcvdUDPTotals(bytesin, true, false);
					DupeProcessing.errorPackets.increment();
				}
				else
				{
					updateRcvdUDPTotals(bytesin, true, true);
					passPacket(packet);
				}
			}
			catch (IOException e)
			{	}
		}

		// datagrams are handed over by the port's receive loop
		@Override
		public void run()
		{	}

		// log text is built lazily on first use
		private volatile String logtext = null;
		@Override
		public String getLogText()
		{
			// Only registered peers reach this, so Login and rmtServerAddr are set by the time it
			// is first built.
			if (logtext == null)
				logtext = Login.login.callSSID + " srvr " + listenerPort.getAddress().getHostAddress() + " " + listenerPort.getPort() + " r "
						+ rmtServerAddr.getAddress().getHostAddress() + " " + rmtServerAddr.getPort();
			return logtext;
		}

		@Override
		public XMLElement getStatus(final boolean detailed)
		{
			final XMLElement retxml = super.getStatus(detailed);
			if (detailed)
			{
				XMLElement tel = XMLElement.createElement("remoteserver", rmtServerAddr.getAddress().getHostAddress());
			    tel.setAttribute("port", rmtServerAddr.getPort());
			    retxml.appendChild(tel);
				tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
			    tel.setAttribute("port", listenerPort.getPort());
			    retxml.appendChild(tel);
			}
		    return retxml;
		}

		private class SrvrSrvrClientXmt extends PortXmt
		{
			/**
			 * A read-only view shares xmtbuf's bytes but has its own position and limit, so
			 * parallel sends to different peers do not disturb each other.
			 */
			final private ByteBuffer xdp = xmtbuf.asReadOnlyBuffer();
			final private SocketAddress xsa = rmtServerAddr;

			private SrvrSrvrClientXmt()
			{
				super();
				// xmts is still empty while the first transmitter is built, so every later
				// transmitter starts disabled and only the first takes packets.
				if (!xmts.isEmpty())
					outqueue.disable();
			}

			@Override
			protected boolean sendPacketToClient(final ClientPacket packetOut)
			{
				// Packets received from upstream clients are not relayed, nor any packet too long
				// for the buffer.
				return !packetOut.getClientRcv().isUpstream && packetOut.getTNC2Bytes().length < BufferSize;
			}

			private void enable()
			{
				outqueue.enable(new ClientPacket[0]);
			}

			@Override
			public void run()
			{
				// If the queue was cleared before start, the peer is removed from dupe processing
				// and no loop runs.
				if (outqueue.isCleared())
				{
					DupeProcessing.RemoveClient(RemoteServer.this);
					return;
				}
				while (true)
				{
					final ClientPacket packet = GetPacket();
					if (outqueue.isCleared())
						return;
					if (packet == null)
					{
						Thread.yield();
						continue;
					}
					// Same bound as sendPacketToClient; a longer packet would not fit in xmtbuf.
					if (packet.getTNC2Bytes().length >= BufferSize)
						continue;
					xmtbuf.clear();
					xmtbuf.put(packet.getTNC2Bytes()).flip();
					xmts.parallelStream().forEach((rsx) ->
					{
						// Example: with BufferSize 512 and a 100-byte packet, xmtbuf is flipped to
						// limit 100; each view is cleared to position 0, limit 512, then limited
						// to 100, so send writes exactly those 100 bytes.
						rsx.xdp.clear().limit(xmtbuf.limit());
						try
						{
							ds.send(rsx.xdp, rsx.xsa);
							// Totals go to the transmitter of the peer just sent to, not to the
							// one running the loop.
							rsx.updateXmtdUDPTotals(xmtbuf.limit(), true, true);
						}
						catch (IOException | UnresolvedAddressException e)
						{ // do nothing; a peer whose host did not resolve is skipped
						}
					});
				}
			}
		}
	}
}
