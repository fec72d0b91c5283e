/*
 * Sends outgoing packets from this server to one remote host, either as UDP datagrams or as one
 * HTTP or HTTPS POST per packet, and discards anything received. The constructor forces a
 * receive-only, full-feed port setup, builds the login line, and picks one of two transmit threads
 * by the Protocol property. Both threads stage data in one 512-byte buffer. When the login line
 * travels in the payload, it is written there once and marked, and each packet is then written
 * after that mark, so the payload is login plus packet. On UDP, run() drains the channel until the
 * transmit thread closes it.
 */
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

/**
 * Simple data feed from Server to Network via UDP or HTTP
 */
final class UniUpstreamDialer extends ClientRcv {

   private final static Logger classlogger = Logger.getLogger(UpstreamDialer.class.getName());

   private final byte[] loginstr;
   private final String base64lstr;
   private final ByteBuffer constbuf;
   private final ByteBuffer xmtbuf;
   private final ByteBuffer gzipinbuf;
   private final ByteBuffer rdp = ByteBuffer.allocate(1);

   /**
    * Overwrites whatever the configuration gave with upstream, read-only, full-feed settings and
    * no message hold, last-heard, adjunct or history handling; it runs inside the super call so
    * ClientRcv sees these values.
    */
   private static ciPropMap InitProps(ciPropMap portProps ) {
      portProps.setProperty("Upstream", true);
      portProps.setProperty("MessageHoldTime", -1L);
      portProps.setProperty("LastHeardTime", -1L);
      portProps.setProperty("ServerAdjuncts", false);
      portProps.setProperty("History", false);
      portProps.setProperty("ReadOnly", true);
      portProps.setProperty("FullFeed", true);
      return portProps;
   }

   public UniUpstreamDialer(ciPropMap portProps) {
      super(InitProps(portProps));
      Login = LoginAuthority.logInstance(APRSISLogin.class).createLogin(serverCall, serverSoftwareName, serverSoftwareVersion, null, true, false);
      loginstr = ((APRSISLogin.APRSISLoginInfo)Login).generateLoginLine(portProps.getProperty("Base64Encode", false));
      // With Base64Encode set, the login line minus its last two bytes is kept as text for the
      // HTTP Authorization header; UDP still sends the full loginstr.
      if (portProps.getProperty("Base64Encode", false)) base64lstr = MiscTools.getASCII(loginstr, 0, loginstr.length-2);
      else base64lstr = null;
      // The send loops drop any packet whose staged total would reach 512, so later puts into this
      // buffer stay within its capacity.
      constbuf = ByteBuffer.allocate(512);
      if (portProps.getProperty("Protocol", "UDP").trim().equalsIgnoreCase("udp")) {
         gzipinbuf = null;
         // A read-only view sharing constbuf's bytes, with its own position and limit, so the
         // staged bytes are exactly what gets sent.
         xmtbuf = constbuf.asReadOnlyBuffer();
         // The mark sits just after the login line; each packet resets to it and overwrites only
         // the packet part.
         constbuf.put(loginstr).mark();
         xmtThread = new UDPUpstreamDialerXmt();
         subthreads.execute(this);
      }
      else {//start HTTP type upstream dialer
         // When compressing, gzipinbuf reads the staged bytes and xmtbuf is a separate buffer that
         // receives the gzip output.
         if (portProps.getProperty("Compress", false)) {
            gzipinbuf = constbuf.asReadOnlyBuffer();
            xmtbuf = ByteBuffer.allocate(512);
         }
         else {
            gzipinbuf = null;
            xmtbuf = constbuf.asReadOnlyBuffer();
         }
         // The login line goes in the body only without Base64; otherwise it travels as a header
         // and the mark stays at 0.
         if (base64lstr == null) {
            constbuf.put(loginstr);
         }
         constbuf.mark();
         xmtThread = new HTTPUpstreamDialerXmt();
      }
      DupeProcessing.AddClient(xmtThread.startThread());
   }

   @Override
   public String getLogText() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void run() {
      // Reads and discards anything arriving on the UDP channel, one byte at a time, until the
      // channel is closed. It is only started for UDP, which makes the cast to
      // UDPUpstreamDialerXmt hold.
      while (((UDPUpstreamDialerXmt)xmtThread).ds.isOpen()) {
         // The one-byte buffer is cleared each pass so receive has room; received bytes are
         // dropped and errors ignored.
         rdp.clear();
         try {
            ((UDPUpstreamDialerXmt)xmtThread).ds.receive(rdp);
         } catch (IOException ioge) {}
         Thread.yield();
      }
   }

   private class UDPUpstreamDialerXmt extends ClientRcv.ClientXmt {
      private final DatagramChannel ds;
      private final SocketAddress remoteServer;

      private UDPUpstreamDialerXmt() {
         super();
         // The remote port defaults to 8080 when unset.
         remoteServer = new InetSocketAddress(portProps.getProperty("RemoteHost"), portProps.getProperty("RemotePort", 8080));
         DatagramChannel tds = null;
         try {
            String tstr = portProps.getProperty("NICAddress");
            InetSocketAddress tlcladdr = null;
            // A local bind address is built only when NICAddress or a nonzero NICPort is
            // configured; a bad address leaves tlcladdr null, and bind(null) lets the system
            // choose address and port.
            if (tstr != null || portProps.getProperty("NICPort", 0) != 0) {
               try {
                  if (tstr != null ) {
                     tlcladdr = new InetSocketAddress(tstr, portProps.getProperty("NICPort", 0));
                  }
                  else {
                     tlcladdr = new InetSocketAddress( portProps.getProperty("NICPort", 0));
                  }
               } catch(Exception e) {}
            }
            tds = DatagramChannel.open().bind(tlcladdr);
         } catch (IOException ioge) {
            classlogger.log(Level.WARNING, "UDP unable to set up DatagramChannel", ioge);
            // tds is still null if open() itself threw, so this close fails inside the catch; ds
            // then ends null, which makes run() return at once.
            try {tds.close();} catch (Exception e) {}
            tds = null;
         }
         ds = tds;
      }
      @Override
      public XMLElement getStatus(boolean detailed) {
         XMLElement retxml = super.getStatus(detailed);
         retxml.appendChild(XMLElement.createElement("remoteserver", remoteServer.toString()));
         // The local interface and port appear only in the detailed status and only when the
         // channel was opened.
         if (detailed && ds != null) {
            try {
               XMLElement tel = XMLElement.createElement("networkinterface", ((InetSocketAddress)ds.getLocalAddress()).getHostString());
               tel.setAttribute("port", ((InetSocketAddress)ds.getLocalAddress()).getPort());
               retxml.appendChild(tel);
            } catch (IOException ioge) {}
         }
         return retxml;
      }

      /**
       * Figure out if packet should be passed to client and then process for sending to Network.
       * @param packetOut Outgoing packet that is currently being processed.
       * @return true if packet was sent to client, false if not.
       */
      @Override
      protected boolean sendPacketToClient(ClientPacket packetOut) {
         //local-only traffic isn't sent upstream
         return !packetOut.getClientRcv().isLocalOnly && passPacketToClient(packetOut);
      }

      @Override
      public void run() {
         if (ds == null) return;
         subthreads.execute(UniUpstreamDialer.this);
         outqueue.enable();
         ClientPacket packet;
         while (true) {
            packet = GetPacket();
            // A cleared queue ends the loop; the channel is then closed, which also ends the read
            // loop in the outer run().
            if (outqueue.isCleared()) break;
            // With no packet, the thread yields. A packet for which login plus packet reaches 512
            // bytes is dropped silently; for example, a 40-byte login allows packets of at most
            // 471 bytes.
            if (packet == null) Thread.yield();
            else if (loginstr.length + packet.getTNC2Bytes().length >= 512) ;
            else {
               // Rewinds to the mark after the login line, so the login stays in place and only
               // the packet is rewritten.
               constbuf.reset();
               constbuf.put(packet.getTNC2Bytes());
               // clear sets position 0, and the limit is set to constbuf's position; a 40-byte
               // login and a 100-byte packet give a 140-byte datagram.
               xmtbuf.clear().limit(constbuf.position());
                  try {
                     ds.send(xmtbuf, remoteServer);
                     // Login bytes and packet bytes are counted in two calls that differ only in
                     // the last flag.
                     updateXmtdUDPTotals(loginstr.length, true, false);
                     updateXmtdUDPTotals(packet.getTNC2Bytes().length, true, true);
                  } catch (IOException | UnresolvedAddressException ioge) {
                     classlogger.log(Level.WARNING, "UDP upstream write", ioge);
                  }
            }
         }
         try {ds.close();} catch (IOException ioge) {}
      }

   }

   private class HTTPUpstreamDialerXmt extends ClientRcv.ClientXmt {
      private final URL remoteServer;
      private final nsByteArrayOutputStream baos;

      private HTTPUpstreamDialerXmt() {
         super();
         URL trs = null;
         try {
            if (!portProps.getProperty("Secure", false)) {
               // Plain HTTP defaults to port 8080 and HTTPS to 8443. A malformed URL leaves
               // remoteServer null, and run() then returns without sending.
               trs = new URL("http", portProps.getProperty("RemoteHost"), portProps.getProperty("RemotePort", 8080), "/");
            }
            else trs = new URL("https", portProps.getProperty("RemoteHost"), portProps.getProperty("RemotePort", 8443), "/");
         } catch (MalformedURLException mue) {
            classlogger.log(Level.WARNING, "HTTP URL error", mue);
         }
         remoteServer = trs;
         // The byte stream that collects gzip output exists only when compressing.
         if (gzipinbuf == null) baos = null;
         else baos = new nsByteArrayOutputStream(512);
      }

      /**
       * Figure out if packet should be passed to client and then process for sending to Network.
       * @param packetOut Outgoing packet that is currently being processed.
       * @return true if packet was sent to client, false if not.
       */
      @Override
      protected boolean sendPacketToClient(ClientPacket packetOut) {
         //local-only traffic isn't sent upstream
         return !packetOut.getClientRcv().isLocalOnly && passPacketToClient(packetOut);
      }

      @Override
      public XMLElement getStatus(boolean detailed) {
         XMLElement retxml = super.getStatus(detailed);
         retxml.appendChild(XMLElement.createElement("remoteserver", remoteServer.toString()));
         return retxml;
      }

      @Override
      public void run() {
         if (remoteServer == null) return;
         outqueue.enable();
         ClientPacket packet;
         while (true) {
            packet = GetPacket();
            if (outqueue.isCleared()) break;
            if (packet == null) Thread.yield();
            else {
               int contentlength = packet.getTNC2Bytes().length;
               // Login bytes count toward the limit only when the login line is in the body.
               if (base64lstr == null) contentlength += loginstr.length;
               // The 512-byte limit applies to the uncompressed staged size.
               if (contentlength >= 512) ;
               else {
                  constbuf.reset();
                  constbuf.put(packet.getTNC2Bytes());
                  if (gzipinbuf == null) {
                     xmtbuf.clear().limit(constbuf.position());
                  }
                  else {
                     // The gzip output stream is emptied per packet so each body holds one
                     // compressed packet.
                     baos.reset();
                     // The compressor reads the staged bytes from 0 up to constbuf's position:
                     // login plus packet, or the packet alone under Base64.
                     gzipinbuf.clear().limit(constbuf.position());
                     // Closing the channel closes the GZIPOutputStream, which writes the gzip
                     // trailer; this must happen before baos is read.
                     try (WritableByteChannel gos = Channels.newChannel(new GZIPOutputStream(baos))) {
                        gos.write(gzipinbuf);
                     } catch (Exception ioge) {
                        classlogger.log(Level.WARNING, "Couldn't compress data", ioge);
                     }
                     xmtbuf.clear();
                     xmtbuf.put(baos.toByteBuffer()).flip();
                     // The declared length becomes the compressed size, not the staged size.
                     contentlength = xmtbuf.remaining();
                  }
                  HttpURLConnection conn = null;
                  try {
                     conn = (HttpURLConnection)remoteServer.openConnection();
                     conn.setRequestMethod("POST");
                     conn.setDoOutput(true);
                     conn.setRequestProperty("Accept-Type", "text/plain");
                     if (base64lstr != null) conn.setRequestProperty("Authorization", "APRS-IS "+base64lstr);
                     conn.setRequestProperty("Content-Type", "application/octet-stream");
                     if (gzipinbuf != null) conn.setRequestProperty("Content-Encoding", "gzip");
                     conn.setRequestProperty("Content-Length", Integer.toString(contentlength));
                     // Fixed-length streaming requires exactly contentlength bytes, which is what
                     // xmtbuf holds at this point.
                     conn.setFixedLengthStreamingMode(contentlength);
                     conn.connect();
                     try (WritableByteChannel os = Channels.newChannel(conn.getOutputStream())) {
                        os.write(xmtbuf);
                     }
                     // A status below 300 counts as accepted (204 counts, while 302 is only
                     // logged), and only then are the totals updated.
                     int rc = conn.getResponseCode();
                     if (rc < 300) {
                        if (base64lstr == null) updateXmtdTotals(loginstr.length, true, false);
                        updateXmtdTotals(packet.getTNC2Bytes().length, true, true);
                     }
                     else classlogger.log(Level.INFO, "Packet not accepted with {0} response from {1}", new Object[]{rc, remoteServer});
                  } catch (IOException ioge) {
                     classlogger.log(Level.WARNING, "HTTP upstream write", ioge);
                  } finally {
                     // Each packet uses its own connection, which is released here whether or not
                     // the request succeeded.
                     if (conn != null) conn.disconnect();
                  }
               }
            }
         }
      }
   }

}
