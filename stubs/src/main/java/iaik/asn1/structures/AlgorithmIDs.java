// Part of the stand-in for the outside iaik library: builds the toolkit's own iaik.asn1.structures.AlgorithmID
// (a toolkit file, compiled after the stand-ins) by name, for the stand-in members that return one.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/** Makes AlgorithmID objects from their ASN.1 form, and reads the OID of one. */
public final class AlgorithmIDs {

    private static final String CLASS = "iaik.asn1.structures.AlgorithmID";

    private AlgorithmIDs() {
    }

    /** The AlgorithmID class, once one has been handed to a stand-in (it may live in a child class loader). */
    private static volatile Class<?> known;

    private static Class<?> type() {
        if (known != null) return known;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(CLASS, true, context != null ? context : AlgorithmIDs.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(CLASS);
            } catch (ClassNotFoundException e2) {
                throw new IllegalStateException(CLASS + " is not on the class path", e2);
            }
        }
    }

    /** An AlgorithmID decoded from its AlgorithmIdentifier SEQUENCE. */
    @SuppressWarnings("unchecked")
    private static <T extends ASN1Type> T of(ASN1Object obj) throws CodingException {
        try {
            return (T) type().getConstructor(ASN1Object.class).newInstance(obj);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof CodingException) throw (CodingException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An array of AlgorithmID holding one per given AlgorithmIdentifier SEQUENCE. */
    @SuppressWarnings("unchecked")
    public static <T extends ASN1Type> T[] array(List<ASN1Object> objs) throws CodingException {
        T[] result = (T[]) Array.newInstance(type(), objs.size());
        for (int i = 0; i < result.length; i++) result[i] = of(objs.get(i));
        return result;
    }

    /**
     * The dotted OID of an AlgorithmID: iaik's (an ASN1Type) or the toolkit's own
     * com.solrator.toolkit.asn1.structures.AlgorithmID, read through its getAlgorithm().
     */
    public static String oid(Object algorithmID) {
        if (algorithmID != null && algorithmID.getClass().getName().equals(CLASS)) known = algorithmID.getClass();
        try {
            if (algorithmID instanceof ASN1Type) {
                return ((iaik.asn1.ObjectID) ((ASN1Type) algorithmID).toASN1Object().getComponentAt(0)).getID();
            }
            return ((iaik.asn1.ObjectID) algorithmID.getClass().getMethod("getAlgorithm").invoke(algorithmID)).getID();
        } catch (CodingException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Not an algorithm identifier: " + algorithmID, e);
        }
    }
}
