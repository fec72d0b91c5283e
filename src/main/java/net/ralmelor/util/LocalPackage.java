package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Title and versions of a class's package. They come from the manifest of the jar that holds the
 * class; a value the manifest lacks (classes run outside the jar) comes from
 * {@code localpackage.properties}, which the build fills in.
 */
public final class LocalPackage {
	private static final Logger classlogger = Logger.getLogger(LocalPackage.class.getName());
	private static final Properties buildProps = loadBuildProps();

	private final String specificationTitle;
	private final String specificationVersion;
	private final String implementationVersion;

	private LocalPackage(final Package pkg) {
		specificationTitle = orBuild(pkg.getSpecificationTitle(), "Specification-Title");
		specificationVersion = orBuild(pkg.getSpecificationVersion(), "Specification-Version");
		implementationVersion = orBuild(pkg.getImplementationVersion(), "Implementation-Version");
	}

	public static LocalPackage getPackage(final Class<?> cls) {
		return new LocalPackage(cls.getPackage());
	}

	public String getSpecificationTitle() {
		return specificationTitle;
	}

	public String getSpecificationVersion() {
		return specificationVersion;
	}

	public String getImplementationVersion() {
		return implementationVersion;
	}

	private static String orBuild(final String value, final String key) {
		return value != null ? value : buildProps.getProperty(key);
	}

	private static Properties loadBuildProps() {
		final Properties props = new Properties();
		try (InputStream in = LocalPackage.class.getResourceAsStream("localpackage.properties")) {
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			classlogger.log(Level.WARNING, "localpackage.properties", e);
		}
		return props;
	}
}
