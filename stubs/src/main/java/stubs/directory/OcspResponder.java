package stubs.directory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in for a CA's OCSP responder (RFC 6960 over HTTP, a POST of application/ocsp-request), on
 * 127.0.0.1, over BouncyCastle's OCSP builders. It answers each certificate asked about from the
 * revocation list of its issuing CA: good, revoked (time and reason) or, for a CA it does not
 * serve, unknown. As a CA's delegated responder it signs with a key
 * of its own, certified by that CA for OCSP signing (with id-pkix-ocsp-nocheck), and sends that
 * certificate along; the response echoes the request's nonce. A request that does not decode is
 * answered malformedRequest.
 */
public class OcspResponder {

    private final HttpServer server;

    private final List lists = new CopyOnWriteArrayList();

    /** The responder's key and certificate for each CA: { KeyPair, X509CertificateHolder }. */
    private final Map responders = new ConcurrentHashMap();

    /** Starts listening on 127.0.0.1 at the port (0 for any free one), answering for the lists given. */
    public OcspResponder(int port, RevocationList... lists) throws IOException {
        for (RevocationList l : lists) {
            this.lists.add(l);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The responder's URL, e.g. for an authority information access extension. */
    public String getURL() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = respond(new OCSPReq(readAll(exchange.getRequestBody())));
        } catch (Exception e) {
            try {
                answer = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
            } catch (Exception e2) {
                throw new IOException(e2);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private byte[] respond(OCSPReq request) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        Req[] reqs = request.getRequestList();
        RevocationList signer = null;
        for (int i = 0; signer == null && i < reqs.length; i++) {
            signer = listOf(reqs[i].getCertID(), digests);
        }
        if (signer == null) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null).getEncoded();
        }
        Object[] responder = responderOf(signer);
        KeyPair keys = (KeyPair) responder[0];
        BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(keys.getPublic(), digests.get(CertificateID.HASH_SHA1));
        Date now = new Date();
        Date next = new Date(now.getTime() + RevocationList.VALIDITY_MILLIS);
        for (Req r : reqs) {
            CertificateID id = r.getCertID();
            CertificateStatus status;
            if (listOf(id, digests) != signer) {
                status = new UnknownStatus();
            } else {
                RevocationList.Revocation rev = signer.getRevocation(id.getSerialNumber());
                status = rev == null ? CertificateStatus.GOOD : new RevokedStatus(rev.date, rev.reason);
            }
            b.addResponse(id, status, now, next);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(keys.getPrivate()), new X509CertificateHolder[] {(X509CertificateHolder) responder[1]}, now)).getEncoded();
    }

    // The delegated responder of a CA, made on first use: an RSA key and a certificate of the CA for it.
    private synchronized Object[] responderOf(RevocationList list) throws Exception {
        Object[] responder = (Object[]) responders.get(list);
        if (responder == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair keys = g.generateKeyPair();
            X509Certificate ca = list.getIssuer();
            X500NameBuilder name = new X500NameBuilder();
            for (RDN rdn : X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()).getRDNs()) {
                name.addMultiValuedRDN(rdn.getTypesAndValues());
            }
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(now), new Date(now - 60000),
                    ca.getNotAfter(), name.addRDN(BCStyle.CN, "OCSP Responder").build(), keys.getPublic());
            cb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            cb.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
            cb.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
            cb.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
            responder = new Object[] {keys, cb.build(list.signer())};
            responders.put(list, responder);
        }
        return responder;
    }

    // The list of the CA that issued the certificate the CertID names, or null.
    private RevocationList listOf(CertificateID id, DigestCalculatorProvider digests) throws Exception {
        for (Object o : lists) {
            RevocationList l = (RevocationList) o;
            X509CertificateHolder issuer = new JcaX509CertificateHolder(l.getIssuer());
            if (id.matchesIssuer(issuer, digests)) {
                return l;
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }
}
