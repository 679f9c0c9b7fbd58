/*
 * Adapts an ICU collator to the java.text.Collator API. The constructors build the ICU instance
 * for a locale, optionally with a strength and a decomposition mode, and the compare, equals and
 * hashCode methods delegate to it. The getJavaCollator variants return plain JDK collators that do
 * not use the wrapped ICU instance.
 */
package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.iContext;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * Collator for internal use, backed by an ICU collator.
 */
public class CollatorImpl extends Collator {

    /**
     * The one ICU collator that every comparison, equality, hash and ICU-key call reads; each
     * constructor sets it once.
     */
    private com.ibm.icu.text.Collator coll;

    public CollatorImpl() {
        this(Locale.getDefault());
    }

    public CollatorImpl(Locale loc) {
        DEBUG.println("CollatorImpl: constructor: " + loc);
        coll = com.ibm.icu.text.Collator.getInstance(loc);
    }

    public CollatorImpl(Locale loc, int strength, int normForm) {
        coll = com.ibm.icu.text.Collator.getInstance(loc);
        try { // Strength may be PRIMARY=0, SECONDARY=1, TERTIARY=2, QUATERNARY=3 or IDENTICAL=15
            // If ICU rejects the strength with an IllegalArgumentException, IDENTICAL is used
            // instead, so a bad value gives the strictest comparison.
            coll.setStrength(strength);
        } catch (IllegalArgumentException e) {
            coll.setStrength(com.ibm.icu.text.Collator.IDENTICAL);
        }
        try { // Invalid decomposition modes fall back to mode 17
            coll.setDecomposition(normForm);
        } catch (IllegalArgumentException e) {
            coll.setDecomposition(17);
        }
    }

    public Collator getJavaCollator() {
        return Collator.getInstance();
    }

    public Collator getJavaCollator(Locale l) {
        return Collator.getInstance(l);
    }

    /**
     * Instantiate a java collator with a rfc3066 String
     */
    public Collator getJavaCollator(String lang) {
        iContext ic = new iContext(lang);
        // The RFC 3066 tag is turned into a Java locale through iContext before the JDK lookup.
        Locale loc = ic.getJavaLocale(true);
        return getJavaCollator(loc);
    }

    public com.ibm.icu.text.Collator getICUCollator() {
        return coll;
    }

    // Compare two strings
    public int compare(String source, String target) {
        return coll.compare(source, target);
    }

    public boolean equals(String source, String target) {
        return coll.equals(source, target);
    }

    public boolean equals(Object obj) {
        // Two instances are equal only when both are CollatorImpl and their wrapped ICU collators
        // are equal; hashCode uses the same field, so equal objects hash alike.
        return obj instanceof CollatorImpl && coll.equals(((CollatorImpl) obj).coll);
    }

    public int compare(Object first, Object second) {
        return coll.compare(first, second);
    }

    public synchronized CollationKey getCollationKey(String text) {
        Collator collator = Collator.getInstance();
        com.ibm.icu.text.CollationKey ck = coll.getCollationKey(text);
        StringBuffer ckval = new StringBuffer();
        byte bf[] = ck.toByteArray();
        for(int x = 0;x<bf.length;x++){
            ckval.append(Byte.toString(bf[x]));
        }
        // The returned key comes from a default-locale JDK collator, not from coll; use
        // getICUCollationKey for a key that follows coll's settings.
        return collator.getCollationKey(text);
    }

    public synchronized com.ibm.icu.text.CollationKey getICUCollationKey(String str) {
        return coll.getCollationKey(str);
    }

    public int hashCode() {
        return coll.hashCode();
    }

}
