// Stand-in for the outside iaik library's iaik.utils.RFC2253NameParser; parsing hands on to the JDK.
package iaik.utils;

import iaik.asn1.structures.Name;

/** Parses an RFC 2253 string (most specific RDN first, e.g. "cn=Alice,o=Org,c=US") into a Name. */
public class RFC2253NameParser {

    private final String name;

    public RFC2253NameParser(String name) {
        this.name = name;
    }

    public Name parse() throws RFC2253NameParserException {
        try {
            return new Name(name);
        } catch (IllegalArgumentException e) {
            throw new RFC2253NameParserException("Not an RFC 2253 name: " + name, e);
        }
    }
}
