// Part of the stand-in for the outside iaik library's SSL layer: the MAC secret and bulk key of one direction.
package iaik.security.ssl;

/** The keys the key block gives one direction of a connection. */
class KeyMaterial {

    final String macName;
    final byte[] macKey;
    final byte[] key;

    KeyMaterial(String macName, byte[] macKey, byte[] key) {
        this.macName = macName;
        this.macKey = macKey;
        this.key = key;
    }
}
