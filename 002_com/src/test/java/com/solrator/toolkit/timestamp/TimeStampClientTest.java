/*
 * Runs an RFC 3161 time-stamp authority, built from Bouncy Castle's generators, inside the JDK's
 * HTTP server on a free loopback port, and tests TimeStampClient against it. The handler reads
 * each request body and answers with a generated response, or with three meaningless bytes once
 * the shared garbage flag is set. The first request must return a token whose message imprint is
 * the SHA-256 digest of the signature bytes. After the flag flips, the client must throw
 * TimeStampException.
 */
package com.solrator.toolkit.timestamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.exceptions.TimeStampException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.Test;

/** Signature time stamps from an RFC 3161 authority on this machine. */
public class TimeStampClientTest {

    @Test
    public void stampsTheSignatureValueAndRefusesABadAnswer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair keys = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=TSA");
        // A self-signed TSA certificate whose only extended key usage is time stamping, marked
        // critical; its validity starts at the epoch.
        X509CertificateHolder tsaCert = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(0), new Date(4102444800000L), dn,
            keys.getPublic()).addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        final TimeStampResponseGenerator tsa = new TimeStampResponseGenerator(new TimeStampTokenGenerator(
            new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), tsaCert),
            new JcaDigestCalculatorProviderBuilder().build().get(
                new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
            new ASN1ObjectIdentifier("1.2.3.4")), TSPAlgorithms.ALLOWED);
        // A one-element array is used so the handler lambda can read a flag that the test changes
        // later; a plain local would have to be effectively final.
        final boolean[] garbage = {false};
        // Port 0 lets the system pick a free port, and backlog 0 leaves the default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tsa", exchange -> {
            byte[] answer;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Each real response uses serial number 10 and the current time; with the flag
                // set, the reply is the three bytes 1, 2, 3, which no parser reads as a response.
                answer = garbage[0] ? new byte[] {1, 2, 3}
                    : tsa.generate(new TimeStampRequest(body.toByteArray()), BigInteger.TEN, new Date()).getEncoded();
            } catch (Exception e) {
                // Any failure while parsing or generating yields an empty body, still with status
                // 200, rather than an HTTP error.
                answer = new byte[0];
            }
            // The JDK server treats a length of 0 as chunked encoding of any size, so the empty
            // answer above is sent chunked with no data.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // The URL uses the port the server actually bound to.
            TimeStampClient client = new TimeStampClient("http://127.0.0.1:" + server.getAddress().getPort() + "/tsa");
            byte[] signature = {4, 5, 6};
            // The client returns the token as CMS SignedData bytes, which are parsed here to reach
            // the token info.
            TimeStampToken token = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(client.getTimeStampToken(signature)));
            // The imprint must be the SHA-256 of the bytes {4, 5, 6}, so the client hashes what it
            // is given with SHA-256 before asking.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signature), token.getTimeStampInfo().getMessageImprintDigest());
            // Every later request now gets the garbage answer.
            garbage[0] = true;
            try {
                client.getTimeStampToken(signature);
                fail("accepted an answer that is no time stamp response");
            } catch (TimeStampException expected) {
                // refused
            }
        } finally {
            // A delay of 0 stops the server at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
