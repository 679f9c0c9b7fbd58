// Stand-in for the outside iaik library's iaik.pkcs.pkcs12.KeyBag (plain or shrouded PKCS#12 key bag).
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

import java.security.PrivateKey;

/** A private key in a PKCS#12 file; written shrouded (encrypted). */
public class KeyBag extends SafeBag {

    private final PrivateKey privateKey;

    public KeyBag(PrivateKey privateKey, String friendlyName, byte[] localKeyId) {
        this(ObjectID.pkcs12_pkcs8ShroudedKeyBag, privateKey, friendlyName, localKeyId);
    }

    KeyBag(ObjectID type, PrivateKey privateKey, String friendlyName, byte[] localKeyId) {
        super(type, friendlyName, localKeyId);
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
