package com.solrator.toolkit.x509.policies;

import iaik.asn1.structures.Name;

/**
 * A directory search base named in the main policy certificate, with its display name.
 */
public class SearchBase {

    private final Name name;

    private final String friendlyName;

    public SearchBase(Name name, String friendlyName) {
        this.name = name;
        this.friendlyName = friendlyName;
    }

    public Name getName() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
