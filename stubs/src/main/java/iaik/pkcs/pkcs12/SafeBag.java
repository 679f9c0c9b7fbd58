// Stand-in for the outside iaik library's iaik.pkcs.pkcs12.SafeBag (PKCS#12 safe bag).
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

/** A PKCS#12 bag: its type, friendly name and local key id. */
public abstract class SafeBag {

    private final ObjectID bagType;
    private final String friendlyName;
    private final byte[] localKeyId;

    SafeBag(ObjectID bagType, String friendlyName, byte[] localKeyId) {
        this.bagType = bagType;
        this.friendlyName = friendlyName;
        this.localKeyId = localKeyId;
    }

    public ObjectID getBagType() {
        return bagType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public byte[] getLocalKeyID() {
        return localKeyId;
    }
}
