// Stand-in for the outside iaik library's iaik.x509.extensions.qualified.structures.QCStatement (RFC 3739).
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** One qualified certificate statement (its OID is read). */
public class QCStatement {

    private final ObjectID statementId;

    public QCStatement(ASN1Object obj) {
        statementId = (ObjectID) obj.getComponentAt(0);
    }

    public ObjectID getStatementID() {
        return statementId;
    }

}
