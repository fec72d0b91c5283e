package net.ralmelor.util;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

/**
 * WebSocket server side - server sends non-masked data
 */
public final class WebSocketServer extends WebSocket {

	/**
	 * Different semantics/possible server personalities
	 */
	public enum wsprotocol {
		readwrite,history;

		private static wsprotocol find(final String protocol) {
			// Only "history", ignoring case, selects history; null or any other value, including a
			// list, gives readwrite.
			return Optional.ofNullable(protocol).filter(tstr->"history".equalsIgnoreCase(tstr)).map(tstr->history).orElse(readwrite);
		}
	}

	public final wsprotocol porttype;

	/**
	 * Create a server WebSocket from an HTTP upgrade request
	 * @param hdr A HTTPHeader
	 * @param httpsocket The Socket the upgrade response is written to
	 * @param lis The LineInputStream reading from the socket
	 * @param counters Counters for the sent HTTP response
	 * @return The WebSocketServer, or null if this is not a valid websocket upgrade
	 */
	public static WebSocketServer createWebSocket(HTTPHeader hdr,Socket httpsocket,LineInputStream lis,AtomicCounters counters) {
		// Only an HTTP/1.1 GET with the upgrade headers and version 13 is upgraded; anything else
		// returns null.
		if ((hdr.getMethod()==HTTPHeader.HTTPMethod.GET)&&"1.1".equals(hdr.getHTTPVersion())&&
				hdr.containsIgnoreCase("Upgrade","websocket")&&
				hdr.containsIgnoreCase("Connection","upgrade")&&
				(hdr.getHeader("Sec-WebSocket-Key")!=null)&&
				WebSocket.version.equals(hdr.getHeader("Sec-WebSocket-Version"))) {
			try {
				String keyb64=hdr.getHeader("Sec-WebSocket-Key");
				// The key must decode to exactly 16 bytes, or no upgrade happens.
				if (Base64.getDecoder().decode(keyb64).length!=16) return null;
				HTTPHeader shdr=HTTPHeader.getResponseHeader(HTTPHeader.HTTPStatusCode.sc101,true);
				shdr.replaceHeader("Connection","Upgrade");
				shdr.setHeader("Upgrade","websocket");
				shdr.setHeader("Sec-WebSocket-Accept",WebSocket.getEncodedAcceptKey(keyb64));
				// if the other end asks for a subprotocol - reply with the matching supported one
				final String offered=hdr.getHeader("Sec-WebSocket-Protocol");
				final wsprotocol chosen=wsprotocol.find(offered);
				if ((offered!=null)&&Arrays.stream(MiscTools.commaPattern.split(offered)).map(String::trim).anyMatch(chosen.name()::equalsIgnoreCase)) {
					// A subprotocol is echoed only when the client offered the one chosen.
					shdr.setHeader("Sec-WebSocket-Protocol",chosen.toString());
				}
				// The 101 response goes out raw before the socket is wrapped; everything after is
				// framed.
				shdr.writeHTTP(httpsocket.getOutputStream(),counters);
				return new WebSocketServer(chosen,httpsocket,lis,hdr.getHeader("Authorization"));
			} catch (IOException|IllegalArgumentException ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Create a new WebSocket connection
	 * @param porttype The WebSocket subprotocol in use
	 * @param httpsock A TCP Socket to build the SocketServer above
	 * @param lis A LineInputStream reading from the socket
	 * @param authorization The Authorization header value, or null
	 * @throws IOException If the socket's output stream can't be obtained
	 */
	private WebSocketServer(wsprotocol porttype,Socket httpsock,LineInputStream lis,String authorization)
		throws IOException {
		super(false,httpsock,lis);
		this.porttype=porttype;
		// "APRS-IS " is 8 characters, so length 16 leaves at least 8 after it; that much gives a
		// 10-byte first line with CRLF, read before any frame is decoded.
		if ((authorization!=null)&&authorization.startsWith("APRS-IS ")&&(authorization.length()>=16)) {
			// the text after "APRS-IS " is queued as the first input line (automatic login)
			sis.messagein=ByteBuffer.wrap(MiscTools.getASCIIBytes(authorization.substring(8)+"\r\n"));
		}
	}
}
