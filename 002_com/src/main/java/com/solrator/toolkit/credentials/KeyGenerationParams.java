package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.spec.AlgorithmParameterSpec;

/**
 * What a {@link KeyGenerationUtil} is asked to generate: the key type, its usage ("verification",
 * "encryption", ...) and the policies it is generated under. A key pair for the protocol alone
 * (no policies) may be taken from pregenerated ones and is made in software; a user key is made
 * in software when it is backed up at the CA.
 */
final class KeyGenerationParams {
    private final EntrustAsymKeyType keyType;
    private final String keyUsage;
    private final EntrustCertTypeSettings certTypeSettings;
    private final EntrustCertDefnSettings certDefnSettings;
    private final ClientSettings clientSettings;
    private final int keyIndex;
    private final boolean generateInSoftware;
    private final boolean pregenerated;

    KeyGenerationParams(EntrustAsymKeyType keyType, String keyUsage) {
        this(keyType, keyUsage, null, null, null, 0, true, true);
    }

    KeyGenerationParams(EntrustAsymKeyType keyType, String keyUsage, EntrustCertTypeSettings certTypeSettings,
                        EntrustCertDefnSettings certDefnSettings, ClientSettings clientSettings, int keyIndex,
                        boolean keyBackupAllowed) {
        this(keyType, keyUsage, certTypeSettings, certDefnSettings, clientSettings, keyIndex, keyBackupAllowed, false);
    }

    private KeyGenerationParams(EntrustAsymKeyType keyType, String keyUsage, EntrustCertTypeSettings certTypeSettings,
                                EntrustCertDefnSettings certDefnSettings, ClientSettings clientSettings, int keyIndex,
                                boolean generateInSoftware, boolean pregenerated) {
        if (keyType == null) throw new IllegalArgumentException("'keyType' cannot be null");
        if (keyUsage == null) throw new IllegalArgumentException("'keyUsage' cannot be null");
        this.keyType = keyType;
        this.keyUsage = keyUsage;
        this.certTypeSettings = certTypeSettings;
        this.certDefnSettings = certDefnSettings;
        this.clientSettings = clientSettings;
        this.keyIndex = keyIndex;
        this.generateInSoftware = generateInSoftware;
        this.pregenerated = pregenerated;
    }

    EntrustAsymKeyType getKeyType() { return keyType; }

    String getKeyUsage() { return keyUsage; }

    String getKeyAlgorithm() { return keyType.getKeyAlgorithm(); }

    int getKeySizeBits() { return keyType.getKeySizeBits(); }

    AlgorithmParameterSpec getKeyParams() { return keyType.getKeyParams(); }

    EntrustCertTypeSettings getCertTypeSettings() { return certTypeSettings; }

    EntrustCertDefnSettings getCertDefnSettings() { return certDefnSettings; }

    ClientSettings getClientSettings() { return clientSettings; }

    /** The key's update count: 0 for a first key. */
    int getKeyIndex() { return keyIndex; }

    boolean isGenerateInSoftware() { return generateInSoftware; }

    boolean isPregenerated() { return pregenerated; }
}
