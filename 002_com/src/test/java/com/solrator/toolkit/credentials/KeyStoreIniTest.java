/*
 * Builds a protected INI file by hand that names a PKCS#12 file on disk, and checks that a key
 * store loaded from that INI gives back the identity's signing certificate. The test writes the
 * PKCS#12 bytes to a temporary file and sets up the INI's password-based protection. It then puts
 * each entry while appending its value to the MAC input, stores the resulting MAC under Integrity,
 * and writes the whole INI to memory for KeyStore.load.
 */
package com.solrator.toolkit.credentials;

import static com.solrator.toolkit.credentials.TestIdentity.PASSWORD;
import static org.junit.Assert.assertArrayEquals;

import com.solrator.toolkit.security.provider.Initializer;

import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key store loaded from a keystore INI file, whose MAC covers the credential store it names. */
public class KeyStoreIniTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void iniOverAPkcs12FileLoadsWithTheFilesPathUnderItsMac() throws Exception {
        TestIdentity carol = new TestIdentity("CN=Carol,O=Test");
        File p12 = tmp.newFile("carol.p12");
        Files.write(p12.toPath(), carol.pkcs12);
        // Provider setup comes before the INI is configured and before the key store type is
        // looked up, since both name algorithms or types as strings.
        Initializer.getInstance().setProviders();
        ProtectedIniFile ini = new ProtectedIniFile();
        ini.configureAlgorithm("pbeWithSHA1AndCAST5-CBC", 128, 2);
        // The salt given here as hex is the same string recorded under SaltValue below, so the
        // loader can derive the same key from the password.
        ini.initializeFromPassword(PASSWORD.getBytes("US-ASCII"), "00112233");
        String token = ini.computePasswordToken();
        // In the order the MAC takes them: the password token, then the store's type and path.
        String[][] entries = { { "Password Token", "Magic Number", "1789" }, { "Password Token", "Version", "6.0" },
            { "Password Token", "SaltValue", "00112233" }, { "Password Token", "Token", token },
            { "Password Token", "Protection", "128" }, { "Password Token", "MAC Algorithm", "pbeWithSHA1AndCAST5-CBC" },
            { "Password Token", "HashCount", "2" }, { "Credential Store", "CRType", "PKCS12" },
            { "Credential Store", "CRPath", p12.getPath() } };
        // The MAC input is only the entry values joined with nothing between them, in table order;
        // section and key names are left out. For example, the first three values make
        // "17896.000112233".
        String macData = "";
        for (String[] entry : entries) {
            ini.putString(entry[0], entry[1], entry[2]);
            macData += entry[2];
        }
        // The MAC bytes become a string with an empty separator and go under Integrity, which is
        // itself outside the MAC input.
        ini.putString("Integrity", "MAC", Util.toString(ini.computeMac(macData), ""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ini.writeStream(out);

        KeyStore ks = KeyStore.getInstance("Entrust", "Entrust");
        // Loading with the same password as the INI was protected with lets the store check the
        // MAC and follow CRPath to the PKCS#12 file.
        ks.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD.toCharArray());
        assertArrayEquals(carol.signCert.getEncoded(), ks.getCertificate("verificationCertificate").getEncoded());
    }
}
