// Stand-in for the outside iaik library's iaik.x509.extensions.qualified.structures.QCStatement (RFC 3739).
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** One qualified certificate statement: its OID and, kept as it is, its info. */
public class QCStatement {

    private final ObjectID statementId;
    private final ASN1Object statementInfo;

    public QCStatement(ASN1Object obj) {
        statementId = (ObjectID) obj.getComponentAt(0);
        statementInfo = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    }

    public ObjectID getStatementID() {
        return statementId;
    }

    public ASN1Object getStatementInfo() {
        return statementInfo;
    }
}
