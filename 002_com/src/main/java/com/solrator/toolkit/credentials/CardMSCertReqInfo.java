package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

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
}
