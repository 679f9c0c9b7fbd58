package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.exceptions.UserKeyManagementException;

import iaik.utils.Util;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Additional properties stored within the Digital Identity.
 */

public final class Options {

    /** The name of an option that stores the time at which the certificate
     * publication was known to be pending
     */
    static final String CERTIFICATE_PUBLICATION_PENDING = "CertificatePublicationPending";

    /**
     * The name of an option that specifies the profile type.
     */
    static final String PROFILE_TYPE = "ProfileType";

    /**
     * The name of an option that stores the "EventIdentifier",
     * a 12-byte array holding a flag byte, the event partition and an
     * optional event position, stored as Base64-encoded ASCII.
     */
    static final String EVENT_IDENTIFIER = "EventIdentifier";

    /**
     * The name of an option that stores the event indicator.
     */
    static final String EVENT_INDICATOR = "EventIndicator";

    /**
     * The name of an option that tells whether key-rollover is not allowed
     * on the user's Digital Identity.
     */
    static final String NO_KEY_ROLLOVER = "NoKeyRollover";

    /**
     * The name of an option that stores the event time.
     */
    static final String EVENT_TIME = "EventTime";

    /**
     * The name of an option that stores the Unique Id of this user.
     */
    static final String UNIQUE_ID = "UniqueID";

    /**
     * Keys and values are all Strings; numbers, times and flags are stored in text form.
     */
    private HashMap options;

    /**
     * An Options instance with only the default entries.
     */
    Options() {
        // A new instance starts with a pending time of "0" and profile type "PKIX_2".
        options = new HashMap();
        this.resetCertificatePublicationPending();
        this.setProfileType("PKIX_2");
    }

    /**
     * A copy constructor
     */
    Options(Options toLoad) {
        // Copies the entries into a new map, so later puts or removes on either instance do not
        // affect the other.
        options = new HashMap(toLoad.options);
    }

    /**
     * Returns the profile type stored in the options.
     */
    String getProfileType() {
        return (String) options.get(PROFILE_TYPE);
    }

    /**
     * Returns the time in seconds (from January 1, 1970) at which the certificate
     * publication was known to be pending, or <code>null</code> if no such time exists.
     *
     * @exception UserKeyManagementException if the data in the user's options is in
     * invalid format
     */
    Integer getCertificatePublicationPending()
    throws UserKeyManagementException {

        String certsPendingTimeStr = (String) options.get(CERTIFICATE_PUBLICATION_PENDING);
        if (certsPendingTimeStr == null) {
            return null;
        }

        try {
            // The default "0" parses to 0, not null. null is returned only when the key is absent.
            return Integer.valueOf(certsPendingTimeStr);
        } catch (Exception e) {
            throw new UserKeyManagementException("The user's Digital Identity contains an incorrectly formatted CertificatePublicationPending option", e);
        }
    }

    /**
     * Returns the event identifier that is associated with the credentials, or <code>null</code> if no such
     * identifier is defined.
     * @exception UserKeyManagementException if the data in the user's options is in
     * invalid format
     */
    EntrustEventIdentifier getEventIdentifier()
    throws UserKeyManagementException {

        // Layout: bit 0 of byte 0 flags a position, bytes 4 to 7 hold the partition and bytes 8 to
        // 11 hold the position. Bytes 1 to 3 are written as zero.
        String eventIdentifierData = (String) options.get(EVENT_IDENTIFIER);
        if (eventIdentifierData == null) {
            return null;
        }

        try {
            byte[] eventIdentifierEnc = Util.toASCIIBytes(eventIdentifierData);
            byte[] eventIdentifierBytes = Util.Base64Decode(eventIdentifierEnc);

            // The values are stored in little-endian byte order
            int event = (((eventIdentifierBytes[7] & 0xFF) << 24) |
                         ((eventIdentifierBytes[6] & 0xFF) << 16) |
                         ((eventIdentifierBytes[5] & 0xFF) << 8)  |
                         (eventIdentifierBytes[4] & 0xFF));

            // With the high bit of byte 7 set, the int is negative, and so is the BigInteger built
            // from it.
            EntrustEventIdentifier eventIdentifier = new EntrustEventIdentifier(BigInteger.valueOf(event));

            // The first byte flags whether an event position is present
            if ((eventIdentifierBytes[0] & 1) == 1) {
                // Byte 11 needs no mask: shifting by 24 discards its sign-extended bits.
                event = ((eventIdentifierBytes[11] << 24) |
                         ((eventIdentifierBytes[10] & 0xFF) << 16) |
                         ((eventIdentifierBytes[9] & 0xFF) << 8)  |
                         (eventIdentifierBytes[8] & 0xFF));
                eventIdentifier.setEventPosition(BigInteger.valueOf(event));
            }

            return eventIdentifier;
        } catch (Exception e) {

            // Also catches a decoded array too short for the indexes read, such as 8 bytes with
            // the position flag set.
            throw new UserKeyManagementException("The user's Digital Identity contains an incorrectly formatted EventIdentifier option: must contain an ASCII string representation of a Base64 encoded 12-byte value", e);
        }
    }

    /**
     * Returns the event indicator, or <code>null</code> if no such event indicator exists.
     * @exception UserKeyManagementException if the data in the user's options is in
     * invalid format
     */
    BigInteger getEventIndicator()
    throws UserKeyManagementException {

        String eventIdentifierData = (String) options.get(EVENT_INDICATOR);
        if (eventIdentifierData == null) {
            return null;
        }

        try {
            // Expects a decimal integer string, as written by setEventIndicator.
            return new BigInteger(eventIdentifierData);
        } catch (Exception e) {
            throw new UserKeyManagementException("The user's  contains an incorrectly formatted EventIndicator option", e);
        }
    }

    /**
     * Returns whether the user's Digital Identity allows rollover
     */
    boolean isKeyRolloverAllowed() {
        // Only the presence of the key matters; its stored value is never read.
        String noKeyRolloverOpt = (String) options.get(NO_KEY_ROLLOVER);
        if (noKeyRolloverOpt == null) {
            return true;
        }

        return false;
    }

    /**
     * Returns the event time, or <code>null</code> if none is set.
     * @exception UserKeyManagementException if the data in the user's options is in
     * invalid format
     */
    Date getEventTime()
    throws UserKeyManagementException {

        String eventTimeStr = (String) options.get(EVENT_TIME);
        if (eventTimeStr == null) {
            return null;
        }

        try {
            // Stored as seconds and converted to milliseconds in long arithmetic, so "90" becomes
            // 90,000 ms.
            return new Date(Long.valueOf(eventTimeStr) * 1000);
        } catch (Exception e) {
            throw new UserKeyManagementException("The user's Digital Identity contains an incorrectly formatted EventTime option", e);
        }
    }

    /**
     * Returns the Unique Id of this user.
     */
    String getUniqueId() {
        return (String) options.get(UNIQUE_ID);
    }

    /**
     * Gets the value of an option.
     */
    public String getOption(String key) {
        return (String) options.get(key);
    }

    /**
     * Returns the Map containing the options.
     */
    Map getMap() {
        // Returns the live map, so changes made through it change these options.
        return options;
    }

    /**
     * Return whether or not the user's options contain some information about an Event.
     */
    boolean hasEventInfo() {
        // True if any one of the three event keys is present.
        return (options.containsKey(EVENT_IDENTIFIER) |
                options.containsKey(EVENT_INDICATOR) |
                options.containsKey(EVENT_TIME));
    }

    /**
     * The profile type is always reset to "PKIX_2". When the record has no event info, the
     * existing indicator and rollover entries are left as they were.
     */
    void loadFromMessage(PkixCmpTransaction record) {
        this.setProfileType("PKIX_2");
        this.setEventIdentifier(record.getEventIdentifier());

        EntrustEventInfo eventInfo = record.getEventInfo();
        if (eventInfo != null) {
            this.setEventIndicator(eventInfo.getEventIndicator());
            this.setKeyRolloverAllowed(eventInfo.getRolloverAllowed());
        }
    }

    /**
     * Updates the profile type options entry, if the given value is not <code>null</code>.
     *
     * @param suffix the profile type
     */
    void setProfileType(String suffix) {
        // A null value leaves the existing profile type in place.
        if (suffix != null) {
            options.put(PROFILE_TYPE, suffix);
        }
    }

    /**
     * Updates the options with the current time, in seconds, as the certificate
     * publication pending time.
     */
    void setCertificatePublicationPendingNow() {
        // Whole seconds in decimal. For example, 12,345,678 ms is stored as "12345", which
        // getCertificatePublicationPending parses back as an Integer.
        String certsPendingTimeStr = Integer.toString((int) (System.currentTimeMillis() / 1000));
        options.put(CERTIFICATE_PUBLICATION_PENDING, certsPendingTimeStr);
    }

    /**
     * Resets the certificate publication pending time to "0".
     */
    void resetCertificatePublicationPending() {
        options.put(CERTIFICATE_PUBLICATION_PENDING, "0");
    }

    /**
     * Sets the event identifier, stored as opaque 12-byte data.
     */
    void setEventIdentifier(EntrustEventIdentifier eventIdentifier) {

        if (eventIdentifier == null) {
            return;
        }

        // Example: a partition of 300 gives byte 4 = 0x2C and byte 5 = 0x01, with bytes 6 and 7
        // zero.
        byte[] eventIdentifierBytes = new byte[12];

        /* The values are stored in little-endian byte order */
        int event = eventIdentifier.getEventPartition().intValue();
        eventIdentifierBytes[4] = (byte) event;
        eventIdentifierBytes[5] = (byte) (event >>> 8);
        eventIdentifierBytes[6] = (byte) (event >>> 16);
        eventIdentifierBytes[7] = (byte) (event >>> 24);

        BigInteger eventPosition = eventIdentifier.getEventPosition();
        if (eventPosition != null) {
            // The flag is set only when a position exists. Otherwise byte 0 and bytes 8 to 11 stay
            // zero.
            eventIdentifierBytes[0] = (byte) 1;
            event = eventPosition.intValue();
            eventIdentifierBytes[8] = (byte) event;
            eventIdentifierBytes[9] = (byte) (event >>> 8);
            eventIdentifierBytes[10] = (byte) (event >>> 16);
            eventIdentifierBytes[11] = (byte) (event >>> 24);
        }

        // 12 bytes encode to 16 Base64 characters.
        byte[] eventIdentifierEnc = Util.Base64Encode(eventIdentifierBytes);
        String eventIdentifierData = Util.toASCIIString(eventIdentifierEnc);

        options.put(EVENT_IDENTIFIER, eventIdentifierData);
    }

    /**
     * Sets the event indicator.
     */
    void setEventIndicator(java.math.BigInteger eventIndicator) {
        if (eventIndicator != null) {
            options.put(EVENT_INDICATOR, eventIndicator.toString());
        }
    }

    /**
     * Sets whether the user's Digital Identity allows rollover of keys.
     */
    void setKeyRolloverAllowed(Boolean rolloverAllowed) {
        // Only an explicit FALSE records the option. null or TRUE removes it, which means rollover
        // is allowed.
        if (rolloverAllowed != null && rolloverAllowed.equals(Boolean.FALSE)) {
            options.put(NO_KEY_ROLLOVER, "1");
        } else {
            options.remove(NO_KEY_ROLLOVER);
        }
    }

    /**
     * Sets the event time
     */
    void setEventTime(Date eventTime) {
        if (eventTime != null) {
            // The sub-second part is dropped: 90,500 ms is stored as "90" and reads back as 90,000
            // ms.
            options.put(EVENT_TIME, Integer.toString((int) (eventTime.getTime() / 1000)));
        }
    }

    /**
     * Sets the Unique Id of the user, or removes it if <code>null</code>.
     */
    void setUniqueId(String uniqueId) {
        if (uniqueId == null) {
            options.remove(UNIQUE_ID);
        } else {
            options.put(UNIQUE_ID, uniqueId);
        }
    }

    /**
     * Assigns a value to an option, if neither key nor value is <code>null</code>.
     */
    public void setOption(String key, String value) {
        // A null key or value is ignored without error, so setOption cannot remove an entry.
        if (key != null && value != null) {
            options.put(key, value);
        }
    }

}
