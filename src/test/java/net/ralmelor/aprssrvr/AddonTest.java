package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.ralmelor.util.MiscTools;

import org.junit.jupiter.api.Test;

/**
 * An add-on jar in the addons folder of the working directory: its services file makes the server
 * start the port type it names, and that port finds the serial interface of the configuration.
 */
class AddonTest
{
    @Test
    void addonPortFromTheAddonsFolderAnswersAndFindsItsInterface() throws Exception
    {
        final Path dir = TestServer.dir();
        MiscTools.setWorkingDirectory(dir.toString());
        Files.createDirectory(dir.resolve("addons"));
        try(JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("addons/port.jar"))))
        {
            jar.putNextEntry(new JarEntry("META-INF/services/" + PortListener.class.getName()));
            jar.write((AddonPort.class.getName() + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        final Path intf = TestServer.write("intf.properties", "InterfaceType=File",
            "SerialFileName=" + Files.createFile(dir.resolve("tnc.dev")), "InterfaceName=tnc");
        final int port = TestServer.freePort();
        TestServer.start(List.<String[]>of(new String[] {"Class=AddonPort", "NICPort=" + port, "InterfaceName=tnc"}),
            "InterfaceFiles=" + intf);

        try(TestServer.Client c = new TestServer.Client(port))
        {
            assertEquals("interface found", c.readLine());
        }
    }
}
