// Stand-in for the outside iaik library's iaik.asn1.ASN1Type: a structure that converts to and from ASN.1.
package iaik.asn1;

/** A structure that has an ASN.1 form. */
public interface ASN1Type {

    ASN1Object toASN1Object() throws CodingException;

    void decode(ASN1Object obj) throws CodingException;
}
