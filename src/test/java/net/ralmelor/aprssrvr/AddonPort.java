package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.ciPropMap;

/**
 * The port of AddonTest's add-on jar, found only through that jar's services file: it answers each
 * connection with one line saying whether the serial interface named by its InterfaceName was
 * found when the port was made, and closes it.
 */
public final class AddonPort extends PortListener
{
    private final String answer;
    private final ServerSocket srvrSock;

    public AddonPort()
    {
        answer = null;
        srvrSock = null;
    }

    private AddonPort(final ciPropMap props)
    {
        super(props);
        answer = (SerialIntf.getInterface(props.getProperty("InterfaceName")) != null)? "interface found" : "interface missing";
        try
        {
            srvrSock = new ServerSocket();
            srvrSock.bind(listenerPort);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected PortListener getListener(final ciPropMap props)
    {
        return loadHelper(props)? new AddonPort(props) : null;
    }

    @Override
    public void run()
    {
        while(true)
        {
            try(Socket sock = srvrSock.accept())
            {
                sock.getOutputStream().write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            catch(IOException e)
            {
                return;
            }
        }
    }
}
