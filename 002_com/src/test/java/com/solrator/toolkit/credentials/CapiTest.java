package com.solrator.toolkit.credentials;

import static com.solrator.toolkit.credentials.TestIdentity.pw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.x509.certstore.CapiCS;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import java.security.KeyPair;

import org.junit.Test;

/** CAPI jobs: write an identity into the CAPI stores, find it, log in from it, the CAPI certificate store, key generation. */
public class CapiTest {

    @Test
    public void identityWrittenToCapiIsFoundAndLogsIn() throws Exception {
        TestIdentity carol = new TestIdentity("CN=Carol,O=Test");
        JniInitializer.initializeCapi();
        User user = carol.login();
        user.setCredentialWriter(new CapiCredentialWriter());
        user.write();
        user.logout();

        CapiIdentities found = CapiIdentities.findIdentities();
        assertEquals(1, found.size());
        CapiIdentity identity = (CapiIdentity) found.iterator().next();
        assertEquals(2, identity.getCertificateAndKeyInfo().size());

        User fromCapi = new User();
        fromCapi.login(new CapiCredentialReader(identity), pw(TestIdentity.PASSWORD));
        assertArrayEquals(carol.signCert.getEncoded(), fromCapi.getVerificationCertificate().getEncoded());
        assertTrue(fromCapi.getSigningKey() instanceof CapiPrivateKey);
        fromCapi.logout();
        // the CA certificates went to the CAPI stores that DigitalIdentity's CapiCS searches
        iaik.x509.X509Certificate rootCert = new iaik.x509.X509Certificate(carol.root.getEncoded());
        assertArrayEquals(carol.root.getEncoded(), new CapiCS().findCerts(rootCert.getSubjectDN()).getCertificates()[0].getEncoded());

        KeyPair generated = new CapiKeyGenerator("carol", null, null, null, null).generateKeyPair(
                new KeyGenerationParams(EntrustAsymKeyType.getInstance("RSA-2048"), "verification", null, null, null, 0, false));
        CryptProvider container = ((CapiPrivateKey) generated.getPrivate()).getCryptProvider();
        CryptProvider reopened = CryptProvider.getInstance(container.getContainerName(),
                container.getProviderInfo().getProviderName(), container.getProviderInfo().getProviderType(), 0);
        assertEquals(generated.getPublic(), CryptKey.getInstance(reopened, KeySpec.AT_SIGNATURE).getPublicKey());
    }
}
