/*
 * Integration tests for packet blocking on a running server. One TCP port takes packets from a
 * sending client and a full-feed port shows what passed. Blocks come from configuration values and
 * from list files, which the server reloads after they are rewritten.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Blocked calls, stations, to-calls and prefixes from the main configuration and from list files
 * that are reloaded when they change.
 */
class BlockListTest
{
    static int port;
    static int feedPort;
    /**
     * Headers blocked by the first contents of the four list files, one for each of call, station,
     * to-call and prefix. relisted holds the matching headers blocked after the files are
     * rewritten.
     */
    static final List<String> listed = List.of("K8CAL-1>APRS", "K8STA-1>APRS", "K5TOC>APLIS", "K8PREX>APRS");
    static final List<String> relisted = List.of("K7CAL-1>APRS", "K7STA-1>APRS", "K5TOC>APNEW", "K7PREX>APRS");

    @BeforeAll
    static void start() throws Exception
    {
        port = TestServer.freePort();
        feedPort = TestServer.freePort();
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port},
                new String[] {"PortType=TCP", "NICPort=" + feedPort, "FullFeed=true"}),
                "BlockedCalls=K9BAD", "BlockedStations=K9STA-1", "BlockedToCalls=APBAD", "BlockedPrefixes=K9PRE",
                "BlockedCallsList=" + TestServer.write("calls.txt", "K8CAL"),
                "BlockedStationsList=" + TestServer.write("stations.txt", "K8STA-1"),
                "BlockedToCallsList=" + TestServer.write("tocalls.txt", "APLIS"),
                "BlockedPrefixesList=" + TestServer.write("prefixes.txt", "K8PRE"));
    }

    @Test
    void configuredListsBlockPackets() throws Exception
    {
        // The feed client must log in before sending starts, or it would miss lines.
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            // Each of these packets hits one configured block: call, exact station, to-call,
            // prefix, and a message addressed to a blocked call.
            sender.send("K9BAD-5>APRS:>call");
            sender.send("K9STA-1>APRS:>station");
            sender.send("K5TOC>APBAD:>to-call");
            sender.send("K9PREX>APRS:>prefix");
            // A message is dropped when its addressee is a blocked call, even though the sender is
            // not blocked.
            sender.send("K5MSG>APRS::K9BAD    :to blocked");
            // K9STA-2 passes because the station block is for K9STA-1 only. The call block K9BAD,
            // by contrast, covered K9BAD-5.
            sender.send("K9STA-2>APRS:>other ssid");
            // The server inserts qAS and the sender's login call into the path.
            assertEquals(List.of("K9STA-2>APRS,qAS,K1SND:>other ssid"), feed.until("other ssid"));
        }
    }

    @Test
    void listFilesAreReadAtStartAndReloadedWhenChanged() throws Exception
    {
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            // Before the rewrite, only the relisted headers get through.
            assertEquals(Set.copyOf(relisted), passed(feed, sender, 0));
            TestServer.write("calls.txt", "K7CAL");
            TestServer.write("stations.txt", "K7STA-1");
            TestServer.write("tocalls.txt", "APNEW");
            TestServer.write("prefixes.txt", "K7PRE");
            int round = 1;
            // Reload happens some time after the files change, so rounds repeat up to 49 times at
            // 100 ms each.
            while(!passed(feed, sender, round).equals(Set.copyOf(listed)))
            {
                assertTrue(++round < 50, "lists not reloaded");
                Thread.sleep(100);
            }
        }
    }

    /**
     * Sends a packet of this round under each header of both lists, then a marker; returns the
     * headers whose packet passed.
     */
    static Set<String> passed(final TestServer.Client feed, final TestServer.Client sender, final int round) throws Exception
    {
        // A method reference cast to Iterable lets a for-each loop walk the concatenated stream.
        for(final String header : (Iterable<String>) Stream.concat(listed.stream(), relisted.stream())::iterator)
        {
            sender.send(header + ":>probe " + round);
        }
        // The round number keeps each marker distinct, so late lines from an earlier round cannot
        // end this round.
        sender.send("K1SND>APRS:>marker " + round);
        // The header is the text before the first comma, which is where the server inserted the q
        // construct.
        return feed.until("marker " + round).stream().filter(l -> l.endsWith(":>probe " + round))
                .map(l -> l.substring(0, l.indexOf(','))).collect(Collectors.toSet());
    }
}
