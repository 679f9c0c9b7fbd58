package com.zallador.g11n.text;

import com.ibm.icu.text.Collator;
import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * UCACollator is the class implementing the internal ICU based collator. The
 * purpose of this class is to provide a common interface to the collation
 * package. UCA is the UCA based internal collator implementation based on the
 * ICU UCA implementation.
 */
public class UCACollator extends wmCollator {

    /** UCA version number. */
    private static final int m_Version = 1;

    /** Resource names for the display names. */
    private final static String m_ResName = "com.zallador.g11n.resources.UCACollatorDisplayNames";

    /** Unique ID for this collator implementation. */
    public static final String wmUCACOLLATORID = "uca";

    //
    // Property name constants
    //

    /** decomposition property. */
    public static final String wmDECOMPOSITION = "decomposition";

    /**
     * Property value that maps to Collator.CANONICAL_DECOMPOSITION.
     */
    public static final String wmCANONICAL_DECOMPOSITION = "canonical";

    /**
     * Property value that maps to Collator.NO_DECOMPOSITION.
     */
    public static final String wmNO_DECOMPOSITION = "none";

    /** strength property. */
    public static final String wmSTRENGTH = "strength";

    /**
     * Strength value names. Each must also have an entry in m_ValueConverter, or setProperty
     * rejects it.
     */
    public static final String wmIDENTICAL = "identical";

    public static final String wmPRIMARY = "primary";

    public static final String wmSECONDARY = "secondary";

    public static final String wmTERTIARY = "tertiary";

    public static final String wmQUATERNARY = "quaternary";

    /** Hashtable containg all properties and values valid for this collator. */
    private static Hashtable<String, Vector<String>> m_AvailableProperties;

    /**
     * Hashtable used to convert from string to value.
     */
    private static Hashtable<String, Integer> m_ValueConverter;

    /**
     * This field is replaced whenever the locale changes. The strength and decomposition fields
     * below are then reapplied to the new instance.
     */
    protected Collator m_Collator = Collator.getInstance();

    protected Locale m_Locale = Locale.getDefault();

    /**
     * The default strength, reapplied by processIdString when the id is null or empty.
     */
    protected String m_Strength = wmTERTIARY;

    protected String m_Decomposition = wmCANONICAL_DECOMPOSITION;

    static {
        // m_AvailableProperties lists the legal names used by getAvailableValues and the shortcut
        // scan in processIdString. m_ValueConverter maps the same names to ICU constants for
        // setProperty. The two tables must be kept in step.
        Vector<String> m_DecompositionValues = new Vector<String>();
        m_DecompositionValues.add(wmCANONICAL_DECOMPOSITION);
        m_DecompositionValues.add(wmNO_DECOMPOSITION);

        Vector<String> m_StrengthValues = new Vector<String>();
        m_StrengthValues.add(wmIDENTICAL);
        m_StrengthValues.add(wmPRIMARY);
        m_StrengthValues.add(wmSECONDARY);
        m_StrengthValues.add(wmTERTIARY);
        m_StrengthValues.add(wmQUATERNARY);

        m_AvailableProperties = new Hashtable<String, Vector<String>>();
        m_AvailableProperties.put(wmSTRENGTH,m_StrengthValues);
        m_AvailableProperties.put(wmDECOMPOSITION,m_DecompositionValues);

        m_ValueConverter = new Hashtable<String, Integer>();
        m_ValueConverter.put(wmCANONICAL_DECOMPOSITION,new Integer(Collator.CANONICAL_DECOMPOSITION));
        m_ValueConverter.put(wmNO_DECOMPOSITION,new Integer(Collator.NO_DECOMPOSITION));
        m_ValueConverter.put(wmIDENTICAL,new Integer(Collator.IDENTICAL));
        m_ValueConverter.put(wmPRIMARY,new Integer(Collator.PRIMARY));
        m_ValueConverter.put(wmSECONDARY,new Integer(Collator.SECONDARY));
        m_ValueConverter.put(wmTERTIARY,new Integer(Collator.TERTIARY));
        m_ValueConverter.put(wmQUATERNARY,new Integer(Collator.QUATERNARY));
    }

    /**
     * Returns the display name of this collator type in the default locale.
     */
    public String getIDDisplayName() {
        return getIDDisplayName(Locale.getDefault());
    }

    /**
     * Returns the display name of this collator type in the given locale.
     */
    public String getIDDisplayName(Locale p_Loc) {
        ResourceBundle res = wmResourceBundleLoader.getBundle(m_ResName, p_Loc);
        return res.getString("DisplayName");
    }

    // implementation : wmCollator

    /**
     * Compares the source string to the target string according to the
     * collation rules for this Collator.  Returns an integer less than,
     * equal to or greater than zero depending on whether the source String is
     * less than, equal to or greater than the target string.
     *
     * @param left the source string to be compared with.
     * @param right the target string to be compared with.
     * @return Returns an integer value. Value is less than zero if source
     *         is less than target, value is zero if source and target are equal,
     *         value is greater than zero if source is greater than target.
     */
    public int compare(String left, String right) {
        return m_Collator.compare(left, right);
    }

    /**
     * Compares its two arguments for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.  While the arguments of this
     * method are Objects, they must be Strings or an exception
     * will be thrown.
     *
     * @param o1 the object to be compared.
     * @param o2 the object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * 		to, or greater than the second.
     */
    public int compare(Object o1, Object o2) {
        // ICU's object form casts both arguments to String, so any other type throws
        // ClassCastException.
        return m_Collator.compare(o1, o2);
    }

    /**
     * Compares the source string to the target string according to the
     * collation rules for this Collator.  Returns true if the strings are equal
     * according to the collation rules.
     * @param source the source string to be compared with.
     * @param target the target string to be compared with.
     *
     * @return true if source and target strings are equal with respect
     *  to the collation rules.
     */
    public boolean equals(String source, String target) {
        return m_Collator.equals(source, target);
    }

    /**
     * Returns a wmCollator instance for the default locale.
     *
     * @return    a wmCollator instance for the default locale.
     */
    public wmCollator getInstance() {
        return getInstance(Locale.getDefault());
    }

    /**
     * Gets the Unique ID of this collator implementation.
     * The UCA is uniquely identified by uca.
     */
    public String getID() {
        // Same value as wmUCACOLLATORID.
        return "uca";
    }

    /**
     * Returns a UCACollator instance for the given locale.
     *
     * @param desiredlocale   locale for which a collator is desired
     * @return				  a collator instance for the desired locale
     */
    public wmCollator getInstance(Locale desiredlocale) {
        String loc = (new iContext(desiredlocale)).toString();
        DEBUG.println("UCACollator: getInstance(#locale): " + loc);
        return getInstance(wmUCACOLLATORID, loc);
    }

    /**
     * Creates a wmCollator with the given ID and iContext.
     * This routine is declared static so it needs not be instantiated to get
     * a new instance of a collator.
     *
     * @param id        id of the requested UCA collator.
     * @param rfc3066   RFC3066bis language tag or the requested UCA locale.
     *
     * @return          a wmCollator instance built from the given parameters.
     */
    public static wmCollator getInstanceImpl(String id, String rfc3066) {
        UCACollator myColl = new UCACollator();
        iContext ic = new iContext(rfc3066);

        Locale desiredlocale = ic.getJavaLocale(true);

        // The collator must exist before processIdString runs, because its setProperty and
        // setLocale calls act on this instance.
        myColl.m_Collator = Collator.getInstance(desiredlocale);
        myColl.m_Locale = desiredlocale;
        myColl.setProperty(wmSTRENGTH, myColl.m_Strength);
        myColl.setProperty(wmDECOMPOSITION, myColl.m_Decomposition);
        processIdString(id,myColl);

        return myColl;
    }

    //
    // CollationKey
    //

    /**
     * Returns the wmCollationKey for the given String based on the rules of this Collator.
     * NOTE wmCollationKeys are only comparable to other UCACollationKeys.
     *
     * @param source the string to be transformed into a collation key.
     * @return a wmCollationKey.
     */
    public wmCollationKey getCollationKey(String source) {
        // Null is returned instead of a key when no collator is set.
        if (m_Collator != null)  {
            return new wmCollationKey(m_Collator.getCollationKey(source));
        } else {
            return null;
        }
    }

    //
    //    Version
    //

    /**
     * Gets the version of the UCA implementation being used.
     */
    public int getVersion() {
        return m_Version;
    }

    //
    //    Properties
    //

    /**
     * Gets an enumeration of all available properties. The property names
     * may not map to visible or ICU constants.
     *
     * @return a complete enumeration of all available colllation properties.
     */
    public Enumeration<String> getAvailableProperties() {
        return m_AvailableProperties.keys();
    }

    /**
     * Gets an enumeration of all available values for the given property. The values
     * may not map to visible or ICU constants.
     *
     * @return a complete enumeration of all available values for the given property.
     */
    public Enumeration<String> getAvailableValues(String p_Properties) {
        Vector<String> valueSet = m_AvailableProperties.get(p_Properties);
        if (valueSet != null) {
            return valueSet.elements();
        } else {
            // An unknown property name gives null, not an empty enumeration.
            return null;
        }
    }

    /**
     * Gets the name of a propertys value in the requested locale.
     */
    public String getPropValueDisplayName(String p_PropOrVal, Locale p_Loc) {
        ResourceBundle res = wmResourceBundleLoader.getBundle(m_ResName, p_Loc);
        // An unknown key throws MissingResourceException from the bundle.
        return res.getString(p_PropOrVal);
    }

    /**
     * private method for id Parsing. This method sets ths values for the given ID.
     */
    private static void processIdString(String id, UCACollator myColl) {
        // set default values for strength and decomposition
        String strength = myColl.m_Strength;
        String decomp = myColl.m_Decomposition;

        // A null or empty id just reapplies the current defaults, tertiary strength and canonical
        // decomposition.
        if ((id == null) || (id.length() == 0)) {
            // set values!
            myColl.setProperty(wmSTRENGTH,strength);
            myColl.setProperty(wmDECOMPOSITION,decomp);
            return;
        }

        //
        // are we using the short cut here "uca" violating the standard?
        // if so, try to find something useful using the available information
        //
        if (id.indexOf("=") < 0) {
            // try to find something useful
            try {
                // An id without "=" is matched by substring. Every listed value name that occurs
                // anywhere in the id is applied, and a later match for the same property overrides
                // an earlier one. For example, "ucaprimary" sets strength to primary.
                Enumeration _enum = m_AvailableProperties.keys();
                while (_enum.hasMoreElements()) {
                    String what = (String)_enum.nextElement();
                    DEBUG.println("UCACollator: processIdString: key:" + what);
                    Iterator<String> vals = m_AvailableProperties.get(what).iterator();
                    while (vals.hasNext()) {
                        String value = vals.next();
                        int find = id.indexOf(value);
                        if (find >= 0) {
                            DEBUG.println("UCACollator: processIdString: setting " + what + "=" + value);
                            myColl.setProperty(what, value);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure ends the scan silently. Values already set are kept.
                return;
            }

            return;
        }

        // the string has to be formatted information ID
        StringTokenizer stk = new StringTokenizer(id, ";", true);

        int count = stk.countTokens();
        if (count == 0) {
            // done!
            return;
        } else {
            int at = 0;
            // prev is true right after a ";". A second ";" then produces an empty field. For
            // example, "uca;;1" gives the fields "uca", "" and "1".
            boolean prev = false;
            while (stk.hasMoreTokens() == true) {
                String token = stk.nextToken();
                if (token.equals(";") == true) {
                    if (prev == false) {
                        prev = true;
                        continue;
                    } else {
                        token = "";
                    }
                } else {
                    prev = false;
                }

                switch(at++) {
                    ///////////////////////////////////////////////////////
                    /* >>> this is the UCAId part of the ID string <<<** */
                    ///////////////////////////////////////////////////////
                    case 0:
                        // The first field must be "uca", case ignored. Otherwise parsing stops and
                        // no later field is applied.
                        if (token.equalsIgnoreCase(wmUCACOLLATORID) == false) {
                            DEBUG.println("UCACollator: processIdString: wrong type: " + token);
                            return;
                        }
                        break;
                    ///////////////////////////////////////////////////////
                    /* >>> this is the locale part of the ID string <<<*/
                    ///////////////////////////////////////////////////////
                    case 1:
                        // setLocale rebuilds the collator and reapplies the strength and
                        // decomposition already set.
                        myColl.setLocale(wmCollator.parseLocale(token));
                        break;
                    ///////////////////////////////////////////////////////
                    /* >>> this is the version part of the ID string<<<*/
                    ///////////////////////////////////////////////////////
                    case 2:
                        // the version is ignored
                        break;
                    ///////////////////////////////////////////////////////
                    /* >>> from now on, all parameters are UCAColl-Parms<<<**/
                    ///////////////////////////////////////////////////////
                    default:
                        // Fields after the version must have the form key=value. A field without a
                        // value leaves nextToken with nothing to return.
                        StringTokenizer internal = new StringTokenizer(token, "=");
                        String key = internal.nextToken();
                        String value = internal.nextToken();

                        // Unknown keys are skipped. Only the key is lower-cased, so the value must
                        // match a converter name exactly.
                        if (key.equalsIgnoreCase(wmSTRENGTH) || key.equalsIgnoreCase(wmDECOMPOSITION)) {
                            myColl.setProperty(key.toLowerCase(Locale.ENGLISH),value);
                        }
                        break;
                } // end: switch
            } // end: while
            return;
        }
    } // end: method processIdString

    /**
     * Creates a wmCollator with the given ID.
     * This routine is declared static so it needs not be instantiated to get
     * a new instance of a collator.
     *
     * @param id  the id of the requested collator and locale.
     * @return		a collator instance built from the given parameters.
     */
    public static wmCollator getInstanceImpl(String id) {
        return getInstanceImpl(id, iContext.getDefault().getRfc3066());
    }

    /**
     * Gets a well defined property value.
     *
     * @param p_PropertyID the property being queried
     * @return the property value as a string
     */
    public String getProperty(String p_PropertyID) throws IllegalArgumentException {
        // Only strength and decomposition exist. Any other name throws IllegalArgumentException.
        if (p_PropertyID.equals(wmSTRENGTH)) {
            return m_Strength;
        } else if (p_PropertyID.equals(wmDECOMPOSITION)) {
            return m_Decomposition;
        } else {
            throw (new IllegalArgumentException());
        }
    }

    /**
     * Sets a well defined property value.
     *
     * @param p_PropertyID the property being queried
     * @param p_Value the value for the property
     */
    public void setProperty(String p_PropertyID, String p_Value) throws IllegalArgumentException  {
        if (p_PropertyID.equals(wmSTRENGTH)) {
            Integer value = m_ValueConverter.get(p_Value);
            if (value == null) {
                throw (new IllegalArgumentException());
            }
            // The collator is updated before the field, so the field is only changed once the new
            // value has been applied.
            m_Collator.setStrength(value.intValue());
            m_Strength = p_Value;
        } else if (p_PropertyID.equals(wmDECOMPOSITION)) {
            Integer value = m_ValueConverter.get(p_Value);
            if (value == null) {
                throw (new IllegalArgumentException());
            }
            m_Collator.setDecomposition(value.intValue());
            m_Decomposition = p_Value;
        } else {
            throw (new IllegalArgumentException());
        }
    }

    /**
     * Returns a string representation of this wmCollator.
     * The ID string is formatted as follows:
     * <blockquote>
     * &nbsp;&nbsp;&nbsp;&nbsp;&lt;type&gt;;&lt;locale&gt;;&lt;version&gt;;&lt;key1&gt;=&lt;value1&gt;;&lt;key2&gt;=&lt;value2&gt;
     * </blockquote><br>
     *
     * Example: uca;de_DE;1;decomposition=none;strength=primary
     *
     * @return the string id of this wmCollator.
     */
    public String toString() {
        // This produces the positional form that processIdString parses:
        // type;locale;version;decomposition=..;strength=...
        StringBuffer sb = new StringBuffer();
        sb.append(wmUCACOLLATORID);
        sb.append(";");
        sb.append(m_Locale.toString());
        sb.append(";");
        sb.append(m_Version);
        sb.append(";");
        sb.append(wmDECOMPOSITION);
        sb.append("=");
        sb.append(m_Decomposition);
        sb.append(";");
        sb.append(wmSTRENGTH);
        sb.append("=");
        sb.append(m_Strength);
        return sb.toString();
    }


    /**
     * returns the ID string without any locale reference
     */
    public String toStringNoLocale() {
        // The locale and version fields are missing, so processIdString would read the
        // decomposition field in their place.
        StringBuffer sb = new StringBuffer();
        sb.append(wmUCACOLLATORID);
        sb.append(";");
        sb.append(wmDECOMPOSITION);
        sb.append("=");
        sb.append(m_Decomposition);
        sb.append(";");
        sb.append(wmSTRENGTH);
        sb.append("=");
        sb.append(m_Strength);
        return sb.toString();
    }

    /**
     * gets the localesensitive flag of the implementation
     */
    public boolean isLocaleSensitive() {
        return true;
    }

    /**
     * retrieves the locale associated with this collator
     */
    public Locale getLocale() {
        // Falls back to the default locale when no locale is set.
        return ((m_Locale != null)?m_Locale:Locale.getDefault());
    }

    /**
     * Sets the locale for this collator to the given locale.
     */
    public void setLocale(Locale p_Loc) {
        if (p_Loc == null) {
            // Null becomes the root locale, with empty language and country.
            p_Loc = new Locale("","");
        }

        // The collator is rebuilt only when the locale string changes. A fresh collator starts
        // with its own settings, so both properties are reapplied.
        if (m_Locale.toString().equals(p_Loc.toString()) == false) {
            m_Locale = p_Loc;
            m_Collator = Collator.getInstance(m_Locale);
            setProperty(wmSTRENGTH,m_Strength);
            setProperty(wmDECOMPOSITION,m_Decomposition);
        }
    }

    /**
     * Gets the type (name) of this collation ID.
     */
    public String getType() {
        return wmUCACOLLATORID;
    }

    /**
     * gets the displayname for the locale
     */
    public String getDisplayName(Locale p_Locale) {

        ResourceBundle res = wmResourceBundleLoader.getBundle(m_ResName, p_Locale);
        StringBuffer sb = new StringBuffer();
        sb.append(m_Locale.toString());

        // Property order follows Hashtable enumeration and is not fixed. Each value's display name
        // is appended after "propertySeparator". The result fills {1} of "displayNamePattern", and
        // the collator name fills {0}.
        Enumeration g = getAvailableProperties();
        while (g.hasMoreElements()) {
            String prop = (String)g.nextElement();
            String value = getProperty(prop);
            sb.append(res.getString("propertySeparator"));
            sb.append(getPropValueDisplayName(value,p_Locale));
        }

        Object[] myArgs = { getIDDisplayName(p_Locale),sb.toString() };
        return MessageFormat.format(res.getString("displayNamePattern"),myArgs);
    }
}
