/*
 * Exercises the toolkit's CAPI side with two test identities: each is logged in, written to CAPI
 * and logged out, then found again through CapiIdentities and logged in from there. Every identity
 * found must keep its own keys, which is shown by signing with a CAPI key and checking the
 * signature against the original certificate, and the CA certificate must be findable through
 * CapiCS. A key pair from CapiKeyGenerator is checked by reopening its container by name, and a
 * provider opened without a name must report a name that opens it again.
 */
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
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.x509.certstore.CapiCS;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import java.security.KeyPair;
import java.security.Signature;

import org.junit.Test;

/** CAPI jobs: write an identity into the CAPI stores, find it, log in from it, the CAPI certificate store, key generation. */
public class CapiTest {

    @Test
    public void identityWrittenToCapiIsFoundAndLogsIn() throws Exception {
        TestIdentity carol = new TestIdentity("CN=Carol,O=Test"), dave = new TestIdentity("CN=Dave,O=Test");
        // Set up before the first CAPI write.
        JniInitializer.initializeCapi();
        for (TestIdentity written : new TestIdentity[] {carol, dave}) {
            User user = written.login();
            // The writer is set after login, so write() stores the identity that is already logged
            // in into CAPI.
            user.setCredentialWriter(new CapiCredentialWriter());
            user.write();
            user.logout();
        }

        // each identity keeps its own key containers and logs in with its own keys
        CapiIdentities found = CapiIdentities.findIdentities();
        // Exactly the two written identities must be found, each with two certificate and key
        // entries.
        assertEquals(2, found.size());
        for (Object each : found) {
            CapiIdentity identity = (CapiIdentity) each;
            assertEquals(2, identity.getCertificateAndKeyInfo().size());
            // The DN tells which written identity this is, so the comparison uses the right
            // certificate.
            TestIdentity written = identity.getDistinguishedName().toString().contains("Carol") ? carol : dave;
            User fromCapi = new User();
            fromCapi.login(new CapiCredentialReader(identity), pw(TestIdentity.PASSWORD));
            assertArrayEquals(written.signCert.getEncoded(), fromCapi.getVerificationCertificate().getEncoded());
            assertTrue(fromCapi.getSigningKey() instanceof CapiPrivateKey);
            // A signature made by the CAPI key over arbitrary bytes, checked against the written
            // certificate, proves the key belongs to it.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(fromCapi.getSigningKey());
            signature.update(written.signCert.getEncoded());
            byte[] signed = signature.sign();
            signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(written.signCert);
            signature.update(written.signCert.getEncoded());
            assertTrue(signature.verify(signed));
            fromCapi.logout();
        }
        // the CA certificates went to the CAPI stores that DigitalIdentity's CapiCS searches
        iaik.x509.X509Certificate rootCert = new iaik.x509.X509Certificate(carol.root.getEncoded());
        assertArrayEquals(carol.root.getEncoded(), new CapiCS().findCerts(rootCert.getSubjectDN()).getCertificates()[0].getEncoded());

        // The container made for the generated key is reopened by its container name and provider,
        // and its signature key must carry the same public key.
        KeyPair generated = new CapiKeyGenerator("carol", null, null, null, null).generateKeyPair(
                new KeyGenerationParams(EntrustAsymKeyType.getInstance("RSA-2048"), "verification", null, null, null, 0, false));
        CryptProvider container = ((CapiPrivateKey) generated.getPrivate()).getCryptProvider();
        CryptProvider reopened = CryptProvider.getInstance(container.getContainerName(),
                container.getProviderInfo().getProviderName(), container.getProviderInfo().getProviderType(), 0);
        assertEquals(generated.getPublic(), CryptKey.getInstance(reopened, KeySpec.AT_SIGNATURE).getPublicKey());
    }

    @Test
    public void providerNameReadBackOpensTheProviderAgain() throws Exception {
        JniInitializer.initializeCapi();
        // no provider name given: the name is read back from the provider
        String name = CryptProvider.getInstance(null, null, ProviderType.PROV_RSA_FULL, 0xF0000000).getProviderInfo().getProviderName();
        assertEquals(name, CryptProvider.getInstance(null, name, ProviderType.PROV_RSA_FULL, 0xF0000000).getProviderInfo().getProviderName());
    }
}
