package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files the roaming server keeps for a user, by content type:
 * <pre>
 * EntrustFiles ::= SEQUENCE OF SEQUENCE { contentType OBJECT IDENTIFIER, value OCTET STRING }
 * </pre>
 */
public class EntrustFiles {

    /** File contents by content type OID string. */
    private final Map files = new LinkedHashMap();

    EntrustFiles() {
    }

    EntrustFiles(byte[] der) throws CodingException {
        ASN1Object seq = DerCoder.decode(der);
        for (int i = 0; i < seq.countComponents(); i++) {
            ASN1Object f = seq.getComponentAt(i);
            files.put(((ObjectID) f.getComponentAt(0)).getID(), f.getComponentAt(1).getValue());
        }
    }

    void put(EntrustFileContentType type, byte[] value) {
        files.put(type.getObjectID().getID(), value);
    }

    /** @return the file of a content type; its value is missing when the server sent none. */
    public EntrustFile getFile(EntrustFileContentType type) {
        return new EntrustFile(type, (byte[]) files.get(type.getObjectID().getID()));
    }

    SEQUENCE toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (Iterator it = files.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            SEQUENCE f = new SEQUENCE();
            f.addComponent(new ObjectID((String) e.getKey()));
            f.addComponent(new OCTET_STRING((byte[]) e.getValue()));
            seq.addComponent(f);
        }
        return seq;
    }

    /** One file kept by the roaming server. */
    public static final class EntrustFile {

        private final EntrustFileContentType type;

        private final byte[] value;

        EntrustFile(EntrustFileContentType type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        /**
         * @return the contents of the file.
         * @exception IOException when the server sent no file of this kind.
         */
        public byte[] getWholeValue() throws IOException {
            if (value == null) {
                throw new IOException("The roaming server sent no " + type + " file");
            }
            return value.clone();
        }
    }
}
