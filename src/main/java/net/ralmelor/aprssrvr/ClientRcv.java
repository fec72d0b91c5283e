/*
 * Receives packets from one connected client, checks the client's login and the block lists,
 * rewrites the APRS-IS q construct in each packet's path, and hands accepted packets to
 * DupeProcessing. A nested ClientXmt decides which network packets go back out to the same client
 * and queues them for its own thread. initNetwork has to run before any client is built: it sets
 * the server call, the network IDs, the q network letters and the static block lists, and it may
 * start a thread that reloads block list files when they change. A subclass sets Login, builds a
 * ClientXmt and calls processValidLogin, which registers verified logins in qVerified and starts
 * the transmit thread. Counters kept per client and per class feed the XML status reports.
 */
package net.ralmelor.aprssrvr;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.aprs.WeatherInfo;
import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LocalPackage;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ResetableBlockingQueue;
import net.ralmelor.util.StringPrefixSet;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * Provides for receipt of data from a client
 *
 */
public abstract class ClientRcv implements Runnable, Closeable
{
    private final static Logger classlogger = Logger.getLogger(ClientRcv.class.getName());
    /**
     * System.getProperty returns null when the property is not set, so these names can be null.
     */
    public final static String serverSoftwareName = System.getProperty("ralmelor.packagename");
    public final static String serverSoftwareVersion = System.getProperty("ralmelor.packageversion");
    /**
     * Each client built with the port-properties constructor adds itself here, and close removes
     * it. getAllStatus reports its size and walks it for per-client status.
     */
    private final static Set<ClientRcv> clientTable = ConcurrentHashMap.newKeySet();
    /**
     * Counts every client built with the port-properties constructor and is never decremented, so
     * it is a running total rather than the current count.
     */
    private final static LongAdder totalClients = new LongAdder();
    /**
     * The "I" path entry. qAlgorithm replaces it when it is the last entry of a packet from a
     * verified or upstream client.
     */
    private final static CallsignSSID ICall = CallsignSSID.create("I");
    private final static Set<CallsignSSID> qTrace = new HashSet<>();

    public static CallsignSSID netID;
    /**
     * Holds netID as its only element. processPacketForNetwork copies it in as the whole path when
     * a client's own packet needs a fresh path.
     */
    public final static CallsignSSID[] netPath = new CallsignSSID[1];
    /**
     * Filled by initNetwork with netID, the qAZ station and serverCall. passPacket compares packet
     * paths against this sequence to spot packets addressed to this server.
     */
    protected final static CallsignSSID[] serverqAZPath = new CallsignSSID[3];
    protected final static CallsignSSID serverDest = CallsignSSID.create(MiscTools.createDestAddress(ClientRcv.class, "S"));
    protected final static CallsignSSID SERVER = CallsignSSID.create("SERVER");
    public static CallsignSSID serverCall;
    /**
     * Arrays.asList gives a fixed-size view backed by the array, so this list shows the values
     * initNetwork writes into serverqAZPath later.
     */
    protected final static List<CallsignSSID> serverqAZPathList = Arrays.asList(serverqAZPath);
    /**
     * Both executors refer to the same MiscTools service. subthreads runs the block-list watcher,
     * and xmtThreads runs each client's transmit half.
     */
    protected final static ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;
    private final static ExecutorService xmtThreads = MiscTools.threadPerTaskExecSvc;

    /**
     * Provides APRS-IS constants used in q processing
     */
    public enum qStation 
    {
        qAC, qAI, qAO, qAo, qAR, qAr, qAS, qAU, qAX, qAZ;

        /**
         * Not final, because resetNetwork swaps in a call carrying the configured network letter.
         * qAlgorithm reads this field directly.
         */
        private CallsignSSID qcs = CallsignSSID.create(name());
        /**
         * Network letter at index 1 of every q code this server writes. It stays 'A' unless
         * resetNetwork changes it.
         */
        private static char qNetID = 'A';
        /**
         * Letters accepted at index 1 of an incoming q code. isAllowedQ searches this string with
         * indexOf.
         */
        private static String allowedQNets = "A";
        
        public CallsignSSID getStation()
        {
            return qcs;
        }
        
        /**
         * Leaves everything unchanged for 'A'. Otherwise it rewrites index 1 of every constant's
         * name. Example: with network 'X', qAC becomes the char array q,X,C and is parsed as qXC.
         * It also makes X the only allowed letter until setAllowed adds more.
         */
        private static void resetNetwork(char network)
        {
            if(network != 'A')
            {
                qNetID = network;
                allowedQNets = network + "";
                for(qStation qs : qStation.values())
                {
                    char[] tq = qs.name().toCharArray();
                    tq[1] = network;
                    qs.qcs = CallsignSSID.parse(String.copyValueOf(tq));
                }
            }
        }
        
        /**
         * A null or empty setting keeps the current allowed letters. Otherwise the setting
         * replaces them, and the server's own letter is appended if it is absent. Example: qNetID
         * 'X' and allowed "AB" give "ABX".
         */
        private static void setAllowed(final String allowed)
        {
            if(allowed == null || allowed.isEmpty())
            {
                return;
            }
            allowedQNets = allowed;
            if(allowedQNets.indexOf(qNetID) < 0)
            {
                allowedQNets += qNetID;
            }
        }
        
        /**
         * Accepts only three-character calls that start with 'q' and whose second character is an
         * allowed letter. With allowed "A": qAR passes, qBR fails, and qAR-1 fails on its length.
         */
        private static boolean isAllowedQ(final CallsignSSID qPath)
        {
            if(qPath.callSSID.length() == 3 && qPath.callSSID.charAt(0) == 'q')
            {
                return allowedQNets.indexOf(qPath.callSSID.charAt(1)) > -1;
            }

            return false;
        }
    };

    /**
     * Holds uvNetID as its only element, in parallel with netPath.
     */
    protected final static CallsignSSID[] uvNetPath = new CallsignSSID[1];
    /**
     * From UnverifiedNetworkID. processPacketForNetwork writes it over netID in posits from
     * unverified clients, and isNetThirdParty treats it like netID.
     */
    protected static CallsignSSID uvNetID;

    /**
     * Maps each verified login call to the client that holds it. processValidLogin inserts
     * entries, and close removes one only while it still maps to the closing client. qLoopCheck
     * treats any call in here as belonging to a directly connected station. initNetwork seeds
     * SERVER and serverCall.
     */
    protected final static ConcurrentMap<CallsignSSID, ClientRcv> qVerified = new ConcurrentHashMap<>();
    private static String allowedQs;

    /**
     * Reads the network settings from props and fills the static tables. Call it once, before any
     * client connects, because the q codes, paths and block lists it builds are read by every
     * packet check. The dynamic list files are each read once here, and the watcher thread started
     * at the end keeps them current.
     */
    public static void initNetwork(ciPropMap props)
    {
        // The server call is parsed, while NetworkID and UnverifiedNetworkID go through create.
        serverCall = CallsignSSID.parse(props.getProperty("ServerCall").trim());
        netID = CallsignSSID.create(props.getProperty("NetworkID").trim());
        netPath[0] = netID;
        uvNetID = CallsignSSID.create(props.getProperty("UnverifiedNetworkID").trim());
        uvNetPath[0] = uvNetID;
        
        // resetNetwork runs before setAllowed so that setAllowed appends the rewritten network
        // letter, not the default.
        qStation.resetNetwork(props.getCharProperty("qNetwork"));
        qStation.setAllowed(props.getProperty("AllowedQNetworks").trim());
        
        // Entries that do not parse into a valid call-SSID are dropped.
        props.getPropertiesStream("AlwaysqTrace")
            .map(CallsignSSID::parse)
            .filter(tcall -> tcall.isValidCallSSID)
            .forEach(qTrace::add);
                
        // Filled after resetNetwork so that the qAZ entry carries the configured network letter.
        serverqAZPath[0] = netID;
        serverqAZPath[1] = qStation.qAZ.getStation();
        serverqAZPath[2] = serverCall;
        // put stores these entries whatever processValidLogin did inside the constructor.
        // serverCall is added to blockedStations only after its ServerClientRcv exists, so that
        // constructor's block check does not reject it.
        qVerified.put(SERVER, new ServerClientRcv(SERVER));
        qVerified.put(serverCall, new ServerClientRcv(serverCall));
        // Blocking serverCall makes isBlocked refuse packets from any client that claims the
        // server's own call.
        ClientRcv.blockedStations.add(serverCall);
        
        
        // Station entries are parsed as full call-SSIDs and match only that exact CallsignSSID.
        props.getPropertiesStream("BlockedStations")
                .map(String::trim)
                .filter(MiscTools::notEmpty)
                .map(CallsignSSID::parse)
                .forEach(blockedStations::add);
        // Call entries are keyed by string in a case-insensitive TreeMap. computeIfAbsent keeps
        // the first entry when a call is listed twice.
        props.getPropertiesStream("BlockedCalls")
            .map(String::trim)
            .filter(MiscTools::notEmpty)
            .forEach(c -> ClientRcv.blockedCalls.computeIfAbsent(c, CallsignSSID::create));
        props.getPropertiesStream("BlockedToCalls")
            .map(String::trim)
            .filter(MiscTools::notEmpty)
            .forEach(c -> ClientRcv.blockedToCalls.computeIfAbsent(c, CallsignSSID::create));
        // Only prefixes of 4 to 8 characters are kept. Example: "AB" is dropped and "N0CAL" is
        // kept.
        props.getPropertiesStream("BlockedPrefixes")
                .map(String::trim)
                .filter(p -> p.length() >= 4 && p.length() <= 8)
                .forEach(blockedPrefixes::add);
        props.getPropertyString("BlockedCallsList")
                .map(String::trim)
                .filter(MiscTools::notEmpty)
                .ifPresent(bclfilename -> {
                    // The path is recorded before the read, so a missing or unreadable file leaves
                    // the dynamic list empty while the watcher below still loads the file once it
                    // appears.
                    dbcPath = MiscTools.getPath(bclfilename);
                    try
                    {
                        Files.readAllLines(dbcPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim)
                                .filter(MiscTools::notEmpty)
                                .forEach(c -> dynamicBlockedCalls.computeIfAbsent(c, CallsignSSID::create));
                    }
                    catch(IOException e)
                    {
                    }
        });
        props.getPropertyString("BlockedStationsList")
                .map(String::trim)
                .filter(MiscTools::notEmpty)
                .ifPresent(bslfilename -> {
                    dbsPath = MiscTools.getPath(bslfilename);
                    try
                    {
                        Files.readAllLines(dbsPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim)
                                .filter(MiscTools::notEmpty)
                                .map(CallsignSSID::parse)
                                .forEach(dynamicBlockedStations::add);
                    }
                    catch(IOException e)
                    {
                    }
        });
        props.getPropertyString("BlockedToCallsList")
                .map(String::trim)
                .filter(MiscTools::notEmpty)
                .ifPresent(btclfilename -> {
                    dbtPath = MiscTools.getPath(btclfilename);
                    try 
                    {
                        Files.readAllLines(dbtPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim)
                                .filter(MiscTools::notEmpty)
                                .forEach(c -> dynamicBlockedToCalls.computeIfAbsent(c, CallsignSSID::create));
                    }
                    catch(IOException e)
                    {
                    }
        });
        props.getPropertyString("BlockedPrefixesList")
                .map(String::trim)
                .filter(MiscTools::notEmpty)
                .ifPresent(bpfxfilename -> {
                    dbpPath = MiscTools.getPath(bpfxfilename);
                    try 
                    {
                        Files.readAllLines(dbpPath, StandardCharsets.US_ASCII).stream()
                                .map(String::trim)
                                .filter(p -> p.length() >= 4 && p.length() <= 8)
                                .forEach(dynamicBlockedPrefixes::add);
                    }
                    catch(IOException e)
                    {
                    }
        });
        // The watcher thread is started only when at least one dynamic list file is configured.
        if(dbcPath != null || dbsPath != null || dbtPath != null || dbpPath != null) // start watcher thread if any dynamic block list has been set
        {
            subthreads.execute(() ->
            {
                // try-with-resources closes the watch service when the loop ends through return or
                // an exception.
                try(WatchService watcher = FileSystems.getDefault().newWatchService()) 
                {
                    // Only one folder is registered: the parent of the first configured list, in
                    // the order calls, stations, to-calls, prefixes. Events are matched to a list
                    // by file name further down.
                    if(dbcPath != null)
                    {
                        dbcPath.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, 
                            StandardWatchEventKinds.ENTRY_MODIFY); //register for folder path
                    }
                    else if(dbsPath != null)
                    {
                        dbsPath.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, 
                            StandardWatchEventKinds.ENTRY_MODIFY);
                    }
                    else if(dbtPath != null)
                    {
                        dbtPath.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, 
                            StandardWatchEventKinds.ENTRY_MODIFY);
                    }
                    else
                    {
                        dbpPath.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, 
                            StandardWatchEventKinds.ENTRY_MODIFY);
                    }
                    while(true) 
                    {
                        // take blocks until the folder has pending events.
                        WatchKey wkey = watcher.take(); // wait for notification
                        for(WatchEvent<?> event: wkey.pollEvents()) 
                        {
                            WatchEvent.Kind<?> kind = event.kind();
                            // OVERFLOW means events were lost. It is logged, and no list is
                            // reloaded for it.
                            if(kind == StandardWatchEventKinds.OVERFLOW) 
                            {
                                classlogger.warning("Overflow WatchEvent watching for dymanic block list change");
                                continue;
                            }
                            try
                            {
                                // event.context() is the changed file's name relative to the
                                // watched folder, so it is compared with each list's file name.
                                if(dbcPath != null && dbcPath.getFileName().equals(event.context()))
                                {
                                    if(kind == StandardWatchEventKinds.ENTRY_DELETE)
                                    {
                                        // Deleting a list file empties that dynamic list.
                                        dynamicBlockedCalls.clear();
                                    }
                                    else
                                    {
                                        List<String> bcs =
                                                Files.readAllLines(dbcPath, StandardCharsets.US_ASCII).stream()
                                                        .map(String::trim)
                                                        .filter(MiscTools::notEmpty)
                                                        .collect(Collectors.toList());
                                        // An empty file also empties the list.
                                        if(bcs.isEmpty())
                                        {
                                            dynamicBlockedCalls.clear();
                                        }
                                        else
                                        {
                                            // New calls are added before the stale ones are
                                            // dropped, so readers never see a moment where the
                                            // list is empty. Example: old keys {A,B} with file
                                            // lines [B,C] become {A,B,C}, then {B,C}.
                                            bcs.forEach(c -> dynamicBlockedCalls.computeIfAbsent(c, CallsignSSID::create));
                                            dynamicBlockedCalls.keySet().retainAll(bcs);
                                        }
                                    }
                                }
                                else if(dbsPath != null && dbsPath.getFileName().equals(event.context()))
                                {
                                    if(kind == StandardWatchEventKinds.ENTRY_DELETE)
                                    {
                                        dynamicBlockedStations.clear();
                                    }
                                    else
                                    {
                                        List<CallsignSSID> bsc =
                                                Files.readAllLines(dbsPath, StandardCharsets.US_ASCII).stream()
                                                        .map(String::trim)
                                                        .filter(MiscTools::notEmpty)
                                                        .map(CallsignSSID::parse)
                                                        .collect(Collectors.toList());
                                        if(bsc.isEmpty())
                                        {
                                            dynamicBlockedStations.clear();
                                        }
                                        else
                                        {
                                            // Same add-then-retain order as for the calls, applied
                                            // to exact call-SSIDs.
                                            dynamicBlockedStations.addAll(bsc);
                                            dynamicBlockedStations.retainAll(bsc);
                                        }
                                    }
                                }
                                else if(dbtPath != null && dbtPath.getFileName().equals(event.context()))
                                {
                                    if(kind == StandardWatchEventKinds.ENTRY_DELETE)
                                    {
                                        dynamicBlockedToCalls.clear();
                                    }
                                    else
                                    {
                                        List<String> btc =
                                                Files.readAllLines(dbtPath, StandardCharsets.US_ASCII).stream()
                                                        .map(String::trim)
                                                        .filter(MiscTools::notEmpty)
                                                        .collect(Collectors.toList());
                                        if(btc.isEmpty())
                                        {
                                            dynamicBlockedToCalls.clear();
                                        }
                                        else
                                        {
                                            btc.forEach(c -> dynamicBlockedToCalls.computeIfAbsent(c, CallsignSSID::create));
                                            dynamicBlockedToCalls.keySet().retainAll(btc);
                                        }
                                    }
                                }
                                else if(dbpPath != null && dbpPath.getFileName().equals(event.context()))
                                {
                                    if(kind == StandardWatchEventKinds.ENTRY_DELETE)
                                    {
                                        dynamicBlockedPrefixes.clear();
                                    }
                                    else
                                    {
                                        List<String> bpfx =
                                                Files.readAllLines(dbpPath, StandardCharsets.US_ASCII).stream()
                                                        .map(String::trim)
                                                        .filter(p -> p.length() >= 4 && p.length() <= 8)
                                                        .collect(Collectors.toList());
                                        if(bpfx.isEmpty())
                                        {
                                            dynamicBlockedPrefixes.clear();
                                        }
                                        else
                                        {
                                            // Same add-then-retain order, so a prefix present in
                                            // both the old and the new file stays blocked
                                            // throughout.
                                            dynamicBlockedPrefixes.addAll(bpfx);
                                            dynamicBlockedPrefixes.retainAll(bpfx);
                                        }
                                    }
                                }
                            }
                            catch(IOException e)
                            {
                                // A failed read is logged and leaves that list as it was.
                                classlogger.log(
                                    Level.WARNING, "Unable to read " + event.context().toString(), e);
                            }
                        }
                        // The key has to be reset before it can report more events. A false result
                        // means the folder can no longer be watched, so the thread ends with the
                        // lists as last loaded.
                        if(!wkey.reset()) 
                        {
                            classlogger.severe("Dynamic block list watcher key is no longer registered");
                            return;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any other exception, including an interrupted take, ends the watcher thread.
                    classlogger.log(Level.SEVERE, "Error using dynamic block lists for watching", e);
                }
            });
        }
    }
    
    /**
     * Wraps APRSPacket's TNC2 header parse in a ClientPacket tied to this client. Returns null
     * when the header does not parse.
     */
    public ClientPacket parseTNC2Header(final byte[] pkt, final int startpos)
    {
        APRSPacket retpack = APRSPacket.parseTNCHeader(pkt, startpos);
        
        return (retpack == null)? null : new ClientPacket(retpack);
    }

    /**
     * Wraps unparsed bytes with empty origin and destination calls, an empty path and lastdigi -1.
     */
    public final ClientPacket getRawClientPacket(final byte[] rawdata)
    {
        return new ClientPacket(rawdata);
    }

    /**
     * Same as parseTNC2Header but for an AX.25 frame, and likewise null when parsing fails.
     */
    public final ClientPacket parseAX25Header(final AX25Packet ax25packet)
    {
        final APRSPacket tpkt = APRSPacket.parseAX25Header(ax25packet);
        
        return (tpkt == null)? null : new ClientPacket(tpkt);
    }

    private final Instant connectTime = Instant.now();
    /**
     * Null means this client has no transmit half. processValidLogin starts it when it is set.
     */
    protected ClientXmt xmtThread;
    /**
     * True for full-feed ports, and for ordinary ports whose LastHeardTime is positive. qAlgorithm
     * rewrites q codes only when this is false.
     */
    public final boolean supportsLastHeard;
    /**
     * Chooses qAU over qAC when a client's own packet gets its first q construct.
     */
    protected boolean isUDP;
    /**
     * From the ReadOnly port property. passPacket refuses every packet from such a client.
     */
    protected final boolean isXmtOnly;
    protected final boolean isUpstream;
    /**
     * When true, upstream full-feed transmit halves do not forward packets received from this
     * client.
     */
    protected final boolean isLocalOnly;
    /**
     * Must be set before passPacket, qAlgorithm or processPacketForNetwork runs, since they read
     * its fields directly.
     */
    protected volatile LoginAuthority.LoginInfo Login = null;
    /**
     * Last command given through processServerAdjunctCommand. StartXmtThread reuses it as the
     * adjuncts' default command.
     */
    protected volatile String ServerCommand = null;
    /**
     * When non-null, StartXmtThread applies only this command and ignores the command sent with
     * the login.
     */
    protected String FixedCommand = null;
    /**
     * Three counters read back in getStatus as bytes, lines and packets.
     */
    private final AtomicCounters rcvdCounts = new AtomicCounters(3);
    private final AtomicCounters rcvdUDPCounts = new AtomicCounters(3);
    private final static AtomicCounters totRcvdCounts = new AtomicCounters(3);
    private final static AtomicCounters totRcvdUDPCounts = new AtomicCounters(3);

    protected volatile Instant lastLineRcvd = Instant.now();

    /**
     * Arguments go to the counters in order: bytes, lines, packets. Examples: an 80-byte packet
     * line adds (80,1,1), a packet that is not a full line adds (80,0,1), a non-packet line adds
     * (80,1), and a partial read adds only 80 bytes.
     */
    protected final void updateCounters(final AtomicCounters ac, final int bytes, final boolean isline, final boolean ispacket)
    {
        if(ispacket)
        {
            ac.add(bytes, (isline)? 1 : 0, 1);
        }
        else
        {
            if(isline)
            {
                ac.add(bytes, 1);
            }
            else
            {
                ac.add(bytes);
            }
        }
    }
    
    /**
     * Updates this client's counters and the class-wide totals together. Only a complete line
     * refreshes lastLineRcvd.
     */
    protected void updateRcvdTotals(final int bytesRcvd, final boolean lineRcvd, final boolean packetRcvd)
    {
        if(lineRcvd)
        {
            lastLineRcvd = Instant.now();
        }
        updateCounters(rcvdCounts, bytesRcvd, lineRcvd, packetRcvd);
        updateCounters(totRcvdCounts, bytesRcvd, lineRcvd, packetRcvd);
    }
    
    protected void updateRcvdUDPTotals(final int bytesRcvd, final boolean lineRcvd, final boolean packetRcvd)
    {
        if(lineRcvd)
        {
            lastLineRcvd = Instant.now();
        }
        updateCounters(rcvdUDPCounts, bytesRcvd, lineRcvd, packetRcvd);
        updateCounters(totRcvdUDPCounts, bytesRcvd, lineRcvd, packetRcvd);
    }
    
    /**
     * Transmit halves add to these through updateXmtdTotals and updateXmtdUDPTotals.
     */
    private final static AtomicCounters totXmtdCounts = new AtomicCounters(3);
    private final static AtomicCounters totXmtdUDPCounts = new AtomicCounters(3);

    /**
     * Null only for clients built with the no-argument constructor.
     */
    public final ciPropMap portProps;

    /**
     * Builds one clients element holding the received and transmitted totals, each with a nested
     * udp child, plus the all-time and current client counts and one status element per registered
     * client. Iterating the concurrent key set does not block clients that connect or close
     * meanwhile.
     */
    public static XMLElement getAllStatus(final boolean detailed)
    {
        final XMLElement retxml = XMLElement.createElement("clients");
        XMLElement txml = XMLElement.createElement("rcvdtotals");
        Number[] tots = totRcvdCounts.getNumbers();
        txml.setAttribute("bytes", tots[0]);
        txml.setAttribute("lines", tots[1]);
        txml.setAttribute("packets", tots[2]);
        retxml.appendChild(txml);
        XMLElement uxml = XMLElement.createElement("udp");
        tots = totRcvdUDPCounts.getNumbers();
        uxml.setAttribute("bytes", tots[0]);
        uxml.setAttribute("lines", tots[1]);
        uxml.setAttribute("packets", tots[2]);
        txml.appendChild(uxml);

        txml = XMLElement.createElement("xmtdtotals");
        tots = totXmtdCounts.getNumbers();
        txml.setAttribute("bytes", tots[0]);
        txml.setAttribute("lines", tots[1]);
        txml.setAttribute("packets", tots[2]);
        retxml.appendChild(txml);

        uxml = XMLElement.createElement("udp");
        tots = totXmtdUDPCounts.getNumbers();
        uxml.setAttribute("bytes", tots[0]);
        uxml.setAttribute("lines", tots[1]);
        uxml.setAttribute("packets", tots[2]);
        txml.appendChild(uxml);
        retxml.setAttribute("total", totalClients);
        retxml.setAttribute("current", ClientRcv.clientTable.size());
        ClientRcv.clientTable.forEach(k -> retxml.appendChild(k.getStatus(detailed)));

        return retxml;
    }

    // default constructor with final fields
    protected ClientRcv()
    {
        // Every flag is false and there are no port properties. Clients built this way are neither
        // counted nor added to clientTable.
        supportsLastHeard = false;
        isXmtOnly = false;
        isUpstream = false;
        isLocalOnly = false;
        portProps = null;
    }

    protected ClientRcv(final ciPropMap portProps)
    {
        this.isUDP = false;
        final ciPropMap props = this.portProps = portProps;
        // FullFeed defaults to the Upstream setting, so upstream links are full feeds unless
        // configured otherwise.
        isUpstream = props.getProperty("Upstream", false);
        isXmtOnly = props.getProperty("ReadOnly", false);
        if(props.getProperty("FullFeed", isUpstream))
        {
            // Resolved values are written back into portProps so that ClientXmt's initializers
            // read them. A full feed keeps no message or last-heard history and gets no server
            // adjuncts, yet it reports supportsLastHeard as true.
            props.setProperty("MessageHoldTime", -1L);
            props.setProperty("LastHeardTime", -1L);
            props.setProperty("ServerAdjuncts", false);

            supportsLastHeard = true;
        }
        else if(isXmtOnly)
        {
            props.setProperty("MessageHoldTime", -1L);
            props.setProperty("LastHeardTime", -1L);

            supportsLastHeard = false;
        }
        else
        {
            // Missing settings are written back with their defaults of 30 and 60. ClientXmt reads
            // both as minutes.
            props.setProperty("MessageHoldTime", props.getProperty("MessageHoldTime", 30L));
            props.setProperty("LastHeardTime", props.getProperty("LastHeardTime", 60L));

            // Example: LastHeardTime 0 gives false, and the default 60 gives true.
            supportsLastHeard = props.getProperty("LastHeardTime", -1L) > 0;
        }
        // LocalOnly defaults to the Upstream setting.
        isLocalOnly = props.getProperty("LocalOnly", isUpstream);
        totalClients.increment();
        ClientRcv.clientTable.add(this);
    }
    
    /**
     * Changes the given map in place and returns it: no message hold, no last-heard window, no
     * server or login commands, and FixedCommand set to false.
     */
    private static ciPropMap connectionlessProps(final ciPropMap portProps)
    {
        portProps.setProperty("MessageHoldTime", -1L);
        portProps.setProperty("LastHeardTime", -1L);
        portProps.getProperty("ReadOnly", false);
        portProps.getProperty("Upstream", false);
        portProps.remove("ServerCommand");
        portProps.setProperty("FixedCommand", false);
        portProps.remove("LoginCommands");
        
        return portProps;
    }

    protected ClientRcv(final ciPropMap portProps, final boolean isUDP)
    {
        // Used for UDP and internal clients. Such a client is not counted in totalClients and is
        // not added to clientTable.
        this.isUDP = isUDP;
        this.portProps = connectionlessProps(portProps);
        supportsLastHeard = false;
        isXmtOnly = false;
        isUpstream = false;
        isLocalOnly = portProps.getProperty("LocalOnly", false);
    }
    
    /**
     * processValidLogin gives up at once if it cannot take this lock, so it never runs while close
     * holds the lock on another thread. Being reentrant lets processValidLogin call close while
     * holding it.
     */
    private final ReentrantLock isCloseable = new ReentrantLock();
    /**
     * getAndSet lets only the first call to close do its work.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private final static String cmdNotSupported = "Command not supported";
    
    /**
     * The two-argument remove drops the qVerified entry only while it still maps to this client,
     * so a newer connection that took over the same login keeps its entry. Closing the transmit
     * half also removes it from DupeProcessing.
     */
    @Override
    public void close()
    {
        if(isClosed.getAndSet(true))
        {
            return;
        }
        isCloseable.lock();
        if(Login != null && Login.login != null)
        {
            if(Login.canSendPackets)
            {
                ClientRcv.qVerified.remove(Login.login, this);
            }
        }
        if(xmtThread != null)
        {
            xmtThread.close();
        }
        clientTable.remove(this);
    }

    /**
     * Builds the per-client status element: connect and last-line times, the port flags, the login
     * with its verified flag and software, the receive counters with a udp child, and the transmit
     * half's own status when there is one. A software entry without a version shows "n/a".
     */
    public XMLElement getStatus(final boolean detailed)
    {
        final XMLElement retel = XMLElement.createElement("clientrcv");
        XMLElement timeel = XMLElement.createElement("time");
        retel.appendChild(timeel);
        XMLElement txml = XMLElement.createElement("connect");
        txml.setAttribute("utc", Long.toString(connectTime.toEpochMilli()));
        timeel.appendChild(txml);

        if(detailed)
        {
            retel.appendChild(XMLElement.getClassInfo(this.getClass()));
        }
        retel.appendChild(XMLElement.createElement("upstream", Boolean.toString(isUpstream)));
        retel.appendChild(XMLElement.createElement("readonly", Boolean.toString(isXmtOnly)));
        if(Login != null)
        {
            XMLElement tel = XMLElement.createElement("login");
            retel.appendChild(tel);
            XMLElement lxml = XMLElement.createElement("callssid", Login.login.callSSID);
            lxml.setAttribute("verified", Boolean.toString(Login.canSendPackets));
            tel.appendChild(lxml);
            if(Login.software != null)
            {
                lxml = XMLElement.createElement("software", Login.software);
                if(Login.version == null)
                {
                    lxml.setAttribute("version", "n/a");
                }
                else
                {
                    lxml.setAttribute("version", Login.version);
                }
                tel.appendChild(lxml);
           }
        }

        XMLElement tel = XMLElement.createElement("lastlinein");
        tel.setAttribute("utc", Long.toString(lastLineRcvd.toEpochMilli()));
        timeel.appendChild(tel);
        tel = XMLElement.createElement("rcvdfrom");
        retel.appendChild(tel);

        Number[] tots = rcvdCounts.getNumbers();
        tel.setAttribute("bytes", tots[0].toString());
        tel.setAttribute("lines", tots[1].toString());
        tel.setAttribute("packets", tots[2].toString());
        
        XMLElement utel = XMLElement.createElement("udp");
        tel.appendChild(utel);

        tots = rcvdUDPCounts.getNumbers();
        utel.setAttribute("bytes", tots[0].toString());
        utel.setAttribute("lines", tots[1].toString());
        utel.setAttribute("packets", tots[2].toString());

        if(xmtThread != null)
        {
            retel.appendChild(xmtThread.getStatus(detailed));
        }

        return retel;
    }
    
    public abstract String getLogText();

    /**
     * Creates a login named after the concrete class and its package specification version, then
     * runs the normal login steps. The response string from processValidLogin is discarded.
     */
    protected final void setInternalClientLogin(final CallsignSSID station, final boolean canSend, final String command)
    {
        Login = LoginAuthority.logInstance(APRSISLogin.class).createLogin(station, this.getClass().getSimpleName(),
                LocalPackage.getPackage(this.getClass()).getSpecificationVersion(), command, canSend, false);
        processValidLogin(command);
    }

    /**
     * Non-APRS stations get an unverified login with no command, so they never enter qVerified.
     */
    protected final void setInternalNonAPRSClientLogin(final AX25Packet.AddressField station)
    {
        Login = LoginAuthority.logInstance(APRSISLogin.class).createLogin(CallsignSSID.create(station),
                this.getClass().getSimpleName(), LocalPackage.getPackage(this.getClass()).getSpecificationVersion(),
                null, false, false);
        processValidLogin(null);
    }
    
    /**
     * Returns CallsignSSID.emptyCall instead of null when no login is set.
     */
    public final CallsignSSID getLogin()
    {
        if(Login != null && Login.login != null)
        {
            return Login.login;
        }
        return CallsignSSID.emptyCall;
    }
    
    /**
     * Returns null when the lock is busy, the login is blocked, or a local client already holds
     * the same verified call. Otherwise it returns "" when there is no transmit half, or the
     * adjunct reply from StartXmtThread. xmtThread is cleared before close so that close skips a
     * transmit half that was never started or added to DupeProcessing.
     */
    protected final String processValidLogin(final String serverCmd)
    {
        if(!isCloseable.tryLock())
        {
            return null;
        }
        try
        {
            if(isBlocked(Login.login))
            {
                xmtThread = null;
                close();
                return null;
            }
            if(Login.canSendPackets)
            {
                // putIfAbsent both tests and claims the call in one step, so of two clients
                // verifying the same call at once only one wins.
                ClientRcv oldConn = qVerified.putIfAbsent(Login.login, this);
                if(oldConn != null)
                {
                    if(!oldConn.Login.isRemote)
                    {
                        xmtThread = null;
                        // Only one duplicate is allowed
                        close();
                        return null;
                    }
                    else
                    {
                        // A remote holder gives way: put installs this client, and closing the old
                        // one does not remove the new entry, because close removes only its own
                        // mapping.
                        oldConn = qVerified.put(Login.login, this);
                        if(oldConn != null)
                        {
                            oldConn.close();
                        }
                    }
                }
            }
            if(xmtThread == null)
            {
                return "";
            }
            else
            {
                return StartXmtThread(serverCmd);
            }
        }
        finally
        {
            isCloseable.unlock();
        }
    }
    
    /**
     * Requires a non-null xmtThread. With adjuncts, FixedCommand wins and ends the setup early.
     * Otherwise the saved ServerCommand, or null, becomes the default, and a non-blank login
     * command replaces the reply. The thread is then started and its client added to
     * DupeProcessing. A null reply becomes "".
     */
    protected String StartXmtThread(final String serverCmd)
    {
        String retstr;

        if(xmtThread.SrvrAdjuncts.length > 0)
        {
            if(FixedCommand != null)
            {
                retstr = processServerAdjunctDefaultCommand(FixedCommand);

                DupeProcessing.AddClient(xmtThread.startThread());

                return retstr;
            }
            if(ServerCommand != null)
            {
                retstr = processServerAdjunctDefaultCommand(ServerCommand);
            }
            else
            {
                retstr = processServerAdjunctDefaultCommand(null);
            }
            if(serverCmd != null && !serverCmd.trim().isEmpty())
            {
                retstr = processServerAdjunctCommand(serverCmd);
            }

            DupeProcessing.AddClient(xmtThread.startThread());

            if(retstr == null)
            {
                retstr = "";
            }
        }
        else
        {
            DupeProcessing.AddClient(xmtThread.startThread());

            retstr = "";
        }

        return retstr;
    }

    /**
     * Joins the non-null replies of all adjuncts with spaces. Example: replies "ok" and null give
     * "ok", and no replies at all give "Command not supported".
     */
    protected final String processServerAdjunctDefaultCommand(final String defaultcommand)
    {
        StringJoiner saresps = new StringJoiner(" ");
        saresps.setEmptyValue(cmdNotSupported);
        for(PacketServerAdjInterface.PacketServerAdjClient sa : xmtThread.SrvrAdjuncts)
        {
            final String resp = sa.setDefaultCommand(defaultcommand);
            if(resp != null)
            {
                saresps.add(resp);
            }
        }

        return saresps.toString();
    }

    /**
     * Records the command before applying it, so a later StartXmtThread reuses it as the default.
     * Reply strings are joined as in processServerAdjunctDefaultCommand.
     */
    protected final String processServerAdjunctCommand(final String command)
    {
        if(xmtThread == null || xmtThread.SrvrAdjuncts.length == 0)
        {
            return "Server commands not supported";
        }

        ServerCommand = command;
        StringJoiner saresps = new StringJoiner(" ");
        saresps.setEmptyValue(cmdNotSupported);
        for(final PacketServerAdjInterface.PacketServerAdjClient sa : xmtThread.SrvrAdjuncts)
        {
            final String resp = sa.setCommand(command);
            if(resp != null)
            {
                saresps.add(resp);
            }
        }

        return saresps.toString();
    }

    /**
     * Built-in blocked calls in a case-insensitive TreeMap, so "nocall" matches N0CALL's neighbour
     * NOCALL. Only this initializer and initNetwork write to it.
     */
    private final static Map<String, CallsignSSID> blockedCalls =
            Stream.of("SERVER", "NOCALL", "N0CALL", "USERLIST", "javaMSG", "javaTITLE", "javaTITL2", "KIPSS")
                    .collect(Collectors.toMap(k -> k, CallsignSSID::create, (v1, v2) -> v1,
                            () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
    /**
     * A concurrent map, because the watcher thread rewrites it while packet threads read it in
     * isBlocked.
     */
    private final static Map<String, CallsignSSID> dynamicBlockedCalls =
            new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private static Path dbcPath = null;
    
    /**
     * Matched against whole call-SSIDs. Only initNetwork writes to it.
     */
    private final static Set<CallsignSSID> blockedStations = new HashSet<>();
    private final static Set<CallsignSSID> dynamicBlockedStations = ConcurrentHashMap.newKeySet();
    private static Path dbsPath = null;
    
    /**
     * Checked against a packet's destination call by isToBlocked. Keys are case-insensitive.
     */
    private final static Map<String, CallsignSSID> blockedToCalls =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final static Map<String, CallsignSSID> dynamicBlockedToCalls =
            new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private static Path dbtPath = null;
    
    /**
     * Static and dynamic prefix sets, tested with contains against a station's callsign field.
     */
    private final static StringPrefixSet blockedPrefixes = new StringPrefixSet(true);
    private final static StringPrefixSet dynamicBlockedPrefixes = new StringPrefixSet(true);
    private static Path dbpPath = null;
    
    /**
     * A station is blocked if any of six checks hits: an exact call-SSID, a callsign or a prefix,
     * each in its static or dynamic form. Station sets match the whole CallsignSSID, while call
     * and prefix entries test its callsign field.
     */
    public final static boolean isBlocked(final CallsignSSID teststation)
    {
        return blockedStations.contains(teststation) ||
                blockedCalls.containsKey(teststation.callsign) ||
                blockedPrefixes.contains(teststation.callsign) ||
                dynamicBlockedStations.contains(teststation) ||
                dynamicBlockedCalls.containsKey(teststation.callsign) ||
                dynamicBlockedPrefixes.contains(teststation.callsign);
    }
    
    public final static boolean isToBlocked(final CallsignSSID tocall)
    {
        return blockedToCalls.containsKey(tocall.callsign) || dynamicBlockedToCalls.containsKey(tocall.callsign);
    }  

    /**
     * Gates the information field first. An empty result drops the packet without counting it.
     * Otherwise it counts one line and one packet whose byte size is the TNC2 header length plus
     * the data field length, then hands the packet to passPacket, whose result is ignored.
     */
    protected final void sendPacket(final CallsignSSID origin, final CallsignSSID destination, final int lastdigi, final byte[] Ifield, final CallsignSSID... path)
    {
        final byte[] information = APRSPacket.gateInformation(Ifield);
        if(information.length == 0)
        {
            return;
        }
        final ClientPacket cp = new ClientPacket(origin, destination, lastdigi, information, path);

        updateRcvdTotals(cp.TNC2HeaderLength() + cp.dataField.length, true, true);
        passPacket(cp);
    }

    /**
     * Same as the byte-array form, minus the gating step, for content already parsed into a
     * PacketInfo.
     */
    protected final void sendPacket(final CallsignSSID origin, final CallsignSSID destination, final int lastdigi, final PacketInfo pinfo, final CallsignSSID... path)
    {
        final ClientPacket cp = new ClientPacket(origin, destination, lastdigi, pinfo, path);

        updateRcvdTotals(cp.TNC2HeaderLength() + cp.dataField.length, true, true);
        passPacket(cp);
    }

    /**
     * Returns true only when the packet reaches DupeProcessing.ProcessPacket. Each refusal logs
     * the packet to the error log port, except a refusal by processServerMessagePacket, which logs
     * nothing.
     */
    public boolean passPacket(final ClientPacket packet)
    {
        // Read-only clients never inject packets. Unverified clients inject only when unverified
        // posits are allowed or the link is upstream.
        if(isXmtOnly || (!Login.canSendPackets && !LoginAuthority.isAllowUnverifiedPositsWx() && !isUpstream))
        {
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            
            return false;
        }

        // Refuses packets whose third-party content already carries netID or uvNetID in a path.
        if(packet.isNetThirdParty())
        {
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
            
            return false;
        }
        if(xmtThread != null)
        {
            // A path of exactly netID, qAZ and serverCall marks a packet for this server, and it
            // is never passed to the network. It is handed to this client's own transmit half only
            // when it comes from this login, SERVER or serverCall. The && order means SendPacket
            // is called only for those origins.
            if(ClientRcv.serverqAZPathList.equals(packet.path))
            {
                if(((Login.login.equals(packet.OrgCall) ||
                        ClientRcv.SERVER.equals(packet.OrgCall) ||
                        ClientRcv.serverCall.equals(packet.OrgCall)) && xmtThread.SendPacket(packet)))
                {
                    close();
                }

                return false;
            }
            // Recording the origin lets passPacketToClient forward traffic for stations heard on
            // this port.
            xmtThread.lastHeard.add(packet.OrgCall);
        }
        if(packet.processPacketForNetwork())
        {
            
            for(final APRSPacket tpack : packet) 
            {
                // Checks every APRSPacket the packet yields when iterated, against the origin and
                // destination block lists, and counts each refusal in DupeProcessing.errorPackets.
                if(isBlocked(tpack.OrgCall) || isToBlocked(tpack.DestCall))
                {
                    DupeProcessing.errorPackets.increment();
                    LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
                    
                    return false;
                }
            }
            if(processServerMessagePacket(packet))
            {
                if(packet.containsThirdParty() && xmtThread != null)
                {
                    // Locking the synchronized set makes the batch of third-party origins one step
                    // for readers that lock it too, as passPacketToClient does.
                    synchronized (xmtThread.lastHeard)
                    {
                        packet.getAll3rdParty()
                                .map(tpacket -> tpacket.OrgCall)
                                .forEach(xmtThread.lastHeard::add);
                    }
                }
                DupeProcessing.ProcessPacket(packet);

                return true;
            }
        }
        else
        {
            LogPort.StandardLogPorts.ErrorLogPort.SendLog(packet);
        }
        
        return false;
    }

    /**
     * Hook for subclasses. Returning false stops the packet before DupeProcessing without logging
     * it.
     */
    protected boolean processServerMessagePacket(final ClientPacket packet)
    {
        return true;
    }

    /**
     * Starting value of maxwaittime for every transmit half.
     */
    private static long MaxTCPWaitTime = 30_000L;
    
    /**
     * Transmit half of a client. Its outqueue collects packets that pass sendPacketToClient, and
     * the subclass's run method drains it with GetPacket. Close disables the queue and leaves
     * DupeProcessing. Counters and lastLineXmtd mirror the receive side.
     */
    public abstract class  ClientXmt implements  Runnable, Closeable
    {
        /**
         * Adjunct clients are created only when the port's ServerAdjuncts setting is true.
         * Full-feed ports have it forced to false by the ClientRcv constructor.
         */
        protected ClientXmt()
        {
            if(portProps.getProperty("ServerAdjuncts", false))
            {
                SrvrAdjuncts = PacketServerAdjInterface.createServerAdjClients(ClientRcv.this);
            }
            else
            {
                SrvrAdjuncts = PacketServerAdjInterface.emptyPSAClientArray;
            }

        }

        /**
         * Runs the enclosing client's xmtThread field, not necessarily this object, so xmtThread
         * must already refer to this instance. Returns the enclosing client for
         * DupeProcessing.AddClient.
         */
        protected final ClientRcv startThread()
        {
            ClientRcv.xmtThreads.execute(xmtThread);

            return ClientRcv.this;
        }
        
        /**
         * The client is removed from DupeProcessing only when disable returns true.
         */
        @Override
        public void close()
        {
            if(outqueue.disable())
            {
                DupeProcessing.RemoveClient(ClientRcv.this);
            }
        }

        /**
         * Kept in step index by index with each packet's SAObjects array, which checkSA relies on.
         */
        protected final PacketServerAdjInterface.PacketServerAdjClient[] SrvrAdjuncts;

        /**
         * Filter run on every outgoing packet. Only packets it accepts are queued.
         */
        protected abstract boolean sendPacketToClient(final ClientPacket packet);

        /**
         * Uses the same default as the ClientRcv constructor: FullFeed falls back to the Upstream
         * setting.
         */
        private final boolean isFullFeed = portProps.getProperty("FullFeed", isUpstream);

        protected long maxwaittime = MaxTCPWaitTime;
        protected final ResetableBlockingQueue<ClientPacket> outqueue = new ResetableBlockingQueue<>(false);

        /**
         * Once the queue is disabled nothing is queued. A null packet skips the filter and is
         * offered as it is.
         */
        public boolean SendPacket(final ClientPacket packetOut)
        {
            if(outqueue.isDisabled())
            {
                return false;
            }
            if(packetOut == null || sendPacketToClient(packetOut))
            {
                outqueue.offer(packetOut);
            }

            return false;
        }

        /**
         * Blocks until an item arrives. An interrupt returns null, as does a queued null.
         */
        protected final ClientPacket GetPacket()
        {
            try
            {
                return outqueue.take();
            }
            catch(final InterruptedException e)
            {
            }

            return null;
        }

        /**
         * Returns null on timeout as well as on interrupt.
         */
        protected final ClientPacket GetPacket(final long waittime, final TimeUnit unit)
        {
            try
            {
                return outqueue.poll(waittime, unit);
            }
            catch(final InterruptedException e)
            {
            }

            return null;
        }

        protected volatile Instant lastLineXmtd = Instant.now();
        private final AtomicCounters xmtdCounts = new AtomicCounters(3);
        private final AtomicCounters xmtdUDPCounts = new AtomicCounters(3);

        /**
         * Same counting rules as updateRcvdTotals, applied to this transmit half and to the
         * class-wide transmit totals.
         */
        protected void updateXmtdTotals(final int bytesXmtd, final boolean lineXmtd, final boolean packetXmtd)
        {
            if(lineXmtd)
            {
                lastLineXmtd = Instant.now();
            }
            updateCounters(xmtdCounts, bytesXmtd, lineXmtd, packetXmtd);
            updateCounters(totXmtdCounts, bytesXmtd, lineXmtd, packetXmtd);
        }

        protected void updateXmtdUDPTotals(final int bytesXmtd, final boolean lineXmtd, final boolean packetXmtd)
        {
            if(lineXmtd)
            {
                lastLineXmtd = Instant.now();
            }
            updateCounters(xmtdUDPCounts, bytesXmtd, lineXmtd, packetXmtd);
            updateCounters(totXmtdUDPCounts, bytesXmtd, lineXmtd, packetXmtd);
        }
        
        /**
         * Besides the counters, reports the queue's item count and its depth in milliseconds from
         * QueueDepth, plus each adjunct's status when there are any.
         */
        protected XMLElement getStatus(final boolean detailed)
        {
            final XMLElement retel = XMLElement.createElement("clientxmt");
            if(detailed)
            {
                retel.appendChild(XMLElement.getClassInfo(this.getClass()));
            }
            retel.appendChild(XMLElement.createElement("upstream", Boolean.toString(isUpstream)));
            XMLElement tel = XMLElement.createElement("sentto");
            retel.appendChild(tel);
            tel.appendChild(XMLElement.createElement("lastlinems", Long.toString(lastLineXmtd.toEpochMilli())));

            Number[] tots = xmtdCounts.getNumbers();
            tel.setAttribute("bytes", tots[0].toString());
            tel.setAttribute("lines", tots[1].toString());
            tel.setAttribute("packets", tots[2].toString());
            
            XMLElement utel = XMLElement.createElement("udp");
            tel.appendChild(utel);
            tots = xmtdUDPCounts.getNumbers();
            utel.setAttribute("bytes", tots[0].toString());
            utel.setAttribute("lines", tots[1].toString());
            utel.setAttribute("packets", tots[2].toString());

            tel = XMLElement.createElement("xmtqueue");
            retel.appendChild(tel);
            tel.setAttribute("depth", Integer.toString(outqueue.size()));
            tel.setAttribute("depthms", Long.toString(outqueue.QueueDepth(TimeUnit.MILLISECONDS)));

            if(SrvrAdjuncts.length > 0)
            {
                tel = XMLElement.createElement("adjuncts");
                retel.appendChild(tel);
                for(final PacketServerAdjInterface.PacketServerAdjClient sa : SrvrAdjuncts)
                {
                    tel.appendChild(sa.getStatus(detailed));
                }
            }

            return retel;
        }

        /**
         * Stations whose messages were passed to this client, kept for MessageHoldTime minutes.
         * The next posit from such a station is passed once and then forgotten.
         */
        protected final Set<CallsignSSID> messagesSent = Collections.synchronizedSet(new TimedSet<>(portProps.getProperty("MessageHoldTime", -1L), TimeUnit.MINUTES));
        
        /**
         * Runs the adjunct check first, whatever the outcome. A posit from a station in
         * messagesSent passes and clears that entry. A message addressed to this login passes and
         * records its sender. Everything else gets the adjunct result.
         */
        private boolean passClientMsgAndSACheck(final ClientPacket packet)
        {
            final boolean saval = checkSA(packet);
            final APRSPacket tpack = packet.getDeepest3rdParty();
            
            if(tpack.isPosit() && messagesSent.contains(tpack.OrgCall))
            {
                messagesSent.remove(tpack.OrgCall);

                return true;
            }
            if(tpack.getPacketInfo() instanceof MessageInfo && Login.login.equals(((MessageInfo)tpack.getPacketInfo()).Addressee))
            {
                messagesSent.add(tpack.OrgCall);

                return true;
            }

            return saval;
        }
        
        /**
         * Stations heard on this port, kept for LastHeardTime minutes. Wrapped as a synchronized
         * set so that blocks locking on it see a stable view.
         */
        protected final Set<CallsignSSID> lastHeard = Collections.synchronizedSet(new TimedSet<>(portProps.getProperty("LastHeardTime", -1L), TimeUnit.MINUTES));

        /**
         * Checked in order. Packets received from this same login come back only as plain server
         * messages from SERVER or serverCall. Unverified clients get nothing upstream, everything
         * on a full feed, and adjunct picks otherwise. Verified full feeds get everything, except
         * that upstream ones skip local-only sources. The remaining cases go through the message
         * and adjunct checks, then the last-heard list.
         */
        protected final boolean passPacketToClient(final ClientPacket packet)
        {
            if(Login.equals(packet.getClientRcv().Login))
            {
                packet.parseAPRS();
                return (!packet.containsThirdParty() && packet.getPacketInfo() instanceof MessageInfo &&
                        (SERVER.equals(packet.OrgCall) || serverCall.equals(packet.OrgCall)));
            }
            if(!Login.canSendPackets)
            {
                if(isUpstream)
                {
                    return false;
                }
                if(isFullFeed)
                {
                    return true;
                }

                return checkSA(packet);
            }
            
            if(isFullFeed)
            {
                if(isUpstream)
                {
                    return !packet.getClientRcv().isLocalOnly;
                }
                
                return true;
            }
            
            if(passClientMsgAndSACheck(packet))
            {
                return true;
            }
            
            // With nothing heard, none of the last-heard tests below can match.
            if(lastHeard.isEmpty())
            {
                return false;
            }

            final APRSPacket testpacket = packet.getDeepest3rdParty();
            
            synchronized(lastHeard)
            {
                // A message to a heard station passes and records its sender, so the sender's next
                // posit passes too.
                if(testpacket.getPacketInfo() instanceof MessageInfo && lastHeard.contains(((MessageInfo)testpacket.getPacketInfo()).Addressee))
                {
                    messagesSent.add(testpacket.OrgCall);

                    return true;
                }
                // A heard station's own packet passes only when its path starts with netID.
                if(lastHeard.contains(packet.OrgCall) && !packet.path.isEmpty() && ClientRcv.netID.equals(packet.path.get(0)))
                {
                    return true;
                }
                
                // Index 0 is the q code, so the test covers only the calls after it. Example:
                // qpath qAR,W1ABC passes when W1ABC was heard.
                return IntStream.range(1, packet.qpath.size())
                    .mapToObj(packet.qpath::get)
                    .anyMatch(lastHeard::contains);
            }
        }
        
        /**
         * Asks every adjunct without stopping at the first yes, passing each one its own SAObjects
         * slot. Returns true if any adjunct accepts.
         */
        private boolean checkSA(final ClientPacket packet)
        {
            boolean retval = false;
            for(int i = 0; i < SrvrAdjuncts.length; i++)
            {
                if(SrvrAdjuncts[i].toClient(packet.SAObjects[i]))
                {
                    retval = true;
                }
            }

            return retval;
        }
    }

    /**
     * Inner class, so each packet knows its receiving client through getClientRcv and uses that
     * client's Login and flags in the q checks. qpath is a subList view of path running from the
     * last q code to the end, or an empty list.
     */
    public class ClientPacket extends APRSPacket
    {
        /**
         * One entry per server adjunct, read by checkSA at the same index as SrvrAdjuncts.
         */
        public Object[] SAObjects;
        /**
         * A subList view becomes unusable after path is changed other than through the view, which
         * is why setqPath and AddqPath rebuild it after every such change.
         */
        public List<CallsignSSID> qpath = Collections.emptyList();

        private ClientPacket(final byte[] unparsedData)
        {
            super(CallsignSSID.emptyCall, CallsignSSID.emptyCall, Collections.emptyList(), -1, unparsedData);
            qpath = Collections.emptyList();
        }

        public ClientPacket(final CallsignSSID origin, final CallsignSSID destination, final int lastdigi, final byte[] Ifield, final CallsignSSID... path)
        {
            // The path goes into a fresh modifiable ArrayList so that qAlgorithm and
            // processPacketForNetwork can add, set and remove entries.
            super(origin, destination, new ArrayList(path.length), lastdigi, Ifield);
            Collections.addAll(this.path, path);
            this.lastdigi = lastdigi;
            setqPath();
        }

        public ClientPacket(final CallsignSSID origin, final CallsignSSID destination, final int lastdigi, final PacketInfo pinfo, final CallsignSSID... path)
        {
            super(origin, destination, new ArrayList(path.length), lastdigi, pinfo);
            Collections.addAll(this.path, path);
            this.lastdigi = lastdigi;
            setqPath();
        }
        
        private ClientPacket(APRSPacket packet)
        {
            super(packet);
            setqPath();
        }
        
        /**
         * The SAObjects array and the qpath list are taken over as the same objects, not rebuilt
         * from this packet's path.
         */
        protected ClientPacket(ClientPacket packet, CallsignSSID neworg)
        {
            super(packet, neworg);
            SAObjects = packet.SAObjects;
            qpath = packet.qpath;
        }
        
        @Override
        public ClientPacket changeOrgCall(CallsignSSID neworg)
        {
            return new ClientPacket(this, neworg);
        }

        public final ClientRcv getClientRcv()
        {
            return ClientRcv.this;
        }

        /**
         * Takes the last three-character entry starting with 'q'. Example: path WIDE1-1,qAR,W1ABC
         * gives qpath qAR,W1ABC. An entry with an SSID, such as qAR-1, is too long to count.
         */
        private void setqPath()
        {
            for(int i = path.size() - 1; i >= 0; i--)
            {
                final String testcall = path.get(i).callSSID;
                if(testcall.length() == 3 && testcall.charAt(0) == 'q')
                {
                    qpath = path.subList(i, path.size());

                    return;
                }
            }
            qpath = Collections.emptyList();
        }

        /**
         * Appends the q code and the call after it, then takes a view of those two new entries.
         */
        public final void AddqPath(final CallsignSSID q, final CallsignSSID clientCall)
        {
            Collections.addAll(path, q, clientCall);
            qpath = path.subList(path.size() - 2, path.size());
        }

        /**
         * Returns 0 to accept the packet, -1 to reject it and 1 when qLoopCheck finds a loop. It
         * adds a q construct when the packet has none, validates an existing one, and may rewrite
         * the code or append trace calls through qpath, which changes path as well.
         */
        public final int qAlgorithm()
        {
            // A q code with nothing after it is dropped from the end, and the search moves back to
            // an earlier q code, if any. Example: X,qAS,Y,qAR loses qAR and gets qpath qAS,Y,
            // while WIDE2-1,qAR ends with an empty qpath.
            if(qpath.size() == 1)
            {
                qpath = Collections.emptyList();
                int q;
                for(q = path.size() - 1; q >= 0; q--)
                {
                    if(path.get(q).callSSID.length() == 3 && path.get(q).callSSID.charAt(0) == 'q')
                    {
                        if(q != path.size() - 1)
                        {
                            break;
                        }
                        path.remove(q);
                    }
                }
                if(q >= 0)
                {
                    qpath = path.subList(q, path.size());
                }
            }

            if(qpath.isEmpty())
            {
                if(OrgCall.equals(Login.login))
                {
                    if(!Login.canSendPackets && !ClientRcv.this.isUpstream)
                    {
                        // Client is not allowed to generate q packets
                        AddqPath(qStation.qAX.qcs, ClientRcv.serverCall);
                    }
                    else
                    {
                        if(ClientRcv.this.isUDP)
                        {
                            AddqPath(qStation.qAU.qcs, ClientRcv.serverCall);
                        }
                        else
                        {
                            AddqPath(qStation.qAC.qcs, ClientRcv.serverCall);
                        }
                    }
                }
                else
                {
                    if(Login.canSendPackets || ClientRcv.this.isUpstream)
                    {
                        if(path.size() > 1 && path.get(path.size() - 1).equals(ClientRcv.ICall))
                        {
                            path.set(path.size() - 1, path.get(path.size() - 2));
                            if(path.get(path.size() - 1).equals(Login.login))
                            {
                                path.set(path.size() - 2, qStation.qAR.qcs);
                            }
                            else 
                            {
                                path.set(path.size() - 2, qStation.qAr.qcs);
                            }
                            // A lastdigi that now points into the new q pair is reset to -1.
                            if(lastdigi >= path.size() - 2)
                            {
                                lastdigi = -1;
                            }
                            qpath = path.subList(path.size() - 2, path.size());
                        }
                        else
                        {
                            AddqPath(qStation.qAS.qcs, Login.login);
                        }
                    }
                    else
                    {
                        // Third-party origins from unverified clients that are not upstream have
                        // no q construct to trust and are rejected.
                        return -1;
                    }
                }
            }
            else
            {
                // Rejects the packet if lastdigi points into the q part, if the network letter is
                // not allowed, or if the code is qAZ.
                if(lastdigi >= path.size() - qpath.size())
                {
                    return -1;
                }
                if(!qStation.isAllowedQ(qpath.get(0)))
                {
                    return -1;
                }
                
                if(qpath.get(0).callSSID.charAt(2) == 'Z')
                {
                    return -1;
                }
                // qAC is accepted only right after netID as the sole digipeater, with lastdigi 0,
                // as in netID,qAC,X.
                if(qpath.get(0).equals(qStation.qAC.qcs) && (lastdigi != 0 ||
                        path.size() - qpath.size() != 1 || !path.get(0).equals(ClientRcv.netID)))
                {
                    return -1;
                }
                if(qLoopCheck())
                {
                    return 1;
                }
            }

            String qcallSSID = qpath.get(0).callSSID;
            // Applies only to ports without last-heard support, such as full feeds, and only to
            // codes on this network. qAC that is not from the login or does not end with
            // serverCall becomes qAO, qAR and qAr become qAo, and qAS becomes qAO.
            if(!ClientRcv.this.supportsLastHeard && qcallSSID.charAt(1) == ClientRcv.qStation.qNetID)
            {
                switch (qcallSSID.charAt(2))
                {
                    case 'C':
                        if(!ClientRcv.this.Login.login.equals(this.OrgCall) || !ClientRcv.serverCall.equals(qpath.get(qpath.size() - 1)))
                        {
                            qcallSSID = qStation.qAO.qcs.callSSID;
                            qpath.set(0, qStation.qAO.qcs);
                        }
                        break;
                    case 'r':
                    case 'R':
                        qcallSSID = qStation.qAo.qcs.callSSID;
                        qpath.set(0, qStation.qAo.qcs);
                        break;
                    case 'S':
                        qcallSSID = qStation.qAO.qcs.callSSID;
                        qpath.set(0, qStation.qAO.qcs);
                        break;
                    default:
                }
            }
            if(qcallSSID.charAt(2) == 'I')
            {
                if(qpath.get(qpath.size() - 1).equals(ClientRcv.serverCall))
                {
                    qpath.remove(qpath.size() - 1);
                }
                if(!qpath.stream().anyMatch(Predicate.isEqual(ClientRcv.this.Login.login)))
                {
                    qpath.add(Login.login);
                }
                qpath.add(ClientRcv.serverCall);
            }
            else
            if(ClientRcv.qTrace.contains(this.OrgCall))
            {
                if(qpath.get(qpath.size() - 1).equals(ClientRcv.serverCall))
                {
                    qpath.remove(qpath.size() - 1);
                }
                if(!qpath.stream().anyMatch(Predicate.isEqual(ClientRcv.this.Login.login)))
                {
                    qpath.add(Login.login);
                }
                qpath.add(ClientRcv.serverCall);
                qpath.set(0, CallsignSSID.create(qcallSSID.substring(0, 2) + 'I'));
            }
            
            return 0;
        }

        /**
         * Returns true for a loop. An origin held by another verified client means a loop. A
         * two-entry qpath loops when its call is verified and is SERVER, serverCall or someone
         * other than this login. Longer qpaths are judged by the first verified call after the
         * code: it counts unless it is this login in the last place. With no verified calls, any
         * repeated entry means a loop.
         */
        private boolean qLoopCheck()
        {
            if(qVerified.containsKey(OrgCall) && !Login.login.equals(OrgCall))
            {
                return true;
            }
            CallsignSSID qcall = qpath.get(1);
            if(qpath.size() == 2)
            {
                return qVerified.containsKey(qcall) &&
                        (ClientRcv.serverCall.equals(qcall) || ClientRcv.SERVER.equals(qcall) ||
                        !Login.login.equals(qcall));
            }

            final int n = qpath.size() - 1;
            // Beyond two entries, the first verified call found from index 1 onward decides.
            for(int i = 1; i <= n; i++) 
            {
                qcall = qpath.get(i);
                if(qVerified.containsKey(qcall))
                {
                    return ClientRcv.serverCall.equals(qcall) || ClientRcv.SERVER.equals(qcall) ||
                            !Login.login.equals(qcall) || i != n;
                }
            }

            // Counts the q code itself too. Example: qAI,A,B,A with nothing verified gives a set
            // of 3 against a list of 4, so it is a loop.
            return (new HashSet<>(qpath).size() != qpath.size());
        }

        /**
         * Unverified clients that are not upstream pass only their own non-third-party packets
         * sent with path netID and lastdigi 0; the path entry becomes uvNetID, and only posits and
         * weather are accepted. A verified or upstream client's own packet keeps its path only
         * when qpath is exactly qAZ or qAI followed by the login. Otherwise the path becomes
         * netPath with lastdigi 0, and qpath is emptied before the clear so that no view of the
         * old path is left behind.
         */
        public final boolean processPacketForNetwork()
        {
            
            if(!Login.canSendPackets && !ClientRcv.this.isUpstream)
            {
                if(this.containsThirdParty())
                {
                    return false;
                }
                if(!OrgCall.equals(Login.login) || path.size() != 1 || lastdigi != 0 || !path.get(0).equals(ClientRcv.netID))
                {
                    return false;
                }
                path.set(0, ClientRcv.uvNetID);
                parseAPRS();
                
                return getPacketInfo() instanceof PositInfo || getPacketInfo() instanceof WeatherInfo;
            }
            
            if(OrgCall.equals(Login.login))
            {
                if(qpath.size() != 2 || (!qStation.qAZ.qcs.equals(qpath.get(0)) &&
                                        !qStation.qAI.qcs.equals(qpath.get(0))) ||
                                        !qpath.get(1).equals(Login.login))
                {
                    qpath = Collections.emptyList();
                    path.clear();
                    Collections.addAll(path, ClientRcv.netPath);
                    lastdigi = 0;
                }
            }
            
            return true;
        }
        
        /**
         * True when any packet in the third-party chain has netID or uvNetID anywhere in its path.
         */
        public final boolean isNetThirdParty()
        {
            return getAll3rdParty()
                    .map(tpack -> tpack.path)
                    .flatMap(Collection::stream)
                    .anyMatch(Predicate.isEqual(ClientRcv.netID).or(Predicate.isEqual(ClientRcv.uvNetID)));
        }
    }
    
    /**
     * Internal client registered under SERVER and serverCall in qVerified. It uses the
     * connectionless constructor with LocalOnly set, and gets a verified login but no transmit
     * half.
     */
    private static class ServerClientRcv extends ClientRcv
    {
        private static ciPropMap setdef()
        {
            ciPropMap props = new ciPropMap();
            props.setProperty("LocalOnly", true);
            return props;
        }
        
        private ServerClientRcv(final CallsignSSID callsign)
        {
            super(setdef(), false);
            setInternalClientLogin(callsign, true, null);
        }

        @Override
        public String getLogText()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void run()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
