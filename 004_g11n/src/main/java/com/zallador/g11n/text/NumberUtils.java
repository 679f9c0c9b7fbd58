package com.zallador.g11n.text;

import com.zallador.g11n.util.RangedNormalizer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.Locale;

public class NumberUtils
{
    private Locale      locale = Locale.getDefault();

    private static final char EXP_CHAR          = 'E';
    private static final char EXP_SYMBOL        = '^';
    public static final int TYPE_BYTE = 101;
    public static final int TYPE_CHARACTER = 102;
    public static final int TYPE_DOUBLE = 103;
    public static final int TYPE_FLOAT = 104;
    public static final int TYPE_INTEGER = 105;
    public static final int TYPE_LONG = 106;
    public static final int TYPE_SHORT = 107;
    public static final int TYPE_DATE = 108;
    public static final int TYPE_STRING = 109;
    public static final int TYPE_TIME = 110;
    public static final int TYPE_DATETIME = 111;
    public static final int TYPE_BIG_DECIMAL = 112;
    public static final int TYPE_BIG_INTEGER = 113;

    protected static class ProcessorValues
    {
        private DecimalFormatSymbols dfs;
        private DecimalFormat df;

        private String POS_PREFIX;
        private String NEG_PREFIX;
        private String POS_SUFFIX;
        private String NEG_SUFFIX;
        private char DEC_SEP;
        private char GRP_SEP;

        public ProcessorValues()
        {
            this(Locale.getDefault());
        }

        public ProcessorValues(Locale l) throws IllegalArgumentException
        {
            String language = l.getLanguage();
            String country = l.getCountry();
            String variant = l.getVariant();
            Locale loc = new Locale(language, country, variant);
            // Drops the variant, then the country, then the language, then tries Locale.US; the
            // constructor throws only when Locale.US itself fails.
            while (initialized(loc) == false)
            {
                if (!variant.equals(""))
                {
                    loc = new Locale(language, country);
                    variant = ""; // remove the variant
                    continue;
                }
                if (!country.equals(""))
                {
                    loc = new Locale(language, "");
                    country = ""; // remove the country
                    continue;
                }
                if (!language.equals(""))
                {
                    loc = new Locale("", "");
                    language = ""; // remove the language
                    continue;
                }
                if (loc.equals(Locale.US)) // stop throwing away stuff, we appear to be hosed
                    throw (new IllegalArgumentException());
                else
                {
                    loc = Locale.US;
                    continue;
                }
            }

        }

        public boolean initialized(Locale l)
        {

            try
            {
                this.df = (DecimalFormat) NumberFormat.getInstance(l);
                this.dfs = df.getDecimalFormatSymbols();
                this.POS_PREFIX = df.getPositivePrefix();
                this.NEG_PREFIX = df.getNegativePrefix();
                this.POS_SUFFIX = df.getPositiveSuffix();
                this.NEG_SUFFIX = df.getNegativeSuffix();
                this.DEC_SEP = dfs.getDecimalSeparator();
                this.GRP_SEP = dfs.getGroupingSeparator();
                return true;
            }
            catch (IllegalArgumentException iae)
            {
                // Only IllegalArgumentException yields false, which drives the fallback loop in
                // the constructor.
                return false;
            }

        }
    }

    protected NumberUtils()
    {
    }

    /**
     * Only numeric type codes pass, so TYPE_CHARACTER, TYPE_STRING and the date and time codes
     * make parse return null.
     */
    private static boolean checkType(int type)
    {
        switch (type)
        {
            case TYPE_BYTE :
            case TYPE_DOUBLE:
            case TYPE_FLOAT :
            case TYPE_INTEGER:
            case TYPE_LONG  :
            case TYPE_SHORT :
            case TYPE_BIG_DECIMAL:
            case TYPE_BIG_INTEGER:
                return true;
            default:
                return false;
        }
    }

    /**
     * The BigDecimal narrowing methods drop the fraction and keep only the low-order bits, so the
     * result can differ from bd; parse relies on that difference.
     */
    private static Number getValueOf(BigDecimal bd, int type)
    {
        switch (type)
        {
        case TYPE_BYTE :
            return new Byte(bd.byteValue());
        case TYPE_DOUBLE:
            return new Double(bd.doubleValue());
        case TYPE_FLOAT :
            return new Float(bd.floatValue());
        case TYPE_INTEGER :
            return new Integer(bd.intValue());
        case TYPE_LONG  :
            return new Long(bd.longValue());
        case TYPE_SHORT :
            return new Short(bd.shortValue());
        case TYPE_BIG_DECIMAL :
            return bd;
        case TYPE_BIG_INTEGER :
            return bd.toBigInteger();
        default:
            return null;
        }
    }

    public static Number parse(String input, Locale l, Number max,
        Number min, int type, boolean integerOnly) throws gParseException
    {
        return parse(input, l, type, integerOnly);
    }

    public static Number parse(String input, Locale l, int type,
        boolean integerOnly) throws gParseException
{

   // Null, empty input and non-numeric type codes return null instead of throwing; whitespace-only
   // input is not caught here.
   if (input == null)
            return null;
        if (input.length() == 0)
            return null;
        if (!checkType(type))
            return null;

        RangedNormalizer rNorm = new RangedNormalizer();
        rNorm.setMode(1);
        rNorm.addCompatClassByName("compat");
        rNorm.addCompatClassByName("wide");
        rNorm.setFoldDigits(true);

        // Normalization runs before sign detection, so both the affix comparisons and the digit
        // scan see the normalized text.
        input = rNorm.normalize(input);

        StringBuffer int_part = new StringBuffer();
        StringBuffer frac_part = new StringBuffer(); // always positive
        StringBuffer exp_part = new StringBuffer();

        ProcessorValues pv;

        try
        {
            pv = new ProcessorValues(l);
        }
        catch (IllegalArgumentException iae)
        {
            throw new gParseException(gParseException.INTERNAL_ERROR, input, 0);
        }

        // worry about the sign first
        StringBuffer sb = new StringBuffer();
        int sign = detectSign(input, pv, sb);
        if (sign == 0)
            throw new gParseException(gParseException.SIGN_ERROR, input, 0);

        // From here on, input and every error offset refer to the trimmed text with its sign
        // affixes removed.
        input = sb.toString();

        // start stepping through characters
        StringCharacterIterator sci = new StringCharacterIterator(input);
        char c;
        int currentIndexPoint = sci.getBeginIndex();
        sci.setIndex(currentIndexPoint);
        boolean lastFoundWasGrpSep = false;

        boolean foundDecSep = false;
        boolean foundExpStart = false;

        // --- search for the beginning of either the fraction part or the exponent part ( -XX.XXX )
        c = sci.current();
        while (c != CharacterIterator.DONE)
        {
            // lastFoundWasGrpSep is cleared only by a digit, so a separator right after another
            // one, or after a space counted as one, gives error 3.
            if (c == pv.GRP_SEP && lastFoundWasGrpSep == true) // two grouping characters in a row
            {
                 throw(new gParseException(gParseException.GROUP_SEPARATOR_ERROR, input, sci.getIndex()));
            }

            if (c == pv.GRP_SEP)
                lastFoundWasGrpSep = true;
            else if (c == pv.DEC_SEP)
            {
                currentIndexPoint = sci.getIndex(); // record where we are
                foundDecSep = true;
                break;
            }
            else if (Character.isDigit(c))
            {
                // getNumericValue turns any Unicode decimal digit into its value 0-9, so digits
                // from other scripts are stored as ASCII digits.
                int_part.append(Character.getNumericValue(c)); // save to buffer
                lastFoundWasGrpSep = false;
            }
            else if ((c == ' ') && (pv.GRP_SEP == (char) 160)) // hack for people who insist on
                                                          // separating with spaces
            {
                // A plain space counts as grouping only in locales whose grouping separator is the
                // no-break space (160).
                lastFoundWasGrpSep = true;
            }
            else if (pv.DEC_SEP == ',' && (c == '.' || c == '\''))
            {
                // In comma-decimal locales, '.' and the apostrophe are accepted as alternative
                // grouping separators.
                if (c == '.' || c == '\'')
                {
                    lastFoundWasGrpSep = true;
                }
            }
            else if ((c == (char) 0x3002) && (pv.DEC_SEP == '.')) // make <Full Stop> equivalent to '.'
            {                                                     // when used as decimal separator
                // U+3002 counts as the decimal separator only where the locale uses '.'.
                currentIndexPoint = sci.getIndex(); // record where we are
                foundDecSep = true;
                break;
            }
            else if ((Character.toUpperCase(c) == EXP_CHAR) || (c == EXP_SYMBOL))
            {
                // 'e', 'E' and '^' all start an exponent; the integer part before it may be empty.
                foundExpStart = true;
                break;
            }
            else if (c != CharacterIterator.DONE)
            {
                throw(new gParseException(gParseException.ILLEGAL_CHARACTER, input, sci.getIndex()));
            }

            currentIndexPoint = sci.getIndex(); // record where we are
            c = sci.next();
        }

        // The sign is attached only after scanning, so the rebuilt string carries it, e.g. "-12" +
        // "." + "5".
        if (sign == -1)
            int_part.insert(0, '-');

        // ----search for the exponent part -- in most cases this will have to do one of two things...
        // 1. step out and matching is done
        // 2. save out everything from the decimal point and the end of the string... and THEN deal with
        //    an exponent...

        int decLocation = currentIndexPoint;

        if (foundDecSep == true)
        {
            // Resumes just after the decimal separator; past it only digits and an exponent marker
            // are allowed, so a grouping separator there gives error 1.
            sci.setIndex(currentIndexPoint); // OK.... step back to the decimal separator character.
            c = sci.next();
            while (c != CharacterIterator.DONE)
            {
                if (Character.isDigit(c))
                {
                    // parse out the amount -- add it to the frac_part so we can save this until
                    // later
                    frac_part.append(Character.getNumericValue(c));
                    c = sci.next();
                }

                else if ((Character.toUpperCase(c) == EXP_CHAR) || (c == EXP_SYMBOL))
                {
                    foundExpStart = true;
                    break;
                }
                else
                {
                    // No fiddling with this part of the string... it has to be correct.
                    throw(new gParseException(gParseException.ILLEGAL_CHARACTER, input, sci.getIndex()));
                }
            }
        }

        if (foundExpStart == true)
        {
            c = sci.next();
            while (c != CharacterIterator.DONE)
            {
                // '-' is allowed only as the first exponent character; '+' is rejected with error
                // 5.
                if (c == '-' && exp_part.length() == 0)
                {
                    exp_part.append(c);
                }
                else if (Character.isDigit(c))
                    exp_part.append(Character.getNumericValue(c));
                else
                {
                    throw(new gParseException(gParseException.EXPONENT_ERROR, input, sci.getIndex()));
                }

                c = sci.next();
            }
        }

        // test out the integer/decimal/exponent part of the scanner
        try
        {
            // is this an integral?
            if (integerOnly == true && frac_part.length() != 0 && foundExpStart == false)
            {
                // Only a nonzero fraction is rejected: "12.000" passes, while "12.50" yields 50
                // and error 7. A fraction too long for int makes parseInt throw, reported as error
                // 100. With an exponent the scaled value is tested below, so "1.5E1" passes.
                int i = Integer.parseInt(frac_part.toString());
                if (i != 0)
                {
                    throw (new gParseException(gParseException.ILLEGAL_INTEGER_ERROR, input, decLocation)); // fraction in integer context
                }
            }
            else if (integerOnly == true && frac_part.length() != 0)
            {
                BigDecimal ebd = new BigDecimal(int_part.toString()+'.'+frac_part.toString()+'E'+exp_part.toString());
                if (ebd.remainder(BigDecimal.ONE).signum() != 0)
                {
                    throw (new gParseException(gParseException.ILLEGAL_INTEGER_ERROR, input, decLocation)); // fraction in integer context
                }
            }
        }

        catch (NumberFormatException nfe)
        {
            throw (new gParseException(gParseException.INTERNAL_ERROR, input, decLocation));
        }

        // OK, throw the parts back together into something useful
        try
        {
            // The root-locale format reads '.' as the decimal separator, which is why the rebuilt
            // strings below always use '.' whatever the input locale.
            DecimalFormat dff = (DecimalFormat) NumberFormat.getInstance(new Locale("",""));
            ParsePosition pp = new ParsePosition(0);

            Number n;
            if (foundExpStart == true)
            {
                String tryString = int_part.toString()+'.'+frac_part.toString()+'E'+exp_part.toString();
                if (checkForOverFlow(tryString, type) == false)
                    throw(new gParseException(gParseException.VALUE_OUT_OF_RANGE_ERROR, input, 0)); // overflow error.
                dff.applyPattern("#########.##########E0;-#");
                n = dff.parse(tryString, pp);
                if (pp.getIndex() == 0)
                    throw (new gParseException(gParseException.EXPONENT_ERROR,input,pp.getErrorIndex()));
            }
            else
            {
                // build a string that contains the number we should be getting back
                String tryString = int_part.toString()+'.'+frac_part.toString();
                try
                {
                    // "12." and ".5" are valid here. "." alone throws, falls through to
                    // DecimalFormat and ends in error 100.
                    BigDecimal bd = new BigDecimal(tryString);
                    n = getValueOf(bd, type);
                    // For the integral types, converting back and comparing catches both overflow
                    // and a lost fraction; float and double fail only on overflow to infinity. For
                    // TYPE_INTEGER, "3000000000" narrows to -1294967296 and "12.5" narrows to 12.
                    // Both raise error 6, even when integerOnly is false.
                    if ((type == TYPE_FLOAT || type == TYPE_DOUBLE) ? Double.isInfinite(n.doubleValue())
                        : bd.compareTo(new BigDecimal(n.toString())) != 0)
                        throw(new gParseException(gParseException.VALUE_OUT_OF_RANGE_ERROR, input, 0)); // overflow error.
                    // BigInteger and BigDecimal return the getValueOf result, so their full
                    // precision never passes through DecimalFormat.
                    if (type == TYPE_BIG_INTEGER || type == TYPE_BIG_DECIMAL) // don't bother parsing
                        ; // don't bother with anything
                    else
                    {
                        pp.setIndex(0);
                        // For the primitive types DecimalFormat only checks the string; the returned
                        // object stays the Byte, Short, Integer, Long, Float or Double built by
                        // getValueOf.
                        dff.parse(tryString, pp);
                        if (pp.getIndex() == 0)
                            throw (new gParseException(gParseException.ILLEGAL_CHARACTER, input, pp.getErrorIndex()));
                    }
                }
                catch (NumberFormatException nfe)
                {
                    n = dff.parse(tryString, pp);
                    if (pp.getIndex() == 0)
                        throw (new gParseException(gParseException.INTERNAL_ERROR,input,pp.getErrorIndex()));
                }
            }
            return n;
        }
        catch (NumberFormatException nfe)
        {
            throw(new gParseException(gParseException.INTERNAL_ERROR, input, 0));
        }
        catch (gParseException g)
        {
            throw g;
        }
        catch (ParseException p)
        {
            throw(new gParseException(gParseException.INTERNAL_ERROR, input, 0));
        }
    }

    private static boolean checkForOverFlow(String string, int type)
    {
        // TODO: implement this
        return true;
    }

    public static String formatFloat(Float f, Locale aLocale) throws gParseException
    {
       // Decomposes the IEEE 754 single precision bits into sign, exponent and mantissa
       // and rebuilds the value before localizing it.

        ProcessorValues pv;

        try
        {
            pv = new ProcessorValues(aLocale);
        }
        catch (IllegalArgumentException iae)
        {
         throw(new gParseException(gParseException.INTERNAL_ERROR, f.toString(), 0));
        }

    int floatRawBits = Float.floatToIntBits(f);

    // Negative infinity gets the negative affixes around the infinity character. floatToIntBits maps
    // every NaN to one pattern, so the NaN test below catches them all.
    if(floatRawBits == Float.floatToIntBits(Float.POSITIVE_INFINITY))
        return new String(new char[] {(char) 8734});
    else if(floatRawBits == Float.floatToIntBits(Float.NEGATIVE_INFINITY))
        return pv.NEG_PREFIX + new String(new char[] {(char) 8734}) + pv.NEG_SUFFIX;
    else if(floatRawBits ==  Float.floatToIntBits(Float.NaN))
        return new String(new char[] {'\uFFFD'});

    // An arithmetic shift yields -1, not 1, when the sign bit is set, hence the comparison with 0.
    long sign = ((floatRawBits >> 31) == 0) ? 1 : -1;
    long exp = (floatRawBits >> 23) & 0xff;
    // Normal numbers get the implicit leading bit 0x800000. Subnormals are shifted left once
    // instead, giving m × 2^-149 after 150 is subtracted below.
    long mantissa = (exp == 0) ?
                    (floatRawBits & 0x7fffff) << 1 :
                    (floatRawBits & 0x7fffff) | 0x800000;
    // 150 is the bias 127 plus the 23 fraction bits. For 1.0f the exponent field is 127 and the
    // mantissa 8388608, so 8388608 × 2^-23 = 1.0.
    exp = exp - 150;
    long expsgn = 1;
    if (exp < 0)
    {
        exp = exp * -1;
        expsgn = -1;
    }

    double fexp = 1;
    // Runs at most 150 halvings or 104 doublings, and powers of two are exact in double.
    for (int s = 0; s < exp; s++)
    {
        if (expsgn > 0)
            fexp = fexp * 2;
        else
            fexp = fexp / 2;
    }
    double value = mantissa * fexp;
    StringBuffer sb = new StringBuffer();

    // Float.toString may produce scientific notation such as "1.0E10", and no grouping is applied.
    // The mantissa is unsigned, so only the affixes carry the sign, and negative zero gets the
    // negative affixes.
    sb.append((float) value);

    if (sign > 0)
    {
        sb.insert(0, pv.POS_PREFIX);
        sb.insert(sb.length(), pv.POS_SUFFIX);
    }
    else
    {
        sb.insert(0, pv.NEG_PREFIX);
        sb.insert(sb.length(), pv.NEG_SUFFIX);
    }

    // strip out any weird decimal formatting
    for (int s = 0; s < sb.length(); s++)
    {
        // Every '.' is replaced, including any inside the locale prefix or suffix.
        if (sb.charAt(s) == '.')
        {
            sb.deleteCharAt(s);
            sb.insert(s, pv.DEC_SEP);
        }
    }
    return sb.toString();
    }

    public static String formatDouble(Double d, Locale aLocale) throws gParseException
    {

    ProcessorValues pv;

        try
        {
            pv = new ProcessorValues(aLocale);
        }
        catch (IllegalArgumentException iae)
        {
            System.out.println("boo");
         throw(new gParseException(gParseException.INTERNAL_ERROR, d.toString(), 0));
        }

    if (d.doubleValue() == Double.NEGATIVE_INFINITY)
        return pv.NEG_PREFIX + new String(new char[] {(char) 8734}) + pv.NEG_SUFFIX;
    else if (d.isInfinite())
        return new String(new char[] {(char) 8734});
    else if (d.isNaN ())
        return new String(new char[] {'\uFFFD'});

    // the simple ones have been dealt with -- infinities and NaNs are returned as Unicode codepoints, negative infinity with the negative affixes
    BigDecimal bd = new BigDecimal(d.doubleValue());
    int sign = bd.signum();
    StringBuffer sb = new StringBuffer();
    if (sign >=0 )
        sb.append(d.doubleValue());
    else
        sb.append(bd.abs().doubleValue());



    if (sign >= 0)
    {
        sb.insert(0, pv.POS_PREFIX);
        sb.insert(sb.length(), pv.POS_SUFFIX);
    }
    else
    {
        sb.insert(0, pv.NEG_PREFIX);
        sb.insert(sb.length(), pv.NEG_SUFFIX);
    }
    // strip out any weird decimal formatting
    for (int s = 0; s < sb.length(); s++)
    {
        if (sb.charAt(s) == '.')
        {
            sb.deleteCharAt(s);
            sb.insert(s, pv.DEC_SEP);
        }
    }

    return sb.toString();
    }

    private static int detectSign(String s, ProcessorValues pv, StringBuffer trimmedString)
    {
        if (s == null)
            s = "";

        s = s.trim();
        int sign;
        sign = 0;
        // Locale affixes are tried before the ASCII fallbacks, and the positive prefix before the
        // negative one. A string starting with the positive prefix is therefore classed as
        // positive.
        if (s.startsWith(pv.POS_PREFIX) && pv.POS_SUFFIX.length() == 0 && pv.POS_PREFIX.length() != 0)
        {
            sign = 1;
            trimmedString.append(s.substring(pv.POS_PREFIX.length()));
            return sign;
        }

        if (s.startsWith(pv.NEG_PREFIX) && pv.NEG_SUFFIX.length() == 0 && pv.NEG_PREFIX.length() != 0)
        {
            sign = -1;
            trimmedString.append(s.substring(pv.NEG_PREFIX.length()));
            return sign;
        }

        if (s.startsWith(pv.NEG_PREFIX) && s.endsWith(pv.NEG_SUFFIX))
        {
            sign = -1;
            s = s.substring(pv.NEG_PREFIX.length());
            trimmedString.append(s.substring(0, s.length() - pv.NEG_SUFFIX.length()));
            return sign;
        }

        // Requiring a nonempty affix stops a locale with no positive affixes from matching every
        // string here.
        if (s.startsWith(pv.POS_PREFIX) && s.endsWith(pv.POS_SUFFIX)
            && pv.POS_PREFIX.length() + pv.POS_SUFFIX.length() != 0)
        {
            sign = 1;
            s = s.substring(pv.POS_PREFIX.length());
            trimmedString.append(s.substring(0, s.length() - pv.POS_SUFFIX.length()));
            return sign;
        }

        // Whitespace-only input ends here with sign 1 and nothing appended.
        if (s.length() == 0 )
        {
            return 1;
        }

        // The ASCII fallbacks are tried in order: leading '+', leading '-', trailing '-', then
        // enclosing parentheses.
        if (s.startsWith("+"))
        {
            sign = 1;
            trimmedString.append(s.substring(1));
            return sign;
        }

        if (s.startsWith("-"))
        {
            sign = -1;
            trimmedString.append(s.substring(1));
            return sign;
        }

        if (s.endsWith("-"))
        {
            sign = -1;
            trimmedString.append(s.substring(0, s.length() - 1));
            return sign;
        }

        if (s.startsWith("(") && s.endsWith(")"))
        {
            sign = -1;
            trimmedString.append(s.substring(1, s.length() - 1));
            return sign;
        }

        sign = 1;
        trimmedString.append(s);

        return sign;
    }


    public Locale getLocale()
    {
        return locale;
    }


}
