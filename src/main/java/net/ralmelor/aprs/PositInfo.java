package net.ralmelor.aprs;

import java.util.regex.Pattern;

import net.ralmelor.util.MiscTools;

/**
 * A position report: uncompressed or compressed ('!', '=', '/', '@'), or Mic-E. Objects and items
 * carry one too (see {@link PacketInfo#getPositInfo()}).
 */
public final class PositInfo extends PacketInfo
{
    /**
     * Marks a position that came in Mic-E form; set as dataextension.
     */
    public static final class MicEInfo
    {
        private MicEInfo()
        {
        }
    }

    /** DDMM.mmN and DDDMM.mmE, after ambiguity spaces became zeros. */
    private final static Pattern latPattern = Pattern.compile("\\d{4}\\.\\d{2}[NS]");
    private final static Pattern lonPattern = Pattern.compile("\\d{5}\\.\\d{2}[EW]");
    /** Mic-E destination: message bits and latitude digits, then N/S, offset and E/W flags. */
    private final static Pattern miceDestPattern = Pattern.compile("[0-9A-LP-Z]{3}[0-9LP-Z]{3}");

    /**
     * Decimal degrees, north and east positive.
     */
    public final double latitude;
    public final double longitude;
    /**
     * Extra information of the position's form: a {@link MicEInfo} for Mic-E, else null.
     */
    public final Object dataextension;

    private PositInfo(final double latitude, final double longitude, final Object dataextension)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.dataextension = dataextension;
    }

    @Override
    public PositInfo getPositInfo()
    {
        return this;
    }

    /**
     * The position starting at data[start]: uncompressed (DDMM.mmN/DDDMM.mmW$) when it starts
     * with a digit or space, else compressed (table, 4 base-91 latitude, 4 longitude, symbol).
     * Null when neither fits.
     */
    static PositInfo parse(final byte[] data, final int start)
    {
        if(data.length - start >= 19 && (data[start] == ' ' || (data[start] >= '0' && data[start] <= '9')))
        {
            final String lat = MiscTools.getASCII(data, start, 8).replace(' ', '0');
            final String lon = MiscTools.getASCII(data, start + 9, 9).replace(' ', '0');
            if(!latPattern.matcher(lat).matches() || !lonPattern.matcher(lon).matches())
            {
                return null;
            }
            final double latitude = Integer.parseInt(lat.substring(0, 2)) + Double.parseDouble(lat.substring(2, 7)) / 60;
            final double longitude = Integer.parseInt(lon.substring(0, 3)) + Double.parseDouble(lon.substring(3, 8)) / 60;

            return new PositInfo((lat.charAt(7) == 'S')? -latitude : latitude,
                    (lon.charAt(8) == 'W')? -longitude : longitude, null);
        }
        if(data.length - start >= 13)
        {
            final int lat = base91(data, start + 1);
            final int lon = base91(data, start + 5);
            if(lat < 0 || lon < 0)
            {
                return null;
            }

            return new PositInfo(90 - lat / 380926.0, -180 + lon / 190463.0, null);
        }

        return null;
    }

    /**
     * Four base-91 digits ('!' to '|'), or -1 when one is out of range.
     */
    private static int base91(final byte[] data, final int start)
    {
        int value = 0;
        for(int i = start; i < start + 4; i++)
        {
            if(data[i] < 33 || data[i] > 124)
            {
                return -1;
            }
            value = value * 91 + data[i] - 33;
        }

        return value;
    }

    /**
     * A Mic-E position: latitude from the 6-character destination call, longitude from data[1]
     * to data[3] (data[0] being the data type). Null when the destination is not Mic-E.
     */
    static PositInfo parseMicE(final String dest, final byte[] data)
    {
        if(data.length < 9 || !miceDestPattern.matcher(dest).matches())
        {
            return null;
        }
        final int[] d = new int[6];
        for(int i = 0; i < 6; i++)
        {
            final char c = dest.charAt(i);
            // 0-9, A-J and P-Y are digits; K, L and Z are ambiguity spaces, taken as 0.
            d[i] = (c <= '9')? c - '0' : (c <= 'J')? c - 'A' : (c >= 'P' && c <= 'Y')? c - 'P' : 0;
        }
        double latitude = d[0] * 10 + d[1] + (d[2] * 10 + d[3] + (d[4] * 10 + d[5]) / 100.0) / 60;
        if(dest.charAt(3) < 'P')
        {
            latitude = -latitude;
        }
        int londeg = data[1] - 28;
        if(dest.charAt(4) >= 'P')
        {
            londeg += 100;
        }
        if(londeg >= 180 && londeg <= 189)
        {
            londeg -= 80;
        }
        else if(londeg >= 190 && londeg <= 199)
        {
            londeg -= 190;
        }
        int lonmin = data[2] - 28;
        if(lonmin >= 60)
        {
            lonmin -= 60;
        }
        double longitude = londeg + (lonmin + (data[3] - 28) / 100.0) / 60;
        if(dest.charAt(5) >= 'P')
        {
            longitude = -longitude;
        }

        return new PositInfo(latitude, longitude, new MicEInfo());
    }
}
