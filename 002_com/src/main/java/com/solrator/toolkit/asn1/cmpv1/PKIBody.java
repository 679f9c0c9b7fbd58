package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.CertReqMsg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

/**
 * The body of a PKIX-CMP message: a CHOICE whose EXPLICIT tag is the message type.
 * <p>
 * The value by type: certificate request messages (0 ir, 2 cr, 7 kur, 9 krr) a
 * {@link CertReqMsg}[]; certificate responses (1 ip, 3 cp, 8 kup) a {@link CertRepMessage}; 10 krp
 * a {@link KeyRecRepContent}; 19 conf none (null); 21 genm and 22 genp an
 * {@link InfoTypeAndValue}[]; 23 error an {@link ErrorMsgContent}. A decoded body of another type
 * holds its ASN1Object.
 */
public class PKIBody {

    /** The names of the message types, by type. */
    public static final String[] typeName = {"ir", "ip", "cr", "cp", "p10cr", "popdecc", "popdecr", "kur",
        "kup", "krr", "krp", "rr", "rp", "ccr", "ccp", "ckuann", "cann", "rann", "crlann", "conf", "nested",
        "genm", "genp", "error", "certConf", "pollReq", "pollRep"};

    private final int type;
    private final Object value;
    private ASN1Object decoded;

    public PKIBody(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public PKIBody(ASN1Object obj) throws CodingException {
        if (!(obj instanceof CON_SPEC) || DerUtil.tagOf(obj) >= typeName.length) {
            throw new CodingException("PKIBody: unknown message type");
        }
        type = DerUtil.tagOf(obj);
        ASN1Object v = DerUtil.untag(obj);
        switch (type) {
            case 0:
            case 2:
            case 7:
            case 9:
                CertReqMsg[] msgs = new CertReqMsg[v.countComponents()];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = new CertReqMsg(v.getComponentAt(i));
                }
                value = msgs;
                break;
            case 1:
            case 3:
            case 8:
                value = new CertRepMessage(v);
                break;
            case 10:
                value = new KeyRecRepContent(v);
                break;
            case 19:
                value = null;
                break;
            case 21:
            case 22:
                value = InfoTypeAndValue.decodeAll(v);
                break;
            case 23:
                value = new ErrorMsgContent(v);
                break;
            default:
                value = v;
        }
        decoded = obj;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public ASN1Object toASN1Object() {
        if (decoded != null) {
            return decoded;
        }
        ASN1Object v;
        if (value == null) {
            v = new NULL();
        } else if (value instanceof CertReqMsg[]) {
            SEQUENCE seq = new SEQUENCE();
            for (CertReqMsg msg : (CertReqMsg[]) value) {
                seq.addComponent(msg.toASN1Object());
            }
            v = seq;
        } else if (value instanceof InfoTypeAndValue[]) {
            v = InfoTypeAndValue.encodeAll((InfoTypeAndValue[]) value);
        } else if (value instanceof ErrorMsgContent) {
            v = ((ErrorMsgContent) value).toASN1Object();
        } else if (value instanceof ASN1Object) {
            v = (ASN1Object) value;
        } else {
            throw new IllegalStateException("Cannot encode a '" + typeName[type] + "' body of " + value.getClass().getName());
        }
        return DerUtil.tag(type, v);
    }
}
