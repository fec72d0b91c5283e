package net.ralmelor.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class loader for add-ons: every {@code *.jar} in the folder {@code addons} of the working
 * directory ({@code MiscTools.getPath("addons")}), read once when first asked for. Its parent is the
 * loader of this class, so service lookups through it find this jar's own providers as well as the
 * add-ons'. Without the folder or any jar it serves this jar's classes alone.
 */
public final class AddonClassLoader {
	private static final Logger classlogger = Logger.getLogger(AddonClassLoader.class.getName());
	private static final ClassLoader classLoader = createClassLoader();

	private AddonClassLoader() {
	}

	public static ClassLoader getClassLoader() {
		return classLoader;
	}

	private static ClassLoader createClassLoader() {
		final Path addons = MiscTools.getPath("addons");
		final List<URL> jars = new ArrayList<>();
		if (Files.isDirectory(addons)) {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(addons, "*.jar")) {
				for (final Path jar : ds) {
					try {
						jars.add(jar.toUri().toURL());
						classlogger.info("Add-on " + jar);
					} catch (MalformedURLException e) {
						classlogger.log(Level.WARNING, jar.toString(), e);
					}
				}
			} catch (IOException e) {
				classlogger.log(Level.WARNING, addons.toString(), e);
			}
		}
		return new URLClassLoader(jars.toArray(new URL[0]), AddonClassLoader.class.getClassLoader());
	}
}
