/*
 * Serves an HTTP status interface: a listener thread accepts TCP connections and hands each one to
 * an HTTPStatusRcv on the shared subthreads pool, which parses one request, answers it and closes
 * the socket. The root path returns a status XML document built from package, JVM,
 * duplicate-processing, port, serial and client status, either as raw XML or run through a
 * compiled XSLT. /detail and /detail.xml give the detailed variant when a detail stylesheet is
 * configured. /favicon.ico comes from a cached byte array, other paths from an optional in-memory
 * copy of a directory, and two watcher threads keep that copy and any external stylesheets current
 * as files change.
 */
package net.ralmelor.aprssrvr;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.GCTask;
import net.ralmelor.util.HTTPHeader;
import net.ralmelor.util.HTTPHeader.HTTPMethod;
import net.ralmelor.util.HTTPHeader.HTTPStatusCode;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.LocalPackage;
import net.ralmelor.util.ManagementInfo;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances made with the public constructor only act as a factory through getListener; those made
 * from properties own a bound server socket, optional stylesheets and an optional page cache.
 */
public final class StatusListenerPort extends PortListener {
// ====== HTTP server
private final static Logger	classlogger	= Logger.getLogger(StatusListenerPort.class.getName());

// ===== Document Builder =====
	private final static DocumentBuilder docbuilder	= getDocumentBuilder();

	/**
	 * Namespace-aware builder shared by every status request; a configuration failure is logged
	 * and leaves docbuilder null.
	 */
	private static DocumentBuilder getDocumentBuilder() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			return dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			classlogger.log(Level.WARNING, "XML Document Builder", e);
		}

		return null;
	}

// ===== XSLT
	private final static javax.xml.transform.TransformerFactory transformerFactory =
		javax.xml.transform.TransformerFactory.newInstance();

	private final Path					XSLTPath;
	private final TemplateFile	generalXSLT;
	private final TemplateFile	detailXSLT;
	private final boolean				detailOK;

	/**
	 * Set from outside this class; when it is null or has no specification version, the root
	 * element gets no name, version or revision attributes.
	 */
	public static LocalPackage basePackage = null;
	/**
	 * Assigned by getFavicon while favicon is being initialized, in whole UTC seconds so it
	 * compares cleanly with If-Modified-Since dates.
	 */
	private static OffsetDateTime favmodified;

	/**
	 * Adds package attributes to the root element already in basedoc, then appends the
	 * garbage-collector status element when GCTask returns one.
	 */
	private static void getBaseStatus(Document basedoc, boolean detailed) {
		Element rootel = basedoc.getDocumentElement();

		if ( basePackage!=null && basePackage.getSpecificationVersion()!=null ) {
// Package Data
			rootel.setAttribute("name", basePackage.getSpecificationTitle());
			rootel.setAttribute("version", basePackage.getSpecificationVersion());

			if ( basePackage.getImplementationVersion()!=null )
				rootel.setAttribute("revision", basePackage.getImplementationVersion());
		}

// GarbageCollector Statistics
		XMLElement gcele = GCTask.getStatus(detailed);
		if ( gcele!=null )
			rootel.appendChild(gcele.convertToXML(basedoc));
	}

	/**
	 * Cached value of Favicon.ico
	 */
	private final static byte[] favicon = getFavicon();
	/**
	 * Prefers a favicon.ico found through MiscTools.getPath; if that is not a regular file or
	 * cannot be read, it falls back to the copy bundled beside this class. When both fail it
	 * returns the empty array, which makes GET /favicon.ico answer 404.
	 */
	private static byte[] getFavicon() {
// Use an external favicon.ico if one exists
		Path favfile = MiscTools.getPath("favicon.ico");
		if (Files.isRegularFile(favfile))
			try {
				favmodified = OffsetDateTime.ofInstant(Files.getLastModifiedTime(favfile).toInstant(), ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
				return Files.readAllBytes(favfile);
			} catch ( IOException e ) { classlogger.log(Level.INFO, favfile.toString(), e); }

// Not found, use default from archive
		try {
			URLConnection faviconConn = StatusListenerPort.class.getResource("favicon.ico").openConnection();

			favmodified = OffsetDateTime.ofInstant(Instant.ofEpochMilli(faviconConn.getLastModified()), ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
			try ( DataInputStream in = new DataInputStream(StatusListenerPort.class.getResourceAsStream("favicon.ico")) ) {
				// readFully fills exactly the length the connection reports; a shorter stream
				// throws and lands in the catch below.
				final byte[] retval = new byte[faviconConn.getContentLength()];
				in.readFully(retval);
				return retval;
			}
		} catch ( Exception e ) { classlogger.log(Level.SEVERE, "Error reading favicon.ico from javAPRSSrvrCore.jar", e); }

		return MiscTools.emptybyteArray;
	}

	/**
	 * Builds a fresh document for each request, so every response reflects the moment it is
	 * generated. Under the javaprssrvr root the children come in order: GC status, software, java,
	 * duplicate processing, ports, serial interfaces and clients.
	 */
	private final static Document getStatusDocument(boolean detailed) {
		Document doc = docbuilder.newDocument();
		doc.setXmlStandalone(true);

// Add root Element
		Element xml = doc.createElement("javaprssrvr");
		doc.appendChild(xml);

		getBaseStatus(doc, detailed);

// Add server software information
		Element tel = doc.createElement("software");
		xml.appendChild(tel);
		tel.setTextContent(ClientRcv.serverSoftwareName);
			tel.setAttribute("version", ClientRcv.serverSoftwareVersion);

// Add Java Information
		xml.appendChild(getJavaStatus(doc, detailed));

// Add the status from all the objects
		xml.appendChild(DupeProcessing.getStatus(detailed).convertToXML(doc));

		// A DOMException from one of these three sections drops only that section, and the rest of
		// the status is still returned.
		try { xml.appendChild(PortListener.getAllStatus(detailed).convertToXML(doc)); }					catch (DOMException e) {}
		try { xml.appendChild(SerialIntf.getAllStatus(detailed).convertToXML(doc)); }						catch (DOMException e) {}
		try { xml.appendChild(ClientRcv.getAllStatus(detailed).convertToXML(doc)); }						catch (DOMException e) {}

		doc.normalizeDocument();

		return doc;
	}

	/**
	 * Always reports the JRE vendor and version, the current UTC time in epoch milliseconds and
	 * the OS name. The detailed form adds start time, uptime, spec version, OS architecture and
	 * version, processor count, heap and non-heap memory, and thread counts.
	 */
	private static Element getJavaStatus(Document doc, boolean detailed) {
		Element retxml = doc.createElement("java");

// JRE information
			Element javaxml = doc.createElement("jre");
				retxml.appendChild(javaxml);
			javaxml.setTextContent(ManagementInfo.getVmVendor());
				javaxml.setAttribute("version", ManagementInfo.getVmVersion());

// Time information
		Element timexml = doc.createElement("time");
			retxml.appendChild(timexml);
		Element utel = doc.createElement("current");
				utel.setAttribute("utc", Long.toString(Instant.now().toEpochMilli()));
			timexml.appendChild(utel);

// OS Information
			Element osxml = doc.createElement("os");
				osxml.setTextContent(ManagementInfo.getOSName());
			retxml.appendChild(osxml);

			if ( detailed ) {
// Time information
				Element tel = doc.createElement("start");
					timexml.appendChild(tel);
				tel.setAttribute("utc", Long.toString(ManagementInfo.getStartTime()));

				tel = doc.createElement("up");
					timexml.appendChild(tel);
				tel.setAttribute("millis", Long.toString(ManagementInfo.getUptime()));

// JRE information (detail)
				javaxml.setAttribute("specversion", ManagementInfo.getSpecVersion());

// OS Information (detail)
				osxml.setAttribute("architecture", ManagementInfo.getArch());
				osxml.setAttribute("version", ManagementInfo.getOSVersion());

// CPU information (detail)
			retxml.appendChild(doc.createElement("processors")).setTextContent(Integer.toString(ManagementInfo.getAvailableProcessors()));
// Memory information (detail)
				Element memxml = doc.createElement("memory");
					retxml.appendChild(memxml);

				Element tmemxml = doc.createElement("heap");
					memxml.appendChild(tmemxml);
					tmemxml.setAttribute("used", Long.toString(ManagementInfo.getHeapUsed()));
					tmemxml.setAttribute("committed", Long.toString(ManagementInfo.getHeapCommitted()));

					tmemxml = doc.createElement("nonheap");
					memxml.appendChild(tmemxml);
					tmemxml.setAttribute("used", Long.toString(ManagementInfo.getNonHeapUsed()));
					tmemxml.setAttribute("committed", Long.toString(ManagementInfo.getNonHeapCommitted()));

// Threads information (detail)
				memxml = doc.createElement("threads");
					retxml.appendChild(memxml);
				memxml.setAttribute("current", Integer.toString(ManagementInfo.getThreadCount()));
					memxml.setAttribute("total", Long.toString(ManagementInfo.getTotalStartedThreadCount()));
					memxml.setAttribute("peak", Integer.toString(ManagementInfo.getPeakThreadCount()));

					// Walks up to the root thread group so that activeGroupCount covers the whole
					// group tree, not only this thread's own group.
					ThreadGroup tg = Thread.currentThread().getThreadGroup();
					while ( tg.getParent()!=null ) tg = tg.getParent();
				memxml.setAttribute("groups", Integer.toString(tg.activeGroupCount()));
			}

		return retxml;
	}

// Helper instance used to create configured listeners
	public StatusListenerPort() {
		// Every field stays null or false, so run() returns at once; this instance exists only to
		// answer getListener.
		extCachePath = null;
		XSLTPath = null;
		generalXSLT = null;
		detailXSLT = null;
		detailOK = false;
		srvrSock = null;
	}

// Configured listener
	private StatusListenerPort(ciPropMap portProps) {
		super(portProps);

		// PageCache names the directory whose files are served for paths other than the status
		// pages.
		extCachePath = MiscTools.getPath(portProps.getProperty("PageCache"));
		// External stylesheet names are resolved against XSLPath, which defaults to the working
		// directory.
		XSLTPath = MiscTools.getPath(portProps.getProperty("XSLPath", System.getProperty("user.dir")));

		// An XSLName of "internal" (trimmed, any case) selects the bundled general.xsl and any
		// other value names an external file. With no value, generalXSLT stays null and the root
		// path returns raw XML.
		String xslName = portProps.getProperty("XSLName");
		if ( xslName==null )
			generalXSLT = null;
		else
			if ( xslName.trim().equalsIgnoreCase("internal") )
				generalXSLT = new TemplateFile(false);
			else
				generalXSLT = new TemplateFile(xslName.trim(), false);

		// Only the presence of DetailXSLName enables /detail and /detail.xml; without it both
		// paths fall through to the page cache or 404.
		xslName = portProps.getProperty("DetailXSLName");
		if ( xslName==null ) {
			detailOK = false;
			detailXSLT = null;
		} else {
			detailOK = true;
			if ( xslName.trim().equalsIgnoreCase("internal") )
				detailXSLT = new TemplateFile(true);
			else
				detailXSLT = new TemplateFile(xslName.trim(), true);
		}

		ServerSocket ss = null;
		// A failed bind closes the socket and leaves srvrSock null, and run() then exits without
		// accepting.
		try { ss = new ServerSocket(); ss.bind(listenerPort); }
		catch (IOException e) {
			classlogger.log(Level.WARNING, listenerPort.toString(), e);
			if ( ss!=null ) try { ss.close(); } catch (IOException e1) {}
			ss = null;
		}
		srvrSock = ss;
	}

// Reloads external XSLT files when they change
	private class XSLTWatcher implements Runnable {
		/**
		 * Keyed by bare file name, because watch events report names relative to XSLTPath.
		 */
		private final Map<Path,TemplateFile> files = new ConcurrentHashMap<>();

		/**
		 * The size check starts the watch thread once, on the first registration; later additions
		 * only join the map it reads.
		 */
		public void add(Path xsltfile, TemplateFile xslt) {
			files.put(xsltfile.getFileName(), xslt);
			// Start watching once the first file is added
			if ( files.size()==1 )
				subthreads.execute(this);
		}

		@Override
		public void run() {
			// Runs until the key becomes invalid or an exception occurs; try-with-resources closes
			// the watch service on either exit.
			try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
				XSLTPath.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);

				while (true) {
					WatchKey wkey = watcher.take();
					for (WatchEvent<?> event : wkey.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();

						// An OVERFLOW event can occur if events are lost or discarded.
						if ( kind==OVERFLOW ) { classlogger.warning("Overflow WatchEvent watching for " + XSLTPath + " change"); continue; }

						// Recompile a watched template when it is created or modified
						if ( kind!=ENTRY_DELETE && files.containsKey(event.context()) )
							files.get(event.context()).updateTemplates();
					}
					// reset() must be called after each batch or the key queues no further events;
					// false means the directory can no longer be watched.
					if ( !wkey.reset() ) { classlogger.severe("Watcher key for " + XSLTPath + " is no longer registered"); return; }
				}
			} catch ( Exception e ) { classlogger.log(Level.SEVERE, "Error using " + XSLTPath + " for watching", e); return; }
		}
	}
	/**
	 * Instance field initializers run before the constructor body, so this watcher exists by the
	 * time the constructor builds external TemplateFiles that register with it.
	 */
	private final XSLTWatcher xsltwatch = new XSLTWatcher();

	/**
	 * One stylesheet, internal or external, and the transformer compiled from it. The detail flag
	 * picks the bundled file and also which status document is rendered.
	 */
	private class TemplateFile {
		private final Path							xsltFilePath;
		private final boolean						detail;
		private Transformer							xformer	= null;
		/**
		 * Guards xformer: a Transformer must not be used by several threads at once, and the
		 * watcher thread may replace it while requests are using it.
		 */
		private final ReentrantLock	xformlock	= new ReentrantLock();

		/**
		 * Internal template: it has no file path and no watcher registration, so it is compiled
		 * only when run() calls updateTemplates.
		 */
		private TemplateFile(boolean detail) {
			xsltFilePath = null;
			this.detail = detail;
		}
		/**
		 * External template: the path is resolved against XSLTPath at each compile, and
		 * registering starts the watcher if this is the first external template.
		 */
		private TemplateFile(String xsltfile, boolean detail) {
			xsltFilePath = Paths.get(xsltfile);
			this.detail = detail;

// Register with the watcher so changes reload the template
			xsltwatch.add(xsltFilePath,this);
		}

		/**
		 * Compiles the stylesheet and replaces xformer. On a parse failure xslt stays null and any
		 * previous transformer keeps serving, so a broken edit leaves the last good template in
		 * use. Before the first success, SendStatus falls back to raw XML.
		 */
		private void updateTemplates() {
			Templates xslt						= null;

// Compile the internal or external XSL
			if ( xsltFilePath==null )
				try {
					if ( detail )
						xslt = transformerFactory.newTemplates(new StreamSource(Objects.requireNonNull(StatusListenerPort.class.getResourceAsStream("detail.xsl"), "Package detail.xml not found")));
					else
						xslt = transformerFactory.newTemplates(new StreamSource(Objects.requireNonNull(StatusListenerPort.class.getResourceAsStream("general.xsl"), "Package general.xml not found")));
				} catch (Exception e) { classlogger.log(Level.WARNING, "Unable to parse internal " + (detail?"detail.xsl":"general.xsl"), e); }
			else {
				Path XSLTFile = XSLTPath.resolve(xsltFilePath);
				try ( InputStream is = Files.newInputStream(XSLTFile) ) { xslt = transformerFactory.newTemplates(new StreamSource(is)); }
				catch (Exception e) { classlogger.log(Level.WARNING, "Unable to parse " + XSLTFile, e); }
			}

			if ( xslt!=null ) {
				// The replacement happens under the lock, so no request is partway through using
				// the old transformer.
				xformlock.lock();
				try { xformer = xslt.newTransformer(); }
				catch (Exception e) {
					if ( xsltFilePath==null )
						classlogger.log(Level.WARNING, "Unable to create transformer for internal " + (detail?"detail.xsl":"general.xsl"), e);
					else
						classlogger.log(Level.WARNING, "Unable to create transformer for " + xsltFilePath, e);
				} finally { xformlock.unlock(); }
			}
		}

		/**
		 * Holds the lock for the whole request, including building the document and writing to the
		 * socket, so concurrent requests using the same template run one at a time.
		 */
		private void SendStatus(HTTPStatusRcv rcvr, HTTPHeader readheader, OutputStream os) throws IOException, TransformerException {
			xformlock.lock();
			try {
				// The XML fallback and the compiled template both get the document this template's
				// detail setting asks for.
				if ( xformer==null ) { // If an XSLT isn't being used, default to the XML response
// Set the outgoing content type to XML
					Transformer tf = transformerFactory.newTransformer();
					tf.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
					tf.setOutputProperty(OutputKeys.STANDALONE, "yes");
					tf.setOutputProperty(OutputKeys.INDENT, "yes");
					rcvr.SendStatus(readheader, tf, detail, os);
				} else
					rcvr.SendStatus(readheader, xformer, detail, os);
			} finally { xformlock.unlock(); }
		}
	}

// Cached contents and metadata of an external file
	private static class fileCache {
		/**
		 * Comes from Files.probeContentType; a file whose type cannot be determined throws and so
		 * is never cached.
		 */
		private final String						filetype;
		private final byte[]						filebytes;
		/**
		 * Whole UTC seconds, the precision of the HTTP dates compared against it.
		 */
		private final OffsetDateTime	lastmod;

		private fileCache(Path filepath) throws IOException {
			filetype = Files.probeContentType(filepath);
			if ( filetype==null ) throw new IOException("Cannot determine filetype of " + filepath);

			lastmod = OffsetDateTime.ofInstant(Files.getLastModifiedTime(filepath).toInstant(), ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
			filebytes = Files.readAllBytes(filepath);
			// Rejects a read whose byte count differs from the size reported afterwards, so a
			// partial read is not cached.
			if ( Objects.requireNonNull(filebytes, "Cannot read " + filepath.getFileName()).length!=Files.size(filepath) )
				throw new IOException(filepath.getFileName().toString() + ' ' + "size read=" + filebytes.length + " reporte=" + Files.size(filepath));
		}

		/**
		 * Returning the type means that logging the cache map shows each file name with its
		 * content type.
		 */
		@Override
		public String toString() { return filetype; }
	}

	/**
	 * Directory of extra files to serve; null disables the page cache.
	 */
	private final Path extCachePath;
	/**
	 * In-memory copy of the regular files directly inside extCachePath, loaded when constructed
	 * and kept current by run() on its own thread.
	 */
	private class pageCache implements Runnable {
		/**
		 * Keyed by bare file name, and subdirectories are never read, so only top-level files can
		 * be served.
		 */
		private final Map<Path,fileCache> files = new ConcurrentHashMap<>();

		private pageCache() {
			// Depth 1 yields the directory itself and its direct children; the isRegularFile
			// filter drops the directory and any subdirectories.
			try ( Stream<Path> paths = Files.walk(extCachePath, 1) ) {
				paths.filter((f) -> Files.isRegularFile(f)).forEach((p) -> {
					// A file that cannot be read or typed is logged and skipped, and the remaining
					// files still load.
					try { files.put(p.getFileName(), new fileCache(p)); }
					catch (Exception e) { classlogger.log(Level.WARNING, "Error reading file " + p, e); }
					});
			} catch (IOException e) { classlogger.log(Level.SEVERE, FixedCommand, e); }

			classlogger.info(extCachePath.toString() + ' ' + files.toString());
		}

		/**
		 * Strips one leading slash and looks up the rest as a name. For example "/style.css" finds
		 * the entry for style.css, while "/sub/style.css" finds nothing.
		 */
		private fileCache getFile(String filename) {
			if ( filename.startsWith("/") )
				return files.get(Paths.get(filename.substring(1)));
			else
				return files.get(Paths.get(filename));
		}

		@Override
		public void run() {
// This runs in it's own thread indefinately
			try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
				extCachePath.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);

				while (true) {
					WatchKey wkey = watcher.take();
					for (WatchEvent<?> event : wkey.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();

						// An OVERFLOW event can occur if events are lost or discarded.
						if ( kind==OVERFLOW ) { classlogger.warning("Overflow WatchEvent watching for " + extCachePath + " change"); continue; }

						// A deleted file is removed, so later requests for it get 404.
						if ( kind==ENTRY_DELETE ) {
							if ( files.containsKey(event.context()) )
								files.remove(event.context());
						}
						// Created or modified files are re-read in full; if reading fails, any old
						// entry is left in place.
						if ( kind!=ENTRY_DELETE && event.context() instanceof Path )
							try { files.put((Path)event.context(), new fileCache(extCachePath.resolve((Path)event.context()))); }
							catch (Exception e) { classlogger.log(Level.WARNING, "Error reading " + event.context().toString(), e); }
					}
					if ( !wkey.reset() ) { classlogger.severe("Watcher key for " + extCachePath + " is no longer registered"); return; }
				}
			} catch ( Exception e ) { classlogger.log(Level.SEVERE, "Error using " + extCachePath + " for watching", e); return; }
		}
	}
	/**
	 * Created in run() rather than the constructor; it stays null when extCachePath is null.
	 */
	private pageCache extCache = null;

	private final ServerSocket	srvrSock;

	/**
	 * Builds a configured listener when PortType is Status (trimmed, any case) or when loadHelper
	 * accepts the properties; otherwise returns null.
	 */
	@Override
	protected PortListener getListener(ciPropMap props) {
		if ( "Status".equalsIgnoreCase(props.getProperty("PortType","").trim()) || loadHelper(props) )
			return new StatusListenerPort(props);
		else
			return null;
	}

	@Override
	public void run() {
		if ( srvrSock==null ) return;

// Configure the default XSLTs
		if ( generalXSLT!=null ) generalXSLT.updateTemplates();
		// Templates are compiled here, before the first accept, so requests fall back to raw XML
		// only when compilation failed.
		if ( detailXSLT!=null ) detailXSLT.updateTemplates();

// Configure external cache
		if ( extCachePath!=null ) {
			// The constructor loads every file before the watcher thread starts, so the cache is
			// full before the first connection is accepted.
			extCache = new pageCache();
			subthreads.execute(extCache);
		}

		while (true) {
			Socket connsock;
			// An accept failure, including one from a closed socket, ends the listener.
			try { connsock = srvrSock.accept(); }
			catch (IOException e) { classlogger.log(Level.WARNING, "Accept Error", e); return; }
			if ( connsock==null ) continue;
			// Blocked addresses get SO_LINGER 0, so close() resets the connection instead of
			// shutting it down normally, and they are never served.
			if ( alwaysBlock.contains(connsock.getInetAddress()) ) {
				try { connsock.setSoLinger(true, 0); }	catch (IOException e) {}
				try { connsock.close(); }								catch (IOException e) {}
				continue;
			} else
				subthreads.execute(new HTTPStatusRcv(connsock));
			Thread.yield();
		}
	}

	@Override
	public XMLElement getStatus(boolean detailed) {
		// Adds the bound address and port as a networkinterface element, only in the detailed
		// status.
		XMLElement retxml = super.getStatus(detailed);

// Add network interface configuration if detailed
		if ( detailed ) {
			XMLElement tel = XMLElement.createElement("networkinterface", listenerPort.getAddress().getHostAddress());
				tel.setAttribute("port", listenerPort.getPort());
			retxml.appendChild(tel);
		}

		return retxml;
	}

	/**
	 * Starting capacity for each response buffer. It is raised to the largest transform output
	 * seen so far and never lowered: a 12500-byte page lifts it from 10000 to 12500, and a later
	 * 8000-byte page leaves it at 12500.
	 */
	private static final AtomicInteger bufsize = new AtomicInteger(10000);

	/**
	 * Handles exactly one request per connection and then closes the socket; there is no
	 * keep-alive loop.
	 */
	private class HTTPStatusRcv implements Runnable, Closeable {
		private final Socket	sock;
		private HTTPStatusRcv(Socket sock) { this.sock = sock; }

		private final AtomicBoolean isClosed = new AtomicBoolean(false);
		@Override
		public void close() {
			// getAndSet makes close idempotent, so the socket is closed only once even when close
			// is called repeatedly.
			if ( isClosed.getAndSet(true) ) return;
			PortListener.closeTCP(sock);
		}

		/**
		 * Renders the whole status document into memory before writing, so a transform error sends
		 * nothing and writeHTTP receives the complete body.
		 */
		private void SendStatus(HTTPHeader readheader, Transformer xform, boolean detail, OutputStream os) throws IOException, TransformerException {
			// Because this listener rethrows every warning, any transform problem aborts here, and
			// run() drops the connection without a response.
			xform.setErrorListener(xerr);
			HTTPHeader hdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc200, true);
			// For example, a media type of text/xml with an encoding of UTF-8 gives "text/xml;
			// charset=utf-8".
			final String contenttype = xform.getOutputProperty(OutputKeys.MEDIA_TYPE)+"; charset="+xform.getOutputProperty(OutputKeys.ENCODING).toLowerCase(Locale.US);

			try ( nsByteArrayOutputStream bos = new nsByteArrayOutputStream(bufsize.get()) ) {
				xform.transform(new DOMSource(getStatusDocument(detail)), new StreamResult(bos));
				// The update can only raise the shared size, and it is atomic, so concurrent
				// requests cannot lower it.
				bufsize.getAndUpdate((i) -> i<bos.size()?bos.size():i);
				hdr.writeHTTP(os, xmtPortCounts, contenttype, readheader.containsIgnoreCase("accept-encoding","gzip"), bos.toByteArray());
			}
		}

		@Override
		public void run() {
			OutputStream os = null;
			try {
// Set timeout and open streams
				sock.setSoTimeout(5000);
				os = sock.getOutputStream();

// Parse HTTP Request Header
				HTTPHeader readheader = HTTPHeader.readHTTP(new LineInputStream(sock.getInputStream(), 8192, true), rcvPortCounts);
				// A null header is treated like any read error, and the catch below answers 400.
				if ( readheader==null ) throw new IOException("Invalid HTTP request");

				// HEAD returns GET's headers without a body for favicon and cached files; every
				// other HEAD target, the status pages included, gets 405 with Allow: GET.
				if ( readheader.getMethod()==HTTPMethod.HEAD ) {
					URI target = readheader.getTarget();

					if ( target==null || target.getPath()==null || target.getPath().isEmpty() ) {
						HTTPHeader rspHdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc405, false);
						rspHdr.setHeader("Allow", "GET");
						rspHdr.writeHTTP(os, xmtPortCounts);
						return;
					} else if ( target.getPath().equalsIgnoreCase("/favicon.ico") ) {
						TemporalAccessor modSince = readheader.getHeaderDate("If-Modified-Since");
						if ( modSince!=null ) {
							OffsetDateTime modSinceODT = OffsetDateTime.from(modSince);
							// A resource is unchanged when its time is at or before
							// If-Modified-Since. For a 10:00:00Z file, a header of 10:00:00Z gives
							// 304 and 09:59:59Z gives 200. File times are kept in whole seconds, as
							// Last-Modified sends them.
							if ( favmodified.isBefore(modSinceODT) || favmodified.isEqual(modSinceODT) ) {
								HTTPHeader rspHdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc304, false);
								rspHdr.setHeader("Last-modified", favmodified);
								rspHdr.writeHTTP(os, xmtPortCounts);
								return;
							}
						}
						HTTPHeader hdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc200, false);
						hdr.setHeader("Content-Type", "image/x-icon");
						hdr.setHeader("Last-modified", favmodified);
						hdr.setHeader("Content-Length", favicon.length);
						hdr.writeHTTP(os, xmtPortCounts);
						return;
					} else if ( extCachePath!=null ) {
						fileCache tfile = extCache.getFile(target.getPath());
						if ( tfile!=null ) {
							TemporalAccessor modSince = readheader.getHeaderDate("If-Modified-Since");
							if ( modSince!=null ) {
								OffsetDateTime modSinceODT = OffsetDateTime.from(modSince);
								if ( tfile.lastmod.isBefore(modSinceODT) || tfile.lastmod.isEqual(modSinceODT) ) {
									HTTPHeader rspHdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc304, false);
									rspHdr.setHeader("Last-modified", tfile.lastmod);
									rspHdr.writeHTTP(os, xmtPortCounts);
									return;
								}
							}

							HTTPHeader hdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc200, false);
							hdr.setHeader("Content-Type", tfile.filetype);
							hdr.setHeader("Last-modified", tfile.lastmod);
							hdr.setHeader("Content-Length", tfile.filebytes.length);
							hdr.writeHTTP(os, xmtPortCounts);
							return;
						}
					}

					HTTPHeader rspHdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc405, false);
					rspHdr.setHeader("Allow", "GET");
					rspHdr.writeHTTP(os, xmtPortCounts);
					return;
				} else if ( readheader.getMethod()!=HTTPMethod.GET ) {
					HTTPHeader resp = HTTPHeader.getResponseHeader(HTTPStatusCode.sc405, false);
					resp.setHeader("Allow", "GET");
					resp.writeHTTP(os, xmtPortCounts);
					return;
				}

				URI target = readheader.getTarget();
				// A GET with no path gets 400, while a HEAD with no path gets 405.
				if ( target==null || target.getPath()==null || target.getPath().isEmpty() ) {
					HTTPHeader.getResponseHeader(HTTPStatusCode.sc400, false).writeHTTP(os, xmtPortCounts);
					return;
				}

				if ( target.getPath().equalsIgnoreCase("/favicon.ico") ) {
					// The empty array means neither favicon source could be read.
					if ( favicon.length==0 ) {
						HTTPHeader.getResponseHeader(HTTPStatusCode.sc404, false).writeHTTP(os, xmtPortCounts);
						return;
					}
					TemporalAccessor modSince = readheader.getHeaderDate("If-Modified-Since");
					if ( modSince!=null ) {
						OffsetDateTime modSinceODT = OffsetDateTime.from(modSince);
						if ( favmodified.isBefore(modSinceODT) || favmodified.isEqual(modSinceODT) ) {
							HTTPHeader rspHdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc304, false);
							rspHdr.setHeader("Last-modified", favmodified);
							rspHdr.writeHTTP(os, xmtPortCounts);
							return;
						}
					}
					HTTPHeader hdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc200, false);
					hdr.setHeader("Last-modified", favmodified);
					hdr.writeHTTP(os, xmtPortCounts, "image/x-icon", readheader.containsIgnoreCase("accept-encoding","gzip"), favicon);

					return;
				}

				if ( target.getPath().equalsIgnoreCase("/detail") && detailOK ) {
					detailXSLT.SendStatus(this, readheader, os);
					return;
				} else if ( target.getPath().equalsIgnoreCase("/detail.xml") && detailOK ) {
					Transformer xform = transformerFactory.newTransformer();

					// Clients whose Accept header mentions application/xml get that media type;
					// all others get text/xml.
					if ( readheader.containsIgnoreCase("accept", "application/xml") )
						xform.setOutputProperty(OutputKeys.MEDIA_TYPE, "application/xml");
					else
						xform.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");

					xform.setOutputProperty(OutputKeys.STANDALONE, "yes");
					xform.setOutputProperty(OutputKeys.INDENT, "yes");
					SendStatus(readheader, xform, true, os);
					return;
				}

				// At this point every path other than "/" is a file request; "/" alone falls
				// through to the general status page.
				if ( !target.getPath().isEmpty() && !target.getPath().equals("/") ) {
					if ( extCachePath!=null ) {
						fileCache tfile = extCache.getFile(target.getPath());
						if ( tfile!=null ) {
							// A cached empty file is answered with 404 rather than sent with no
							// body.
							if ( tfile.filebytes.length==0 ) {
								HTTPHeader.getResponseHeader(HTTPStatusCode.sc404, false).writeHTTP(os, xmtPortCounts);
							} else {
								TemporalAccessor modSince = readheader.getHeaderDate("If-Modified-Since");
								if ( modSince!=null ) {
									OffsetDateTime modSinceODT = OffsetDateTime.from(modSince);
									if ( tfile.lastmod.isBefore(modSinceODT) || tfile.lastmod.isEqual(modSinceODT) ) {
										HTTPHeader rspHdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc304, false);
										rspHdr.setHeader("Last-modified", tfile.lastmod);
										rspHdr.writeHTTP(os, xmtPortCounts);
										return;
									}
								}
								HTTPHeader hdr = HTTPHeader.getResponseHeader(HTTPStatusCode.sc200, false);
								hdr.setHeader("Last-modified", tfile.lastmod);
								hdr.writeHTTP(os, xmtPortCounts, tfile.filetype, readheader.containsIgnoreCase("accept-encoding","gzip"), tfile.filebytes);
							}
							return;
						}
					}
					HTTPHeader.getResponseHeader(HTTPStatusCode.sc404, false).writeHTTP(os, xmtPortCounts);
					return;
				}

				// Without XSLName the root path returns the summary status as raw XML; otherwise
				// the general template renders it.
				if ( generalXSLT==null ) {
					Transformer xform = transformerFactory.newTransformer();

					if ( readheader.containsIgnoreCase("accept", "application/xml") )
						xform.setOutputProperty(OutputKeys.MEDIA_TYPE, "application/xml");
					else
						xform.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
					xform.setOutputProperty(OutputKeys.STANDALONE, "yes");
					xform.setOutputProperty(OutputKeys.INDENT, "yes");
					SendStatus(readheader, xform, false, os);
				} else
					generalXSLT.SendStatus(this, readheader, os);

			} catch ( TransformerException xe ) {
// Generate a debugging log entry and discard socket
				classlogger.log(Level.FINE, xe, () -> "Transform error");
				// No response is written; the finally block still closes the socket.
				return;
			} catch (SocketTimeoutException ste) {
				// SocketTimeoutException is an IOException, so this catch has to come before the
				// broader one; a timed-out client is reset with SO_LINGER 0 and gets no 400.
				try { sock.setSoLinger(true, 0); } catch (Exception e) {}; return;
			} catch (IOException | IllegalArgumentException e) {
// Generate a debugging log entry and answer with Bad Request
				classlogger.log(Level.FINE, e, () -> "HTTP read error");
				// Any failure while writing the 400 is ignored, because the connection is closed
				// next either way.
				try { HTTPHeader.getResponseHeader(HTTPStatusCode.sc400, false).writeHTTP(os, xmtPortCounts); } catch (IOException e1) {}
				return;
			} finally {
				// os is still null when the failure came before getOutputStream; ignoring that
				// NullPointerException lets close() run in every case.
				try { os.flush(); } catch (IOException | NullPointerException e) {}
				close();
			}
		}
	}

// Transformer ErrorListener
	private static final XformErrorListener xerr = new XformErrorListener();

// Treats every transform warning or error as fatal
	private static class XformErrorListener implements ErrorListener {
		@Override
		public void warning(TransformerException exception) throws TransformerException { throw exception; }

		@Override
		public void error(TransformerException exception) throws TransformerException { throw exception; }

		@Override
		public void fatalError(TransformerException exception) throws TransformerException { throw exception; }
	}
}
