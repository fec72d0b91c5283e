package net.ralmelor.aprssrvr;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.aprs.QueryInfo;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.TimedConcurrentLinkedQueue;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * Static class that does the processing of APRS events to be passed to clients,
 * removing duplicates and routing to active clients, and filtering as applicable.
 * <p>
 * The {@code ClientRcv.ClientPacket} objects are passed into {@code inputQueue} and
 * processed by the thread held in {@code t}.
 *
 */
public final class DupeProcessing {
	private static final Logger classlogger = Logger.getLogger(DupeProcessing.class.getName());

	private DupeProcessing() {
	}
	
	private static boolean dontPassUnverified = false;
	
	private static final Set<ClientRcv> clientSet = ConcurrentHashMap.newKeySet();
	
	/**
	 * Add a {@link ClientRcv} TCP client instance to the route table
	 * @param newclient
	 */
	public static void AddClient(final ClientRcv newclient)	{
		clientSet.add(newclient);
	}

	/**
	 * Remove a {@link ClientRcv} TCP client instance from the route table
	 * @param oldclient
	 */
	public static void RemoveClient(final ClientRcv oldclient) {
		clientSet.remove(oldclient);
	}

	private static final TransferQueue<ClientRcv.ClientPacket> inputQueue = new LinkedTransferQueue<>();

	/**
	 * Add a newly received {@link ClientRcv.ClientPacket} to the processing queue
	 * @param newpacket
	 */
	public static void ProcessPacket(final ClientRcv.ClientPacket newpacket) {
		try {
			// transfer blocks until the processing thread takes the packet, so every producer runs
			// at the processor's pace. If the wait is interrupted, the packet is dropped and the
			// interrupt status is lost.
			inputQueue.transfer(newpacket);
		} catch (final InterruptedException e) {
		}	// shouldn't happen
	}

	private static final TimedSet<APRSPacket> dupeList = new TimedSet<>(30, TimeUnit.SECONDS);
	private static final TimedSet<CallsignSSID> miceList = new TimedSet<>(30, TimeUnit.SECONDS);
	
	/*	30 minutes	*/
	public static final TimedConcurrentLinkedQueue<ClientRcv.ClientPacket> historyList 
		= new TimedConcurrentLinkedQueue<>(30, TimeUnit.MINUTES);

	/**
	 * These plain counters are only incremented by the single processing thread. volatile lets
	 * getStatus read them.
	 */
	private static volatile long dupePackets = 0;
	private static volatile long goodPackets = 0;
	/**	count of packets not passed to clients due to error	*/
	public static final LongAdder errorPackets = new LongAdder();
	private static volatile long loopPackets = 0;

	/**
	 * General setup of APRS-IS packet processor
	 * @param dupeProps Property definitions for the Dupe Processor
	 */
	public static void init(final ciPropMap dupeProps) {
		//set defaults
		dupeProps.loadDefaultsFromResource(DupeProcessing.class);

		//configure the background task scheduler
		MiscTools.scheduledTasks.setCorePoolSize(dupeProps.getProperty("ScheduledCoreSize", 1));

		// Blocking unverified packets also forces UnverifiedPositsWx off.
		dontPassUnverified = !dupeProps.getBooleanProperty("PassUnverifiedPackets");
		if (dontPassUnverified)
			dupeProps.setProperty("UnverifiedPositsWx", false);

		//can disable whole dupecheck engine
		if (dupeProps.getBooleanProperty("DupeCheckDisable"))
			dupeList.setHoldTime(-1, TimeUnit.MILLISECONDS);

		historyList.setHoldTime(dupeProps.getLongProperty("History"), TimeUnit.MINUTES);

		LoginAuthority.initProviders(dupeProps);
		PacketServerAdjInterface.initAdjuncts(dupeProps);
		PortListener.maxTotalConns = dupeProps.getIntegerProperty("MaxTotalConnections");

		ClientRcv.initNetwork(dupeProps);

		final Thread t = new Thread(() -> {
			ClientRcv.ClientPacket packet = null;
			while (true) {
				try {
					packet = inputQueue.take();
				} catch (final InterruptedException ie) {
					classlogger.log(Level.SEVERE, "Error pulling from queue", ie);
					// The thread is never interrupted in normal running. If it is, the server
					// exits instead of running with no packet processor.
					System.exit(1);
				}
				if (packet == null)
					continue;
				// reject packets which don't validate
				if (dontPassUnverified) {
					// don't even check for detecting duplicates
					if (packet.path.contains(ClientRcv.uvNetID)) {
						errorPackets.increment();
						LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
						continue;
					}
				}
				// reject packets which are third party network packets
				if (packet.isNetThirdParty()) {
					errorPackets.increment();
					LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
					continue;
				}
				// The dupe check uses the innermost third-party packet, so the same packet
				// arriving wrapped and unwrapped counts as one.
				final APRSPacket outpack = packet.getDeepest3rdParty();
				// reject packets which are dupes
				if (!dupeList.add(outpack)) {
					++dupePackets;
					LogPort.StandardLogPorts.DupeLogPort.SendLog(packet);
					continue;
				} else
					// add synthetic dupes that should get compared as well
					dupeList.addAll(outpack.getCompensateDupes());
				final int oktopass;
				// negative is an error, positive is a loop
				if ((oktopass = packet.qAlgorithm()) < 0) {
					errorPackets.increment();
					LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
					continue;
				} else if (oktopass > 0) {
					++loopPackets;
					LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
					continue;
				}

				outpack.parseAPRS();
				final PacketInfo pi = outpack.getPacketInfo();
				if (pi == null) {
					// This assumes dataField is not empty. Only packets that did not parse as APRS
					// are checked for these prefixes.
					switch (outpack.dataField[0]) {
					case 'J':
					case 'j':
						if (outpack.dataField.length < 9)
							break;
						final String tstr = MiscTools.getASCII(outpack.dataField, 0, 9);
						if (!(tstr.equalsIgnoreCase("JAVATITLE")
							|| tstr.equalsIgnoreCase("JAVATITL2")
							|| tstr.toUpperCase(Locale.US).startsWith("JAVAMSG")))
							break;
						errorPackets.increment();
						LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
						continue;
					case 'D':
						if (outpack.dataField.length < 7)
							break;
						if (!MiscTools.getASCII(outpack.dataField, 0, 6).equalsIgnoreCase("DX de "))
							break;
						errorPackets.increment();
						LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
						continue;
					case 'U':
						if (outpack.dataField.length < 8)
							break;
						if (!MiscTools.getASCII(outpack.dataField, 0, 8).equalsIgnoreCase("USERLIST"))
							break;
						errorPackets.increment();
						LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
						continue;
					default:
						break;
					}
				}
				
				//do queries after dupe check, in theory only receiving clients do queries
				if (pi instanceof QueryInfo) {
					errorPackets.increment();
					LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
					continue;
				}

				if ((pi instanceof MessageInfo)
					&& ClientRcv.isBlocked(((MessageInfo) pi).Addressee)) {
					errorPackets.increment();
					LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
					continue;
				}

				if (pi instanceof PositInfo) {
					// Once a station sends Mic-E, its other position formats are dropped as dupes
					// for 30 seconds.
					if (((PositInfo) pi).dataextension instanceof PositInfo.MicEInfo) {
						miceList.add(outpack.OrgCall);
					} else if (miceList.contains(outpack.OrgCall)) {
						++dupePackets;
						LogPort.StandardLogPorts.DupeLogPort.SendLog(packet);
						continue;
					}
				}
				
				//keep positions and objects/items for history
				if (pi != null && (pi.getPositInfo() != null || pi.getObjectItemInfo() != null))
					historyList.offer(packet);

				//this generates all events required so that processing in clients is app specific
				packet.getTNC2Bytes();
				PacketServerAdjInterface.preprocessPacket(packet);

				final ClientRcv.ClientPacket spacket = packet;
				// SendPacket returning true means that client is to be closed.
				clientSet.parallelStream()
					.filter(client -> client.xmtThread.SendPacket(spacket))
					.forEach(ClientRcv::close);

				++goodPackets;
				LogPort.StandardLogPorts.StandardLogPort.SendLog(packet);
			}
		}, "DupeProcessing Thread");
		// The thread is kept non-daemon so that it keeps the JVM running.
		if (t.isDaemon())
			t.setDaemon(false);
		if (dupeProps.getProperty("DupeMaxPriority", Boolean.FALSE))
			t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * Generate XML tree describing current dupe processor state
	 * @param detailed Get detailed information
	 * @return XMLElement {@code <dupeprocessor>}
	 */
	public static XMLElement getStatus(final boolean detailed) {
		final XMLElement retel=XMLElement.createElement("dupeprocessor");
		if (detailed)
			retel.appendChild(XMLElement.getClassInfo(DupeProcessing.class));

		XMLElement tel=XMLElement.createElement("servercall", ClientRcv.serverCall.callSSID);
		retel.appendChild(tel);

		tel=XMLElement.createElement("duplicatepackets");
		retel.appendChild(tel);
		tel.setAttribute("packets", Long.toString(dupePackets));

		tel=XMLElement.createElement("goodpackets");
		tel.setAttribute("packets", Long.toString(goodPackets));
		retel.appendChild(tel);

		tel=XMLElement.createElement("blockedpackets");
		tel.setAttribute("packets", errorPackets.toString());
		retel.appendChild(tel);

		tel=XMLElement.createElement("loopedpackets");
		tel.setAttribute("packets", Long.toString(loopPackets));
		retel.appendChild(tel);

		tel=XMLElement.createElement("dupequeuedepth");
		retel.appendChild(tel);
		tel.setAttribute("packets", Integer.toString(inputQueue.size()));
		// The queue wait time is always reported as 0.
		tel.setAttribute("ms", "0");

		tel=XMLElement.createElement("dupechecklist");
		retel.appendChild(tel);
		tel.setAttribute("size", Integer.toString(dupeList.size()));
		tel.setAttribute("msholdtime", Long.toString(dupeList.getHoldTime(TimeUnit.MILLISECONDS)));

		tel=XMLElement.createElement("historylist");
		retel.appendChild(tel);
		tel.setAttribute("size", Integer.toString(historyList.size()));
		tel.setAttribute("msholdtime", Long.toString(historyList.getHoldTime(TimeUnit.MILLISECONDS)));

		tel=XMLElement.createElement("micepackets");
		retel.appendChild(tel);
		tel.setAttribute("size", Integer.toString(miceList.size()));
		tel.setAttribute("msholdtime", Long.toString(miceList.getHoldTime(TimeUnit.MILLISECONDS)));

		retel.appendChild(PacketServerAdjInterface.getAllStatus(detailed));

		return(retel);
	}
}
