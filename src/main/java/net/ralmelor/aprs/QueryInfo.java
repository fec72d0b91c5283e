package net.ralmelor.aprs;

/**
 * A general or directed query (data type '?').
 */
public final class QueryInfo extends PacketInfo
{
    QueryInfo()
    {
    }
}
