// Stand-in for the outside iaik library's iaik.utils.InternalErrorException.
package iaik.utils;

/** An unexpected internal failure, carried unchecked. */
public class InternalErrorException extends RuntimeException {

    public InternalErrorException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public InternalErrorException(String message) {
        super(message);
    }
}
