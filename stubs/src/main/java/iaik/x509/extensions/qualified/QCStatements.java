// Stand-in for the outside iaik library's iaik.x509.extensions.qualified.QCStatements (RFC 3739).
package iaik.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.qualified.structures.QCStatement;

/** Qualified certificate statements. */
public class QCStatements extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");

    private ASN1Object value;
    private QCStatement[] statements = new QCStatement[0];

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    public QCStatement[] getQCStatements() {
        return statements;
    }

    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        this.value = value;
        statements = new QCStatement[value.countComponents()];
        try {
            for (int i = 0; i < statements.length; i++) statements[i] = new QCStatement(value.getComponentAt(i));
        } catch (RuntimeException e) {
            throw new X509ExtensionException("No QCStatements: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        // Returns the object last given to init, or null before init; iaik's class instead encodes
        // the statements it holds.
        return value;
    }
}
