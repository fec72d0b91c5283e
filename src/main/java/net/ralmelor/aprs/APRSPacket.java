package net.ralmelor.aprs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.ralmelor.util.AX25Packet;
import net.ralmelor.util.MiscTools;

/**
 * An APRS packet: origin, destination, path (with lastdigi, the index of the last digipeated
 * entry, -1 for none) and data field. A data field starting with '}' holds a third-party packet,
 * parsed when the packet is built. Equality (the dupe check) is on origin, destination and data
 * field; the path is left out.
 */
public class APRSPacket implements Iterable<APRSPacket>
{
    public final CallsignSSID OrgCall;
    public final CallsignSSID DestCall;
    public final List<CallsignSSID> path;
    public int lastdigi;
    public final byte[] dataField;
    private final APRSPacket thirdParty;
    private PacketInfo packetInfo = null;
    private byte[] tnc2Bytes = null;

    /**
     * Keeps the given path list itself, so it must be modifiable where the path gets edited.
     */
    public APRSPacket(final CallsignSSID OrgCall, final CallsignSSID DestCall, final List<CallsignSSID> path, final int lastdigi, final byte[] dataField)
    {
        this.OrgCall = OrgCall;
        this.DestCall = DestCall;
        this.path = path;
        this.lastdigi = lastdigi;
        this.dataField = dataField;
        thirdParty = (dataField.length > 0 && dataField[0] == '}')? parseTNCHeader(dataField, 1) : null;
    }

    /**
     * The data field is made from the information (a MessageInfo), which becomes this packet's
     * parsed information.
     */
    public APRSPacket(final CallsignSSID OrgCall, final CallsignSSID DestCall, final List<CallsignSSID> path, final int lastdigi, final PacketInfo pinfo)
    {
        this(OrgCall, DestCall, path, lastdigi, MiscTools.getUTF8Bytes(pinfo.getDataText()));
        packetInfo = pinfo;
    }

    /**
     * Shares the source's path list, data and parsed information.
     */
    public APRSPacket(final APRSPacket packet)
    {
        this(packet, packet.OrgCall);
    }

    /**
     * As {@link #APRSPacket(APRSPacket)}, with a new origin.
     */
    public APRSPacket(final APRSPacket packet, final CallsignSSID newOrg)
    {
        OrgCall = newOrg;
        DestCall = packet.DestCall;
        path = packet.path;
        lastdigi = packet.lastdigi;
        dataField = packet.dataField;
        thirdParty = packet.thirdParty;
        packetInfo = packet.packetInfo;
    }

    /**
     * Parses SRC>DEST,PATH,PATH*:data from start on. A trailing '*' marks a digipeated path entry
     * and is not kept in the call; lastdigi is the last such entry. Returns null when there is no
     * '>' before the first ':', a call is empty or the data field is empty.
     */
    public static APRSPacket parseTNCHeader(final byte[] pkt, final int start)
    {
        int gt = -1;
        int colon = start;
        while(colon < pkt.length && pkt[colon] != ':')
        {
            if(gt < 0 && pkt[colon] == '>')
            {
                gt = colon;
            }
            colon++;
        }
        if(gt <= start || colon >= pkt.length - 1)
        {
            return null;
        }
        final String[] calls = MiscTools.commaPattern.split(MiscTools.getASCII(pkt, gt + 1, colon - gt - 1), -1);
        if(calls[0].isEmpty())
        {
            return null;
        }
        final List<CallsignSSID> path = new ArrayList<>(calls.length + 2);
        int lastdigi = -1;
        for(int i = 1; i < calls.length; i++)
        {
            String call = calls[i];
            if(call.endsWith("*"))
            {
                call = call.substring(0, call.length() - 1);
                lastdigi = i - 1;
            }
            if(call.isEmpty())
            {
                return null;
            }
            path.add(CallsignSSID.create(call));
        }

        return new APRSPacket(CallsignSSID.create(MiscTools.getASCII(pkt, start, gt - start)), CallsignSSID.create(calls[0]),
                path, lastdigi, Arrays.copyOfRange(pkt, colon + 1, pkt.length));
    }

    /**
     * The information field as APRS-IS gates it: cut at the first CR or LF, which would otherwise
     * end the packet's line early.
     */
    public static byte[] gateInformation(final byte[] information)
    {
        for(int i = 0; i < information.length; i++)
        {
            if(information[i] == '\r' || information[i] == '\n')
            {
                return Arrays.copyOf(information, i);
            }
        }
        return information;
    }

    /**
     * Builds the packet from an AX.25 UI frame: the digipeaters become the path and lastdigi is
     * the last one with its H bit set. The information field is gated by
     * {@link #gateInformation(byte[])}; null when nothing is left of it.
     */
    public static APRSPacket parseAX25Header(final AX25Packet ax25packet)
    {
        final byte[] information = gateInformation(ax25packet.information);
        if(information.length == 0)
        {
            return null;
        }
        final List<CallsignSSID> path = new ArrayList<>(ax25packet.digipeaters.size() + 2);
        int lastdigi = -1;
        for(final AX25Packet.AddressField digi : ax25packet.digipeaters)
        {
            if(digi.hbit)
            {
                lastdigi = path.size();
            }
            path.add(CallsignSSID.create(digi));
        }

        return new APRSPacket(CallsignSSID.create(ax25packet.source), CallsignSSID.create(ax25packet.destination),
                path, lastdigi, information);
    }

    public APRSPacket changeOrgCall(final CallsignSSID neworg)
    {
        return new APRSPacket(this, neworg);
    }

    private String getTNC2Header()
    {
        final StringBuilder sb = new StringBuilder(OrgCall.callSSID).append('>').append(DestCall.callSSID);
        for(int i = 0; i < path.size(); i++)
        {
            sb.append(',').append(path.get(i).callSSID);
            if(i == lastdigi)
            {
                sb.append('*');
            }
        }

        return sb.append(':').toString();
    }

    /**
     * The header length through the ':'.
     */
    public int TNC2HeaderLength()
    {
        return getTNC2Header().length();
    }

    /**
     * The packet in TNC2 form, without line end. The first call fixes the result, so the path
     * must not change after it.
     */
    public byte[] getTNC2Bytes()
    {
        if(tnc2Bytes == null)
        {
            final String header = getTNC2Header();
            final byte[] tbytes = new byte[header.length() + dataField.length];
            MiscTools.getASCIIBytes(header, tbytes, 0);
            System.arraycopy(dataField, 0, tbytes, header.length(), dataField.length);
            tnc2Bytes = tbytes;
        }

        return tnc2Bytes;
    }

    /**
     * Finds the APRS information of the data field once; see {@link #getPacketInfo()}.
     */
    public void parseAPRS()
    {
        if(packetInfo != null || dataField.length == 0)
        {
            return;
        }
        switch (dataField[0])
        {
            case '!':
            case '=':
                packetInfo = PositInfo.parse(dataField, 1);
                break;
            case '/':
            case '@':
                packetInfo = PositInfo.parse(dataField, 8);
                break;
            case '`':
            case '\'':
                packetInfo = PositInfo.parseMicE(DestCall.callsign, dataField);
                break;
            case ';':
                if(dataField.length > 18 && (dataField[10] == '*' || dataField[10] == '_'))
                {
                    packetInfo = objectItemInfo(PositInfo.parse(dataField, 18));
                }
                break;
            case ')':
                int namend = 1;
                while(namend < dataField.length && dataField[namend] != '!' && dataField[namend] != '_')
                {
                    namend++;
                }
                if(namend >= 4 && namend <= 10)
                {
                    packetInfo = objectItemInfo(PositInfo.parse(dataField, namend + 1));
                }
                break;
            case ':':
                packetInfo = MessageInfo.parse(dataField);
                break;
            case '_':
                packetInfo = new WeatherInfo();
                break;
            case '?':
                packetInfo = new QueryInfo();
                break;
            default:
        }
    }

    private static PacketInfo objectItemInfo(final PositInfo posit)
    {
        return (posit == null)? null : new PacketInfo(posit);
    }

    /**
     * After {@link #parseAPRS()}: a PositInfo, MessageInfo, WeatherInfo, QueryInfo or (for
     * objects and items) a PacketInfo; null when the data is not APRS that the parser knows.
     */
    public PacketInfo getPacketInfo()
    {
        return packetInfo;
    }

    /**
     * After {@link #parseAPRS()}: true for a position report.
     */
    public boolean isPosit()
    {
        return packetInfo instanceof PositInfo;
    }

    public boolean containsThirdParty()
    {
        return thirdParty != null;
    }

    /**
     * The innermost third-party packet, or this packet when it holds none.
     */
    public APRSPacket getDeepest3rdParty()
    {
        APRSPacket deepest = this;
        while(deepest.thirdParty != null)
        {
            deepest = deepest.thirdParty;
        }

        return deepest;
    }

    /**
     * The third-party packets inside this one, outermost first.
     */
    public Stream<APRSPacket> getAll3rdParty()
    {
        return Stream.iterate(thirdParty, Objects::nonNull, tpack -> tpack.thirdParty);
    }

    /**
     * This packet, then every third-party packet inside it.
     */
    @Override
    public Iterator<APRSPacket> iterator()
    {
        return Stream.iterate(this, Objects::nonNull, tpack -> tpack.thirdParty).iterator();
    }

    /**
     * Other forms of this packet that count as the same for the dupe check: the data field without
     * its trailing spaces, CR, LF and NUL, when it has any.
     */
    public Collection<APRSPacket> getCompensateDupes()
    {
        int end = dataField.length;
        while(end > 0 && (dataField[end - 1] == ' ' || dataField[end - 1] == '\r' || dataField[end - 1] == '\n' || dataField[end - 1] == 0))
        {
            end--;
        }
        if(end == dataField.length)
        {
            return Collections.emptyList();
        }

        return Collections.singletonList(new APRSPacket(OrgCall, DestCall, path, lastdigi, Arrays.copyOf(dataField, end)));
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(!(obj instanceof APRSPacket))
        {
            return false;
        }
        final APRSPacket packet = (APRSPacket)obj;

        return OrgCall.equals(packet.OrgCall) && DestCall.equals(packet.DestCall) && Arrays.equals(dataField, packet.dataField);
    }

    @Override
    public int hashCode()
    {
        return (OrgCall.hashCode() * 31 + DestCall.hashCode()) * 31 + Arrays.hashCode(dataField);
    }
}
