package net.ralmelor.aprs;

import java.util.regex.Pattern;

import net.ralmelor.util.AX25Packet;

/**
 * A station call with its optional SSID, kept as written (case included, so qAR and qAr differ).
 * Equality and hash code are on the whole text.
 */
public final class CallsignSSID
{
    /**
     * 1 to 9 letters or digits, then optionally '-' and 1 or 2 letters or digits, as the login
     * line allows.
     */
    private final static Pattern callSSIDPattern = Pattern.compile("\\p{Alnum}{1,9}+(?>-\\p{Alnum}{1,2})?+");
    /**
     * ITU amateur form: a prefix of 1 or 2 letters, letter and digit, or digit and 1 or 2 letters,
     * then one digit, then a suffix of 1 to 4 letters (W1AW, VK2ABC, E21ABC, 2E0ABC).
     */
    private final static Pattern hamCallPattern = Pattern.compile("(?:[A-Z]{1,2}|[A-Z][0-9]|[0-9][A-Z]{1,2})[0-9][A-Z]{1,4}", Pattern.CASE_INSENSITIVE);

    public final static CallsignSSID emptyCall = new CallsignSSID("", false);

    /**
     * The call without the SSID (the text before the first '-').
     */
    public final String callsign;
    /**
     * The whole text, SSID included.
     */
    public final String callSSID;
    public final boolean isValidCallSSID;

    private CallsignSSID(final String callSSID, final boolean isValidCallSSID)
    {
        final int dash = callSSID.indexOf('-');
        this.callsign = (dash < 0)? callSSID : callSSID.substring(0, dash);
        this.callSSID = callSSID;
        this.isValidCallSSID = isValidCallSSID;
    }

    /**
     * Takes the text as given, without a check (q constructs, SERVER, TCPIP); it counts as valid.
     */
    public static CallsignSSID create(final String callSSID)
    {
        return new CallsignSSID(callSSID, true);
    }

    /**
     * "CALL" or "CALL-SSID" from an AX.25 address.
     */
    public static CallsignSSID create(final AX25Packet.AddressField address)
    {
        return create(address.toString());
    }

    /**
     * Keeps the text as given and sets isValidCallSSID when it has the login's call form.
     */
    public static CallsignSSID parse(final String callSSID)
    {
        return new CallsignSSID(callSSID, callSSIDPattern.matcher(callSSID).matches());
    }

    /**
     * True when the call without SSID has the amateur radio form.
     */
    public boolean isHamCall()
    {
        return hamCallPattern.matcher(callsign).matches();
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (obj instanceof CallsignSSID) && callSSID.equals(((CallsignSSID)obj).callSSID);
    }

    @Override
    public int hashCode()
    {
        return callSSID.hashCode();
    }

    @Override
    public String toString()
    {
        return callSSID;
    }
}
