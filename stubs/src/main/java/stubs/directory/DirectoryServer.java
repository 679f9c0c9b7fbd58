package stubs.directory;

import java.net.InetAddress;
import java.security.cert.X509Certificate;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Stand-in for the PKI's LDAP directory: UnboundID's in-memory LDAP server on 127.0.0.1, without
 * schema checking, holding what a CA publishes there: users' certificates (userCertificate;binary),
 * CA certificates (cACertificate;binary), cross-certificate pairs (crossCertificatePair;binary)
 * and CRLs (certificateRevocationList;binary, authorityRevocationList;binary) in the entries of
 * their distinguished names. Entries and their parents are made as values are published.
 */
public class DirectoryServer {

    private final InMemoryDirectoryServer server;

    /**
     * Starts listening.
     *
     * @param port the port on 127.0.0.1, 0 for any free one.
     * @param baseDNs the suffixes the entries lie under, e.g. "c=US".
     */
    public DirectoryServer(int port, String... baseDNs) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDNs);
        config.setSchema(null);
        // A directory answers an attribute asked for by its OID as by its name: each search asks for
        // the standard schema's name of an OID it knows (2.5.4.36 is userCertificate).
        Schema standard = Schema.getDefaultStandardSchema();
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                SearchRequest search = request.getRequest().duplicate();
                String[] attributes = search.getAttributes();
                for (int i = 0; i < attributes.length; i++) {
                    AttributeTypeDefinition type = standard.getAttributeType(attributes[i]);
                    attributes[i] = type == null ? attributes[i] : type.getNameOrOID();
                }
                search.setAttributes(attributes);
                request.setRequest(search);
            }
        });
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
    }

    public int getPort() {
        return server.getListenPort();
    }

    public void shutDown() {
        server.shutDown(true);
    }

    /** Adds a certificate to its subject's entry: cACertificate for a CA certificate, else userCertificate. */
    public void publishCertificate(X509Certificate cert) throws Exception {
        String attribute = cert.getBasicConstraints() >= 0 ? "cACertificate;binary" : "userCertificate;binary";
        publish(cert.getSubjectX500Principal().getName(), attribute, cert.getEncoded(), false);
    }

    /**
     * Adds a cross-certificate pair to a CA's entry: SEQUENCE { forward [0] (issued to this CA)
     * OPTIONAL, reverse [1] (issued by this CA) OPTIONAL }.
     */
    public void publishCrossCertificatePair(String caDN, X509Certificate forward, X509Certificate reverse) throws Exception {
        ASN1EncodableVector pair = new ASN1EncodableVector();
        if (forward != null) {
            pair.add(new DERTaggedObject(true, 0, Certificate.getInstance(forward.getEncoded())));
        }
        if (reverse != null) {
            pair.add(new DERTaggedObject(true, 1, Certificate.getInstance(reverse.getEncoded())));
        }
        publish(caDN, "crossCertificatePair;binary", new DERSequence(pair).getEncoded(), false);
    }

    /**
     * Puts a fresh CRL of the list in the CA's entry (or the entry of a distribution point's name, when
     * given), as its certificate and authority revocation list, replacing the ones there.
     */
    public void publishCRL(RevocationList list, String dn) throws Exception {
        String at = dn != null ? dn : list.getIssuer().getSubjectX500Principal().getName();
        byte[] crl = list.toCRL();
        publish(at, "certificateRevocationList;binary", crl, true);
        publish(at, "authorityRevocationList;binary", crl, true);
    }

    /** Adds (or, with replace, sets) a value of an attribute of an entry, making the entry and its parents as needed. */
    public synchronized void publish(String dn, String attribute, byte[] value, boolean replace) throws Exception {
        DN name = new DN(dn);
        makeEntry(name);
        server.modify(name.toString(), new Modification(replace ? ModificationType.REPLACE : ModificationType.ADD, attribute, value));
    }

    private void makeEntry(DN name) throws Exception {
        if (name.isNullDN() || server.getEntry(name.toString()) != null) {
            return;
        }
        for (DN base : server.getBaseDNs()) {
            if (base.equals(name)) {
                break;
            }
            if (base.isAncestorOf(name, false)) {
                makeEntry(name.getParent());
                break;
            }
        }
        Entry entry = new Entry(name);
        entry.addAttribute("objectClass", "top");
        RDN rdn = name.getRDN();
        for (int i = 0; i < rdn.getAttributeNames().length; i++) {
            entry.addAttribute(new Attribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]));
        }
        server.add(entry);
    }
}
