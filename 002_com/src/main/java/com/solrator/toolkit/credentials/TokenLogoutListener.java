/*
 * Closes the PKCS#11 sessions left by a token reader when the user logs out: it logs out of the
 * token unless told to keep the session open, then closes the main session and the temporary
 * sessions. A failure in one step is ignored so the later steps still run.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

class TokenLogoutListener implements LogoutListener {

  private PKCS11LibraryConnection connection;
  private long sessionHandle;
  private long tempSessionHandle;
  private boolean keepSessionOpen;

  TokenLogoutListener(PKCS11LibraryConnection connection, long tempSessionHandle, long sessionHandle, boolean keepSessionOpen) {
    this.connection = connection;
    this.tempSessionHandle = tempSessionHandle;
    this.sessionHandle = sessionHandle;
    this.keepSessionOpen = keepSessionOpen;
  }

  public void logout() {
    JNIPKCS11 jniPkcs11 = null;
    try {
      jniPkcs11 = connection.getJNIPKCS11();
    } catch (Exception e) {
      // Without a library handle nothing can be closed, so logout ends quietly.
      return;
    }
    try {
      // With keepSessionOpen set, the token login is kept, but the session handles are still
      // closed below.
      if (!keepSessionOpen) {
        TokenObjectStore.logout(jniPkcs11, sessionHandle, tempSessionHandle);
      }
    } catch (UserFatalException e) {
    }
    try {
      jniPkcs11.closeSession(sessionHandle);
    } catch (UserFatalException e) {
    }
    try {
      jniPkcs11.closeTemporarySessions(tempSessionHandle);
    } catch (UserFatalException e) {
    }
  }
}
