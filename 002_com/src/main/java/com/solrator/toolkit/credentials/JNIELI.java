package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * The toolkit's binding to the single-login service (ELI, the Entrust Login Interface) of the
 * desktop, in the native library "jnieli": an application asks it for the identity of the user
 * logged in to the desktop instead of asking the user for a password.
 */
final class JNIELI
{
    static {
        System.loadLibrary("jnieli");
    }

    /** The native session of this application with ELI, 0 when not logged in. */
    private long session;

    /**
     * Logs the application in to ELI.
     *
     * @param applicationPath the application asking
     * @param iniFilePath the toolkit's ini file
     * @param user the user being logged in
     * @throws UserCancelledException when the user cancels ELI's login
     */
    ELIInformation login(String applicationPath, String iniFilePath, User user)
        throws UserCancelledException, UserFatalException
    {
        long[] handle = new long[1];
        ELIInformation info = nativeLogin(applicationPath, iniFilePath, handle);
        session = handle[0];
        return info;
    }

    /** Ends this application's ELI session; the desktop stays logged in. */
    void logout()
    {
        if (session != 0) {
            nativeLogout(session);
            session = 0;
        }
    }

    /** Lets the user change the password through ELI. */
    void changePassword() throws UserCancelledException, UserFatalException
    {
        if (session == 0) {
            throw new UserFatalException("Not logged in through the Entrust Login Interface");
        }
        nativeChangePassword(session);
    }

    private static native ELIInformation nativeLogin(String applicationPath, String iniFilePath, long[] session)
        throws UserCancelledException, UserFatalException;

    private static native void nativeLogout(long session);

    private static native void nativeChangePassword(long session) throws UserCancelledException, UserFatalException;
}
