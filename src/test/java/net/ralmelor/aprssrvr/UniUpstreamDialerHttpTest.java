/*
 * Runs a JDK HttpServer as the upstream and starts the server with a UniUpstreamDialer set to
 * HTTP, Compress and Base64Encode. It then sends one packet from a local client and checks the
 * single POST: its method, content type, gzip encoding, body, and an Authorization of "APRS-IS"
 * followed by the Base64 of the server's login line. Last, it polls the status until the dialer
 * counts one sent packet.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

class UniUpstreamDialerHttpTest
{
    /**
     * The packets the server's clients (here only the dialer) counted as sent.
     */
    private static String sentPackets() throws Exception
    {
        // Builds the status into an empty DOM document and reads the packets attribute of the
        // first xmtdtotals element.
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        return ((Element)ClientRcv.getAllStatus(false).convertToXML(doc).getElementsByTagName("xmtdtotals").item(0)).getAttribute("packets");
    }

    @Test
    void postsEachLocalPacketGzippedWithTheLoginInTheAuthorizationHeader() throws Exception
    {
        // Holds at most 4 records. The handler stores one line per request, made of the method,
        // three headers and the unzipped body, then answers 204 with -1, meaning no response body.
        final BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        final HttpServer up = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        up.createContext("/", x -> {
            posts.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
                + x.getRequestHeaders().getFirst("Content-Encoding") + " " + x.getRequestHeaders().getFirst("Authorization") + " "
                + new String(new GZIPInputStream(x.getRequestBody()).readAllBytes(), StandardCharsets.ISO_8859_1));
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        up.start();
        final int port = TestServer.freePort();
        try
        {
            final Path dialer = Files.write(Files.createTempFile("uni", ".properties"), List.of("Class=UniUpstreamDialer",
                "Protocol=HTTP", "RemoteHost=127.0.0.1", "RemotePort=" + up.getAddress().getPort(), "Compress=true",
                "Base64Encode=true"), StandardCharsets.ISO_8859_1);
            // The dialer file is passed through UpstreamFiles next to the single TCP port.
            TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port}), "UpstreamFiles=" + dialer);
            try(TestServer.Client c = new TestServer.Client(port))
            {
                c.login("K1ABC", true, null);
                c.send("K1ABC>APRS,TCPIP*:>to up");
                // The expected login holds the server call, its passcode, and the server software
                // name and version.
                final String login = "user " + TestServer.SERVERCALL + " pass " + TestServer.passcode(TestServer.SERVERCALL) + " vers "
                    + ClientRcv.serverSoftwareName + " " + ClientRcv.serverSoftwareVersion;
                assertEquals("POST application/octet-stream gzip APRS-IS " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.ISO_8859_1))
                    + " K1ABC>APRS,TCPIP*,qAC," + TestServer.SERVERCALL + ":>to up", posts.poll(5, TimeUnit.SECONDS));
                // The counter may change only after the POST has been answered, so the check is
                // retried up to 20 times at 100 ms, about 2 s in all.
                for(int i = 0; i < 20 && !"1".equals(sentPackets()); i++)
                {
                    Thread.sleep(100);
                }
                assertEquals("1", sentPackets(), "the dialer counts the accepted post");
            }
        }
        finally
        {
            // Stopped in finally, so the HTTP server ends even when an assertion fails.
            up.stop(0);
        }
    }
}
