package net.ralmelor.aprssrvr;

import java.util.Arrays;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.aprs.PositInfo;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 * The built-in adjunct: the {@code filter} command. The words after {@code filter} are filters,
 * and a packet passes when any of them matches:
 * <ul>
 * <li>{@code r/lat/lon/km} the position is within km of lat/lon (decimal degrees)</li>
 * <li>{@code p/prefix/...} the origin call starts with a prefix</li>
 * <li>{@code b/call/...} the origin call is a call; a call ending in {@code *} matches any
 * ending</li>
 * </ul>
 * The origin and position are those of the deepest third-party layer. Words that are no filter
 * are dropped. A {@code filter} command without filters sets the default back, which is the
 * port's command.
 */
public final class FilterAdjunct extends PacketServerAdjInterface
{
    private final static double earthRadiusKm = 6371.0;
    private final static Pattern whitespace = Pattern.compile("\\s+");
    private final static Filter noFilter = new Filter("", pd -> false);

    @Override
    protected void Init(final ciPropMap props)
    {
    }

    @Override
    protected PacketServerAdjClient createClient(final ClientRcv client)
    {
        return new FilterClient();
    }

    @Override
    protected Object preprocess(final ClientRcv.ClientPacket packet)
    {
        final APRSPacket tpack = packet.getDeepest3rdParty();
        tpack.parseAPRS();
        final PacketInfo pi = tpack.getPacketInfo();

        return new PacketData(tpack.OrgCall.callSSID.toUpperCase(Locale.US), (pi == null)? null : pi.getPositInfo());
    }

    /**
     * The packet as the filters see it; the position is in radians, NaN when there is none.
     */
    private final static class PacketData
    {
        private final String call;
        private final double lat;
        private final double lon;

        private PacketData(final String call, final PositInfo posit)
        {
            this.call = call;
            lat = (posit == null)? Double.NaN : Math.toRadians(posit.latitude);
            lon = (posit == null)? Double.NaN : Math.toRadians(posit.longitude);
        }
    }

    /**
     * A filter command: its filters as text and their tests ORed.
     */
    private final static class Filter
    {
        private final String text;
        private final Predicate<PacketData> test;

        private Filter(final String text, final Predicate<PacketData> test)
        {
            this.text = text;
            this.test = test;
        }
    }

    /**
     * Returns null when the command has no word {@code filter}.
     */
    private static Filter parseCommand(final String command)
    {
        final String[] words = whitespace.split(command.trim());
        int i = 0;
        while(i < words.length && !words[i].equalsIgnoreCase("filter"))
        {
            i++;
        }
        if(i == words.length)
        {
            return null;
        }
        final StringJoiner text = new StringJoiner(" ");
        Predicate<PacketData> test = noFilter.test;
        for(i++; i < words.length; i++)
        {
            final Predicate<PacketData> ttest = parseFilter(words[i]);
            if(ttest != null)
            {
                text.add(words[i]);
                test = test.or(ttest);
            }
        }

        return new Filter(text.toString(), test);
    }

    /**
     * Returns null when the word is no filter.
     */
    private static Predicate<PacketData> parseFilter(final String word)
    {
        final String[] parts = word.toUpperCase(Locale.US).split("/");
        final String[] calls = Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        try
        {
            switch(parts[0])
            {
                case "R":
                    if(parts.length != 4)
                    {
                        return null;
                    }
                    final double lat = Math.toRadians(Double.parseDouble(parts[1]));
                    final double lon = Math.toRadians(Double.parseDouble(parts[2]));
                    final double km = Double.parseDouble(parts[3]);
                    // A packet without position has NaN, and NaN is never within range.
                    return pd -> distanceKm(lat, lon, pd.lat, pd.lon) <= km;
                case "P":
                    return (calls.length == 0)? null : pd -> Arrays.stream(calls).anyMatch(pd.call::startsWith);
                case "B":
                    return (calls.length == 0)? null : pd -> Arrays.stream(calls).anyMatch(c -> c.endsWith("*")?
                            pd.call.startsWith(c.substring(0, c.length() - 1)) : pd.call.equals(c));
                default:
                    return null;
            }
        }
        catch(final NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Great-circle distance (haversine) between two points in radians.
     */
    private static double distanceKm(final double lat1, final double lon1, final double lat2, final double lon2)
    {
        final double sinlat = Math.sin((lat2 - lat1) / 2);
        final double sinlon = Math.sin((lon2 - lon1) / 2);
        final double a = sinlat * sinlat + Math.cos(lat1) * Math.cos(lat2) * sinlon * sinlon;

        return 2 * earthRadiusKm * Math.asin(Math.sqrt(Math.min(1.0, a)));
    }

    /**
     * One client's filter. Commands come from the client's own thread; toClient runs on the
     * packet processing threads, so the active filter is volatile.
     */
    private final static class FilterClient implements PacketServerAdjClient
    {
        private Filter defaultFilter = noFilter;
        private volatile Filter activeFilter = noFilter;

        /**
         * No command gives an empty reply, so the login response then has no adjunct part.
         */
        @Override
        public String setDefaultCommand(final String command)
        {
            if(command == null || command.trim().isEmpty())
            {
                return "";
            }
            final Filter tfilter = parseCommand(command);
            if(tfilter == null)
            {
                return null;
            }
            defaultFilter = activeFilter = tfilter;

            return reply();
        }

        @Override
        public String setCommand(final String command)
        {
            final Filter tfilter = parseCommand(command);
            if(tfilter == null)
            {
                return null;
            }
            activeFilter = tfilter.text.isEmpty()? defaultFilter : tfilter;

            return reply();
        }

        /**
         * "filter r/33/-97/200 active", or "no filter active".
         */
        private String reply()
        {
            final String text = activeFilter.text;

            return text.isEmpty()? "no filter active" : "filter " + text + " active";
        }

        @Override
        public boolean toClient(final Object saobject)
        {
            return activeFilter.test.test((PacketData) saobject);
        }

        @Override
        public XMLElement getStatus(final boolean detailed)
        {
            final XMLElement retel = XMLElement.createElement("filter", activeFilter.text);
            if(detailed)
            {
                retel.appendChild(XMLElement.getClassInfo(FilterAdjunct.class));
            }

            return retel;
        }
    }
}
