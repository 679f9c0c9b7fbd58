// Stand-in for the outside iaik library's iaik.x509.attr.Holder (RFC 5755 attribute certificate holder).
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/** The holder of an attribute certificate (only its entity name is kept). */
public class Holder {

    private final GeneralNames entityName;

    Holder(GeneralNames entityName) {
        this.entityName = entityName;
    }

    /** The entity name, or null if the holder is given otherwise. */
    public GeneralNames getEntityName() {
        return entityName;
    }
}
