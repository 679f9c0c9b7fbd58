package com.solrator.toolkit.roaming;

import iaik.asn1.ObjectID;

/**
 * The kinds of file the roaming server keeps for a user, each named by an object identifier.
 */
public final class EntrustFileContentType {

    /** The user's roaming profile (a profile file). */
    public static final EntrustFileContentType entrustRoamingProfile =
        new EntrustFileContentType(new ObjectID("2.16.840.1.114027.33.1", "entrustRoamingProfile"));

    private final ObjectID oid;

    private EntrustFileContentType(ObjectID oid) {
        this.oid = oid;
    }

    ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        return oid.getName();
    }
}
