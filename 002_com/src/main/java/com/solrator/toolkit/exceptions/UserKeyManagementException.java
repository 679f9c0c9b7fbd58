package com.solrator.toolkit.exceptions;

/**
 * Key management (key update, recovery) for the user failed or is not possible.
 */
public class UserKeyManagementException extends UserException {

    public UserKeyManagementException(String message) {
        super(message);
    }

    public UserKeyManagementException(String message, Throwable inner) {
        super(message, inner);
    }
}
