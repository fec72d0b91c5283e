package net.ralmelor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * A class that provides case-insensitive keys, multiple object (String,
 * String[], int, etc) storage, and nested maps. Also provides conversions to
 * and from java.util.Properties.
 */
public final class ciPropMap extends TreeMap<String, Object> implements Cloneable {
	private static final long serialVersionUID = 1L;
	private static final Logger classlogger = Logger.getLogger(ciPropMap.class.getName());
	/**
	 * Transient, so the defaults chain is not serialized.
	 */
	private transient ciPropMap defaults = null;

	public ciPropMap() {
		// Keys compare ignoring case, so "Port" and "PORT" are one entry. TreeMap keeps the
		// spelling of the key that was inserted first.
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public ciPropMap(final Properties defaults) {
		super(String.CASE_INSENSITIVE_ORDER);
		this.defaults = new ciPropMap();
		// Properties keys are stored by their toString form.
		defaults.forEach((k, v) -> this.defaults.put(k.toString(), v));
	}

	public ciPropMap(final ciPropMap defaults) {
		super(String.CASE_INSENSITIVE_ORDER);
		// TreeMap.clone is shallow, so later puts on the passed map are not seen here, but nested
		// sub maps and arrays are shared.
		this.defaults = (ciPropMap) defaults.clone();
	}

	private Object getPropertyObj(final String key) {
		final Object retobj = get(key);
		// Defaults are consulted only when the key is absent here, and the search recurses down
		// the whole chain.
		if (retobj == null && (defaults != null)) return defaults.getPropertyObj(key);
		return retobj;
	}

	/**
	 * Return property as Optional
	 * 
	 * @param key name of property
	 * @return Optional&lt;String&gt;
	 */
	public Optional<String> getPropertyString(final String key) {
		return Optional.ofNullable(getProperty(key));
	}

	/**
	 * Return property as Optional
	 * 
	 * @param key name of property
	 * @return Optional&lt;String[]&gt;
	 */
	public Optional<String[]> getPropertiesString(final String key) {
		return Optional.ofNullable(getProperties(key));
	}

	/**
	 * Return property as a Stream
	 * 
	 * @param key name of property
	 * @return Stream&lt;String&gt; of the property's list entries, or of the single
	 *         value if the property does not contain a list. If there is no
	 *         property with the key an empty stream will be returned.
	 */
	public Stream<String> getPropertiesStream(final String key) {
		return getPropertiesString(key).map(Arrays::stream).orElseGet(Stream::empty);
	}

	/**
	 * Return property as OptionalLong
	 * 
	 * @param key name of property
	 * @return OptionalLong
	 */
	public OptionalLong getPropertyLong(final String key) {
		return Optional.ofNullable(getLongProperty(key)).map(OptionalLong::of).orElseGet(OptionalLong::empty);
	}

	/**
	 * Return property as OptionalDouble
	 * 
	 * @param key name of property
	 * @return OptionalDouble
	 */
	public OptionalDouble getPropertyDouble(final String key) {
		return Optional.ofNullable(getDoubleProperty(key)).map(OptionalDouble::of).orElseGet(OptionalDouble::empty);
	}

	/**
	 * Return property as OptionalInt
	 * 
	 * @param key name of property
	 * @return OptionalInt
	 */
	public OptionalInt getPropertyInt(final String key) {
		return Optional.ofNullable(getIntegerProperty(key)).map(OptionalInt::of).orElseGet(OptionalInt::empty);
	}

	/**
	 * Return property as OptionalInt
	 * 
	 * @param key name of property
	 * @param radix the radix to be used in interpreting the number part of NumberS
	 * @return OptionalInt
	 */
	public OptionalInt getPropertyInt(final String key, final int radix) {
		return Optional.ofNullable(getIntegerProperty(key, radix)).map(OptionalInt::of).orElseGet(OptionalInt::empty);
	}

	/**
	 * Obtain the property value for a particular key, but use the default value
	 * if not set.
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return A String value or the defaultValue
	 */
	public String getProperty(final String key, final String defaultValue) {
		return getPropertyString(key).orElse(defaultValue);
	}

	/**
	 * Obtain the char value for a particular key, but use the default value
	 * if not set.
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return A char value or the defaultValue;
	 */
	public char getProperty(final String key, final char defaultValue) {
		final String charstring = getProperty(key);
		// An empty value falls back to defaultValue.
		if (charstring != null && !charstring.isEmpty()) return charstring.charAt(0);
		return defaultValue;
	}

	/**
	 * Obtain the int value for a particular key, but use the default value
	 * if not set.
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return An int value or the defaultValue;
	 */
	public int getProperty(final String key, final Integer defaultValue) {
		// defaultValue is unboxed for orElse before the result is chosen, so a null default throws
		// NullPointerException even when the key is set.
		return getPropertyInt(key).orElse(defaultValue);
	}

	/**
	 * Obtain the long value for a particular key, but use the default value
	 * if not set.
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return A long value or the defaultValue;
	 */
	public long getProperty(final String key, final Long defaultValue) {
		return getPropertyLong(key).orElse(defaultValue);
	}

	/**
	 * Obtain the double value for a particular key, but use the default value
	 * if not set.
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return A double value or the defaultValue;
	 */
	public double getProperty(final String key, final Double defaultValue) {
		return getPropertyDouble(key).orElse(defaultValue);
	}

	/**
	 * Obtain the boolean value for a particular key
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return A boolean value or the defaultValue;
	 */
	public boolean getProperty(final String key, final Boolean defaultValue) {
		final Boolean tbool = getBooleanProperty(key);
		if (tbool == null) return defaultValue;
		return tbool;
	}

	/**
	 * Obtain the value as a list for a particular key, but use the default value
	 * if not present.
	 * 
	 * @param key
	 * @param defaultValue
	 *            If no property matches the key this value will be returned.
	 * @return An array of String values or the defaultValue(s)
	 */
	public String[] getProperties(final String key, final String... defaultValue) {
		return getPropertiesString(key).orElse(defaultValue);
	}

	/**
	 * Obtain a single string value for a particular key, falling back to the
	 * defaults if not present.
	 * 
	 * @param key
	 * @return A String value or null
	 */
	public String getProperty(final String key) {
		final Object retobj = getPropertyObj(key);
		if (retobj == null) return null;
		// Lists are returned as one String joined with ";".
		if (retobj instanceof String[]) return String.join(";", (String[]) retobj);
		if (retobj instanceof String) return (String) retobj;
		return retobj.toString();
	}

	/**
	 * Obtain the first character of the value for a particular key.
	 * 
	 * @param key
	 * @return A Character value or null
	 */
	public Character getCharProperty(final String key) {
		try {
			// A missing key or an empty value throws here and yields null.
			return getProperty(key).charAt(0);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * @param key
	 * @param radix the radix to be used in interpreting the number part of NumberS
	 * @see ciPropMap#getIntegerProperty(String)
	 */
	public Integer getIntegerProperty(final String key, final int radix) {
		final Object retobj = getPropertyObj(key);
		if (retobj instanceof Integer) return (Integer) retobj;
		// Other Number types are narrowed. A Double 3.9 gives 3, and a Long 4294967301 gives 5.
		if (retobj instanceof Number) return ((Number) retobj).intValue();
		if (retobj instanceof String) {
			try {
				final Integer reti = Integer.valueOf(((String) retobj).trim(), radix);
				// replace only writes when the key already exists in this map, so a value found in
				// the defaults is parsed but not cached. A cached value also loses its text form:
				// "ff" read with radix 16 is stored as 255, and getProperty then returns "255".
				replace(key, reti);
				return reti;
			} catch (final NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Obtain a single integer value for a particular key.
	 * 
	 * @param key
	 * @return An int value or null
	 */
	public Integer getIntegerProperty(final String key) {
		final Object retobj = getPropertyObj(key);
		if (retobj instanceof Integer) return (Integer) retobj;
		if (retobj instanceof Number) return ((Number) retobj).intValue();
		if (retobj instanceof String) {
			try {
				final Integer reti = Integer.valueOf(((String) retobj).trim());
				replace(key, reti);
				return reti;
			} catch (final NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Obtain a single long value for a particular key.
	 * 
	 * @param key
	 * @return An long value or null
	 */
	public Long getLongProperty(final String key) {
		final Object retobj = getPropertyObj(key);
		if (retobj instanceof Long) return (Long) retobj;
		if (retobj instanceof Number) return ((Number) retobj).longValue();
		if (retobj instanceof String) {
			try {
				final Long retl = Long.valueOf(((String) retobj).trim());
				replace(key, retl);
				return retl;
			} catch (final NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Obtain a single double value for a particular key.
	 * 
	 * @param key
	 * @return An double value or null
	 */
	public Double getDoubleProperty(final String key) {
		final Object retobj = getPropertyObj(key);
		if (retobj instanceof Double) return (Double) retobj;
		if (retobj instanceof Number) return ((Number) retobj).doubleValue();
		if (retobj instanceof String) {
			try {
				final Double retd = Double.valueOf(((String) retobj).trim());
				replace(key, retd);
				return retd;
			} catch (final NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Obtain a single boolean value for a particular key.
	 * 
	 * @param key
	 * @return An boolean value or null
	 */
	public Boolean getBooleanProperty(final String key) {
		final Object retobj = getPropertyObj(key);
		if (retobj instanceof Boolean) return (Boolean) retobj;
		if (retobj instanceof String) {
			try {
				// Boolean.valueOf never throws: only "true", ignoring case, gives true. Any other
				// text is cached as false.
				final Boolean retb = Boolean.valueOf(((String) retobj).trim());
				replace(key, retb);
				return retb;
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Obtain a String[] value for a particular key; a String value is split
	 * into a list, other values are converted to a String.
	 * 
	 * @param key
	 * @return A String[] value or null
	 */
	public String[] getProperties(final String key) {
		Object retobj = getPropertyObj(key);
		if (retobj == null) return null;
		if (retobj instanceof String[]) return (String[]) retobj;
		if (retobj instanceof String) {
			final String value = (String) retobj;
			retobj = getListParams(value);
			// The split array replaces the String, so later reads skip the split. getProperty then
			// rejoins the entries with ";". A .lst file name stays, so each read takes the file's
			// lines and a store keeps the name.
			if (!value.endsWith(".lst")) replace(key, retobj);
			return (String[]) retobj;
		}
		return new String[] { retobj.toString() };
	}

	/**
	 * Set the specified value for a particular key.
	 * 
	 * @param key
	 * @param value
	 * @return Previous object or null if there wasn't one.
	 */
	public String setProperty(final String key, final String value) {
		final Object retvalue;
		if (value == null) retvalue = remove(key);
		else retvalue = put(key, value);
		if (retvalue == null) return null;
		if (retvalue instanceof String[]) return String.join(";", (String[]) retvalue);
		return retvalue.toString();
	}

	/**
	 * Set the specified value for a particular key.
	 * 
	 * @param key
	 * @param value
	 * @return Previous object or null if there wasn't one.
	 */
	public Character setProperty(final String key, final char value) {
		try {
			// put returns the previous value. If it was not a String, or was empty, the cast or
			// charAt throws and null is returned.
			return ((String) put(key, Character.toString(value))).charAt(0);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Set the specified value for a particular key.
	 * 
	 * @param key
	 * @param value
	 * @return Previous object or null if there wasn't one.
	 */
	public Integer setProperty(final String key, final Integer value) {
		final Object retvalue;
		if (value == null) retvalue = remove(key);
		else retvalue = put(key, value);
		if (retvalue == null) return null;
		// A previous value of another Number type is narrowed to int.
		if (retvalue instanceof Number) return ((Number) retvalue).intValue();
		if (retvalue instanceof String) {
			try {
				return Integer.valueOf((String) retvalue);
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Set the specified value for a particular key.
	 * 
	 * @param key
	 * @param value
	 * @return Previous object or null if there wasn't one.
	 */
	public Long setProperty(final String key, final Long value) {
		final Object retvalue;
		if (value == null) retvalue = remove(key);
		else retvalue = put(key, value);
		if (retvalue == null) return null;
		if (retvalue instanceof Number) return ((Number) retvalue).longValue();
		if (retvalue instanceof String) {
			try {
				return Long.valueOf((String) retvalue);
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Set the specified value for a particular key.
	 * 
	 * @param key
	 * @param value
	 * @return Previous object or null if there wasn't one.
	 */
	public Double setProperty(final String key, final Double value) {
		final Object retvalue;
		if (value == null) retvalue = remove(key);
		else retvalue = put(key, value);
		if (retvalue == null) return null;
		if (retvalue instanceof Number) return ((Number) retvalue).doubleValue();
		if (retvalue instanceof String) {
			try {
				return Double.valueOf((String) retvalue);
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Set the specified value for a particular key.
	 * 
	 * @param key
	 * @param value
	 * @return Previous object or null if there wasn't one.
	 */
	public Boolean setProperty(final String key, final Boolean value) {
		final Object retvalue;
		if (value == null) retvalue = remove(key);
		else retvalue = put(key, value);
		if (retvalue == null) return null;
		if (retvalue instanceof Boolean) return (Boolean) retvalue;
		if (retvalue instanceof String) {
			try {
				return Boolean.valueOf((String) retvalue);
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Set the specified value(s) for a particular key.
	 * 
	 * @param key
	 * @param values
	 * @return Previous object values or null if there wasn't one.
	 */
	public String[] setProperties(final String key, final String... values) {
		final Object retvalue;
		if (values == null) retvalue = remove(key);
		else retvalue = put(key, values);
		// A previous value that was not a String[] is reported as null, even though it was
		// replaced.
		if (retvalue instanceof String[]) return (String[]) retvalue;
		return null;
	}

	private String[] getListParams(final String paramlist) {
		final String[] retlist = MiscTools.semicolonPattern.split(paramlist);
		// A single entry ending in ".lst" is treated as a file path, and each line of that file
		// becomes one list entry. If the read fails, the warning is logged and the result is an
		// empty array.
		if (retlist.length == 1 && retlist[0].endsWith(".lst")) {
			try (final Stream<String> lines = Files.lines(MiscTools.getPath(paramlist), StandardCharsets.UTF_8)) {
				return lines.toArray(String[]::new);
			} catch (final IOException e) {
				classlogger.log(Level.WARNING, paramlist, e);
				return MiscTools.emptyStringArray;
			}
		}
		// Splitting an empty string yields one empty element, which is turned into an empty list
		// here.
		if (retlist.length == 1 && retlist[0].isEmpty()) return MiscTools.emptyStringArray;
		return retlist;
	}

	/**
	 * Obtain the sub map for a particular key.
	 * <br>
	 * Equivalent to <code>get(key)</code> unless the key is for sub map then
	 * <code>getPropertySubMap(key)</code> is sufficient but <code>(ciPropMap)get(key)</code>
	 * will fail if the value is not a sub-map.
	 * @param key
	 * @return a ciPropMap in case of a sub map otherwise null
	 */
	public ciPropMap getPropertySubMap(final String key) {
		// Uses get, not getPropertyObj, so sub maps are never taken from the defaults.
		final Object retobj = get(key);

		if (retobj instanceof ciPropMap) return (ciPropMap) retobj;

		return null;
	}

	/**
	 * Set a value without regard to type for a particular key. If key is for a
	 * sub map then <code>setProperty(key,null)</code> will clear the sub map. If
	 * the key returns a ciPropMap then this will delegate to that one.
	 * 
	 * @param key
	 * @param key2
	 *            The sub parameter key if using sub maps
	 * @param value
	 *            Must not be null.
	 * @return Previous object or null if there wasn't one.
	 */
	public Object setProperty(final String key, final String key2, final Object value) {
		Object retobj = get(key);
		// An existing sub map receives key2. Any other value at key is replaced by a new sub map,
		// and null is returned even when a value was replaced.
		if (retobj instanceof ciPropMap) retobj = ((ciPropMap) retobj).put(key2, value);
		else {
			final ciPropMap props = new ciPropMap();
			props.put(key2, value);
			put(key, props);
			retobj = null;
		}
		return retobj;
	}

	/**
	 * Returns the resource properties filename for the specified class.
	 * @param callingClass
	 * @return the the default filename for the specified class.
	 */
	public static String defaultResourcePropertiesName(final Class<?> callingClass) {
		// Locale.US keeps the lowercasing independent of the default locale. FooBar gives
		// "foobar.properties".
		return callingClass.getSimpleName().toLowerCase(Locale.US).concat(".properties");
	}

	/**
	 * Load default values for this ciPropMap from the passed InputStream.
	 * Saved as a defaults ciPropMap in this ciPropMap object.
	 * 
	 * @param resourceIS
	 * @throws IOException
	 * @see java.util.Properties#load(java.io.InputStream)
	 */
	public void loadDefaultsFromResource(final InputStream resourceIS) throws IOException {
		// getResourceAsStream returns null for a missing resource. This becomes a
		// FileNotFoundException, which loadDefaultsFromResource(Class, String) catches as an
		// IOException and logs.
		if (resourceIS == null) throw new FileNotFoundException("Resource stream is null.");
		final ciPropMap tprops = new ciPropMap();
		tprops.load(resourceIS);
		// An empty resource adds no link to the chain.
		if (tprops.isEmpty()) return;
		ciPropMap tdprops; // go to last defaults
		// Walks to the end of the defaults chain and appends there, so defaults loaded earlier
		// take precedence over defaults loaded later.
		for (tdprops = this; tdprops.defaults != null; tdprops = tdprops.defaults) {}
		tdprops.defaults = tprops;
	}

	/**
	 * Reads the contents of the named resource associated with the calling
	 * Class into the defaults.
	 * 
	 * @param callingClass
	 *            A class to return the local resource stream
	 * @param resourceName
	 *            The resource filename to be loaded.
	 */
	public void loadDefaultsFromResource(final Class<?> callingClass, final String resourceName) {
		// try-with-resources accepts a null resource and skips close for it.
		try (final InputStream propis = callingClass.getResourceAsStream(resourceName)) {
			loadDefaultsFromResource(propis);
		} catch (final IOException ie) {
			classlogger.log(Level.WARNING, callingClass.getName() + " resource: " + resourceName, ie);
		}
	}

	/**
	 * Reads the contents of the default resource filename associated with the
	 * calling Class into the defaults.
	 * 
	 * @param callingClass
	 *            A class to return the local resource stream
	 */
	public void loadDefaultsFromResource(final Class<?> callingClass) {
		loadDefaultsFromResource(callingClass, ciPropMap.defaultResourcePropertiesName(callingClass));
	}

	/**
	 * Copy class specific properties (keys that start with
	 * className.) to the destination. If a Properties key is found in
	 * destProperties it will attempt to read that file from disk.
	 * 
	 * @param callingClass
	 *            the name of the class
	 * @param destProperties
	 *            the destination for the short form keys
	 */
	public void loadClassSpecificProperties(final Class<?> callingClass, final ciPropMap destProperties) {
		final String classSimpleName = callingClass.getSimpleName();
		final int prefixLength = classSimpleName.length() + 1; // account for the '.'
		// The range runs from "Name." up to but not including "Name/", because '/' is the
		// character right after '.'. Every key that begins with the prefix falls inside it,
		// ignoring case. For class Foo, prefixLength is 4, so "foo.Port" is copied as "Port".
		subMap(classSimpleName.concat("."), classSimpleName.concat("/")).forEach((k, v) -> destProperties.put(k.substring(prefixLength), v));
		// The lookup of "Properties" ignores case. The file is loaded after the prefixed keys are
		// copied, so its values override them.
		if (destProperties.containsKey("Properties")) try (final InputStream is = Files.newInputStream(MiscTools.getPath(destProperties.getProperty("Properties")))) {
			destProperties.load(is);
		} catch (final Exception ex) {
			classlogger.log(Level.WARNING, "Error reading ".concat(destProperties.getProperty("Properties")), ex);
		}
	}

	/**
	 * Accumulate properties from the passed InputStream, merged with current
	 * properties.
	 * 
	 * @param inStream
	 * @throws IOException
	 * @see java.util.Properties#load(java.io.InputStream)
	 */
	public void load(final InputStream inStream) throws IOException {
		final Properties tprops = new Properties();
		tprops.load(inStream);
		// Later loads overwrite earlier values, and keys that differ only in case collapse into
		// one entry.
		tprops.forEach((k, v) -> put(k.toString(), v));
	}

	/**
	 * Accumulate properties from the XML InputStream, parsing and merging with
	 * current properties.
	 * 
	 * @param inStream
	 * @throws IOException
	 * @see java.util.Properties#loadFromXML(java.io.InputStream)
	 */
	public void loadFromXML(final InputStream inStream) throws IOException {
		final Properties tprops = new Properties();
		tprops.loadFromXML(inStream);
		tprops.forEach((k, v) -> put(k.toString(), v));
	}

	/**
	 * Accumulate properties from the passed InputStream, merged with current
	 * properties creating secondary maps as indicted.
	 * 
	 * @param inStream
	 * @throws IOException
	 * @see java.util.Properties#load(java.io.InputStream)
	 */
	public void loadWithSubMaps(final InputStream inStream) throws IOException {
		final Properties tprops = new Properties();
		tprops.load(inStream);
		tprops.forEach((k, v) -> {
			// The key "a,b" stores b inside the sub map at a. This is the same form prepareToStore
			// writes, so store and loadWithSubMaps round-trip one level of sub maps.
			final String[] keys = MiscTools.commaPattern.split(k.toString());
			switch (keys.length) {
			case 1:
				put(keys[0], v);
				break;
			case 2: // otherwise it gets a dedicated SubMap
				// The first part of the key must be absent or already hold a ciPropMap, otherwise
				// this cast throws ClassCastException.
				ciPropMap tprop = (ciPropMap) get(keys[0]);
				if (tprop == null) {
					tprop = new ciPropMap();
					put(keys[0], tprop);
				}
				tprop.put(keys[1], v);
				break;
			default:
				// keys nested deeper than one sub map are ignored
				break;
			}
		});
	}

	private Properties prepareToStore() {
		final Properties props = new Properties();
		forEach((k, v) -> {
			if (v instanceof String[]) props.setProperty(k, String.join(";", (String[]) v));
			else if (v instanceof ciPropMap) ((ciPropMap) v).forEach((k2, v2) -> props.setProperty(k + ',' + k2, (v2 instanceof String[]) ? String.join(";", (String[]) v2) : v2.toString()));
			else props.setProperty(k, v.toString());
		});
		return props;
	}

	/**
	 * Store the current ciPropMap contents.
	 * 
	 * @param out
	 * @param comments
	 * @throws IOException
	 * @see java.util.Properties#store(OutputStream, String)
	 */
	public void store(final OutputStream out, final String comments) throws IOException {
		prepareToStore().store(out, comments);
	}

	/**
	 * Store the current ciPropMap contents and handle IOExceptions internally.
	 * 
	 * @param out
	 * @param comments
	 * @see java.util.Properties#store(OutputStream, String)
	 */
	public void save(final OutputStream out, final String comments) {
		try {
			store(out, comments);
		} catch (final IOException ie) {
			classlogger.log(Level.WARNING, "Error writing file", ie);
		}
	}

	/**
	 * Emit XML indented
	 * @param out
	 * @param comments
	 * @throws IOException
	 * @see java.util.Properties#storeToXML(java.io.OutputStream, java.lang.String)
	 */
	public void storeToXML(final OutputStream out, final String comments) throws IOException {
		prepareToStore().storeToXML(out, comments);
	}

	/**
	 * Won't permit null keys or values in ciPropMap.
	 */
	@Override
	public Object put(final String key, final Object value) {
		// TreeMap.put keeps the existing key spelling and replaces only the value.
		return super.put(Objects.requireNonNull(key, "Keys must not be null."), Objects.requireNonNull(value, "Values must not be null."));
	}

	public Properties getProperties() {
		final Properties retprops;
		if (defaults == null) retprops = new Properties();
		else
			retprops = new Properties(defaults.getProperties());
		forEach((k, v) -> {
			if (v instanceof String[]) retprops.setProperty(k, String.join(";", (String[]) v));
			else if (v instanceof ciPropMap) ((ciPropMap) v).forEach((k2, v2) -> retprops.setProperty(k + ',' + k2, (v2 instanceof String[]) ? String.join(";", (String[]) v2) : v2.toString()));
			else retprops.setProperty(k, v.toString());
		});
		return retprops;
	}

	/**
	 * Attempt to treat a single or list of properties as the name of a
	 * properties file then read that file as though it were a Properties file,
	 * or treat as pairs of entries.
	 * 
	 * @param key
	 *            name of property
	 * @return Properties or empty if name is empty
	 */
	public Properties getPropertyFile(final String key) {
		final String[] properties = getProperties(key);
		if (properties == null) return null;
		final Properties props = new Properties();
		if (properties.length == 1 && properties[0].endsWith(".properties")) {
			try (final InputStream fis = Files.newInputStream(MiscTools.getPath(properties[0]))) {
				props.load(fis);
			} catch (final Exception e) {
				classlogger.log(Level.WARNING, "Unable to read ".concat(properties[0]), e);
			}
		} else if (! (properties.length == 1 && properties[0].isEmpty())) for (int i = 0; i < properties.length; ++i) {
			// Entries are taken as key/value pairs. The i++ in the key argument runs before the
			// value argument is read. An odd last entry becomes a key with an empty value, so
			// ["a","1","b"] gives a=1 and b="".
			if (i < properties.length - 1) props.setProperty(properties[i++], properties[i]);
			else props.setProperty(properties[i], "");
		}
		return props;
	}

	/**
	 * Obtain a single string value for a particular key, falling back to the
	 * defaults if not present, and then decode.
	 * 
	 * @param key
	 * @return A String value or null
	 */
	public String getEncryptedProperty(final String key) {
		final Object value = getPropertyObj(key);
		// Only String values are decoded; any other stored type gives null.
		if (value instanceof String) return PwdED.decPassword((String) value);
		return null;
	}

	/**
	 * Encodes a password String value using a two-way encryption method.
	 * 
	 * @param key name of the property to store a null value will force delete
	 * @param value value to store
	 * @return previous decoded value or null if unset
	 * @see net.ralmelor.util.PwdED#encPassword
	 */
	public String setEncryptedProperty(final String key, final String value) {
		final Object retval;
		if (value == null) //
			retval = remove(key);
		else //
			retval = put(key, PwdED.encPassword(value));
		// The previous value is returned decoded, and only when it was a String.
		if (retval instanceof String) //
			return PwdED.decPassword((String) retval);
		return null;
	}
}
