package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.CodingException;

/**
 * The state of a user at the CA, as the event information reports it.
 *
 * <pre>
 * EntrustState ::= ENUMERATED { added (0), activated (1), keyrecover (2), disabled (3),
 *                               exporthold (4), exported (5), importkr (6) }
 * </pre>
 */
public final class EntrustState {

    public static final EntrustState added = new EntrustState(0, "added");
    public static final EntrustState activated = new EntrustState(1, "activated");
    public static final EntrustState keyrecover = new EntrustState(2, "key recovery");
    public static final EntrustState disabled = new EntrustState(3, "disabled");
    public static final EntrustState exporthold = new EntrustState(4, "export hold");
    public static final EntrustState exported = new EntrustState(5, "exported");
    public static final EntrustState importkr = new EntrustState(6, "import key recovery");

    private static final EntrustState[] STATES = {added, activated, keyrecover, disabled, exporthold, exported, importkr};

    private final int value;
    private final String name;

    private EntrustState(int value, String name) {
        this.value = value;
        this.name = name;
    }

    static EntrustState valueOf(int value) throws CodingException {
        if (value < 0 || value >= STATES.length) {
            throw new CodingException("Unknown user state " + value);
        }
        return STATES[value];
    }

    public int intValue() {
        return value;
    }

    /** The name of the state, for messages. */
    public String toMessageString() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
