package net.ralmelor.aprs;

/**
 * Base of the APRS information that {@link APRSPacket#parseAPRS()} finds in a data field. A plain
 * PacketInfo stands for an object or item and carries its position.
 */
public class PacketInfo
{
    private final PositInfo objectItemPosit;

    PacketInfo()
    {
        this(null);
    }

    /**
     * An object or item at the given position.
     */
    PacketInfo(final PositInfo objectItemPosit)
    {
        this.objectItemPosit = objectItemPosit;
    }

    /**
     * The position this information holds (a position report, or an object's or item's position),
     * else null.
     */
    public PositInfo getPositInfo()
    {
        return objectItemPosit;
    }

    /**
     * This information when it is an object or item, else null.
     */
    public PacketInfo getObjectItemInfo()
    {
        return (objectItemPosit == null)? null : this;
    }

    /**
     * The data field text for this information; only kinds the server sends can build one.
     */
    String getDataText()
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no data text");
    }
}
