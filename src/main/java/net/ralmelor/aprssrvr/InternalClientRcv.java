package net.ralmelor.aprssrvr;

import net.ralmelor.util.ciPropMap;

/**
 * Base class for clients inside the server, such as an add-on that passes AX.25 or APRS packets
 * in through setInternalClientLogin or setInternalNonAPRSClientLogin, parseAX25Header, sendPacket
 * and passPacket. Its internalclientrcv.properties holds the client defaults, which every port
 * loads too.
 * <p>
 * It is built as a connection, so it shows in the status page's clients until it is closed.
 */
public abstract class InternalClientRcv extends ClientRcv
{
    private static ciPropMap setdef(final ciPropMap props)
    {
        props.loadDefaultsFromResource(InternalClientRcv.class);
        return props;
    }

    protected InternalClientRcv(final ciPropMap props)
    {
        super(setdef(props));
    }
}
