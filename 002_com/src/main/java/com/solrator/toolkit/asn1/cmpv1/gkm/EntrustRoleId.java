package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.math.BigInteger;

/**
 * The user's role at the CA, a general message response value.
 *
 * <pre>
 * EntrustRoleId ::= INTEGER
 * </pre>
 */
public class EntrustRoleId {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.16", "entrustRoleId");

    private final BigInteger roleId;

    public EntrustRoleId(ASN1Object obj) throws CodingException {
        roleId = DerUtil.integer(obj);
    }

    @Override
    public String toString() {
        return roleId.toString();
    }
}
