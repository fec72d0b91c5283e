/*
 * Checks the HTTP and HTTPS ports end to end: packets posted in a request body, APRS-IS sessions
 * carried over a WebSocket on the HTTP port, and TLS with a certificate generated at startup. One
 * server is started once for all tests, with a TCP full-feed port, an HTTP port and an HTTPS port.
 * A verified full-feed client, K1FF, stays logged in throughout, and arrives() waits on it to
 * prove that a packet was passed. The post and uri helpers build every request, so each test only
 * picks the body, the content type and any extra headers.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.WebSocketClient;

/**
 * Packets by HTTP POST, APRS-IS sessions over a WebSocket on the HTTP port, and a POST to an
 * HTTPS port made from a PKCS12 file.
 */
class HTTPPortsTest
{
    /**
     * Serves as both the keystore and the key password. It is handed to the server as certpwd and
     * reused by the HTTPS test to load the same file as a trust store.
     */
    static final String PWD = "testpass";
    static int feed;
    static int http;
    static int https;
    static Path p12;
    /**
     * Shared by every test. waitFor matches a line by its ending, so packets left over from other
     * tests do not disturb a later check.
     */
    static TestServer.Client full;
    /**
     * Pinned to HTTP/1.1 instead of the client's default of HTTP/2, so no protocol upgrade is
     * attempted against the server.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception
    {
        p12 = Files.createTempDirectory("aprscert").resolve("cert.p12");
        // Uses the keytool of the running JDK. The SAN entry dns:localhost matters because the
        // HTTPS test connects to "localhost" and its hostname check reads that name from the
        // certificate.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keyalg", "EC", "-alias", "srv", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", PWD, "-keypass", PWD)
            .redirectErrorStream(true).start();
        // The && short-circuits, so exitValue, which throws on a process still running, is only
        // called once waitFor reports that keytool exited within 30 s.
        assertTrue(keytool.waitFor(30, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool");
        feed = TestServer.freePort();
        http = TestServer.freePort();
        https = TestServer.freePort();
        // Each array is one port's settings. Only the HTTPS port gets the certificate path and its
        // password.
        TestServer.start(List.of(new String[] {"PortType=TCP", "NICPort=" + feed, "FullFeed=true"},
            new String[] {"PortType=HTTP", "NICPort=" + http},
            new String[] {"PortType=HTTPS", "NICPort=" + https, "PKCS12Cert=" + p12, "certpwd=" + PWD}));
        full = new TestServer.Client(feed);
        // Passing true gives a verified login; an unverified one is refused the feed checks that
        // the other tests rely on.
        full.login("K1FF", true, null);
    }

    @AfterAll
    static void stop() throws IOException
    {
        full.close();
    }

    /**
     * Extra headers come as flattened name/value pairs, such as "Content-Encoding", "gzip". Each
     * request times out after 5 s, and the response body is read as a string.
     */
    static HttpResponse<String> post(final HttpClient client, final URI uri, final String type, final byte[] body,
        final String... headers) throws Exception
    {
        final HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5))
            .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // The guard is needed because HttpRequest.Builder.headers rejects an empty array.
        if(headers.length > 0)
        {
            b.headers(headers);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static URI uri(final String scheme, final String host, final int port)
    {
        return URI.create(scheme + "://" + host + ":" + port + "/");
    }

    /**
     * Posts to the plain HTTP port as application/octet-stream. ISO-8859-1 turns each char into
     * exactly one byte, so the body's length in bytes equals the string's length.
     */
    static HttpResponse<String> post(final String body, final String... headers) throws Exception
    {
        return post(CLIENT, uri("http", "127.0.0.1", http), "application/octet-stream",
            body.getBytes(StandardCharsets.ISO_8859_1), headers);
    }

    static byte[] gzip(final String text) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The try block closes the gzip stream before toByteArray runs; closing is what writes the
        // gzip trailer, and without it the body would be truncated.
        try(GZIPOutputStream gos = new GZIPOutputStream(bos))
        {
            gos.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return bos.toByteArray();
    }

    static String line(final LineInputStream in) throws IOException
    {
        return new String(in.readLine(true), StandardCharsets.ISO_8859_1);
    }

    /**
     * Fails with info as the message if waitFor gives null instead of a line ending in ":>" plus
     * info.
     */
    static void arrives(final String info) throws IOException
    {
        assertNotNull(full.waitFor(l -> l.endsWith(":>" + info)), info);
    }

    @Test
    void postTakesPacketsAndAnswersStatusCodes() throws Exception
    {
        // The login line and one packet share the body. The x-packetsrcvd header counts only the
        // packet, so it reads "1".
        HttpResponse<String> r = post(TestServer.loginLine("K1HT", true) + "\r\nK1HT>APRS,TCPIP*:>http login\r\n");
        assertEquals(204, r.statusCode());
        assertEquals("1", r.headers().firstValue("x-packetsrcvd").orElse(null));
        arrives("http login");
        // Here the login travels in the Authorization header after "APRS-IS ", and the body holds
        // only the packet.
        r = post("K2HT>APRS,TCPIP*:>http header\r\n", "Authorization", "APRS-IS " + TestServer.loginLine("K2HT", true));
        assertEquals(204, r.statusCode());
        arrives("http header");
        // a body that inflates in several reads, each packet with its own hard-to-compress text
        final StringBuilder packets = new StringBuilder(TestServer.loginLine("K3HT", true)).append("\r\n");
        final Random random = new Random(3);
        String info = null;
        for(int i = 0; i < 20; i++)
        {
            // Each info is "http gzip", the index, and four random longs written in base 36. The
            // seed 3 makes the body the same on every run. info keeps the last one, and that is
            // the one arrives checks.
            info = "http gzip " + i + " " + random.longs(4).mapToObj(l -> Long.toString(l, 36)).collect(Collectors.joining());
            packets.append("K3HT>APRS,TCPIP*:>").append(info).append("\r\n");
        }
        r = post(CLIENT, uri("http", "127.0.0.1", http), "application/octet-stream", gzip(packets.toString()),
            "Content-Encoding", "gzip");
        assertEquals(204, r.statusCode());
        // 20 packets are counted, not 21, because the login line is not a packet.
        assertEquals("20", r.headers().firstValue("x-packetsrcvd").orElse(null));
        arrives(info);
        // The refusals that follow: an unverified login gives 401, a GET gives 405, and a
        // text/plain body gives 415.
        assertEquals(401, post(TestServer.loginLine("K4HT", false) + "\r\nK4HT>APRS,TCPIP*:>http unverified\r\n").statusCode());
        assertEquals(405, CLIENT.send(HttpRequest.newBuilder(uri("http", "127.0.0.1", http)).GET().build(),
            HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(415, post(CLIENT, uri("http", "127.0.0.1", http), "text/plain",
            (TestServer.loginLine("K5HT", true) + "\r\nK5HT>APRS,TCPIP*:>http text\r\n").getBytes(StandardCharsets.ISO_8859_1)).statusCode());
        // a body that arrives in two pieces is still read up to its Content-Length
        try(Socket s = new Socket(InetAddress.getLoopbackAddress(), http))
        {
            // Without a read timeout, a server that never answers would hang the test rather than
            // fail it.
            s.setSoTimeout(5000);
            final byte[] body = (TestServer.loginLine("K7HT", true) + "\r\nK7HT>APRS,TCPIP*:>http split\r\n").getBytes(StandardCharsets.ISO_8859_1);
            // The request is written by hand, because HttpClient sends its body in one piece.
            // Content-Length is the byte count of the ISO-8859-1 body.
            s.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().write(body, 0, 10);
            // The 300 ms pause between the first 10 bytes and the rest makes the server see the
            // body in two reads.
            Thread.sleep(300);
            s.getOutputStream().write(body, 10, body.length - 10);
            assertTrue(line(new LineInputStream(s.getInputStream(), 512)).startsWith("HTTP/1.1 204"));
        }
        arrives("http split");
    }

    @Test
    void postRefusesBadRequests() throws Exception
    {
        // Four refusals, one for each fault: a body that is only a partial header line (411), a
        // packet with 600 characters of info (413), a line that is not a packet (400), and a
        // verified login as K1FF, which is already logged in on the full feed (409).
        assertEquals(411, post("K6HT>").statusCode());
        assertEquals(413, post(TestServer.loginLine("K6HT", true) + "\r\nK6HT>APRS,TCPIP*:>" + "x".repeat(600) + "\r\n").statusCode());
        assertEquals(400, post(TestServer.loginLine("K6HT", true) + "\r\nnot a packet\r\n").statusCode());
        assertEquals(409, post(TestServer.loginLine("K1FF", true) + "\r\nK1FF>APRS,TCPIP*:>http conflict\r\n").statusCode());
    }

    @Test
    void webSocketCarriesASessionAndTheHistory() throws Exception
    {
        try(TestServer.Client sender = new TestServer.Client(feed))
        {
            // The position ending in "-history" is sent first, so the later history session has a
            // packet to replay.
            sender.login("K2WS", true, null);
            sender.send("K2WS>APRS,TCPIP*:!4903.50N/07201.75W-history");
            try(Socket ws = WebSocketClient.connect(uri("ws", "127.0.0.1", http), null, new AtomicCounters(2),
                new AtomicCounters(2)))
            {
                ws.setSoTimeout(5000);
                final LineInputStream in = new LineInputStream(ws.getInputStream(), 512);
                // The server's banner line, starting "# ", comes before anything else.
                assertTrue(line(in).startsWith("# "));
                // The p/K2WS filter selects packets from calls that begin with K2WS, so the
                // sender's "ws in" reaches this session.
                ws.getOutputStream().write((TestServer.loginLine("K1WS", true) + " filter p/K2WS\r\n").getBytes(StandardCharsets.ISO_8859_1));
                assertTrue(line(in).startsWith("# logresp K1WS verified"));
                ws.getOutputStream().write("K1WS>APRS,TCPIP*:>ws out\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // A packet written into the WebSocket must come out on the full feed.
                arrives("ws out");
                sender.send("K2WS>APRS,TCPIP*:>ws in");
                String line = "";
                // Lines before "ws in", such as the history position, are skipped. If "ws in"
                // never comes, the 5 s socket timeout throws and ends the loop.
                while(!line.endsWith(":>ws in"))
                {
                    line = line(in);
                }
            }
        }
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The second session uses the JDK WebSocket with the "history" subprotocol and an
        // unverified login in the Authorization header, filtered to K2WS.
        final WebSocket hist = CLIENT.newWebSocketBuilder().subprotocols("history")
            .header("Authorization", "APRS-IS " + TestServer.loginLine("K3WS", false) + " filter p/K2WS")
            .buildAsync(uri("ws", "127.0.0.1", http), new WebSocket.Listener()
            {
                @Override
                public CompletionStage<?> onBinary(final WebSocket webSocket, final ByteBuffer data, final boolean last)
                {
                    // Packets come as binary messages. Each message is decoded and queued for the
                    // test thread to poll.
                    got.add(StandardCharsets.ISO_8859_1.decode(data).toString());
                    // Asks for one more message; without this call the JDK WebSocket delivers
                    // nothing after the first.
                    webSocket.request(1);
                    return null;
                }
            }).get(5, TimeUnit.SECONDS);
        // Confirms the server accepted the subprotocol the client asked for.
        assertEquals("history", hist.getSubprotocol());
        String line = got.poll(5, TimeUnit.SECONDS);
        // Each poll waits at most 5 s. A null ends the loop, and the assertNotNull below then
        // fails.
        while(line != null && !line.endsWith("-history"))
        {
            line = got.poll(5, TimeUnit.SECONDS);
        }
        assertNotNull(line);
        // Drops the connection at once, with no closing handshake.
        hist.abort();
    }

    @Test
    void httpsPortTakesAPost() throws Exception
    {
        // The generated PKCS12 file becomes the client's trust store, so the self-signed
        // certificate is trusted.
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try(FileInputStream fis = new FileInputStream(p12.toFile()))
        {
            ks.load(fis, PWD.toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        // The key managers are null because the client presents no certificate of its own.
        ctx.init(null, tmf.getTrustManagers(), null);
        final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ctx).build();
        final HttpResponse<String> r = post(client, uri("https", "localhost", https), "application/octet-stream",
            (TestServer.loginLine("K1TLS", true) + "\r\nK1TLS>APRS,TCPIP*:>https post\r\n").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(204, r.statusCode());
        arrives("https post");
    }
}
