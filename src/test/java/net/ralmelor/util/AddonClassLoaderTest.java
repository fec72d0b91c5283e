package net.ralmelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class AddonClassLoaderTest
{
    private static final String SERVICES = "META-INF/services/net.ralmelor.aprssrvr.PortListener";

    @Test
    void seesTheJarsOfTheAddonsFolderAndThisBuildsServices() throws Exception
    {
        final Path tmp = Files.createTempDirectory("addons");
        MiscTools.setWorkingDirectory(tmp.toString());
        Files.createDirectory(tmp.resolve("addons"));
        try(JarOutputStream jar = new JarOutputStream(Files.newOutputStream(tmp.resolve("addons/x.jar"))))
        {
            jar.putNextEntry(new JarEntry(SERVICES));
            jar.write("org.example.AddonPort\n".getBytes(StandardCharsets.US_ASCII));
        }

        final List<URL> found = Collections.list(AddonClassLoader.getClassLoader().getResources(SERVICES));
        assertEquals(2, found.size());
        final URL addon = found.stream().filter(u -> u.toString().contains("x.jar!")).findFirst().orElseThrow();
        try(InputStream in = addon.openStream())
        {
            assertEquals("org.example.AddonPort\n", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }
}
