package net.ralmelor.util;

/**
 * Password text for properties; it is stored and used as given.
 */
public final class PwdED {
	private PwdED() {}

	/** The text is used as given. */
	public static String encPassword(final String password) {
		return password;
	}

	/** The text is used as given. */
	public static String decPassword(final String password) {
		return password;
	}
}
