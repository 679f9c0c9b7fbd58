// Stand-in for the outside iaik library's iaik.utils.Base64Exception.
package iaik.utils;

import java.io.IOException;

/** Base64 data cannot be decoded. */
public class Base64Exception extends IOException {

    public Base64Exception(String message) {
        super(message);
    }
}
