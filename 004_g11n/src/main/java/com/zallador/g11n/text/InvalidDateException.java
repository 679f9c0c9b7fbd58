package com.zallador.g11n.text;

/**
 * Unchecked, so throwing methods need no throws clause and callers need not catch it.
 */
public class InvalidDateException extends RuntimeException {
    private static final long serialVersionUID = 7212896315091963093L;

    /**
     * Constructs an {@code InvalidDateException} from a {@code String} object describing the exception.
     *
     * @param description the description of the exception.
     */
    public InvalidDateException(String description) {
        super(description);
    }

}
