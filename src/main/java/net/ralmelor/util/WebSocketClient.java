package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * WebSocket client side UPGRADE handling
 */
public final class WebSocketClient {
	private final static Logger classlogger=Logger.getLogger(WebSocketClient.class.getName());

	private final static Integer switchingcode=HTTPHeader.HTTPStatusCode.sc101.getCode();

	/**
	 * Connect to a WebSocket server and return a WebSocket pseudo-socket class
	 * to get a WebSocket it opens a regular TCP socket, checks for allowed proxies, and then connects that socket
	 * With either an SSL or a TCP extension. Then do the HTTP header handshake and create a WebSocket
	 * with either the newly created TCP or SSL socket
	 * @param wshost A URI containing the hostname and URI of the WebSocket and whether it should use SSL
	 * @param isa If not null, a specific InetAddress to connect to
	 * @param rcvcounters Counters for the received HTTP response
	 * @param xmtcounters Counters for the sent HTTP request
	 * @return A pseudo-socket class, or null on failure
	 */
	public static Socket connect(URI wshost,InetAddress isa,AtomicCounters rcvcounters,AtomicCounters xmtcounters) {
		Socket twssock,wssock=null;
		// "wss" selects TLS and default port 443; any other scheme uses plain TCP on port 80.
		boolean ssl=wshost.getScheme().equals("wss");
		int port=ssl?443:80;
		// getPort() is -1 when the URI has no port.
		if (wshost.getPort()>0) port=wshost.getPort();
		try {
			// A given address skips the DNS lookup; the URI host is still used for TLS and the
			// request.
			InetSocketAddress taddr=new InetSocketAddress((isa==null)?InetAddress.getByName(wshost.getHost()):isa,port);
			twssock=null;
			// The default selector picks proxies by http/https scheme, so the URI is rebuilt with
			// those instead of ws/wss.
			for (Proxy proxy:ProxySelector.getDefault().select(new URI(ssl?"https":"http",null,wshost.getHost(),port,wshost.getPath(),null,null))) {
				// loop through available proxies until one connects
				try {
					twssock=new Socket(proxy);
					// 30 s connect timeout per proxy; the first one that connects is used,
					// failures are logged and the next is tried.
					twssock.connect(taddr,30*1000);
				} catch (IOException ex) {
					classlogger.log(Level.WARNING,"Failed to connect to "+wshost+" using "+proxy,ex);
					twssock=null;
				}
				if (twssock!=null) break;
			}
			if (twssock==null) throw new ConnectException("Unable to connect to "+wshost);
			if (ssl) {
				// TLS is layered on the connected socket; autoClose true makes closing sslsock
				// close twssock too.
				wssock=((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(twssock,wshost.getHost(),port, true);
				SSLSocket sslsock=(SSLSocket)wssock;
				sslsock.setSSLParameters(HTTPHeader.HTTPSecure.setEndIDAppProtos(HTTPHeader.HTTPSecure.setProtocolsCiphers(sslsock.getSSLParameters(),sslsock.getSupportedCipherSuites(),sslsock.getSupportedProtocols())));
				// getSession() runs the handshake and returns an invalid session if it fails.
				if (!sslsock.getSession().isValid())  throw new SSLHandshakeException("TLS handshake failed with "+wshost);
			} else {
				wssock=twssock;
			}
			// The 30 s read timeout applies to the handshake response and to later frame reads.
			wssock.setSoTimeout(30*1000);
			OutputStream os=wssock.getOutputStream();
			InputStream is=wssock.getInputStream();
			String keyb64=WebSocket.getEncodedKey();
			HTTPHeader hr=HTTPHeader.createRequest("GET",wshost);
			hr.replaceHeader("Connection","Upgrade");
			hr.setHeader("Upgrade","websocket");
			hr.setHeader("Sec-WebSocket-Key",keyb64);
			hr.setHeader("Sec-WebSocket-Version",WebSocket.version);
			hr.writeHTTP(os,xmtcounters);
			// Passed on to WebSocket so frame bytes buffered after the 101 response stay readable.
			LineInputStream lis=new LineInputStream(is,8192);
			hr=HTTPHeader.readHTTP(lis,rcvcounters);
			// Requires status 101, Upgrade websocket, Connection Upgrade and the expected accept
			// key; a null accept key throws here and the catch returns null.
			if ((hr==null)||!switchingcode.equals(hr.getStatusCode())||
					!"websocket".equalsIgnoreCase(hr.getHeader("Upgrade"))||
					!hr.containsIgnoreCase("Connection","Upgrade")||
					!WebSocket.getEncodedAcceptKey(keyb64).equals(hr.getHeader("Sec-WebSocket-Accept"))) {
				if (hr==null) {
					// Thrown only to reach the catch, which logs it and returns null.
					throw new NullPointerException("Invalid response from "+wshost);
				} else {
					classlogger.warning(hr.toString());
					throw new ProtocolException("Invalid response "+hr.getStatusCode()+" from "+wshost);
				}
			}
			return new WebSocket(true,wssock,lis);
		} catch (Exception ex) {
			classlogger.log(Level.WARNING,"Unable to establish WebSocket",ex);
			try {
				// wssock is still null when the failure happens before it is assigned; the
				// resulting exception is ignored.
				wssock.close();
			} catch (Exception ex1) {}
		}
		return null;
	}
}
