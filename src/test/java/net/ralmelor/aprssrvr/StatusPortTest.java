/*
 * Starts a server with a TCP port and two Status ports, then checks the Status ports over HTTP.
 * One Status port is plain and serves XML. The other has internal XSL and a page cache folder, and
 * serves HTML. One client logs in first so the client sections are not empty. The requests then
 * check status codes, content types, the order of the XML sections, gzip encoding, conditional
 * GETs on the favicon and on cached files, HEAD, and refused methods. request builds a request
 * without a body from optional header name/value pairs, and text decodes a body as UTF-8.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class StatusPortTest
{
    /**
     * Pinned to HTTP/1.1 so the JDK client does not try an HTTP/2 upgrade on these plain http
     * ports. The 5 s connect timeout makes a dead port fail fast.
     */
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();

    private static HttpResponse<byte[]> request(final int port, final String method, final String path, final String... headers) throws Exception
    {
        final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(10))
            .method(method, HttpRequest.BodyPublishers.noBody());
        // Headers come as name, value, name, value…; the builder is only touched when at least one
        // pair was passed.
        if(headers.length > 0)
        {
            b.headers(headers);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(final HttpResponse<byte[]> r)
    {
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    @Test
    void servesStatusPagesFaviconAndCachedFiles() throws Exception
    {
        final int tcp = TestServer.freePort();
        final int xml = TestServer.freePort();
        final int html = TestServer.freePort();
        // The temporary folder becomes the PageCache of the HTML port, so page.html written here
        // is what /page.html must return.
        final Path cache = Files.createTempDirectory("pagecache");
        Files.writeString(cache.resolve("page.html"), "<html>cached</html>");
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + tcp},
            new String[] {"PortType=Status", "NICPort=" + xml},
            new String[] {"PortType=Status", "NICPort=" + html, "XSLName=internal", "DetailXSLName=internal", "PageCache=" + cache}));
        try(TestServer.Client c = new TestServer.Client(tcp))
        {
            // The login makes K1ABC appear in the clients section of both pages.
            c.login("K1ABC", true, null);

            HttpResponse<byte[]> r = request(xml, "GET", "/");
            assertEquals(200, r.statusCode());
            assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body()));
            final Element root = doc.getDocumentElement();
            assertEquals("javaprssrvr", root.getNodeName());
            // Only element children are collected, so whitespace text nodes between sections
            // cannot break the exact order checked below.
            final List<String> sections = new ArrayList<>();
            for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if(n instanceof Element)
                {
                    sections.add(n.getNodeName());
                }
            }
            assertEquals(List.of("gc", "software", "java", "dupeprocessor", "listenerports", "serialinterfaces", "clients"), sections);
            assertEquals(TestServer.SERVERCALL, doc.getElementsByTagName("servercall").item(0).getTextContent());
            final Element clients = (Element)doc.getElementsByTagName("clients").item(0);
            assertEquals("K1ABC", clients.getElementsByTagName("callssid").item(0).getTextContent());
            // The plain XML port has no detail page, while the XSL port serves /detail further
            // down.
            assertEquals(404, request(xml, "GET", "/detail").statusCode());

            r = request(html, "GET", "/");
            assertEquals(200, r.statusCode());
            assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            assertTrue(text(r).contains("<h1>" + TestServer.SERVERCALL + ":"));
            r = request(html, "GET", "/detail");
            // The detail page must list the logged-in client and the class of the TCP listener
            // port.
            assertTrue(text(r).contains("K1ABC") && text(r).contains("net.ralmelor.aprssrvr.TCPListenerPort"));
            // Asking for gzip must give a Content-Encoding of gzip. The body is unzipped before
            // parsing, and the detail XML holds exactly one memory element.
            r = request(html, "GET", "/detail.xml", "Accept-Encoding", "gzip");
            assertEquals("gzip", r.headers().firstValue("Content-Encoding").orElse(""));
            try(InputStream in = new GZIPInputStream(new ByteArrayInputStream(r.body())))
            {
                final Document detail = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                assertEquals(1, detail.getElementsByTagName("memory").getLength());
            }

            r = request(html, "GET", "/favicon.ico");
            assertEquals(200, r.statusCode());
            assertEquals("image/x-icon", r.headers().firstValue("Content-Type").orElse(""));
            // The served icon must match the bundled resource in byte count.
            final byte[] ico = StatusListenerPort.class.getResourceAsStream("favicon.ico").readAllBytes();
            assertEquals(ico.length, r.body().length);
            final String modified = r.headers().firstValue("Last-Modified").orElseThrow();
            // Sending back the server's own Last-Modified value must give 304 Not Modified.
            assertEquals(304, request(html, "GET", "/favicon.ico", "If-Modified-Since", modified).statusCode());
            // A date far in the future, written in the asctime form that HTTP also accepts, must
            // give 304 as well.
            assertEquals(304, request(html, "GET", "/favicon.ico", "If-Modified-Since", "Sun Jan 10 00:00:00 2100").statusCode());
            // HEAD carries no body, so the icon size is checked through Content-Length instead.
            r = request(html, "HEAD", "/favicon.ico");
            assertEquals(200, r.statusCode());
            assertEquals(String.valueOf(ico.length), r.headers().firstValue("Content-Length").orElse(""));

            r = request(html, "GET", "/page.html");
            assertEquals(200, r.statusCode());
            assertEquals("<html>cached</html>", text(r));
            // Cached files follow the same If-Modified-Since rule as the favicon, and also accept
            // HEAD.
            assertEquals(304, request(html, "GET", "/page.html", "If-Modified-Since", r.headers().firstValue("Last-Modified").orElseThrow()).statusCode());
            assertEquals(200, request(html, "HEAD", "/page.html").statusCode());

            assertEquals(404, request(html, "GET", "/missing.html").statusCode());
            // HEAD is refused on the generated status page, unlike the favicon and cached files.
            // POST is refused too, with Allow naming only GET.
            assertEquals(405, request(html, "HEAD", "/").statusCode());
            r = request(html, "POST", "/");
            assertEquals(405, r.statusCode());
            assertEquals("GET", r.headers().firstValue("Allow").orElse(""));
        }
    }
}
