/*
 * Keeps the status codes recorded while a user's identity is read and managed, each with an
 * optional message, and turns the codes listed in WARNINGS into a bitmask of User warning flags.
 * Every method that adds a status goes through setStatus. Each read or write of the map is
 * synchronized on this object, so one UserStatus can be shared between threads.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status codes (such as "PASSWORD_EXPIRED" or "USER_CERTIFICATE_UPDATE_OCCURRED") recorded
 * while a user's digital identity was read and managed, each with its message.
 */
public final class UserStatus {
    /**
     * Keyed by status code. The LinkedHashMap keeps codes in the order they were first added, and
     * putting a code again replaces only its message without moving it.
     */
    private final Map statuses = new LinkedHashMap();

    public UserStatus() {
    }

    /** Sets the status, replacing the message of one already present. */
    public synchronized void setStatus(String status, String message) {
        // A null code is refused, so every key is a real code. A null message is accepted, which
        // add(String) relies on.
        if (status == null) throw new IllegalArgumentException("'status' cannot be null");
        statuses.put(status, message);
    }

    /**
     * addStatus, addMessage, record and both add overloads all reduce to setStatus, so they share
     * its null check and its replace-on-duplicate behaviour.
     */
    public void addStatus(String status, String message) {
        setStatus(status, message);
    }

    public void addMessage(String status, String message) {
        setStatus(status, message);
    }

    public void record(String status, String message) {
        setStatus(status, message);
    }

    public void add(String status, String message) {
        setStatus(status, message);
    }

    public void add(String status) {
        setStatus(status, null);
    }

    /**
     * Removing a code that is not present leaves the map unchanged.
     */
    public synchronized void clearStatus(String status) {
        statuses.remove(status);
    }

    public synchronized boolean isStatusPresent(String status) {
        return statuses.containsKey(status);
    }

    /**
     * Pairs each status code with its User warning flag. Codes not listed here never appear in
     * getLoginStatus's result.
     */
    private static final Object[][] WARNINGS = {
        { "OPTIONS_CHANGED", Integer.valueOf(User.WARNING_OPTIONS_CHANGED) },
        { "OPTIONS_NOT_AVAILABLE", Integer.valueOf(User.WARNING_OPTIONS_NOT_AVAILABLE) },
        { "X500NAME_CHANGED", Integer.valueOf(User.WARNING_X500NAME_CHANGED) },
        { "ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED", Integer.valueOf(User.WARNING_ENC_KEY_UPDATED) },
        { "VERIFICATION_CERTIFICATE_UPDATE_OCCURRED", Integer.valueOf(User.WARNING_SIGN_KEY_UPDATED) },
        { "PASSWORD_EXPIRED", Integer.valueOf(User.WARNING_PW_EXPIRED) },
        { "VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", Integer.valueOf(User.WARNING_SIGNING_KEY_NEEDS_UPDATE) },
        { "ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", Integer.valueOf(User.WARNING_ENCRYPTION_KEY_NEEDS_UPDATE) },
        { "PASSWORD_NOT_VALID", Integer.valueOf(User.WARNING_PW_NOT_VALID) },
        { "DN_CHANGE_OCCURRED", Integer.valueOf(User.WARNING_DN_CHANGED) },
        { "DN_CHANGE_REQUIRED", Integer.valueOf(User.WARNING_DN_CHANGE_REQUIRED) },
        { "DIRECTORY_IS_OLD", Integer.valueOf(User.WARNING_DIRECTORY_IS_OLD) },
    };

    /** The User.WARNING_* flags of the statuses present: 0 when the login gave no warning. */
    public synchronized int getLoginStatus() {
        int flags = 0;
        for (int i = 0; i < WARNINGS.length; i++) {
            // Example: with PASSWORD_EXPIRED and DN_CHANGE_OCCURRED present, flags ends as
            // WARNING_PW_EXPIRED | WARNING_DN_CHANGED. Table order does not matter because OR is
            // order-free.
            if (statuses.containsKey(WARNINGS[i][0])) flags |= ((Integer) WARNINGS[i][1]).intValue();
        }
        return flags;
    }
}
