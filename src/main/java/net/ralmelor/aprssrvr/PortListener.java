/*
 * Starts APRS listening ports from property files and adds a receive layer that normalises TNC2
 * packet headers for clients. createListeners loads each file into a ciPropMap and hands it to
 * createListener, which asks each service-loaded provider for a listener through getListener. The
 * first non-null listener is registered and run on its own thread. The listener's settings flow
 * into its PortRcv instances, which handle the login reply, start the transmit side and clean up
 * incoming headers. Port-level counters sum the traffic of every connection on the port, and the
 * static connection count is shared by all listeners.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * TNC2 Compatible listening port Threads.
 */
public abstract class PortListener implements Runnable
{
  private static final Logger classlogger = Logger.getLogger(PortListener.class.getName());

  protected static final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;

  /**
   * Group 1 is the source call just before the first '>', skipping any earlier <...> segments;
   * group 2 is the path up to the first '[' or ':'; group 3 is the information field after ':' and
   * may be 1 to 256 characters long.
   */
  private static final Pattern headerpat = Pattern.compile("^(?>[^<>]*<[^>]*>)*+[^>]*?([A-Z0-9-]+)\\s*>([^\\[:]+)(?>[^\\[:]*\\[[^\\]]*\\]?)*+[^:]*:(.{1,256})$", Pattern.CASE_INSENSITIVE);

  protected final InetSocketAddress listenerPort;
  protected final ciPropMap portProps;
  protected final HashSet<InetAddress> alwaysAllow = new HashSet<>(0);
  protected final HashSet<InetAddress> alwaysBlock = new HashSet<>(0);
  protected final Set<CallsignSSID> AllowedList = new HashSet<>();

  protected final String ServerCommand;

  protected final String FixedCommand;
  protected final Properties loginCommands = new Properties();

  protected final AtomicCounters rcvPortCounts = new AtomicCounters(3); // bytesRcvd , linesRcvd, packetsRcvd
  protected final AtomicCounters rcvUDPPortCounts = new AtomicCounters(3); // bytesRcvd , linesRcvd, packetsRcvd
  protected final AtomicCounters xmtPortCounts = new AtomicCounters(3); // bytesXmtd , linesXmtd, packetsXmtd
  protected final AtomicCounters xmtUDPPortCounts = new AtomicCounters(3); // bytesXmtd , linesXmtd, packetsXmtd

  protected volatile long totalConnections = 0;

  /**
   * Shared by every listener, and checked against maxTotalConns when a port's maxConns is 0;
   * portConnections holds the count for this port only.
   */
  protected static final AtomicInteger currentConnections = new AtomicInteger();
  protected final AtomicInteger portConnections = new AtomicInteger();
  protected final int maxConns; // -1 unlimited, 0 max global
  public static int maxTotalConns;
  protected final APRSISLogin APRSISloginauth = LoginAuthority.logInstance(APRSISLogin.class);

  /**
   * Every listener started by createListener, in start order; getAllStatus reports from it.
   */
  private static final List<PortListener> portListeners = new ArrayList<>();

  /**
   * The TreeSet uses a case-insensitive order, so contains ignores case, and entries that differ
   * only in case become one entry.
   */
  protected static Set<String> createPortTypeSet(String... types)
  {
    Set<String> tset = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    tset.addAll(Arrays.asList(types));
    return tset;
  }

  private static final ServiceLoader<PortListener> sl = ServiceLoader.load(PortListener.class, AddonClassLoader.getClassLoader());

  /**
   * When SO_LINGER is off (getSoLinger below 0), the read timeout is cleared, output is
   * half-closed and a 5 second linger is set, so close can wait up to 5 seconds for queued data. A
   * SocketException from these calls skips the rest of the setup but still reaches close.
   */
  protected static void closeTCP(Socket sock)
  {
    try
    {
      if (sock.getSoLinger() < 0)
      {
        try
        {
          sock.setSoTimeout(0);
        }
        catch (IOException ignored)
        {

        }

        try
        {
          sock.shutdownOutput();
        }
        catch (IOException ignored)
        {

        }

        sock.setSoLinger(true, 5);
      }
    }
    catch (SocketException ignored)
    {
    }

    try
    {
      sock.close();
    }
    catch (IOException ignore)
    {
    }
  }
  protected abstract PortListener getListener(ciPropMap propmap);

  /**
   * Only the first provider whose getListener returns non-null is used, so provider order decides
   * ties. If no provider accepts the map, nothing starts and nothing is logged.
   */
  public static void createListener(ciPropMap propmap)
  {
    try
    {
      Iterator<PortListener> it = sl.iterator();
      while (it.hasNext())
      {
        PortListener pl = it.next();
        PortListener pli = pl.getListener(propmap);
        if (pli != null)
        {
          portListeners.add(pli);
          subthreads.execute(pli);
          break;
        }
      }
    }
    catch (Exception e)
    {
      classlogger.log(Level.WARNING, "Unable to find portlistner", e);
    }
  }

  /**
   * Matches the "Class" property against this class's simple or fully qualified name, ignoring
   * case; for example "PortListener" and "net.ralmelor.aprssrvr.PortListener" both match.
   */
  protected final boolean loadHelper(ciPropMap portprops)
  {
    return this.getClass().getSimpleName().equalsIgnoreCase(portprops.getProperty("Class"))
      ||this.getClass().getName().equalsIgnoreCase(portprops.getProperty("Class"));
  }

  /**
   * Each file is handled on its own, so a file that can't be read or parsed is logged and the
   * remaining files are still loaded.
   */
  public static void createListeners(final String[] propfiles)
  {
    if ((propfiles == null) || (propfiles.length == 0))
    {
      return;
    }

    for (final String propfile:propfiles)
    {
      try (InputStream is = Files.newInputStream(Paths.get(propfile.trim())))
      {
        ciPropMap propmap = new ciPropMap();
        propmap.load(is);
        createListener(propmap);
      }
      catch (Exception e)
      {
        classlogger.log(Level.WARNING, propfile, e);
      }
    }
  }

  /**
   * Leaves all settings null or 0; createListener uses such instances only to call getListener.
   */
  protected PortListener()
  {
    portProps = null;
    listenerPort = null;
    ServerCommand = null;
    FixedCommand = null;
    maxConns = 0;
  }

  protected PortListener(ciPropMap portprops)
  {
    // Defaults are loaded before any property is read, so keys missing from the file fall back to
    // the resource values.
    portprops.loadDefaultsFromResource(PortListener.class);
    portprops.loadDefaultsFromResource(InternalClientRcv.class);
    portProps = portprops;
    InetAddress NICAddress = null;

    // A NICAddress that is missing or unresolvable leaves the address null, and InetSocketAddress
    // then uses the wildcard address for all interfaces.
    try
    {
      if (portprops.containsKey("NICAddress"))
      {
        NICAddress = InetAddress.getByName(portprops.getProperty("NICAddress"));
      }
    }
    catch (UnknownHostException ignored)
    {
    }

    listenerPort = new InetSocketAddress(NICAddress, portprops.getIntegerProperty("NICPort"));
    maxConns = portprops.getIntegerProperty("MaximumConnects");
    // Any address that fails to resolve is logged and left out; the other entries are still added.
    portprops.getPropertiesStream("AlwaysAllowIP").forEach((alwaysIP) ->
    {
      try
      {
        alwaysAllow.add(InetAddress.getByName(alwaysIP));
      }
      catch (UnknownHostException ex)
      {
        classlogger.log(Level.WARNING, alwaysIP, ex);
      }
    });
    portprops.getPropertiesStream("AlwaysBlockIP").forEach((alwaysIP) ->
    {
      try
      {
        alwaysBlock.add(InetAddress.getByName(alwaysIP));
      }
      catch (UnknownHostException ex)
      {
        classlogger.log(Level.WARNING, alwaysIP, ex);
      }
    });

    portprops.getPropertiesStream("AllowedList").map(CallsignSSID::parse).forEach(AllowedList::add);

    ServerCommand = portprops.getProperty("ServerCommand");

    // A non-null FixedCommand marks fixed mode for StartXmtThread. It becomes "" when there is no
    // ServerCommand. Per-login commands are loaded only when FixedCommand is off.
    if (portprops.getBooleanProperty("FixedCommand"))
    {
      if (ServerCommand == null)
      {
        FixedCommand = "";
      }
      else
      {
        FixedCommand = ServerCommand;
      }
    }
    else
    {
      FixedCommand = null;

      // Any failure here, such as a missing or unset LoginCommands file, is ignored and
      // loginCommands stays empty.
      try (InputStream fis = Files.newInputStream(MiscTools.getPath(portprops.getProperty("LoginCommands"))))
      {
        loginCommands.load(fis);
      }
      catch (Exception ignored)
      {
      }
    }
  }
  public XMLElement getStatus(boolean detailed)
  {
    XMLElement retel = XMLElement.createElement("portlistener");
    XMLElement tel = XMLElement.createElement("rcvd");
    retel.appendChild(tel);
    Number[] tots = rcvPortCounts.getNumbers();
    tel.setAttribute("bytes", tots[0]);
    tel.setAttribute("lines", tots[1]);
    tel.setAttribute("packets", tots[2]);
    XMLElement utel = XMLElement.createElement("udp");
    tel.appendChild(utel);
    tots = rcvUDPPortCounts.getNumbers();
    utel.setAttribute("bytes", tots[0]);
    utel.setAttribute("lines", tots[1]);
    utel.setAttribute("packets", tots[2]);
    tel = XMLElement.createElement("xmtd");
    retel.appendChild(tel);
    tots = xmtPortCounts.getNumbers();
    tel.setAttribute("bytes", tots[0]);
    tel.setAttribute("lines", tots[1]);
    tel.setAttribute("packets", tots[2]);
    utel = XMLElement.createElement("udp");
    tel.appendChild(utel);
    tots = xmtUDPPortCounts.getNumbers();
    utel.setAttribute("bytes", tots[0]);
    utel.setAttribute("lines", tots[1]);
    utel.setAttribute("packets", tots[2]);
    tel = XMLElement.createElement("connections");
    tel.setAttribute("total", totalConnections);

    // The reported maximum is -1 when unlimited, the global limit when maxConns is 0, or the
    // port's own limit otherwise.
    if (maxConns < 0)
    {
      tel.setAttribute("maximum", -1);
    }
    else if (maxConns == 0)
    {
      tel.setAttribute("maximum", maxTotalConns);
    }
    else
    {
      tel.setAttribute("maximum", maxConns);
    }

    retel.appendChild(tel);

    if (detailed)
    {
      retel.appendChild(XMLElement.getClassInfo(this.getClass()));
    }

    return retel;
  }
  public static XMLElement getAllStatus(boolean detailed)
  {
    XMLElement retel = XMLElement.createElement("listenerports");
    retel.setAttribute("total", portListeners.size());
    XMLElement tel = XMLElement.createElement("connections");
    tel.setAttribute("maximum", maxTotalConns);
    tel.setAttribute("currentin", currentConnections);
    retel.appendChild(tel);
    portListeners.forEach((pl) ->{retel.appendChild(pl.getStatus(detailed));});
    return retel;
  }

  /**
   * For example, maxConns 10 with 10 open connections on this port returns true. With maxConns 0
   * the global count is compared to maxTotalConns instead.
   */
  protected final boolean atMaxConnections()
  {
    if (maxConns < 0)
    {
      return false;
    }

    if (maxConns == 0)
    {
      return currentConnections.get() >= maxTotalConns;
    }

    return portConnections.get() >= maxConns;
  }
  /**
   * Each constructor copies the listener's ServerCommand and FixedCommand into the receiver, so
   * every connection starts from the port's settings.
   */
  protected abstract class PortRcv extends ClientRcv
  {
    protected PortRcv()
    {
      super(PortListener.this.portProps);
      ServerCommand = PortListener.this.ServerCommand;
      FixedCommand = PortListener.this.FixedCommand;
    }

    protected PortRcv(final ciPropMap portprops)
    {
      super(portprops);
      ServerCommand = PortListener.this.ServerCommand;
      FixedCommand = PortListener.this.FixedCommand;
    }

    protected PortRcv(final boolean isUDP)
    {
      super(PortListener.this.portProps, isUDP);
      ServerCommand = PortListener.this.ServerCommand;
      FixedCommand = PortListener.this.FixedCommand;
    }

    /**
     * Returns null when no login is parsed or when processValidLogin rejects the adjunct.
     * Otherwise it returns a reply such as "# logresp N0CALL verified, server SRVCALL", with any
     * adjunct result appended.
     */
    protected final StringBuilder processLoginLine(final LineInputStream is, AtomicCounters bytecount)
    {
      try
      {
        Login = PortListener.this.APRSISloginauth.parseLogin(is, bytecount);
      }
      catch (IOException ignored)
      {
      }

      if (Login == null)
      {
        return null;
      }

      // Sending is allowed only if the port is not transmit-only and the login allows it. A
      // non-empty AllowedList further limits sending to the callsigns it lists.
      boolean tcsp = (!isXmtOnly && Login.canSendPackets);

      if (tcsp && !PortListener.this.AllowedList.isEmpty())
      {
        tcsp = PortListener.this.AllowedList.contains(Login.login);
      }

      // The parsed login is replaced only when its send flag has to change, and all its other
      // fields are kept.
      if (tcsp != Login.canSendPackets)
      {
        Login = PortListener.this.APRSISloginauth.createLogin(Login.login, Login.software, Login.version, Login.extrainfo, tcsp, Login.isRemote);
      }

      StringJoiner respstr = new StringJoiner(" ", "# logresp ", "").add(Login.login.callSSID);

      if (Login.canSendPackets)
      {
        respstr.add("verified, server");
      }
      else
      {
        respstr.add("unverified, server");
      }

      respstr.add(serverCall.callSSID);

      StringBuilder sb = new StringBuilder(respstr.toString());

      // With no transmit thread there is no filter to set, so only the logresp line is returned.
      if (xmtThread == null)
      {
        return sb;
      }

      if (!Login.extrainfoIsEmpty())
      {
        String tresp = processValidLogin(Login.extrainfo.toString());

        if (tresp == null)
        {
          return null;
        }

        if (!tresp.isEmpty())
        {
          sb.append(", adjunct \"").append(Login.extrainfo).append("\" ").append(tresp);
        }
      }
      else
      {
        String tresp = processValidLogin(null);

        if (tresp == null)
        {
          return null;
        }

        if (!tresp.isEmpty())
        {
          sb.append(", adjunct \"filter default\" ").append(tresp);
        }
      }

      return sb;
    }

    /**
     * In fixed mode the fixed command is applied and the client's serverCmd is ignored. Otherwise
     * the default is the login's entry in loginCommands, else ServerCommand, else none. A
     * non-blank serverCmd is applied after that and its result replaces the reply. On every path
     * the started transmit thread is registered with DupeProcessing.
     */
    @Override
    protected String StartXmtThread(final String serverCmd)
    {
      if (xmtThread.SrvrAdjuncts.length > 0)
      {
        String retstr;

        if (FixedCommand != null)
        {
          retstr = processServerAdjunctDefaultCommand(FixedCommand);
          DupeProcessing.AddClient(xmtThread.startThread());
          return retstr;
        }

        if (PortListener.this.loginCommands.containsKey(Login.login.callSSID))
        {
          retstr = processServerAdjunctDefaultCommand(PortListener.this.loginCommands.getProperty(Login.login.callSSID));
        }
        else if (ServerCommand != null)
        {
          retstr = processServerAdjunctDefaultCommand(ServerCommand);
        }
        else
        {
          retstr = processServerAdjunctDefaultCommand(null);
        }

        if (serverCmd != null && !serverCmd.trim().isEmpty())
        {
          retstr = processServerAdjunctCommand(serverCmd);
        }

        DupeProcessing.AddClient(xmtThread.startThread());

        if (retstr == null)
        {
          return "";
        }
        else
        {
          return retstr;
        }
      }
      else
      {
        DupeProcessing.AddClient(xmtThread.startThread());
        return "";
      }
    }

    /**
     * Each update goes to both the connection's totals and the port's aggregate, so getStatus
     * shows the sum over every connection on the port.
     */
    @Override
    protected void updateRcvdTotals(int bytesRcvd, boolean lineRcvd, boolean packetRcvd)
    {
      super.updateRcvdTotals(bytesRcvd, lineRcvd, packetRcvd);
      updateCounters(PortListener.this.rcvPortCounts, bytesRcvd, lineRcvd, packetRcvd);
    }

    @Override
    protected void updateRcvdUDPTotals(int bytesRcvd, boolean lineRcvd, boolean packetRcvd)
    {
      super.updateRcvdUDPTotals(bytesRcvd, lineRcvd, packetRcvd);
      updateCounters(PortListener.this.rcvUDPPortCounts, bytesRcvd, lineRcvd, packetRcvd);
    }

    /**
     * Lets subclasses call the base parser directly, without the filtering and rewriting done by
     * the override below.
     */
    protected final ClientRcv.ClientPacket ClientRcv_parseTNC2Header(byte[] pkt, int startpos)
    {
      return super.parseTNC2Header(pkt, startpos);
    }

    @Override
    public final ClientRcv.ClientPacket parseTNC2Header(final byte[] pkt, final int startpos)
    {
      // Rejects input with fewer than 8 bytes from startpos and comment lines that start with '#'.
      if ((startpos > (pkt.length - 8)) || (pkt[startpos] == '#'))
      {
        return null; // less than call, < more than one char header, comment line
      }

      if (pkt[startpos] == '}')// for now no third party
      {
        return null;
      }

      Matcher hdrmtch = MiscTools.getMatcher(headerpat, MiscTools.getASCII(pkt, startpos, pkt.length - startpos));

      if (!hdrmtch.matches())
      {
        return null;
      }

      // Absolute index of the information field. The byte just before it is the ':' that the
      // pattern requires.
      int IFieldPtr = startpos + hdrmtch.start(3);

      // Rejects an information field that starts with a control byte below 28 or with DEL.
      if ((pkt[IFieldPtr] < 28) || (pkt[IFieldPtr] == 127))
      {
        return null;
      }

      String fullhdrpath = hdrmtch.group(2);
      String headerpath = fullhdrpath.trim();

      if (headerpath.length() < 3)
      {
        return null;
      }

      // True only when the call starts the text and exactly one character separates call from path
      // and path from information, so there was nothing to skip.
      boolean regexclean = (hdrmtch.start(1) == 0) && (hdrmtch.end(1) + 1 == hdrmtch.start(2)) && (hdrmtch.end(2) + 1 == hdrmtch.start(3));
      String callstr = hdrmtch.group(1);
      CallsignSSID OrgCall = CallsignSSID.parse(callstr);

      if (OrgCall.callsign.length() < 3 || !OrgCall.isValidCallSSID)
      {
        return null;   // invalid or too short source call
      }

      // For example, "APRS <UI,WIDE1-1" has no '>' after the tag, so the text after the comma
      // moves to the front: "WIDE1-1,APRS". "APRS <UI>" becomes just "APRS".
      int lb = headerpath.indexOf(" <UI");

      if (lb > 0) // APRSDR extension
      {
        int rb = headerpath.indexOf('>', lb + 3);

        if (rb < 0) // incomplete bracket pair
        {
          rb = headerpath.indexOf(',', lb + 3);

          if ((rb > 0) && (rb < headerpath.length() - 1)) // move path after " <UI" to the front
          {
            headerpath = headerpath.substring(rb + 1).trim() + ',' + headerpath.substring(0, lb).trim();
          }
          else
          {
            headerpath = headerpath.substring(0, lb).trim(); // just trim off " <UI"
          }
        }
        else if (rb > 0) // complete bracket set
        {
          if (rb < headerpath.length() - 1)
          {
            headerpath = headerpath.substring(0, lb).trim() + headerpath.substring(rb + 1).trim(); // drop the bracketed <UI...> section
          }
          else
          {
            headerpath = headerpath.substring(0, lb).trim(); // just trim off " <UI" and trailing >
          }
        }
      } // APRSDR extension used

      // The path ends at the first '/', space or '<', as chosen by idxmin, and is capped at the
      // path length.
      lb = MiscTools.idxmin(headerpath.indexOf('/'), headerpath.indexOf(' '));//chars that end path
      lb = MiscTools.idxmin(lb, headerpath.indexOf('<'));//chars that end path
      lb = MiscTools.idxmin(lb, headerpath.length());

      while ((lb > 0) && (headerpath.charAt(lb - 1) == ','))
      {
        lb--;//floating null at the end of path
      }

      while ((lb > 0) && (headerpath.charAt(lb - 1) == '>'))
      {
        lb--;//floating > at the end of path
      }

      // Paths shorter than 2 characters after trimming are rejected.
      if (lb < 2)
      {
        return null;
      }
      else if (lb < headerpath.length())
      {
        headerpath = headerpath.substring(0, lb).trim();

        if (headerpath.length() < 2)
        {
          return null;
        }
      }

      ClientRcv.ClientPacket retpacket;

      // When nothing was skipped or changed, the original bytes go to the base parser. Otherwise a
      // rebuilt packet is used.
      if (regexclean && OrgCall.callSSID.equals(callstr) && fullhdrpath.equals(headerpath))
      {
        retpacket = super.parseTNC2Header(pkt, startpos);
      }
      else
      {
        // Size is call + '>' + path + ':' + information. For example, call "N0CALL" (6), path
        // "APRS" (4) and information "!x" (2) give 6+4+2+2 = 14, which is "N0CALL>APRS:!x".
        byte[] fixedpkt = new byte[OrgCall.callSSID.length() + headerpath.length() + 2 + pkt.length - IFieldPtr];

        // build a new packet out of regexsed variables

        MiscTools.getASCIIBytes(OrgCall.callSSID, fixedpkt, 0);
        fixedpkt[OrgCall.callSSID.length()] = '>';
        MiscTools.getASCIIBytes(headerpath, fixedpkt, OrgCall.callSSID.length() + 1);
        // The copy starts at IFieldPtr - 1 so that the ':' separator comes along with the
        // information field.
        System.arraycopy(pkt, IFieldPtr - 1, fixedpkt,
                         OrgCall.callSSID.length() + 1 + headerpath.length(),
                         pkt.length - IFieldPtr + 1);
        retpacket = super.parseTNC2Header(fixedpkt, 0);
      }

      return retpacket;
    }
    /**
     * Transmit counts are added both through the base class and to the listener's port-wide
     * transmit counters.
     */
    protected abstract class PortXmt extends ClientRcv.ClientXmt
    {
      @Override
      protected void updateXmtdTotals(int bytesXmtd, boolean lineXmtd, boolean packetXmtd)
      {
        super.updateXmtdTotals(bytesXmtd, lineXmtd, packetXmtd);
        PortRcv.this.updateCounters(PortListener.this.xmtPortCounts, bytesXmtd, lineXmtd, packetXmtd);
      }

      @Override
      protected void updateXmtdUDPTotals(int bytesXmtd, boolean lineXmtd, boolean packetXmtd)
      {
        super.updateXmtdUDPTotals(bytesXmtd, lineXmtd, packetXmtd);
        PortRcv.this.updateCounters(PortListener.this.xmtUDPPortCounts, bytesXmtd, lineXmtd, packetXmtd);
      }
    }
  }
}
