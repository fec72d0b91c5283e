/*
 * Keeps outbound connections open to configured upstream servers and feeds what they send into
 * this server. createUpstreamDialers decides which property files become dialers. Each dialer's
 * constructor parses its server list and starts run() on the shared executor. run() cycles through
 * InetAddressCache entries, opens a plain TCP or WebSocket socket, and blocks while an
 * UpstreamClientRcv session runs to its end before it dials again. A session logs in, reads and
 * parses lines, and can transmit through UpstreamClientXmt. It can also take datagrams from a
 * UDPReceiver, which is shared per bind address through the static udpports map.
 */
package net.ralmelor.aprssrvr;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.ByteBufferInputStream;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ResetableBlockingQueue;
import net.ralmelor.util.WebSocketClient;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

/**
 * Each instance owns one configured server list and keeps at most one upstream session open at a
 * time.
 */
final public class UpstreamDialer implements Runnable {

  private static final Logger classlogger = Logger.getLogger(UpstreamDialer.class.getName());
  private static final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;

  /**
   * When true, createUpstreamDialers keeps every eligible file instead of stopping at the first
   * bidirectional one.
   */
  public static boolean isSubnet = false;

  /**
   * Null or empty input does nothing. With files A (plain), B (bidirectional) and C (plain), not
   * in subnet mode and with allowBidirectional set, A is added, then B clears the list and the
   * loop stops, so only B becomes a dialer and C is never read. In subnet mode all three become
   * dialers.
   */
  public static final void createUpstreamDialers(String[] propfiles, boolean allowBidirectional) {
    ciPropMap props;
    if (propfiles == null || propfiles.length == 0) {
      return;
    } else {
      final List<ciPropMap> proplist = new ArrayList<>(propfiles.length);
      ciPropMap biprops = null;
      for (final String propfile : propfiles) {
        try (final InputStream propStream = Files.newInputStream(Paths.get(propfile.trim()))) {
          props = new ciPropMap();
          props.load(propStream);
          // If is a UniUpstreamDialer, go ahead and drop forever
          if (
              props.getPropertyString("Class")
              .filter(className -> className.endsWith("UniUpstreamDialer"))
              .isPresent()) {
            // A UniUpstreamDialer file returns at once when allowed, so any maps collected so far
            // are never turned into dialers. When not allowed, the file is skipped.
            if (allowBidirectional) {
              new UniUpstreamDialer(props);
              return;
            }
            continue;
          }
          // Files that already carry Upstream=true are skipped.
          if (props.getProperty("Upstream", false)) {
            continue;
          }
          if (props.getProperty("Bidirectional", false)) {
            // servers can all be true if subnet processing
            if (!allowBidirectional) continue;
            biprops = props;
            if (isSubnet) {
              proplist.add(props);
            } else {
              proplist.clear();
              proplist.add(props);
              break;
            }
          } else if (isSubnet || biprops == null) {
            proplist.add(props);
          }
        } catch (Exception e) {
          classlogger.log(Level.WARNING, propfile, e);
        }
      }
      // Each constructed dialer starts its own thread, so nothing else needs to be called.
      proplist.forEach(UpstreamDialer::new);

    }
  }

  /**
   * One receiver per bind address, shared by every dialer configured with the same NIC address and
   * UDPPort.
   */
  private static final Map<SocketAddress, UDPReceiver> udpports = new HashMap<>();

  /**
   * Reads datagrams from one bound channel and hands each one to the registered session whose TCP
   * remote address matches the sender.
   */
  private static final class UDPReceiver implements Runnable {

    /**
     * A copy-on-write set lets sessions register and unregister from their own threads while run()
     * iterates it.
     */
    private final Set<UpstreamClientRcv.UDPSocket> udprcvrs = new CopyOnWriteArraySet<>();

    private static final int BufferSize = 512;
    private final DatagramChannel ds;

    /**
     * When binding fails the function returns null, so computeIfAbsent records no mapping, the
     * caller gets null, and a later call tries to bind again.
     */
    private static UDPReceiver setUDP(SocketAddress sa) {
      return udpports.computeIfAbsent(sa, bindAddr -> {
        try {
          return new UDPReceiver(bindAddr);
        } catch (IOException e) {
          classlogger.log(Level.WARNING, "Can't create UDP listener socket", e);
          return null;
        }
      });
    }

    /**
     * The buffer and both streams are reused for every datagram and are only touched by the
     * receiver thread.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
    private final ByteBufferInputStream bis = new ByteBufferInputStream(buffer);
    private final LineInputStream lis = new LineInputStream(bis, BufferSize);

    /**
     * The receive loop starts as soon as the channel is bound.
     */
    private UDPReceiver(SocketAddress sa) throws IOException {
      ds = DatagramChannel.open().bind(sa);
      subthreads.execute(this);
    }

    private void add(UpstreamClientRcv.UDPSocket udpsock) {
      udprcvrs.add(udpsock);
    }

    private void remove(UpstreamClientRcv.UDPSocket udpsock) {
      udprcvrs.remove(udpsock);
    }

    @Override
    public void run() {

      try {
        while (true) {
          buffer.clear();
          final SocketAddress src = ds.receive(buffer);

          final int inLen = buffer.position();

          // DatagramChannel.receive silently drops bytes that do not fit, so a datagram filling
          // all 512 bytes may be truncated and is discarded. For example, a 300-byte datagram is
          // kept and a 512-byte one is dropped.
          if (inLen > 0 && inLen < BufferSize) {
            // Datagrams from unregistered senders are dropped, and only the first matching session
            // receives a datagram.
            udprcvrs.stream()
            .filter(udpsock -> udpsock.rmtaddr.equals(src))
            .findFirst()
            .ifPresent(udpsock -> {
              // The streams are reset for this datagram alone. Only its first line is queued, and
              // a read error drops the datagram.
              bis.resetPointers(inLen);
              lis.clear();
              try {
                byte[] lineBytes = lis.readLine(false);
                if (lineBytes.length > 0) {
                  udpsock.inqueue.offer(lineBytes);
                }
              } catch (IOException ex) {
              }
            });
          }
          Thread.yield();
        }
      } catch (IOException ex) {
        classlogger.log(Level.SEVERE, "UDP receive failed", ex);
        try {
          ds.close();
        } catch (Exception ex1) {

        }
      }
    }
  }

  /**
   * Append target for unparsable lines. It is null unless logerrors is true and the temp file
   * could be created.
   */
  private final File errorpackfile;
  final private ciPropMap dialerProps;
  final private InetSocketAddress localAddr;
  /**
   * Null when UDPPort is missing or not positive, or when binding failed. Sessions then skip the
   * UDP registration and the UDP part of the login text.
   */
  final private UDPReceiver udprcvr;

  private ArrayList<InetAddressCache> remoteaddrs = new ArrayList<>();

  /**
   * The forced settings are written into the shared map before any session reads it, so every
   * session inherits them.
   */
  public UpstreamDialer(ciPropMap props) {

    dialerProps = props;
    dialerProps.setProperty("Upstream", true);
    dialerProps.setProperty("MessageHoldTime", -1L);
    dialerProps.setProperty("LastHeardTime", -1L);
    dialerProps.setProperty("ServerAdjuncts", false);
    dialerProps.setProperty("History", false);

    // Without UpstreamServers, the fields are nulled and no thread starts, so this dialer never
    // connects.
    if (dialerProps.getProperty("UpstreamServers") == null) {
      localAddr = null;
      errorpackfile = null;
      udprcvr = null;
      return;
    }
    final String nicAddress = dialerProps.getProperty("NICAddress");
    InetSocketAddress localSockAddr;
    // Port 0 lets the OS choose the local port. If building the address from NICAddress throws,
    // the wildcard address is used instead.
    if (nicAddress == null) {
      localSockAddr = new InetSocketAddress(0);
    } else {
      try {
        localSockAddr = new InetSocketAddress(nicAddress, 0);
      } catch (Exception e) {
        localSockAddr = new InetSocketAddress(0);
      }
    }
    localAddr = localSockAddr;

    dialerProps.getPropertiesStream("UpstreamServers")
    .map(String::trim)
    .forEach((straddr) -> {
      if (straddr.startsWith("ws://") || straddr.startsWith("wss://")) {
        try {
          remoteaddrs.add(new InetAddressCache(URI.create(straddr)));
        } catch (Exception e) {
        }
      } else {
        final int lastcolon = straddr.lastIndexOf(':');
        if (lastcolon > 0) {
          try {
            remoteaddrs.add(new InetAddressCache(straddr.substring(0, lastcolon),
                    Integer.parseUnsignedInt(straddr.substring(lastcolon + 1))));
          } catch (NumberFormatException e) {
          }
        }
      }
    });

    File tempFile = null;
    if (dialerProps.getProperty("logerrors", false)) {
      try {
        tempFile = File.createTempFile("rcvpackerr", ".log",
                new File(System.getProperty("user.dir")));
      } catch (IOException ex) {
        classlogger.log(Level.WARNING, "Unable to create temp file", ex);
      }
    }
    errorpackfile = tempFile;

    // With no usable server there is nothing to dial, so no thread starts.
    if (remoteaddrs.isEmpty()) {
      udprcvr = null;
      return;
    } else {
      if (dialerProps.getProperty("UDPPort", -1) > 0) {
        // The UDP listener binds to the same local address as the TCP sockets, on the configured
        // UDPPort.
        udprcvr = UDPReceiver.setUDP(new InetSocketAddress(localAddr.getAddress(),
                dialerProps.getProperty("UDPPort", -1)));
      } else {
        udprcvr = null;
      }
    }

    subthreads.execute(this);
  }

  @Override
  public void run() {
    // The iterator restarts whenever it reaches the end, so servers are tried round-robin, one
    // address per pass.
    Iterator<InetAddressCache> addrIter = remoteaddrs.iterator();

    while (true) {
      InetSocketAddress remoteSockAddr;
      Thread.yield();

      if (!(addrIter.hasNext())) {
        addrIter = remoteaddrs.iterator();
      }
      final InetAddressCache addrCache = addrIter.next();

      if (!(addrCache.hasNext())) {
        // The second hasNext() call follows an exhaustion reset, so it re-resolves the name. A
        // single server whose address list simply ran out is therefore redialed at once. Only a
        // failed lookup leads to the 60-second sleep.
        if (remoteaddrs.size() > 1 || addrCache.hasNext()) {
          continue;
        } else {
          try {
            TimeUnit.SECONDS.sleep(60); // Keep from pegging cpu
          } catch (InterruptedException e) {
          }
          continue;
        }
      }

      remoteSockAddr = addrCache.next();

      if (addrCache.WebSocketUri == null) {
        final Socket conn = new Socket();

        try {
          // Binding first makes the connection leave from the configured NICAddress. connect has
          // no timeout, so it waits as long as the OS connect attempt takes.
          conn.bind(localAddr);
          conn.connect(remoteSockAddr);
        } catch (IOException ex) {
          classlogger.log(Level.INFO, remoteSockAddr + " from " + localAddr, ex);
          try {
            TimeUnit.SECONDS.sleep(10); // Keep from pegging cpu
          } catch (InterruptedException e) {
          }
          continue;
        }

        try {
          final UpstreamClientRcv rcv = new UpstreamClientRcv(conn);
          // Waiting on the future keeps this thread blocked until the session ends. An interrupt
          // or a session exception ends the dialer for good.
          subthreads.submit(rcv).get();
          // After a session that logged in, the dialer redials immediately. After a failed login
          // it waits 10 seconds.
          if (!rcv.loggedIn) {
            TimeUnit.SECONDS.sleep(10); // Keep from pegging cpu when the login failed
          }
          continue;
        } catch (InterruptedException | ExecutionException e) {
          classlogger.log(Level.SEVERE, "Upstream dialer thread died.", e);
          break;
        }
      } else {
        // These counters collect traffic from the WebSocket handshake. The session adds element 0
        // as a byte count and element 1 as that many zero-byte packet counts.
        final AtomicCounters rcounters = new AtomicCounters(2);
        final AtomicCounters xcounters = new AtomicCounters(2);
        final Socket conn;
        try {
          // A null connection becomes an exception and is handled like any other connect failure.
          conn = Objects.requireNonNull(WebSocketClient.connect(addrCache.WebSocketUri,
                  remoteSockAddr.getAddress(), rcounters, xcounters), "Connect failed.");
        } catch (Exception ex) {
          classlogger.log(Level.INFO, addrCache.WebSocketUri.toString(), ex);
          try {
            TimeUnit.SECONDS.sleep(10); // Keep from pegging cpu
          } catch (InterruptedException e) {
          }
          continue;
        }
        try {
          final UpstreamClientRcv rcv = new UpstreamClientRcv(conn, rcounters, xcounters);
          subthreads.submit(rcv).get();
          if (!rcv.loggedIn) {
            TimeUnit.SECONDS.sleep(10); // Keep from pegging cpu when the login failed
          }
          continue;
        } catch (InterruptedException | ExecutionException e) {
          classlogger.log(Level.SEVERE, "Upstream dialer thread died.", e);
          break;
        }
      }
    }
  }

  private static final long onehour = TimeUnit.HOURS.toNanos(1);

  /**
   * Resolves a host name at most once an hour and hands out its addresses one at a time. Running
   * out is reported once as false and forces a fresh lookup.
   */
  private class InetAddressCache implements Iterator<InetSocketAddress> {

    /**
     * Starting more than an hour in the past makes the first age check in hasNext() see a stale
     * lookup. When the list runs out, hasNext() resets it the same way, so the next call
     * resolves the name again.
     */
    private long lastLookup = -1 - onehour;
    private InetAddress[] addresses = null;
    private int addrndx = 0;

    private final String strAddress;
    private final int iPort;
    /**
     * Non-null selects the WebSocket path in run(), and null selects plain TCP.
     */
    public final URI WebSocketUri;

    public InetAddressCache(URI wsUri) {
      WebSocketUri = wsUri;
      if (WebSocketUri.getPort() == -1) {
        if (WebSocketUri.getScheme().equals("ws")) {
          iPort = 80;
        } else {
          iPort = 443;
        }
      } else {
        iPort = WebSocketUri.getPort();
      }
      strAddress = WebSocketUri.getHost();
    }

    public InetAddressCache(String strAddress, int iPort) {
      if (strAddress.startsWith("ws:")) {
        WebSocketUri = URI.create("ws://" + strAddress.substring(3) + ":" + iPort + "/");
        this.strAddress = strAddress.substring(3);
      } else if (strAddress.startsWith("wss:")) {
        WebSocketUri = URI.create("wss://" + strAddress.substring(4) + ":" + iPort + "/");
        this.strAddress = strAddress.substring(4);
      } else {
        WebSocketUri = null;
        this.strAddress = strAddress;
      }
      this.iPort = iPort;
    }

    @Override
    public boolean hasNext() {
      // A failed lookup leaves lastLookup unchanged, so the next call tries again. An unknown-host
      // failure keeps any earlier list and is logged only when there was none yet.
      if (addresses == null || (System.nanoTime() - lastLookup) > onehour) {
        try {
          addresses = InetAddress.getAllByName(strAddress);
          lastLookup = System.nanoTime();
          addrndx = 0;
        } catch (UnknownHostException e) {
          if (addresses == null) {
            classlogger.log(Level.WARNING, strAddress, e);
          }
        } catch (Exception e) {
          classlogger.log(Level.WARNING, strAddress, e);
        }
      }
      if (addresses == null) {
        return false;
      } else if (addrndx == addresses.length) {
        addrndx = 0;
        lastLookup = -1 - onehour;
        return false;
      } else {
        return true;
      }
    }

    @Override
    public InetSocketAddress next() {
      if (addresses == null || addrndx == addresses.length) {
        throw new NoSuchElementException("No InetAddress available");
      }
      return new InetSocketAddress(addresses[addrndx++], iPort);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * One upstream session: logs in, reads lines until an error or timeout, then closes. The dialer
   * runs it on the executor and waits for it.
   */
  private class UpstreamClientRcv extends ClientRcv {

    private final int BufferSize;

    private UDPSocket UDPSock = null;
    private final Socket sock;
    /**
     * Timeout is given in seconds. For example, 30 becomes 30000 ms for the socket and
     * 30,000,000,000 ns for the packet-age check.
     */
    private final int datatimeout;
    private final long datatimeoutlong;
    /**
     * Defaults to on when UDP is in use. Parsed packets from either TCP or UDP refresh packetIn,
     * so a session that receives only comment lines still times out.
     */
    private final boolean datatimeoutcheck;
    /**
     * Written by both the TCP reader and the UDP thread, so it is declared volatile.
     */
    private volatile long packetIn = System.nanoTime();
    /** Set once the upstream accepted the login; the dialer pauses before redialing otherwise. */
    private volatile boolean loggedIn = false;

    /**
     * Adds the WebSocket handshake traffic to this session's totals, received and, when
     * transmitting, sent.
     */
    private UpstreamClientRcv(Socket sock, AtomicCounters rcounters, AtomicCounters xcounters) {
      this(sock);

      final long[] rcounts = rcounters.get();
      updateRcvdTotals((int) rcounts[0], false, false);
      for (int i = 0; i < rcounts[1]; i++) {
        updateRcvdTotals(0, true, false);
      }
      if (xmtThread != null) {
        final long[] xcounts = xcounters.get();
        xmtThread.updateXmtdTotals((int) xcounts[0], false, false);
        for (int i = 0; i < xcounts[1]; i++) {
          xmtThread.updateXmtdTotals(0, true, false);
        }
      }
    }

    private UpstreamClientRcv(Socket sock) {
      super(UpstreamDialer.this.dialerProps);

      this.sock = sock;

      ServerCommand = portProps.getProperty("ServerCommand");

      // BufferSize bounds the TCP line reader and sizes the transmit buffer.
      BufferSize = portProps.getProperty("BufferSize", 512);
      datatimeout = portProps.getProperty("Timeout", 30)*1000;
      datatimeoutlong = TimeUnit.MILLISECONDS.toNanos(datatimeout);
      datatimeoutcheck = UpstreamDialer.this.dialerProps.getProperty("DataTimeoutCheck", udprcvr != null);
      try {
        // A Bidirectional file gets a transmitter, and BridgeConnector selects the bridge variant.
        // If the output stream cannot be obtained, the session closes at once and run() returns
        // immediately.
        if (portProps.getProperty("Bidirectional", false)) {
          if (portProps.getProperty("BridgeConnector", false)) {
            xmtThread = new UpstreamBridgeXmt(sock.getOutputStream());
          } else {
            xmtThread = new UpstreamClientXmt(sock.getOutputStream());
          }
        } else {
          xmtThread = null;
        }
      } catch (IOException ex) {
        xmtThread = null;
        close();
      }
    }

    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    @Override
    public void close() {
      // getAndSet makes close() idempotent, because the reader, the transmitter and the finally
      // block can all call it. Closing the socket unblocks a pending read.
      if (isClosed.getAndSet(true)) {
        return;
      }
      super.close();
      if (UDPSock != null) {
        UDPSock.close();
      }
      try {
        sock.close();
      } catch (IOException e) {
      }
    }

    @Override
    public XMLElement getStatus(boolean detailed) {

      final XMLElement xml = super.getStatus(detailed);

      if (detailed) {
        XMLElement child;

        child = XMLElement.createElement("remoteserver", sock.getInetAddress().getHostAddress());
        child.setAttribute("port", sock.getPort());
        xml.appendChild(child);

        if (Login != null && (Login.extrainfoIsEmpty() == false)) {
          child = XMLElement.createElement("upstreamfilter", Login.extrainfo.toString());
          xml.appendChild(child);
        }

        // This reports the configured local address, whose port is usually 0, not the socket's
        // actual local port.
        child = XMLElement.createElement(
                "networkinterface", localAddr.getAddress().getHostAddress());
        child.setAttribute("port", localAddr.getPort());
        xml.appendChild(child);
      }

      return xml;
    }
    private volatile String logtxt = null;

    @Override
    public String getLogText() {
      // Built once from the first call's login and socket, then reused.
      if (logtxt == null) {
        logtxt = Login.login.callSSID + " up "
                + sock.getLocalAddress().getHostAddress() + " r "
                + sock.getInetAddress().getHostAddress()
                + " " + sock.getPort();
      }
      return logtxt;
    }

    @Override
    public void run() {
      if (isClosed.get()) return;

      try {
        // The login's extra text joins "UDP" and the actually bound port with ServerCommand, for
        // example "UDP 8080" followed by the command.
        final StringJoiner udpsrvrcmd = new StringJoiner(" ");
        if (udprcvr != null) {
          udpsrvrcmd.add("UDP")
                  .add(Integer.toString(((InetSocketAddress) udprcvr.ds.getLocalAddress()).getPort()));
        }
        if (ServerCommand != null) {
          udpsrvrcmd.add(ServerCommand);
        }

        final APRSISLogin.APRSISLoginInfo outLogin = LoginAuthority.logInstance(APRSISLogin.class)
                .createLogin(serverCall, serverSoftwareName, serverSoftwareVersion,
                        udpsrvrcmd.toString(), xmtThread != null, false);
        final LineInputStream sockIn = new LineInputStream(sock.getInputStream(), BufferSize);
        OutputStream sockOut;
        if (xmtThread == null) {
          sockOut = sock.getOutputStream();
        } else {
          // The cast works for both transmitters, because the bridge class extends
          // UpstreamClientXmt.
          sockOut = ((UpstreamClientXmt) xmtThread).os;
        }
        AtomicCounters incounts = new AtomicCounters(2);
        AtomicCounters outcounts = new AtomicCounters(2);

        // The login runs under the login timeout. The data timeout is set only once the login has
        // succeeded.
        sock.setSoTimeout(APRSISLogin.getTimeoutInt()); // Initial timeout
        Login = outLogin
                .loginToRemoteServer(sockIn, sockOut, incounts, outcounts,
                        UpstreamDialer.this.dialerProps.getProperty("Base64Encode", false));

        // Bytes and lines exchanged during the login are folded into the session totals.
        long[] counts = incounts.get();

        updateRcvdTotals((int) counts[0], false, false);
        for (long i = 0; i < counts[1]; i++) {
          updateRcvdTotals(0, true, false);
        }

        if (xmtThread != null) {
          counts = outcounts.get();
          xmtThread.updateXmtdTotals((int) counts[0], false, false);
          for (long i = 0; i < counts[1]; i++) {
            xmtThread.updateXmtdTotals(0, true, false);
          }
        }

        // No reply, or an empty callsign, means the peer is not treated as a server. The session
        // closes and loggedIn stays false, so the dialer waits 10 seconds.
        if (Login == null || Login.login.equals(CallsignSSID.emptyCall)) {
          classlogger.log(Level.INFO, "{0} not valid server.", sock.getRemoteSocketAddress());
          close();
          return;
        }

        sock.setSoTimeout(datatimeout); // Reading data timeout

        if (xmtThread != null) {
          // A transmitting session needs a login that can send packets. Otherwise it closes
          // without setting loggedIn.
          if (!Login.canSendPackets) {
            classlogger.log(Level.INFO, "{0} did not validate.", sock.getRemoteSocketAddress());
            xmtThread = null;
            close();
            return;
          }
          // Disabling Nagle's algorithm sends each short packet line without delay.
          sock.setTcpNoDelay(true);
        }
        Login = LoginAuthority.logInstance(APRSISLogin.class).
                createLogin(Login.login, Login.software, Login.version, Login.extrainfo, true,
                        false);
        // loggedIn is true only when processValidLogin returns a non-null result.
        loggedIn = processValidLogin(null) != null;
        if (udprcvr != null) {
          // Registered only after the login, so datagrams from this server's address reach this
          // session.
          UDPSock = new UDPSocket();
        }

        classlogger.log(Level.INFO, "Upstream connected:{0}", sock.toString());

        byte[] line;

        while (true) {
          // A socket read timeout arrives as an IOException, and a null line is also treated as
          // the end of the stream.
          line = sockIn.readLine(true);
          if (line == null) {
            throw new EOFException("Data Timeout"); // IOStream problem
          }

          // The age check runs only when a line arrives, so it depends on the server sending
          // something.
          if (datatimeoutcheck) {
            if (System.nanoTime() - packetIn > datatimeoutlong) {
              throw new EOFException("Data Timeout");
            }
          }
          // Empty lines and '#' lines are counted but not parsed, and they do not refresh
          // packetIn.
          if (line.length == 0) {
            updateRcvdTotals(sockIn.getBytesReadLine() + 1, true, false); // +1 is for missing line term
            Thread.yield();
            continue;
          }
          if (line[0] == '#') {
            updateRcvdTotals(line.length + 1, true, false); // +1 is for missing line term
            Thread.yield();
            continue;
          }

          final ClientPacket packet = parseTNC2Header(line, 0);

          // Unparsable lines are counted and appended, with CRLF, to the error file, which is
          // reopened for each line.
          if (packet == null) {
            // packet not understood, increment error count
            updateRcvdTotals(line.length + 1, true, false); // +1 is for missing line term
            DupeProcessing.errorPackets.increment();
            if (errorpackfile != null) {
              try (FileOutputStream errOut = new FileOutputStream(errorpackfile, true)) {
                errOut.write(line);
                errOut.write('\r');
                errOut.write('\n');
                errOut.flush();
              } catch (Exception ex) {
                classlogger.log(Level.WARNING, "Error writing to error packet file", ex);
              }
            }
            Thread.yield();
            continue;
          }

          packetIn = System.nanoTime();
          passPacket(packet);
          updateRcvdTotals(line.length, true, true);

          Thread.yield();
        }

      } catch (IOException ex) {
        // This will happen during normal termination
        if (!(sock.isClosed())) {
          classlogger.log(Level.WARNING, "Error in thread", ex);
        }
      } finally {
        close();
      }
    }

    /**
     * Receives this session's datagrams from the shared UDPReceiver, parses them and passes them
     * on like TCP lines.
     */
    private class UDPSocket implements Runnable, Closeable {

      private final SocketAddress rmtaddr;
      private final ResetableBlockingQueue<byte[]> inqueue = new ResetableBlockingQueue<>();

      private UDPSocket() {
        // InetSocketAddress equality compares IP and port, so datagrams must come from the same
        // address and port as the TCP peer.
        rmtaddr = sock.getRemoteSocketAddress();
        udprcvr.add(this);
        ClientRcv.subthreads.execute(this);
      }

      private final AtomicBoolean isClosed = new AtomicBoolean(false);

      @Override
      public void close() {
        if (isClosed.getAndSet(true)) {
          return;
        }
        inqueue.disable();
        udprcvr.remove(this);
      }

      /**
       * An interrupt returns null, which ends run().
       */
      private byte[] rcvPacket() {
        try {
          return inqueue.take();
        } catch (InterruptedException ex) {
          return null;
        }
      }

      @Override
      public void run() {
        byte[] rawBuf = null;
        while (true) {

          rawBuf = rcvPacket();
          if (rawBuf == null) {
            return;
          }
          final ClientPacket packet = parseTNC2Header(rawBuf, 0);
          if (packet == null) {
            // packet not understood, increment error count
            DupeProcessing.errorPackets.increment();
            updateRcvdUDPTotals(rawBuf.length, true, false);
            if (errorpackfile != null) {
              try {
                try (FileOutputStream errOut = new FileOutputStream(errorpackfile, true)) {
                  errOut.write(rawBuf);
                  errOut.write('\r');
                  errOut.write('\n');
                  errOut.flush();
                }
              } catch (Exception ex) {
                classlogger.log(Level.WARNING, "Error writing to error packet file", ex);
              }
            }
            continue;
          }

          packetIn = System.nanoTime();
          passPacket(packet);
          updateRcvdUDPTotals(rawBuf.length, true, true);
        }
      }
    }

    /**
     * Writes each packet upstream as its TNC2 bytes plus CRLF. The buffer is BufferSize plus 2 to
     * leave room for the terminator.
     */
    protected class UpstreamClientXmt extends ClientXmt {

      private final OutputStream os;
      private final nsByteArrayOutputStream tcpbuf
              = new nsByteArrayOutputStream(BufferSize + 2);

      protected UpstreamClientXmt(OutputStream os) {
        super();
        this.os = os;
      }

      @Override
      protected boolean sendPacketToClient(ClientPacket packetOut) {
        // Packets whose receiving session is local-only are never forwarded upstream.
        return (packetOut.getClientRcv().isLocalOnly) ? false : passPacketToClient(packetOut);
      }

      @Override
      public void run() {
        try {
          ClientPacket packet;

          outqueue.enable(new ClientPacket[0]);
          do {
            packet = GetPacket();
            // A cleared queue ends the transmit loop.
            if (outqueue.isCleared()) {
              break;
            }
            if (packet == null) {
              Thread.yield();
              continue;
            }

            // The line is assembled first and then written in a single writeTo call.
            tcpbuf.reset();
            tcpbuf.write(packet.getTNC2Bytes());
            tcpbuf.write('\r');
            tcpbuf.write('\n');
            tcpbuf.writeTo(os);
            updateXmtdTotals(tcpbuf.size(), true, true);
          } while (true);
        } catch (IOException ex) {
          // A write failure or the loop's end closes the whole session, which also ends the reader
          // and releases the dialer.
          UpstreamClientRcv.this.close();
        } finally {
          UpstreamClientRcv.this.close();
        }
      }
    }

    /**
     * Forwards every packet, including local-only ones, except those whose receiving session has
     * the same Login as this one.
     */
    private class UpstreamBridgeXmt extends UpstreamClientXmt {

      private UpstreamBridgeXmt(OutputStream os) {
        super(os);
      }

      @Override
      protected boolean sendPacketToClient(ClientPacket packetOut) {
        return !UpstreamClientRcv.this.Login.equals(packetOut.getClientRcv().Login);
      }
    }
  }
}
