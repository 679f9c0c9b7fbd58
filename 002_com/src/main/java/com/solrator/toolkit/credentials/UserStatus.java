package com.solrator.toolkit.credentials;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status codes (such as "PASSWORD_EXPIRED" or "USER_CERTIFICATE_UPDATE_OCCURRED") recorded
 * while a user's digital identity was read and managed, each with its message.
 */
public final class UserStatus {
    private final Map statuses = new LinkedHashMap();

    public UserStatus() {
    }

    /** Sets the status, replacing the message of one already present. */
    public synchronized void setStatus(String status, String message) {
        if (status == null) throw new IllegalArgumentException("'status' cannot be null");
        statuses.put(status, message);
    }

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

    public synchronized void clearStatus(String status) {
        statuses.remove(status);
    }

    public synchronized boolean isStatusPresent(String status) {
        return statuses.containsKey(status);
    }

    /** The number of statuses present: 0 when the login recorded nothing. */
    public synchronized int getLoginStatus() {
        return statuses.size();
    }
}
