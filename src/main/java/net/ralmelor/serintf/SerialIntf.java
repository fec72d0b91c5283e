package net.ralmelor.serintf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * A serial device interface. run() reads the device and hands every byte to each
 * SerialInputStream given out; writes go to the device through the output stream.
 */
public abstract class SerialIntf implements Runnable
{
	private static final Logger
		classlogger = Logger.getLogger(SerialIntf.class.getName());

	protected static final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;

	private static final ServiceLoader<SerialIntf> sl = ServiceLoader.load(SerialIntf.class, AddonClassLoader.getClassLoader());

	/**
	 * Interfaces that finished their start, in the order they did.
	 */
	private static final List<SerialIntf> serialInterfaces = new CopyOnWriteArrayList<>();

	/**
	 * Marks the end of the device's bytes in a reader's queue.
	 */
	private static final byte[] endOfData = new byte[0];

	protected final ciPropMap portProps;
	protected InputStream is;
	protected OutputStream os;
	protected volatile boolean isConnected = false;

	private final List<SerialInputStream> readers = new CopyOnWriteArrayList<>();
	/** Set when the device's stream has ended, so a reader made afterwards ends at once. */
	private volatile boolean ended = false;

	/**
	 * ServiceLoader needs a no-argument constructor; this instance has no properties and no device.
	 */
	protected SerialIntf()
	{
		portProps = null;
	}

	protected SerialIntf(ciPropMap portProps)
	{
		this.portProps = portProps;
	}

	/**
	 * Returns a new interface for the properties, or null when they are not for this type.
	 */
	protected abstract SerialIntf getSerialInterface(ciPropMap props);

	/**
	 * A new reader that gets every byte read from the device after this call.
	 */
	public abstract SerialInputStream getInputStream();

	/**
	 * The stream that writes to the device, for example the bytes of KISS.frameRawPacket().
	 */
	public OutputStream getOutputStream()
	{
		return os;
	}

	/**
	 * The InitString property as ISO-8859-1 bytes, one byte per character, so the properties file's
	 * escapes (\r, \n, and backslash-u00C0 style up to 00FF) give any byte value; null when it is
	 * not set.
	 */
	protected byte[] getInitBytes()
	{
		String initstr = portProps.getProperty("InitString");
		if(initstr == null)
			return null;
		return initstr.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Called once the device is open: the interface is then listed by getAllStatus and found by
	 * getInterface.
	 */
	protected final void FinishInit()
	{
		serialInterfaces.add(this);
	}

	/**
	 * Matches "Class" against the simple or fully qualified class name, ignoring case; a missing
	 * "Class" never matches.
	 */
	protected final boolean loadHelper(ciPropMap props)
	{
		return this.getClass().getSimpleName().equalsIgnoreCase(props.getProperty("Class"))
			|| this.getClass().getName().equalsIgnoreCase(props.getProperty("Class"));
	}

	/**
	 * The first started interface whose InterfaceName property equals name, ignoring case, or null.
	 */
	public static SerialIntf getInterface(String name)
	{
		for(SerialIntf si: serialInterfaces)
		{
			if(si.portProps.getProperty("InterfaceName", "").equalsIgnoreCase(name))
				return si;
		}
		return null;
	}

	/**
	 * Each file is read into its own properties and offered to every provider in load order; the
	 * first one returning an interface ends the search. A failing file is logged under its name
	 * and the rest still load.
	 */
	public static void createSerialInterfaces(String[] propfiles)
	{
		if((propfiles == null) || (propfiles.length == 0))
			return;
		for(String propfile: propfiles)
		{
			try(InputStream fis = Files.newInputStream(Paths.get(propfile.trim())))
			{
				ciPropMap propmap = new ciPropMap();
				propmap.load(fis);
				Iterator<SerialIntf> it = sl.iterator();
				while(it.hasNext())
				{
					if(it.next().getSerialInterface(propmap) != null)
						break;
				}
			}
			catch(Exception e)
			{
				classlogger.log(Level.WARNING, propfile, e);
			}
		}
	}

	public XMLElement getStatus(boolean detailed)
	{
		XMLElement retxml = XMLElement.createElement("serialinterface");
		if(portProps.getProperty("InterfaceName") != null)
			retxml.setAttribute("name", portProps.getProperty("InterfaceName"));
		retxml.setAttribute("type", this.getClass().getSimpleName());
		retxml.setAttribute("connected", Boolean.toString(isConnected));
		if(detailed)
		{
			retxml.appendChild(XMLElement.getClassInfo(this.getClass()));
		}
		return retxml;
	}

	public static XMLElement getAllStatus(boolean detailed)
	{
		XMLElement retxml = XMLElement.createElement("serialinterfaces");
		retxml.setAttribute("total", serialInterfaces.size());
		serialInterfaces.forEach((si) -> retxml.appendChild(si.getStatus(detailed)));
		return retxml;
	}

	/**
	 * Reads the device until end of stream or an error, then marks the interface not connected and
	 * ends every reader's stream.
	 */
	@Override
	public void run()
	{
		byte[] buf = new byte[1024];
		try
		{
			int len;
			while((len = is.read(buf)) >= 0)
			{
				if(len == 0)
					continue;
				// Readers never change a chunk, so all of them share one copy.
				byte[] chunk = Arrays.copyOf(buf, len);
				readers.forEach((r) -> r.queue.add(chunk));
			}
		}
		catch(IOException e)
		{
			classlogger.log(Level.WARNING, "Error reading serial interface", e);
		}
		isConnected = false;
		ended = true;
		readers.forEach((r) -> r.queue.add(endOfData));
	}

	/**
	 * One reader of the device: its own queue of the chunks run() read. A read blocks until bytes
	 * arrive, and returns -1 after close or once the device's stream has ended.
	 */
	public class SerialInputStream extends InputStream
	{
		private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		private byte[] current = MiscTools.emptybyteArray;
		private int pos = 0;

		protected SerialInputStream()
		{
			readers.add(this);
			if(ended)
				queue.add(endOfData);
		}

		/**
		 * Waits for a chunk with unread bytes; false at the end of data.
		 */
		private boolean fill() throws IOException
		{
			while(pos >= current.length)
			{
				if(current == endOfData)
					return false;
				try
				{
					current = queue.take();
				}
				catch(InterruptedException e)
				{
					throw new InterruptedIOException();
				}
				pos = 0;
			}
			return true;
		}

		@Override
		public synchronized int read() throws IOException
		{
			if(!fill())
				return -1;
			return 0xFF & current[pos++];
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException
		{
			if(len == 0)
				return 0;
			if(!fill())
				return -1;
			len = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, b, off, len);
			pos += len;
			return len;
		}

		/**
		 * Stops the copies to this reader and wakes a read waiting on it.
		 */
		@Override
		public void close()
		{
			readers.remove(this);
			queue.add(endOfData);
		}
	}
}
