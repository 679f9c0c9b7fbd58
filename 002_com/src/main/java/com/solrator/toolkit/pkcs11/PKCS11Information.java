package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * What a PKCS#11 library reports about its slots.
 */
public class PKCS11Information {

    private final PKCS11LibraryConnection connection;

    public PKCS11Information(PKCS11LibraryConnection connection) {
        this.connection = connection;
    }

    /** The library's slots, only those holding a token when tokenPresent is set. */
    public SlotList getSlotList(boolean tokenPresent) throws UserFatalException {
        return new SlotList(connection.getJNIPKCS11().getSlotIDs(tokenPresent));
    }

    /** The slot identifiers a library reports. */
    public static class SlotList {

        private final long[] slotIDs;

        SlotList(long[] slotIDs) {
            this.slotIDs = slotIDs;
        }

        public long[] getSlotIDs() {
            return slotIDs;
        }
    }
}
