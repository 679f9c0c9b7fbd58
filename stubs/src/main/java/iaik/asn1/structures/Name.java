// Stand-in for the outside iaik library's iaik.asn1.structures.Name (X.500 distinguished name); hands on to BouncyCastle and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;

/** A distinguished name: a sequence of RDNs, the most general first. */
public class Name implements Principal, ASN1Type, Cloneable {

    private List<RDN> rdns = new ArrayList<>();

    /** An empty name. */
    public Name() {
    }

    public Name(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** A name from its DER encoding. */
    public Name(byte[] encoding) throws CodingException {
        decode(DerCoder.decode(encoding));
    }

    /** A name from its RFC 2253 string, e.g. "CN=Alice,O=Org". */
    public Name(String rfc2253) {
        set(X500Name.getInstance(new X500Principal(rfc2253).getEncoded()));
    }

    private void set(X500Name name) {
        rdns = new ArrayList<>();
        for (org.bouncycastle.asn1.x500.RDN r : name.getRDNs()) rdns.add(new RDN(r));
    }

    public void addRDN(RDN rdn) {
        rdns.add(rdn);
    }

    /** The RDNs, the most general first. */
    public Enumeration<RDN> elements() {
        return Collections.enumeration(rdns);
    }

    /** The value of the most specific RDN of the given type, or null. */
    public String getRDN(ObjectID type) {
        for (int i = rdns.size() - 1; i >= 0; i--) {
            String v = rdns.get(i).getValue(type.getID());
            if (v != null) return v;
        }
        return null;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            set(X500Name.getInstance(DerCoder.encode(obj)));
        } catch (RuntimeException e) {
            throw new CodingException("No Name: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(getEncoded());
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DER encoding. */
    public byte[] getEncoded() {
        org.bouncycastle.asn1.x500.RDN[] r = new org.bouncycastle.asn1.x500.RDN[rdns.size()];
        for (int i = 0; i < r.length; i++) r[i] = rdns.get(i).rdn;
        try {
            return new X500Name(r).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private X500Principal principal() {
        return new X500Principal(getEncoded());
    }

    /** The RFC 2253 string, the most specific RDN first. */
    public String getRFC2253String() {
        return principal().getName(X500Principal.RFC2253);
    }

    @Override
    public String getName() {
        return getRFC2253String();
    }

    /** A canonical form (RFC 2253 canonical: lower case, normalized spacing) for comparing names. */
    public String getComparableString() {
        return principal().getName(X500Principal.CANONICAL);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).getComparableString().equals(getComparableString());
    }

    @Override
    public int hashCode() {
        return getComparableString().hashCode();
    }

    @Override
    public Object clone() {
        Name n = new Name();
        n.rdns = new ArrayList<>(rdns);
        return n;
    }

    @Override
    public String toString() {
        return getRFC2253String();
    }
}
