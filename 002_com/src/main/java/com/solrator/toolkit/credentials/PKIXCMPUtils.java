package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * This class allows you to send and receive PKIX-CMP messages
 * over a {@link ManagerTransport}.
 */
public class PKIXCMPUtils {

    /**
     * A single transaction serves every call. send and receive are synchronized on this object.
     */
    private PkixCmpTransaction transport;

    /**
     * Creates an object that allows messages to be sent and
     * received over the given transport.
     * @param transport the {@link ManagerTransport} object
     */
    public PKIXCMPUtils(ManagerTransport transport) {
        this.transport = new EventServerTransaction(transport);
    }

    /**
     * Sends a PKIMessage over the transport.
     */
    public synchronized void send(PKIMessage protMessage)
    throws EntrustPKIXCMPException {
        this.transport.sendMessage(protMessage);
    }

    /**
     * Receives a PKIMessage from the transport.
     */
    public synchronized PKIMessage receive()
    throws EntrustPKIXCMPException {
        return this.transport.receiveMessage();
    }

    /**
     * With mode2Only, only mode 7 is tried. Otherwise mode 6 is tried first, with mode 7 as a
     * fallback.
     */
    synchronized GeneralMessageInfo createMessageInfo(SecureStringBuffer userDn, AuthorizationCode ac, boolean mode2Only)
    throws EntrustPKIXCMPException {

        if (mode2Only) {
            this.transport.transactionMode = PkixCmpTransaction.MODE_COMPLETE;
            this.transport.startUninitializedSession(userDn, ac.getValidatedAuthorizationCode());
        } else { // First try mode 6, and then mode 7 with copies of the inputs if that fails
            // Copies are taken before the first attempt, so the mode 7 retry gets its own buffers
            // rather than the ones already passed to mode 6.
            SecureStringBuffer copyDn = new SecureStringBuffer(userDn);
            SecureStringBuffer copyAc = new SecureStringBuffer(ac.getValidatedAuthorizationCode());

            this.transport.transactionMode = PkixCmpTransaction.MODE_LIMITED;

            try {
                this.transport.startUninitializedSession(userDn, ac.getValidatedAuthorizationCode());
            } catch (EntrustPKIXCMPException e) {
                // The fallback runs only for an EntrustPKIXCMPException. A failure in mode 7
                // propagates to the caller.
                this.transport.transactionMode = PkixCmpTransaction.MODE_COMPLETE;
                this.transport.startUninitializedSession(copyDn, copyAc);
            }

            // Reached after either attempt succeeds; wipes the copies.
            copyDn.wipe();
            copyAc.wipe();
        }

        return new GeneralMessageInfo(this.transport);
    }

    /**
     * Obtains general message information for the given user.
     * @param userDn the DN of the user
     * @param ac the authorization code of this user.
     */
    public GeneralMessageInfo getGeneralMessageInfo(SecureStringBuffer userDn, AuthorizationCode ac)
    throws EntrustPKIXCMPException {

        // Always uses the mode 6 first, mode 7 fallback path.
        return this.createMessageInfo(userDn, ac, false);
    }

}
