package net.ralmelor.aprssrvr;

import java.util.Arrays;
import java.util.ServiceLoader;

import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * Base of the server adjuncts, which filter the packets each client receives and answer its
 * server commands. The adjuncts are found through the service lookup, the same way
 * {@link PortListener} finds its listeners. Each client with adjuncts gets one
 * {@link PacketServerAdjClient} per adjunct, and each packet gets one object per adjunct in
 * {@code SAObjects}, both in the same order.
 */
public abstract class PacketServerAdjInterface
{
    private final static ServiceLoader<PacketServerAdjInterface> sl = ServiceLoader.load(PacketServerAdjInterface.class, AddonClassLoader.getClassLoader());
    private static PacketServerAdjInterface[] adjuncts = new PacketServerAdjInterface[0];
    public final static PacketServerAdjClient[] emptyPSAClientArray = new PacketServerAdjClient[0];

    /**
     * Loads the adjuncts and initialises each. Runs once, before any client or packet.
     */
    public static void initAdjuncts(final ciPropMap props)
    {
        adjuncts = sl.stream().map(ServiceLoader.Provider::get).toArray(PacketServerAdjInterface[]::new);
        for(final PacketServerAdjInterface sa : adjuncts)
        {
            sa.Init(props);
        }
    }

    public static PacketServerAdjClient[] createServerAdjClients(final ClientRcv client)
    {
        return Arrays.stream(adjuncts).map(sa -> sa.createClient(client)).toArray(PacketServerAdjClient[]::new);
    }

    /**
     * Fills the packet's SAObjects, once per packet before it is offered to the clients.
     */
    public static void preprocessPacket(final ClientRcv.ClientPacket packet)
    {
        final Object[] saobjects = new Object[adjuncts.length];
        for(int i = 0; i < adjuncts.length; i++)
        {
            saobjects[i] = adjuncts[i].preprocess(packet);
        }
        packet.SAObjects = saobjects;
    }

    public static XMLElement getAllStatus(final boolean detailed)
    {
        final XMLElement retel = XMLElement.createElement("serveradjuncts");
        retel.setAttribute("total", adjuncts.length);
        for(final PacketServerAdjInterface sa : adjuncts)
        {
            final XMLElement tel = XMLElement.createElement("adjunct");
            tel.setAttribute("name", sa.getClass().getSimpleName());
            if(detailed)
            {
                tel.appendChild(XMLElement.getClassInfo(sa.getClass()));
            }
            retel.appendChild(tel);
        }

        return retel;
    }

    /**
     * @param props The main configuration
     */
    protected abstract void Init(ciPropMap props);

    protected abstract PacketServerAdjClient createClient(ClientRcv client);

    /**
     * @return What this adjunct's clients need of the packet, handed to their toClient
     */
    protected abstract Object preprocess(ClientRcv.ClientPacket packet);

    /**
     * One client's side of an adjunct.
     */
    public interface PacketServerAdjClient
    {
        /**
         * Sets the port's command for this client (ServerCommand, LoginCommands or
         * FixedCommand; null when there is none).
         * @return The reply, or null when the command is not for this adjunct
         */
        String setDefaultCommand(String command);

        /**
         * Applies a command from the client.
         * @return The reply, or null when the command is not for this adjunct
         */
        String setCommand(String command);

        /**
         * @param saobject What this adjunct's preprocess returned for the packet
         * @return true to pass the packet to the client
         */
        boolean toClient(Object saobject);

        XMLElement getStatus(boolean detailed);
    }
}
