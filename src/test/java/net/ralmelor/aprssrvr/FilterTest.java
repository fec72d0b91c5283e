/*
 * Integration tests of server commands, filters and the history port. Four TCP ports cover this:
 * one with a default server command and a login-commands file, one history port, one full feed,
 * and one whose command is fixed. Each test logs clients in and checks which lines reach them.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server commands, the filter adjunct with the port's default commands, and the history port.
 */
class FilterTest
{
    static int port;
    static int historyPort;
    static int feedPort;
    static int fixedPort;

    @BeforeAll
    static void start() throws Exception
    {
        port = TestServer.freePort();
        historyPort = TestServer.freePort();
        feedPort = TestServer.freePort();
        fixedPort = TestServer.freePort();
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port, "ServerCommand=filter r/33/-97/200",
                    "LoginCommands=" + TestServer.write("logincommands.properties", "K4AAA=filter b/K4BBB")},
                new String[] {"PortType=TCP", "NICPort=" + historyPort, "History=true"},
                new String[] {"PortType=TCP", "NICPort=" + feedPort, "FullFeed=true"},
                new String[] {"PortType=TCP", "NICPort=" + fixedPort, "ServerCommand=filter b/K3FIX", "FixedCommand=true"}));
    }

    @Test
    void filterLineIsAnswered() throws Exception
    {
        try(TestServer.Client c = TestServer.client(port, "K1CMD", null))
        {
            c.send("#filter b/K1XYZ");
            // A "#filter" line is answered by a comment line repeating the filter and "active".
            assertEquals("#filter b/K1XYZ active", c.waitFor(l -> l.startsWith("#filter")));
        }
    }

    @Test
    void messageToServerIsAckedAndAnsweredInTheClientsStyle() throws Exception
    {
        try(TestServer.Client c = TestServer.client(port, "K1MSG", null))
        {
            // A message to SERVER with ID {12 first gets ack12, then a reply carrying the server's
            // own numeric ID.
            c.send("K1MSG>APRS::SERVER   :filter b/K1XYZ{12");
            assertTrue(c.readLine().matches("SERVER>\\w+,TCPIP\\*,qAZ,T2SRV::K1MSG    :ack12"));
            assertTrue(c.readLine().matches("SERVER>\\w+,TCPIP\\*,qAZ,T2SRV::K1MSG    :filter b/K1XYZ active\\{\\d+"));
            // Addressed to the server name with the reply-ack form {AB}, the reply uses the same
            // form: a new two-character number, then "}AB".
            c.send("K1MSG>APRS::T2SRV    :filter p/K1{AB}");
            assertTrue(c.readLine().matches("T2SRV>\\w+,TCPIP\\*,qAZ,T2SRV::K1MSG    :filter p/K1 active\\{[0-9A-Z]{2}\\}AB"));
        }
    }

    @Test
    void serverCommandIsTheDefaultFilter() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(port); TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            // Without a filter in the login, the port's ServerCommand applies and the adjunct
            // shows as "filter default".
            assertEquals("# logresp K1RCV verified, server T2SRV, adjunct \"filter default\" filter r/33/-97/200 active",
                    c.login("K1RCV", true, null));
            sender.send("K5FAR>APRS:!4903.50N/07201.75W-far");
            sender.send("K5NER>APRS:!3306.00N/09706.00W-near");
            // The filter r/33/-97/200 is a 200 range around 33,-97. The station at 33.1,-97.1
            // falls inside it, while the one at 49,-72 falls outside.
            assertEquals(List.of("K5NER>APRS,qAS,K1SND:!3306.00N/09706.00W-near"), c.until("near"));
        }
    }

    @Test
    void loginCommandsFileGivesTheCallsDefault() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(port); TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            // The login-commands file maps the call K4AAA to filter b/K4BBB, so this call gets
            // that filter without sending one.
            assertTrue(c.login("K4AAA", true, null).endsWith("filter b/K4BBB active"));
            sender.send("K4CCC>APRS:>not in b");
            sender.send("K4BBB>APRS:>in b");
            assertEquals(1, c.until("in b").size());
        }
    }

    @Test
    void prefixAndWildcardCallFilters() throws Exception
    {
        // "p/K6" matches calls starting with K6, and "b/K7AB*" matches calls K7AB followed by
        // anything.
        try(TestServer.Client c = TestServer.client(port, "K1PBF", "filter p/K6 b/K7AB*");
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            sender.send("K7XYZ>APRS:>other call");
            sender.send("K8AAA>APRS:>other prefix");
            sender.send("K6AAA>APRS:>prefix");
            sender.send("K7ABC>APRS:>wildcard");
            final List<String> lines = c.until("wildcard");
            // until includes the line it waited for, so the two lines are the prefix match and
            // then the wildcard match, in sending order.
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).endsWith(">prefix"));
        }
    }

    @Test
    void fixedCommandOverridesTheClientsCommand() throws Exception
    {
        try(TestServer.Client c = new TestServer.Client(fixedPort);
                TestServer.Client sender = TestServer.client(port, "K1SND", null))
        {
            // On the fixed port, the port's filter replaces the one the client sent at login.
            assertTrue(c.login("K1FIX", true, "filter b/K3OTH").endsWith("filter b/K3FIX active"));
            sender.send("K3OTH>APRS:>own command");
            sender.send("K3FIX>APRS:>fixed command");
            assertEquals(1, c.until("fixed command").size());
        }
    }

    @Test
    void historyPortSendsStoredPositionsAfterTheReply() throws Exception
    {
        try(TestServer.Client feed = TestServer.client(feedPort, "K1FED", null);
                TestServer.Client sender = TestServer.client(port, "K1HIS", null))
        {
            sender.send("K2HIS>APRS:!4903.50N/07201.75W-other");
            sender.send("K1HIS>APRS:!4903.50N/07201.75W-stored");
            sender.send("K1HIS>APRS:>not a position");
            // Waiting on the feed ensures the server has handled all three packets before the
            // history client connects.
            feed.until("not a position");
        }
        try(TestServer.Client c = new TestServer.Client(historyPort))
        {
            assertEquals("# logresp K1HST unverified, server T2SRV, adjunct \"filter b/K1HIS\" filter b/K1HIS active",
                    c.login("K1HST", true, "filter b/K1HIS"));
            // Only the K1HIS position is replayed after the login reply. The other station's
            // position and the status packet are not stored for this filter.
            assertEquals("K1HIS>APRS,TCPIP*,qAC,T2SRV:!4903.50N/07201.75W-stored", c.readLine());
        }
        // once History's time has passed, only live packets follow the reply
        DupeProcessing.historyList.setHoldTime(1, TimeUnit.SECONDS);
        // Sleeping 1.1 s lets the stored position pass the 1 s hold time.
        Thread.sleep(1100);
        try(TestServer.Client c = new TestServer.Client(historyPort); TestServer.Client sender = TestServer.client(port, "K1HIS", null))
        {
            c.login("K1HST", true, "filter b/K1HIS");
            sender.send("K1HIS>APRS:>live");
            // Nothing from history is replayed, so the first line after the reply is the live
            // packet.
            assertEquals("K1HIS>APRS,TCPIP*,qAC,T2SRV:>live", c.readLine());
        }
    }
}
