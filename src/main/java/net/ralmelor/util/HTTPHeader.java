package net.ralmelor.util;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLParameters;

/**
 * This is a class that represents an HTTP header, both incoming and outgoing. It also handles parsing incoming 
 * headers. It handles HTTP 1.0 and 1.1.
 */
public final class HTTPHeader {

    private static final Logger classlogger = Logger.getLogger(HTTPHeader.class.getName());
    /**
     * If either property is unset, its part reads "null".
     */
    private static final String HTTPServerValue = System.getProperty("ralmelor.packagename") + '/' + System.getProperty("ralmelor.packageversion");

    private static final String nottoken = "[^\\(\\)<>\\[\\]\\{\\}@,;:/\\\\?=]"; // Set of ASCII characters that are not in a token
    private static final String LWS = "\\p{Blank}"; // set or Linear White Space characters
    /* nottoken may very well included non-ASCII characters, but since we are using intersection with Graphic 
     * characters, we do not need any exclusion from that intersection because no non-ASCII characters are Graphic.
     */
    private static final String token = "[\\p{Graph}&&" + nottoken + "]+";
    /**
     * Group 1 is the header name, which must be followed directly by ':'. It is unmatched when the
     * line instead starts with one blank, which marks a continuation line. Group 2 is everything
     * after that, so "Host: a.b" gives "Host" and " a.b", and "Host : a.b" does not match at all.
     */
    private static final Pattern headerpat = Pattern.compile("^(?>(?>(" + token + "):)|" + LWS + ")(.*)$"); // pattern to match HTTP header lines
    /**
     * The order in which names are first added sets the output order. Replacing a present name
     * keeps its place, while removing and re-adding moves it to the end.
     */
    private final LinkedHashMap<String, List<String[]>> headers = new LinkedHashMap<>(); // collection of all the HTTP headers by lowercase name

    /*
     * The request line: method, target and HTTP version.
     */
    private static class HTTPRequest {

        private final HTTPMethod method;
        private final URI uri;
        private final HTTPVersion version;

        private HTTPRequest(HTTPMethod method, URI uri, HTTPVersion version) {
            this.method = method;
            URI turi = uri;
            try { // request-target in origin-form: path and query only
                turi = new URI(null, null, null, -1, uri.getPath(), uri.getQuery(), null);
            } catch (Exception e) {
                classlogger.log(Level.WARNING, "Unable to create relative URI", e);
            }
            this.uri = turi;
            this.version = version;
        }

        public static HTTPRequest parse(CharSequence requestline) {
            // Exactly three fields are required. HTTPMethod.valueOf is case-sensitive, so "get" is
            // rejected.
            String reqln[] = MiscTools.spacePattern.split(requestline);
            if (reqln.length != 3) {
                return null;
            }
            HTTPMethod tmethod;
            try {
                tmethod = HTTPMethod.valueOf(reqln[0]);
            } catch (Exception e) {
                return null;
            }
            URI turi;
            try {
                turi = new URI(reqln[1]);
            } catch (Exception e) {
                return null;
            }
            HTTPVersion tvers;
            try {
                tvers = HTTPVersion.parse(reqln[2]);
            } catch (Exception e) {
                return null;
            }
            if (tvers == null) {
                return null;
            }
            return new HTTPRequest(tmethod, turi, tvers);
        }

        @Override
        public String toString() {
            return method.toString() + ' ' + uri.toString() + ' ' + version.toString();
        }
    }

    private static class HTTPResponse {

        private final HTTPVersion version;
        private final int status;
        private final String reason;

        private HTTPResponse(HTTPStatusCode status, HTTPVersion version) {
            this.version = version;
            this.status = status.getCode();
            this.reason = status.getReason();
        }

        private HTTPResponse(HTTPVersion version, int status, String reason) {
            this.version = version;
            this.status = status;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return version.toString() + ' ' + status + ' ' + reason;
        }

        public static HTTPResponse parse(CharSequence respline) {
            // The limit of 3 lets the reason phrase contain spaces, but a status line without any
            // reason is rejected.
            String respln[] = MiscTools.spacePattern.split(respline, 3);
            if (respln.length != 3) {
                return null;
            }
            HTTPVersion tvers;
            try {
                tvers = HTTPVersion.parse(respln[0]);
            } catch (Exception e) {
                return null;
            }
            if (tvers == null) {
                return null;
            }
            int tcode;
            try {
                tcode = Integer.parseUnsignedInt(respln[1]);
            } catch (Exception e) {
                return null;
            }
            // Only codes 100 to 599 are accepted. parseUnsignedInt already rejects a leading '-'.
            if (tcode < 100 || tcode >= 600) {
                return null;
            }
            return new HTTPResponse(tvers, tcode, respln[2]);
        }
    }

    /**
     * readHTTP and the constructors set exactly one of these. toString and getHTTPVersion check
     * request first.
     */
    private HTTPRequest request = null;
    private HTTPResponse response = null;

    /**
     * These are the versions of the HTTP protocol this client supports
     */
    public enum HTTPVersion {
        version10(10),
        version11(11);

        /* ALPN (RFC 7301) protocol names offered in the TLS handshake.
         */
        public static final String[] HTTPProtos = {"http/1.1"};
        public final BigDecimal version;
        public final String versionString;

        HTTPVersion(int version) {
            // Scale 1 turns 11 into 1.1, so versionString is "HTTP/1.1".
            this.version = BigDecimal.valueOf(version, 1);
            this.versionString = "HTTP/" + this.version.toPlainString();
        }

        public static HTTPVersion parse(String versionstring) {
            try {
                // Everything after the first five characters is compared as a BigDecimal with
                // equals, which also compares scale: "HTTP/1.1" matches, but "HTTP/1.10" and
                // "HTTP/1" do not. A null or too-short string returns null through the catch.
                BigDecimal tv = new BigDecimal(versionstring.substring("HTTP/".length()));
                for (HTTPVersion hv : HTTPVersion.values()) {
                    if (hv.version.equals(tv)) {
                        return hv;
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return versionString;
        }
    }

    private static final DateTimeFormatter rfc1123 = DateTimeFormatter.RFC_1123_DATE_TIME;
    /**
     * Locale.US makes day and month names parse as English whatever the default locale.
     */
    private static final DateTimeFormatter rfc1036 = DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss z", Locale.US);
    /**
     * asctime pads a one-digit day with a space, and its time is GMT.
     */
    private static final DateTimeFormatter asctime = DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * Responses created here are always HTTP/1.1.
     */
    private HTTPHeader(HTTPStatusCode code) {
        this.response = new HTTPResponse(code, HTTPVersion.version11);
    }

    public enum HTTPMethod {

        OPTIONS,
        GET,
        HEAD,
        POST,
        PUT,
        DELETE,
        TRACE,
        CONNECT
    }

    public enum HTTPStatusCode {

        sc100("Continue"),
        sc101("Switching Protocols"),
        sc200("OK"),
        sc201("Created"),
        sc202("Accepted"),
        sc203("Non-Authoritative Information"),
        sc204("No Content"),
        sc205("Reset Content"),
        sc206("Partial Content"),
        sc300("Multiple Choices"),
        sc301("Moved Permanently"),
        sc302("Found"),
        sc303("See Other"),
        sc304("Not Modified"),
        sc305("Use Proxy"),
        sc306("Reserved/Deprecated"),
        sc307("Temporary Redirect"),
        sc308("Permanent Redirect"),
        sc400("Bad Request"),
        sc401("Uauthorized"),
        sc402("Payment Required"),
        sc403("Forbidden"),
        sc404("Not Found"),
        sc405("Method Not Allowed"),
        sc406("Not Acceptable"),
        sc407("Proxy Authentication Required"),
        sc408("Request Time-out"),
        sc409("Conflict"),
        sc410("Gone"),
        sc411("Length Required"),
        sc412("Precondition Failed"),
        sc413("Request Entity Too Large"),
        sc414("Request-URI Too Large"),
        sc415("Unsupported Media Type"),
        sc416("Request range not satisfiable"),
        sc417("Expectation Failed"),
        sc500("Internal Server Error"),
        sc501("Not Implemented"),
        sc502("Bad Gateway"),
        sc503("Service Unavailable"),
        sc504("Gateway Time-out"),
        sc505("HTTP Version not supported");

        private final String reason;
        /**
         * The numeric code comes from the constant name after its two-letter prefix, so "sc404"
         * yields 404. Renaming a constant changes its code.
         */
        private final int statusCode = Integer.parseUnsignedInt(this.name().substring(2));

        private static final HTTPStatusCode[] emptyStatusArray = new HTTPStatusCode[0];
        /**
         * Each array is indexed by code minus the class base (x00). This works only because every
         * class is declared without gaps from x00 in enum order, so sc404 sits at
         * Client_Error_4xx[4]. Adding a code that leaves a gap, such as 429 without 418 through
         * 428, would shift every later lookup.
         */
        private static final HTTPStatusCode[] Info_1xx = EnumSet.range(sc100, sc101).toArray(emptyStatusArray);
        private static final HTTPStatusCode[] Success_2xx = EnumSet.range(sc200, sc206).toArray(emptyStatusArray);
        private static final HTTPStatusCode[] Redirect_3xx = EnumSet.range(sc300, sc308).toArray(emptyStatusArray);
        private static final HTTPStatusCode[] Client_Error_4xx = EnumSet.range(sc400, sc417).toArray(emptyStatusArray);
        private static final HTTPStatusCode[] Server_Error_5xx = EnumSet.range(sc500, sc505).toArray(emptyStatusArray);

        HTTPStatusCode(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }

        public int getCode() {
            return statusCode;
        }

        /**
         * Codes inside a class but past its last declared entry fall back to that class's x00
         * entry: 299 gives sc200 and 429 gives sc400. Codes below 100 or from 600 on throw
         * IllegalArgumentException.
         */
        public static HTTPStatusCode valueOf(int code) {
            if (code < 100) {
                throw new IllegalArgumentException("Code must be 100-599");
            }
            if (code < 200) {
                if ((code -= 100) >= Info_1xx.length) {
                    return sc100;
                }
                return Info_1xx[code];
            }
            if (code < 300) {
                if ((code -= 200) >= Success_2xx.length) {
                    return sc200;
                }
                return Success_2xx[code];
            }
            if (code < 400) {
                if ((code -= 300) >= Redirect_3xx.length) {
                    return sc300;
                }
                return Redirect_3xx[code];
            }
            if (code < 500) {
                if ((code -= 400) >= Client_Error_4xx.length) {
                    return sc400;
                }
                return Client_Error_4xx[code];
            }
            if (code < 600) {
                if ((code -= 500) >= Server_Error_5xx.length) {
                    return sc500;
                }
                return Server_Error_5xx[code];
            }
            throw new IllegalArgumentException("Code must be 100-599");
        }
    }

    /**
     * Create a new HTTP header we are about to send in response to a client request.
     *
     * @param code The HTTP status for this response.
     * @param noCache If true set the no-cache headers.
     */
    public static HTTPHeader getResponseHeader(HTTPStatusCode code, boolean noCache) {
        // create a response header for outbound messages
        HTTPHeader retheader = new HTTPHeader(code);
        // One instant is used for Date, Expires and Last-Modified, so a no-cache response is
        // already expired when sent.
        ZonedDateTime curdate = ZonedDateTime.now();
        retheader.setHeader("date", curdate);
        retheader.setHeader("Server", HTTPServerValue);
        retheader.setHeader("connection", "close");
        if (noCache) {
            retheader.setHeader("Cache-Control", "no-store");
            retheader.setHeader("Expires", curdate);
            retheader.setHeader("Last-Modified", curdate);
        }
        return retheader;
    }

    private HTTPHeader() {
    }

    public static HTTPHeader createRequest(String method, URI target) {
        return new HTTPHeader(HTTPMethod.valueOf(method), target);
    }

    private HTTPHeader(HTTPMethod method, URI target) {
        this.request = new HTTPRequest(method, target, HTTPVersion.version11);
        // The authority includes any port. For a URI without an authority, the null value removes
        // Host instead of setting it.
        this.setHeader("Host", target.getAuthority());
    }

    public HTTPMethod getMethod() {
        try {
            // The catch turns the NullPointerException of a response header into null. The other
            // getters below use the same pattern.
            return request.method;
        } catch (Exception e) {
            return null;
        }
    }

    public Integer getStatusCode() {
        try {
            return response.status;
        } catch (Exception e) {
            return null;
        }
    }

    public String getStatusReason() {
        try {
            return response.reason;
        } catch (Exception e) {
            return null;
        }
    }

    public URI getTarget() {
        try {
            return request.uri;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the number only, such as "1.1", not "HTTP/1.1". Returns null if neither line is set.
     */
    public String getHTTPVersion() {
        try {
            if (this.request == null) {
                return this.response.version.version.toPlainString();
            }
            return this.request.version.version.toPlainString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Test to see if the given header name contains one or more values that is equal (ignoring case) to the test value.
     *
     * @param headername Lookup for all values of this header. Header names are case insensitive.
     * @param testvalue The string being tested.
     * @return True if any header value of headername (without parameters) equals the test value (ignoring case).
     */
    public boolean containsIgnoreCase(String headername, String testvalue) {
        List<String[]> values = this.headers.get(headername.toLowerCase(Locale.US));
        // Only the value without parameters is compared, so a stored "text/html;q=0.5" matches
        // "text/html".
        return values != null && values.stream().map(v -> v[0]).anyMatch(testvalue::equalsIgnoreCase);
    }

    /**
     * Get the value of the first instance of {@code headername}.
     * <p>
     * If the same HTTP header name shows up more than once, only the value of the first instance is returned. Use
     * {@code getAllValues(headername)} to get all values. Any parameters of the first value are included in the
     * returned value.
     * </p>
     * @param headername Get the value of the first instance of {@code headername}.
     * @return The value of the first instance of {@code headername}, or <code>null</code> if there is no header
     * {@code headername}.
     */
    public String getHeader(String headername) {
        String key = headername.toLowerCase(Locale.US);
        if (this.headers.containsKey(key)) {
            String[] tval = this.headers.get(key).get(0);
            // The parameter part keeps its leading ';', so the two parts join with no separator:
            // "text/html" and "; charset=utf-8" give "text/html; charset=utf-8".
            return tval.length == 1 ? tval[0] : tval[0] + tval[1];
        }
        return null;
    }

    /**
     * Get the first (generally only) value of {@code headername} without any subvalues.
     *
     * @param headername HTTP header name. Case-insensitive.
     * @return The value for the first instance of {@code headername} without any parameter parts, 
     * or <code>null</code> if {@code headername} is not found.
     * @see #getAllValues(java.lang.String) for a means to get all the subvalues and parameters.
     */
    public String getHeaderValue(String headername) {
        String key = headername.toLowerCase(Locale.US);
        if (this.headers.containsKey(key)) {
            return this.headers.get(key).get(0)[0];
        }
        return null;
    }

    /**
     * Get a list of all the values for this header name. Each array holds a value and, if present, its parameters
     * (the part starting at ';').
     *
     * @param headername Get a list of all values for this header name. Case insensitive.
     * @return An unmodifiable list of all header-parts. This may be null if header {@code headername} does not exist.
     */
    public List<String[]> getAllValues(String headername) {
        String key = headername.toLowerCase(Locale.US);
        if (this.headers.containsKey(key)) {
            // This is a read-only view of the stored list, so later changes to this header show
            // through. The arrays inside are the stored ones.
            return Collections.unmodifiableList(this.headers.get(key));
        }
        return null;
    }

    // To parse ANY date per secions 3.3.1 and 19.3
    private TemporalAccessor parseDate(String headervalue) {
        if (headervalue == null || headervalue.isEmpty()) {
            return null;
        }
        // The formats are tried in order and the first success wins. An asctime date, which has
        // no zone of its own, is given GMT.
        try {
            return rfc1123.parse(headervalue); // most likely based on examples in docs.
        } catch (Exception e) {
        }
        try {
            return rfc1036.parse(headervalue); // Allowed, but obsolete date
        } catch (Exception e1) {
        }
        try {
            return asctime.parse(headervalue); // Allowed, but obsolete date
        } catch (Exception e2) {
        }
        return null;
    }

    /**
     * @param headername The name of the HTTP header holding a date the caller wants to get.
     * @return The <code>TemporalAccessor</code> parsed from the HTTP date. This 
     * may return <code>null</code> if the HTTP header does not contain a date in one of the following three formats:
     *   <ol>
     *     <li><code>rfc1123</code> per RFC 2616 sec 3.3.1 and sec 19.3 (preferred format).</li> 
     *     <li><code>rfc1036</code> per RFC 2616 sec 19.3 (allowed, but obsolete format).</li> 
     *     <li><code>asctime()</code> per RFC 2616 sec 19.3 (allowed, but obsolete format).</li> 
     *   </ol>
     * Note, HTTP Output is <code>rfc1123</code> format.
     */
    public TemporalAccessor getHeaderDate(String headername) {
        return parseDate(getHeaderValue(headername));
    }

    /**
     * Get a header value parsed as a Long.
     *
     * @param headername Get this header value and parse it as a Long. This is a convenience method.
     * @return The Long value of the header, <code>null</code> if there was no header or not parsable as a Long. No
     * exceptions are thrown.
     */
    public Long getHeaderLong(String headername) {
        String hdrstr = getHeaderValue(headername);
        if (hdrstr == null || hdrstr.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(hdrstr);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get a header value parsed as an Integer.
     *
     * @param headername Get this header value and parse it as a Integer. This is a convenience method.
     * @return The Integer value of the header, <code>null</code> if there was no header or not parsable as a Integer
     * No exceptions are thrown.
     */
    public Integer getHeaderInteger(String headername) {
        String hdrstr = getHeaderValue(headername);
        if (hdrstr == null || hdrstr.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(hdrstr);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get a header value parsed as a Double.
     *
     * @param headername Get this header value and parse it as a Double. This is a convenience method.
     * @return The Double value of the header, <code>null</code> if there was no header or not parsable as a Double. No
     * exceptions are thrown.
     */
    public Double getHeaderDouble(String headername) {
        String hdrstr = getHeaderValue(headername);
        if (hdrstr == null || hdrstr.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(hdrstr);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get a header value parsed as a boolean.
     *
     * @param headername Get this header value and parse it as a Boolean. This is a convenience method.
     * @return <code>null</code> if there is no header or it is empty. <code>true</code> if the value equals
     * <code>"true"</code> or <code>"yes"</code> (not case sensitive), otherwise <code>false</code>. No exceptions
     * are thrown.
     */
    public Boolean getHeaderBoolean(String headername) {
        String hdrstr = getHeaderValue(headername);
        if (hdrstr == null || hdrstr.isEmpty()) {
            return null;
        }
        // Any other text, such as "1" or "on", gives false.
        return hdrstr.equalsIgnoreCase("true") || hdrstr.equalsIgnoreCase("yes");
    }

    /**
     * Read the content part of an HTTP transmission based on the content length.
     *
     * @param is <code>LineInputStream</code> containing the HTTP content.
     * @param maxLength The maximum number of content bytes to read.
     * @return The content as a byte array, shorter than the content length when the stream ends
     * first.
     * @throws IOException If reading the stream fails.
     */
    public byte[] getContent(LineInputStream is, int maxLength) throws IOException {
        Long contentlength = getHeaderLong("content-length");
        byte[] retarray;
        // Without a usable Content-Length, the buffer is maxLength bytes.
        if (contentlength == null || contentlength < 0L) {
            retarray = new byte[maxLength];
        } else {
            retarray = new byte[(int) Math.min(contentlength, maxLength)];
        }
        int readsize = 0;
        if (retarray.length > 0) {
            // Reads until the content length is in or the stream ends; the result is trimmed to
            // what was read.
            readsize = is.readNBytes(retarray, 0, retarray.length);
        }
        if (readsize != retarray.length) {
            if (readsize == 0) {
                // Zero bytes read returns the shared empty array rather than a fresh one.
                return MiscTools.emptybyteArray;
            }
            return Arrays.copyOf(retarray, readsize);
        }
        return retarray;
    }

    // Adds non-empty values to the list, splitting off ';' parameters when parseParams is set
    private static List<String[]> addValues(List<String[]> valuelist, String[] values, boolean parseParams) {
        // When appending, the stored list is extended in place. Null is returned only when the
        // resulting list is empty, which callers use to remove or skip the header.
        List<String[]> tlist = (valuelist == null ? new ArrayList<>(values.length) : valuelist);
        if (values.length == 1 && !parseParams) {
            if (!values[0].isEmpty()) {
                tlist.add(values);
            }
        } else {
            for (String value : values) {
                if (parseParams) {
                    int ndx = value.indexOf(';');
                    if (ndx < 0) {
                        if (!value.isEmpty()) {
                            tlist.add(new String[]{value});
                        }
                    } else {
                        // An entry with nothing before ';' is dropped together with its
                        // parameters, so ";q=1" stores nothing.
                        String tval = value.substring(0, ndx).trim();
                        if (!tval.isEmpty()) {
                            tlist.add(new String[]{tval, value.substring(ndx).trim()});
                        }
                    }
                } else {
                    if (!value.isEmpty()) {
                        tlist.add(new String[]{value});
                    }
                }
            }
        }
        return tlist.isEmpty() ? null : tlist;
    }

    private void addHeader(String headername, String headervalue, boolean replace) {
        // Locale.US keeps lowercasing independent of the default locale, where some locales map
        // 'I' to a dotless i.
        final String theadername = headername.toLowerCase(Locale.US);
        // A null value removes the header for both set and replace. An empty or blank value is
        // ignored, so replacing with "" clears nothing.
        if (headervalue == null) {
            this.headers.remove(theadername);
            return;
        }
        final String theadervalue = headervalue.trim();
        if (theadervalue.isEmpty()) {
            return;
        }
        boolean parseParams = false;
        String[] values;
        // The fall-throughs are deliberate. accept and accept-encoding set parseParams and then
        // share the comma splitting of allow. content-type sets it and then shares the
        // single-value default. Inserting a case between them changes which headers split or keep
        // parameters.
        switch (theadername) {
            case "accept":
            case "accept-encoding":
                parseParams = true;
            case "allow": // Multi-valued, comma separated
                values = MiscTools.commaPattern.split(theadervalue);
                if (values.length > 1) {
                    Arrays.setAll(values, i -> values[i].trim());
                }
                break;
            case "content-type": // Single value with parameters (allow parameters)
                parseParams = true;
            default: // All other values don't allow parameters and values are 'opaque'
                values = new String[]{theadervalue};
                break;
        }
        if (replace) {
            List<String[]> tlist = addValues(null, values, parseParams);
            if (tlist == null) {
                this.headers.remove(theadername);
            } else {
                this.headers.put(theadername, tlist);
            }
        } else {
            List<String[]> tlist = addValues(this.headers.get(theadername), values, parseParams);
            if (tlist != null) {
                this.headers.put(theadername, tlist);
            }
        }
    }

    /**
     * Replace all values of {@code headername} with {@code headervalue}.
     * @param headername Name of HTTP header to have value replaced.
     * @param headervalue The new value of {@code headername}. If this value is <code>null</code>, the HTTP header is
     * removed altogether. Nothing happens if it is empty.
     */
    public void replaceHeader(String headername, String headervalue) {
        addHeader(headername, headervalue, true);
    }

    /**
     * Set an HTTP header name and value, adding to any existing values. For Accept, Accept-Encoding and Allow a
     * comma separated <code>headervalue</code> is split into a list of values. For Accept, Accept-Encoding and
     * Content-Type the part of a value from a semi-colon on is kept as parameters to that value.
     *
     * @param headername Name of the HTTP header. Case insensitive.
     * @param headervalue The value of this HTTP header. If headervalue is <code>null</code>, the headername (and its
     * values) are removed from the HTTP header. Nothing happens if it is empty.
     */
    public void setHeader(String headername, String headervalue) {
        addHeader(headername, headervalue, false);
    }

    /**
     * Set an HTTP header name as a long.
     *
     * @param headername Printable HTTP header name to use for the key to this map.
     * @param headervalue The long value of this HTTP header.
     */
    public void setHeader(String headername, long headervalue) {
        // The numeric overloads append like setHeader(String, String), while the boolean and date
        // overloads replace.
        setHeader(headername, Long.toString(headervalue));
    }

    /**
     * Set an HTTP header name as an int.
     *
     * @param headername Printable HTTP header name to use for the key to this map.
     * @param headervalue The int value of this HTTP header.
     */
    public void setHeader(String headername, int headervalue) {
        setHeader(headername, Integer.toString(headervalue));
    }

    /**
     * Set an HTTP header name as a boolean, replacing any existing values.
     *
     * @param headername Printable HTTP header name to use for the key to this map.
     * @param headervalue The boolean value of this HTTP header.
     */
    public void setHeader(String headername, boolean headervalue) {
        replaceHeader(headername, Boolean.toString(headervalue));
    }

    /**
     * Set an HTTP header name as a date, replacing any existing values.
     *
     * @param headername Printable HTTP header name to use for the key to this map.
     * @param headervalue The date value of this HTTP header. It is output in rfc1123 format.
     */
    public void setHeader(String headername, TemporalAccessor headervalue) {
        replaceHeader(headername, rfc1123.format(headervalue));
    }

    /**
     * Return a String representing this HTTP header in "toString format".
     *
     * @return This will be the start line followed by the HTTP headers, one per line followed by a final blank line. If
     * there is no header content it will return an empty string.
     */
    @Override
    public String toString() {
        StringJoiner requeststatusjoiner = new StringJoiner(" ", "", "\r\n");
        if (this.request != null) {
            requeststatusjoiner.add(this.request.toString());
        } else if (this.response != null) {
            requeststatusjoiner.add(this.response.toString());
        } else {
            return "";
        }
        StringJoiner sj = new StringJoiner("\r\n", requeststatusjoiner.toString(), "\r\n\r\n");
        this.headers.forEach((k, v) -> sj.add(toTitleCase(k) + ": " + v.stream().map(av -> av.length == 1 ? av[0] : av[0] + av[1]).collect(Collectors.joining(","))));
        return sj.toString();
    }

    /**
     * The maximum number of HTTP header lines parsed.
     */
    private static int maxHeaders = 50;

    /**
     * Read an incoming HTTP header and parse out the various parts. This does not deal with the actual content or
     * subsequent headers.
     *
     * @param is Incoming request to have HTTP header extracted and parsed to return a complete HTTP header.
     * @param readcounts Transmission counters incremented with the bytes and lines read.
     * @return The <code>HTTPHeader</code> found on the read. This is either a request or response as determined by
     * the start line.
     * @throws IOException If any IOExceptions occurred in reading the stream or the header is malformed.
     */
    public static HTTPHeader readHTTP(LineInputStream is, AtomicCounters readcounts) throws IOException {
        LineReader inreader = new LineReader(is);
        String startline = inreader.readLine();
        if (startline == null) {
            throw new EOFException("readline() returned null");
        }
        // Each line is counted as its read length plus two bytes for the line terminator.
        readcounts.add(inreader.getReadLineLength() + 2, 1L);
        // An empty string with a non-zero read length is treated as an over-long line. A truly
        // blank line has a read length of zero.
        if (startline.isEmpty()) {
            throw new IOException("Too long start line = " + inreader.getReadLineLength());
        }
        String httpinfo[] = MiscTools.spacePattern.split(startline, 3);
        if (httpinfo.length < 3) {
            throw new IOException("HTTP start-line error=\"" + startline + "\"");
        }
        HTTPHeader thdr = new HTTPHeader();
        // The start line is taken as a response only when its first field starts with "HTTP/".
        // Anything else must parse as a request line or the read fails.
        if (httpinfo[0].startsWith("HTTP/")) {
            thdr.response = HTTPResponse.parse(startline);
            if (thdr.response == null) {
                throw new IOException("HTTP response error=\"" + startline + "\"");
            }
        } else {
            thdr.request = HTTPRequest.parse(startline);
            if (thdr.request == null) {
                throw new IOException("HTTP request error=\"" + startline + "\"");
            }
        }
        int lines = 0;
        // One matcher is reset for every line. The start line only seeds it and is never matched.
        Matcher hdrmatch = MiscTools.getMatcher(headerpat, startline);
        startline = inreader.readLine();
        for (; lines < maxHeaders; lines++) {
            if (startline == null) {
                throw new EOFException();
            }
            readcounts.add(inreader.getReadLineLength() + 2, 1L);
            if (startline.isEmpty()) {
                if (inreader.getReadLineLength() == 0) {
                    break;
                }
                classlogger.fine("Too long header line = " + startline.length());
                startline = inreader.readLine();
                continue;
            }
            hdrmatch.reset(startline);
            // Lines that do not fit the header pattern, such as a name with a space before ':',
            // are dropped but still count toward maxHeaders.
            if (!hdrmatch.matches()) {
                startline = inreader.readLine();
                continue;
            }
            if (hdrmatch.start(1) < 0) {
                startline = inreader.readLine();
                continue;
            }
            {
                String hdrname = hdrmatch.group(1);
                StringBuilder hdrvalue = new StringBuilder(hdrmatch.end(2) - hdrmatch.start(2));
                if (hdrmatch.start(2) >= 0) {
                    hdrvalue.append(startline, hdrmatch.start(2), hdrmatch.end(2));
                }
                startline = inreader.readLine();
                // continuation lines start with white space and are appended to the header value
                for (; lines < maxHeaders; lines++) {
                    if (startline == null) {
                        throw new EOFException();
                    }
                    readcounts.add(inreader.getReadLineLength() + 2, 1L);
                    if (startline.isEmpty()) {
                        if (inreader.getReadLineLength() == 0) {
                            break;
                        }
                        classlogger.fine("Too long header line = " + startline.length());
                        startline = inreader.readLine();
                        continue;
                    }
                    hdrmatch.reset(startline);
                    // A line that fails the pattern or names a new header ends the folding. It
                    // stays in startline, and the outer loop handles it next without reading
                    // another line.
                    if (!hdrmatch.matches() || hdrmatch.start(1) >= 0) {
                        break;
                    }
                    if (hdrmatch.start(2) >= 0) {
                        hdrvalue.append(' ').append(startline, hdrmatch.start(2), hdrmatch.end(2));
                    }
                    startline = inreader.readLine();
                }
                thdr.setHeader(hdrname, hdrvalue.toString());
                // The inner loop may already have consumed the blank line that ends the header,
                // shown by a read length of zero, so stop here.
                if (inreader.getReadLineLength() == 0) {
                    break;
                }
            }
        }
        if (lines >= maxHeaders) {
            throw new IOException("Over " + maxHeaders + " HTTP header lines");
        }
        is.drainNewLine();
        return thdr;
    }

    /**
     * Write the full HTTP header to an OutputStream.
     *
     * @param os OutputStream to write request header to.
     * @param writecounts Transmission counters incremented with the bytes written and the number of lines (start
     * line, header lines and the final blank line).
     * @throws IOException If the OutputStream throws one or is closed.
     */
    public void writeHTTP(OutputStream os, AtomicCounters writecounts) throws IOException {
        byte[] sendstr = MiscTools.getUTF8Bytes(this.toString());
        os.write(sendstr);
        // One line each is counted for the start line and the final blank line, plus one per
        // header name, because all values of a name go on one line.
        writecounts.add(sendstr.length, 2 + this.headers.size());
        os.flush();
    }

    /**
     * Write the full HTTP header followed by the data.
     *
     * @param os OutputStream to write request header and data to.
     * @param writecounts Transmission counters to increment for every byte of the request.
     * @param contentType Content-Type, cannot be null.
     * @param gzip Compress the 'data' and set Content-Encoding header to gzip.
     * @param data The byte array containing the data. The content-length will be set based on the size of the data
     * sent (compressed if {@code gzip} is set). This can be a zero-length array.
     * @throws IOException If the OutputStream throws one or is closed.
     */
    public void writeHTTP(OutputStream os, AtomicCounters writecounts, String contentType, boolean gzip, byte[] data)
            throws IOException {
        this.setHeader("Content-Type", contentType);
        byte[] sdata = data;
        if (gzip) {
            this.setHeader("Content-Encoding", "gzip");
            try (nsByteArrayOutputStream outdata = new nsByteArrayOutputStream(data.length)) {
                // The GZIPOutputStream is closed before toByteArray because closing it writes the
                // gzip trailer. Reading the bytes earlier would give a truncated stream.
                try (GZIPOutputStream gos = new GZIPOutputStream(outdata);) {
                    gos.write(data);
                }
                sdata = outdata.toByteArray();
            }
        }
        // This is set after compression, so it is the compressed size. Both this and the
        // Content-Type above use the appending setHeader, so values already present are kept and
        // these are added after them.
        this.setHeader("Content-Length", sdata.length);
        this.writeHTTP(os, writecounts);
        os.write(sdata);
        os.flush();
        writecounts.add(sdata.length);
    }

    private static final Pattern titleparse = Pattern.compile("(\\w+)|(\\W+)");

    private static String toTitleCase(String headername) {
        StringBuilder titlename = new StringBuilder(headername.length());
        Matcher tmatcher = MiscTools.getMatcher(titleparse, headername);
        while (tmatcher.find()) {
            String tstr = tmatcher.group(1);
            if (tstr == null) {
                titlename.append(tmatcher.group(2));
                continue;
            }
            if (tstr.isEmpty()) {
                continue;
            }
            int apndstrt = titlename.length();
            titlename.append(tstr);
            // Only the first character of each run of word characters is changed:
            // "www-authenticate" becomes "Www-Authenticate" and "content-md5" becomes
            // "Content-Md5".
            titlename.setCharAt(apndstrt, Character.toTitleCase(tstr.charAt(0)));
        }
        return titlename.toString();
    }

    public static class HTTPSecure {

        private static ciPropMap getSSLProps() {
            ciPropMap tsslprops = new ciPropMap();
            try {
                if (MiscTools.getFile("sslprotosciphers.properties").exists()) {
                    try (FileInputStream fs = new FileInputStream(MiscTools.getFile("sslprotosciphers.properties"))) {
                        tsslprops.load(fs);
                    }
                } else {
                    // Without a file of that name, the copy found on the class path beside
                    // WebSocketClient is used.
                    try (InputStream fs = WebSocketClient.class.getResourceAsStream("sslprotosciphers.properties")) {
                        tsslprops.load(fs);
                    }
                }
            } catch (IOException e) {
                classlogger.log(Level.WARNING, "sslprotosciphers.properties not found", e);
            }
            return tsslprops;
        }

        private static final ciPropMap sslprops = getSSLProps();
        /**
         * The "protocols" property lists the allowed protocol names. The allowed ciphers are the
         * union of the lists stored under each protocol's own name.
         */
        private static final Set<String> protocols = sslprops.getPropertiesStream("protocols").collect(Collectors.toSet());
        private static final Set<String> ciphers = sslprops.getPropertiesStream("protocols").flatMap(protocol -> sslprops.getPropertiesStream(protocol)).collect(Collectors.toSet());

        public static SSLParameters setProtocolsCiphers(SSLParameters sp, String[] supportedCiphers, String[] supportedProtocols) {
            // Filtering keeps the caller's order and drops anything the property file does not
            // allow. With no overlap, an empty array is set.
            sp.setProtocols(Arrays.stream(supportedProtocols).filter(protocols::contains).toArray(String[]::new));
            sp.setCipherSuites(Arrays.stream(supportedCiphers).filter(ciphers::contains).toArray(String[]::new));
            return sp;
        }

        public static SSLParameters setEndIDAppProtos(SSLParameters sp) {
            // "HTTPS" makes the TLS handshake check the peer certificate against the host name,
            // and ALPN offers only http/1.1.
            sp.setEndpointIdentificationAlgorithm("HTTPS");
            sp.setApplicationProtocols(HTTPVersion.HTTPProtos);
            return sp;
        }
    }
}
