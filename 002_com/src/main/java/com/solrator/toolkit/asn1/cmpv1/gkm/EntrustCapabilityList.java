package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The features the CA supports, each named by an OID, a general message response value.
 *
 * <pre>
 * EntrustCapabilityList ::= SEQUENCE OF OBJECT IDENTIFIER
 * </pre>
 */
public class EntrustCapabilityList {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.11", "entrustCapabilityList");

    /** Key generation policy level one: the client may make EC encryption keys. */
    public static final ObjectID keyGenPolicyLevelOne = new ObjectID("2.16.840.1.114027.50.11.1", "entrustKeyGenPolicyLevelOne");

    private final ObjectID[] capabilities;

    public EntrustCapabilityList(ASN1Object obj) throws CodingException {
        capabilities = new ObjectID[obj.countComponents()];
        for (int i = 0; i < capabilities.length; i++) {
            if (!(obj.getComponentAt(i) instanceof ObjectID)) {
                throw new CodingException("EntrustCapabilityList: OBJECT IDENTIFIER expected");
            }
            capabilities[i] = (ObjectID) obj.getComponentAt(i);
        }
    }

    public boolean isEntrustKeyGenPolicyLevelOneSupported() {
        for (ObjectID capability : capabilities) {
            if (capability.equals(keyGenPolicyLevelOne)) {
                return true;
            }
        }
        return false;
    }
}
