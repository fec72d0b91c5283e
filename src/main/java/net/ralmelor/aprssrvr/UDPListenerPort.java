/*
 * Accepts APRS packets sent as single UDP datagrams on one bound port and passes them on to packet
 * processing. The run loop receives each datagram into a shared buffer, drops those that are too
 * short or that fill the buffer, and wraps the rest in a fresh UDPClientRcv. A datagram may start
 * with a login line; if that login may send packets, the following line is passed on. A datagram
 * without a login is passed whole only when its sender's address is in alwaysAllow; everything
 * else is only counted.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.LocalPackage;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

final public class UDPListenerPort extends PortListener
{
	final private static Logger classlogger = Logger.getLogger(UDPListenerPort.class.getName());
	
	final private ByteBuffer buffer;
	final private DatagramChannel sock;
	final private ByteBufferInputStream bis;
	final private LineInputStream lis;

	public UDPListenerPort()
	{
		super();
		buffer = null;
		sock = null;
		bis = null;
		lis = null;
	}

	/**
	 * A failed bind leaves sock null, and run then returns at once.
	 */
	private UDPListenerPort(final ciPropMap portProps)
	{
		super(portProps);
		buffer = ByteBuffer.allocate(portProps.getProperty("BufferSize", 512));
		DatagramChannel dg;
		try
		{
			dg = DatagramChannel.open().bind(listenerPort);
		}
		catch (IOException e)
		{
			dg = null;
			classlogger.log(Level.WARNING, "UDP Open Error", e);
		}
	    sock = dg;
	    bis = new ByteBufferInputStream(buffer);
	    lis = new LineInputStream(bis, portProps.getProperty("BufferSize", 512));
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
	final public void run()
	{
		if (sock == null)
			return;
		while (true)
		{
			buffer.clear();
			final SocketAddress rmtsa;
			try
			{
				// Unlike errors on a single datagram below, a receive failure ends the loop and
				// the port stops listening.
				rmtsa = sock.receive(buffer);
			}
			catch (IOException e)
			{
				classlogger.log(Level.WARNING, "UDP Receive Error", e);
				return;
			}
			int inlen = buffer.position();
			// Datagrams under eight bytes, or that fill the buffer and may be truncated, are
			// counted on the port and skipped; with the default size of 512, a 512-byte datagram
			// is dropped.
			if (inlen < 8 || inlen == buffer.limit())
			{
				rcvUDPPortCounts.add(inlen, 1);
				continue;
			}
			if (buffer.get(inlen-1) == 0) // drop a trailing NUL byte
				--inlen;
			// Each datagram gets its own client, so its packet keeps its own login through the dupe thread.
			final UDPClientRcv udpclient = new UDPClientRcv(rmtsa);
			try
			{
				bis.resetPointers(inlen);
				lis.clear();
				// Filled by processLoginLine; the first counter is recorded as bytes read and the
				// second as that many rejected packets.
				final AtomicCounters incount = new AtomicCounters(2);
		        totalConnections += 1;
		        if (udpclient.processLoginLine(lis, incount) == null) // if null then not a login
				{
					// With no login, only addresses in alwaysAllow may send; the stream is rewound
					// so the whole datagram is read as the packet.
					if (alwaysAllow.contains(((InetSocketAddress) rmtsa).getAddress()))
					{
						bis.resetPointers(inlen);
						lis.clear();
						udpclient.rcvdPacket(lis.readLine(true), inlen);
					}
					else
					{
						final long[] counts = incount.get();
						udpclient.updateRcvdUDPTotals((int) counts[0], false, false);
						for (long i = 0; i < counts[1]; ++i)
							udpclient.updateRcvdUDPTotals(0, true, false);
					}
				}
				else // this is a login line
					if (!udpclient.Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx())
					{
						// A login that cannot send packets is only counted, unless unverified
						// position and weather packets are allowed.
						final long[] counts = incount.get();
						udpclient.updateRcvdUDPTotals((int) counts[0], false, false);
						for (long i = 0; i < counts[1]; ++i)
							udpclient.updateRcvdUDPTotals(0, true, false);
					}
					else
					{
						final long[] counts = incount.get();
						udpclient.updateRcvdUDPTotals((int) counts[0], false, false);
						for (long i = 0; i < counts[1]; ++i)
							udpclient.updateRcvdUDPTotals(0, true, false);
						// After its bytes are counted, a login that may send is marked as not UDP;
						// blocked logins and those in qVerified are then skipped.
						udpclient.isUDP = false;
						if (ClientRcv.isBlocked(udpclient.Login.login) || ClientRcv.qVerified.containsKey(udpclient.Login.login))
							continue;
						// The packet length leaves out the login line; e.g. a 60-byte datagram
						// whose login took 25 bytes gives 35.
						udpclient.rcvdPacket(lis.readLine(true), inlen-(int) counts[0]);
					}
				Thread.yield();
			}
			catch (Exception e)
			{
				// A failure on one datagram is logged with its sender and the loop moves on to the
				// next.
				classlogger.log(Level.WARNING, "UDP Datagram Error " + rmtsa, e);
			}
		}
	}

	@Override
	final protected PortListener getListener(final ciPropMap props)
	{
		// Accepts a PortType of UDP in any letter case, otherwise defers to loadHelper; null means
		// this class does not take the definition.
		if (!"UDP".equalsIgnoreCase(props.getProperty("PortType", "").trim()) && !loadHelper(props))
			return null;
		return new UDPListenerPort(props);
	}

	private class UDPClientRcv extends PortRcv
	{
		final private SocketAddress clientAddr;

		private UDPClientRcv(final SocketAddress clientAddr)
		{
			super(true);
			this.clientAddr = clientAddr;
		}

		@Override
		public XMLElement getStatus(final boolean detailed)
		{
			final XMLElement retxml = super.getStatus(detailed);
			if (detailed)
			{
				XMLElement tel = XMLElement.createElement("client", ((InetSocketAddress) clientAddr).getAddress().getHostAddress());
			    tel.setAttribute("port", ((InetSocketAddress) clientAddr).getPort());
			    retxml.appendChild(tel);
				tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
			    tel.setAttribute("port", listenerPort.getPort());
			    retxml.appendChild(tel);
			}
		    return retxml;
		}

		@Override
		public String getLogText()
		{
			return Login.login.callSSID + " udp " + listenerPort.getAddress().getHostAddress() + " " + listenerPort.getPort()
				+ " r " + ((InetSocketAddress) clientAddr).getAddress().getHostAddress() + " " + ((InetSocketAddress) clientAddr).getPort();
		}

		// datagrams are handed over by the port's receive loop
		@Override
		public void run()
		{	}

		@SuppressWarnings("synthetic-access")
		private void rcvdPacket(final byte[] inline, final int packlen)
		{
			// A null line means nothing was left to read, so only the length is counted.
			if (inline == null)
			{
				updateRcvdUDPTotals(packlen, false, false);
				return;
			}
			final ClientPacket packet = parseTNC2Header(inline, 0);
			if (packet == null)
			{
				updateRcvdUDPTotals(packlen, true, false);
				DupeProcessing.errorPackets.increment();
				return;
			}
			// On the alwaysAllow path no login was read, so one is made from the packet's
			// originating callsign, naming this class and its package's specification version.
			if (Login == null)
			{
				Login = APRSISloginauth.createLogin(packet.OrgCall,
						getClass().getSimpleName(),
						LocalPackage.getPackage(getClass()).getSpecificationVersion(), null, true, true);
			}
			passPacket(packet);
			// Totals are updated only after passPacket returns, so a packet that throws there is
			// not counted as accepted.
			updateRcvdUDPTotals(packlen, true, true);
		}
	}
}
