package com.solrator.toolkit.credentials;

import java.util.Comparator;

/**
 * This comparator is based on sorting on the notBefore dates of two generic credential records.
 * 
 */
class NotBeforeComparator implements Comparator {

    public int compare(Object left, Object right) {
        CredentialRecord leftRecord = (CredentialRecord) left;
        CredentialRecord rightRecord = (CredentialRecord) right;

        // Ascending by notBefore, so sorting puts the oldest certificate first. Both records need
        // a certificate.
        return leftRecord.getCertificate().getNotBefore().compareTo(rightRecord.getCertificate().getNotBefore());
    }
}
