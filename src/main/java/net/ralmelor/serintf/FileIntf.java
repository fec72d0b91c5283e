/*
 * Opens the file named by SerialFileName for both reading and writing and treats it as a serial
 * port. Before opening, it optionally runs the ConfigFile command and waits for it to finish. It
 * then writes any init bytes, finishes initialisation and hands itself to the subthreads executor.
 * If the open fails, the interface is left disconnected.
 */
package net.ralmelor.serintf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class FileIntf extends SerialIntf
{
	private static final Logger
		classlogger = Logger.getLogger(FileIntf.class.getName());

	@Override
	public XMLElement getStatus(boolean detailed)
	{
		XMLElement retxml = super.getStatus(detailed);
		if(detailed)
		{
			// Only detailed status reports the file name, under the element name commport.
			retxml.appendChild(XMLElement.createElement("commport", portProps.getProperty("SerialFileName")));
		}
		return retxml;
	}

	public FileIntf() {}

	private FileIntf(ciPropMap portProps)
	{
		super(portProps);
		String appname = portProps.getProperty("ConfigFile");
		if(appname != null)
		{
			try
			{
				// Failures of the configuration command are ignored, so opening still proceeds.
				Runtime.getRuntime().exec(appname).waitFor();
			}
			catch(IOException | InterruptedException e)
			{
			}
		}
		RandomAccessFile raf = null;
		try
		{
			// Both streams wrap the same descriptor, so reads and writes share one open file.
			raf = new RandomAccessFile(portProps.getProperty("SerialFileName"), "rw");
			is = new FileInputStream(raf.getFD());
			os = new FileOutputStream(raf.getFD());
			byte[] tbytes = getInitBytes();
			if(tbytes != null)
			{
				os.write(tbytes);
				os.flush();
			}
			isConnected = true;
		}
		catch(IOException e)
		{
			classlogger.log(Level.WARNING, "Error starting file interface", e);
			try
			{
				// If the RandomAccessFile constructor threw, raf is still null here, and that
				// NullPointerException is swallowed.
				raf.close();
			}
			catch(IOException | NullPointerException e1)
			{
			}
			isConnected = false;
			return;
		}
		// Only reached after a successful open.
		FinishInit();
		subthreads.execute(this);
	}

	@Override
	public SerialIntf.SerialInputStream getInputStream()
	{
		return new SerialIntf.SerialInputStream();
	}

	@Override
	protected SerialIntf getSerialInterface(ciPropMap props)
	{
		// Interface types other than File first need loadHelper to succeed.
		if(!"File".equalsIgnoreCase(props.getProperty("InterfaceType")))
		{
			if(!loadHelper(props))
			{
				return null;
			}
		}
		return new FileIntf(props);
	}
}
