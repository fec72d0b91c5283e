package net.ralmelor.aprssrvr;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.ciPropMap;

/**
 * Base of the login providers. The providers are found through the service lookup, the same way
 * {@link PortListener} finds its listeners, and one instance of each is kept.
 * <p>
 * The server config options {@code ValidateCallsigns} and {@code UnverifiedPositsWx} (both
 * default false) are read here.
 *
 */
public abstract class LoginAuthority {
	private static final ServiceLoader<LoginAuthority> sl =
		ServiceLoader.load(LoginAuthority.class, AddonClassLoader.getClassLoader());
	private static final Map<Class<?>, LoginAuthority> providers = new HashMap<>();

	/** Refuse a valid passcode for a login that is not a ham call. */
	protected static boolean ValidateCallsigns = false;
	private static boolean allowUnverifiedPositsWx = false;

	/**
	 * Returns the provider instance of the class asked for. A provider asked for before
	 * {@link #initProviders(ciPropMap)} ran is created now and initialised there later.
	 * @param authclass The provider's class
	 * @return The provider, or null when no provider of that class is registered
	 */
	public static synchronized <T> T logInstance(final Class<T> authclass) {
		return (authclass.cast(providers.computeIfAbsent(authclass, k -> sl.stream()
			.filter(p -> p.type() == k).findFirst().map(ServiceLoader.Provider::get).orElse(null))));
	}

	/**
	 * Reads the login settings and initialises every provider found.
	 * @param props The main configuration
	 */
	public static synchronized void initProviders(final ciPropMap props) {
		ValidateCallsigns = props.getProperty("ValidateCallsigns", false);
		allowUnverifiedPositsWx = props.getProperty("UnverifiedPositsWx", false);
		sl.stream().forEach(p -> providers.computeIfAbsent(p.type(), k -> p.get()).Init(props));
	}

	/** @return true when unverified clients may send position and weather packets */
	public static boolean isAllowUnverifiedPositsWx() {
		return (allowUnverifiedPositsWx);
	}

	/**
	 * Configure the provider
	 * @param props The main configuration
	 */
	protected abstract void Init(ciPropMap props);

	/**
	 * Create a login of this provider
	 * @param login
	 * @param software Software name
	 * @param version Software version
	 * @param extrainfo The rest of the login line (the adjunct command), or null
	 * @param canSendPackets Set send permission
	 * @param isRemote This is for a remote connection
	 * @return The constructed LoginInfo object
	 */
	public abstract LoginInfo createLogin(CallsignSSID login, String software, String version,
		Object extrainfo, boolean canSendPackets, boolean isRemote);

	/**
	 * One client's login. Two logins are equal only when they are the same object, so a client
	 * knows its own packets by its Login.
	 */
	public abstract static class LoginInfo {
		public final CallsignSSID login;
		public final String software;
		public final String version;
		public final Object extrainfo;
		public final boolean canSendPackets;
		public final boolean isRemote;

		protected LoginInfo(final CallsignSSID login, final String software, final String version,
			final Object extrainfo, final boolean canSendPackets, final boolean isRemote) {
			this.login = login;
			this.software = software;
			this.version = version;
			this.extrainfo = extrainfo;
			this.canSendPackets = canSendPackets;
			this.isRemote = isRemote;
		}

		/** @return true when there is no extra info or its text is blank */
		public final boolean extrainfoIsEmpty() {
			return ((extrainfo == null) || extrainfo.toString().trim().isEmpty());
		}
	}
}
