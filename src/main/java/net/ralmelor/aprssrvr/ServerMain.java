package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * Starts the server from the main configuration file named on the command line. The listeners,
 * dialers and interfaces named there run on their own threads, and the DupeProcessing thread keeps
 * the process running.
 */
public final class ServerMain
{
    private ServerMain()
    {
    }

    public static void main(final String[] args) throws IOException
    {
        final ciPropMap props = new ciPropMap();
        try(InputStream is = Files.newInputStream(Paths.get(args[0])))
        {
            props.load(is);
        }
        StatusListenerPort.basePackage = MiscTools.InitializeJava(props, ServerMain.class);
        LogPort.StandardLogPorts.init(props);
        DupeProcessing.init(props);
        SerialIntf.createSerialInterfaces(props.getProperties("InterfaceFiles"));
        PortListener.createListeners(props.getProperties("PortFiles"));
        UpstreamDialer.createUpstreamDialers(props.getProperties("UpstreamFiles"), props.getProperty("AllowBidirectional", true));
    }
}
