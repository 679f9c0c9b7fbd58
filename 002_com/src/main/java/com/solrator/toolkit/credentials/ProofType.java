package com.solrator.toolkit.credentials;

/**
 * Why a PKIX-CMP signature is made or checked; it names the purpose in traces and errors.
 */
final class ProofType {
    static final ProofType MESSAGE_PROTECTION = new ProofType("message protection");
    static final ProofType PROOF_OF_POSSESSION = new ProofType("proof of possession");
    static final ProofType PROOF_OF_RA = new ProofType("proof of RA");

    private final String purpose;

    private ProofType(String purpose) {
        this.purpose = purpose;
    }

    public String toString() {
        return purpose;
    }
}
