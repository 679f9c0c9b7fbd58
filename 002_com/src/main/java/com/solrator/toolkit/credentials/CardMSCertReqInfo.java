package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import java.security.PublicKey;

/**
 * The request information of one certificate definition in a card management (CardMS)
 * transaction; {@link CMPForCardMS} fills in the latest certificate and management reason of the
 * stream it updates.
 */
public class CardMSCertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo
{
    public CardMSCertReqInfo(EntrustCertInfoId certDefnId)
    {
        super(certDefnId);
    }

    /** Sets the public key of the key pair the card made, to be certified. */
    @Override
    public void setPublicKey(PublicKey key)
    {
        super.setPublicKey(key);
    }

    /** Sets the card's proof of possession of that key: its signature of {@link CMPForCardMS#generatePOPOSigningKeyInput}. */
    @Override
    public void setPOPOSigningKey(POPOSigningKey popoSigningKey)
    {
        super.setPOPOSigningKey(popoSigningKey);
    }
}
