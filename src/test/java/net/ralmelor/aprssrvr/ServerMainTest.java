/*
 * Starts the server through TestServer with one TCP port and checks two things. A verified login
 * must get a logresp that names the server call. The stderr pattern "err.%g.log" must have
 * produced the file err.0.log in the test folder.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerMainTest
{
    @Test
    void startsFromTheConfigurationAndAnswersALogin() throws Exception
    {
        final int port = TestServer.freePort();
        TestServer.start(List.<String[]>of(new String[] {"PortType=TCP", "NICPort=" + port}));
        try(TestServer.Client c = new TestServer.Client(port))
        {
            assertEquals("# logresp K1ABC verified, server " + TestServer.SERVERCALL, c.login("K1ABC", true, null));
        }
        assertTrue(Files.exists(TestServer.dir.resolve("err.0.log")));
    }
}
