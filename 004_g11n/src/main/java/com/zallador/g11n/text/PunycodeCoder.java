package com.zallador.g11n.text;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * ACE coder implementing the Punycode algorithm.
 */
public class PunycodeCoder extends ACECoder
{
    /**
     * These parameters are shared by encoder, decoder and adapt; changing any of them makes
     * previously encoded strings decode differently.
     */
    protected static int base = 36;
    protected static int tmin = 1;
    protected static int tmax = 26;

    protected static int skew = 38;
    protected static int damp = 700;
    protected static int initial_bias = 72;
    /**
     * With initial_n at 0, every code point outside unencodeChars is encoded as a delta, however
     * small it is.
     */
    protected static int initial_n = 0;

    protected int delimiter    = '-';
    protected final int java_delimiter = '_';

    private String signature;
    private CharSet unencodeChars;
    private static ResourceBundle nxl_rb = ResourceBundle.getBundle("com.zallador.g11n.resources.AceMessagesNXL");

    public PunycodeCoder()
    {
        super();
        // set up some initial values --

        try
        {
            // nxl_rb is loaded during class initialization, so this catch only covers keys missing
            // from the bundle.
            unencodeChars = new CharSet(nxl_rb.getString("unencoded.characters"));
            signature = nxl_rb.getString("punycode.signature");
        } catch (MissingResourceException mre) {
            unencodeChars = new CharSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
            signature = "pq--";
        }
        // Sets the delimiter to '-' but keeps the signature read above.
        setJavaMode(false); // by default, we're not in Java mode.
    }

    @Override
    public String getDisplayName() {
        return "Punycode";
    }

    /**
     * Is this value already Punycode encoded?
     * @param valueToCheck the character sequence to test.
     * @return true if it is already punycode encoded.
     */
    public boolean isEncoded(String valueToCheck) {
        // Requires both the signature and a successful decode.
        if (!valueToCheck.startsWith(signature))
            return false;
        try {
            decode(valueToCheck);
            return true;
        } catch (ParseException pe) {
            return false;
        }
    }

    /**
     * Encode a string unconditionally.
     */
    @Override
    public String encode(String value) throws ParseException
    {
        return encode(value, true); // Assume that you want it encoded.
    }


    /**
     * Encode a string that may or may not be ACE encoded already.
     * @param value string to be ACE encoded
     * @param force if true, encode without checking for an existing signature; otherwise a value that
     * bears the signature and decodes successfully is returned unchanged.
     */
    public String encode(String value, boolean force) throws ParseException
    {
        if (force == true)
            return punycode_encode(value);
        else if (value.startsWith(signature))
        {
            // Already looks like Punycode!
            try
            {
                decode(value); // can it be decoded?
                return value; // the string is OK.
            }
            catch (ParseException pe)
            { // cannot be decoded -- so encode it.
                return punycode_encode(value);
            }
        }

        else
            return punycode_encode(value);
    }

    @Override
    public String decode(String value) throws ParseException
    {
        // In Java mode, text without the signature is returned unchanged; otherwise decoding is
        // always attempted.
        if ((javaMode) && (value.startsWith(signature)))
            return punycode_decode(value);
        else if (!javaMode) // not in Java mode... we'll try to de/encode anyway.
        {
            return punycode_decode(value);
        }
        return value; // the string is not encoded and we're in Java Mode...
    }

    @Override
    public String getUnencodedChars()                               { return unencodeChars.toString(); }
    @Override
    public void addUnencodedCharacter(Character value)              { unencodeChars.add(value); }
    @Override
    public void setUnencodedChars(String list)                      { unencodeChars.clear(); unencodeChars.addAll(list); }

    @Override
    public void setJavaMode(boolean value)
    {
        javaMode = value;
        // The signature is replaced only when Java mode is turned on; turning it off changes only
        // the delimiter.
        if (javaMode == true)
        {
            delimiter = java_delimiter;
            signature = "pq__";
        }
        else
            delimiter = '-';
    }

    @Override
    public boolean getJavaMode()
    {
        return javaMode;
    }

    private boolean isBasic(int cp)
    {
        // Supplementary code points are never basic; past this check the cast to char cannot lose
        // bits.
        if (cp > 0xfffe) // Note: 0xffff is not SUPPOSED to be part of Unicode...
            return false;
        return unencodeChars.contains ((char) cp);
    }

    private int decodeDigit(int cp)
    {
        // Letters are case-insensitive: 'a' and 'A' give 0, '0' (0x30) gives 26, '9' gives 35.
        // Code points from 0x7b up give base, which callers treat as invalid.
        if ((cp >= 0x30) && (cp < 0x3a)) return (cp - 0x16);
        if ((cp >= 0x41) && (cp < 0x5b)) return (cp - 0x41);
        if ((cp >= 0x61) && (cp < 0x7b)) return (cp - 0x61);
        return base;
    }

    private int encodeDigit(int d)
    {
        // Inverse of decodeDigit with lowercase output: 0-25 become 'a'-'z' and 26-35 become
        // '0'-'9'.
        if (d < 0) throw new IllegalArgumentException();
        else if (d < 26)
            return (d + 97);
        else if (d < 36)
            return (d + 22);
        else throw new IllegalArgumentException();
    }

    private int adapt(int delta, int numpoints, boolean firsttime)
    {
        // The first adjustment divides by damp. For example, adapt(1400, 1, true) gives 2, then 4,
        // which stays under 455, and returns 36*4/(4+38) = 3.
        delta = (firsttime) ? (delta / damp) : (delta / 2);
        delta += (delta / numpoints);
        int k = 0;
        k = 0;
        while (delta > (((base - tmin) * tmax) / 2))
        {
            delta = delta / (base - tmin);
            k += base;
        }
        return (k + (((base - tmin + 1) * delta) / (delta + skew)));
    }

    /**
     * Convert the input array of characters to an array of integers.  This routine
     * joins high and low surrogates as it moves data from the input array into the
     * output array.  After the joining operation is complete, the output array is
     * truncated.
     *
     * @param c the input array of chars
     * @return the output array of ints.
     * @throws IllegalArgumentException -- Punycode operates on the assumption that all
     * surrogates are correctly aligned, or not at all.
     */
    private int[] prepareSurrogates(char[] c) throws IllegalArgumentException
    {
        int[] out = new int[c.length];
        int y = 0;
        for (int x = 0; x < c.length; x++)
        {
            if ((c[x] >= 0xd800) && (c[x] <= 0xdbff))
            {
                if ((x + 1) >= c.length) // oops, out of range -- copy the element out.
                    out[y++] = c[x];
                else if ((c[x + 1] <= 0xdfff) && (c[x + 1] >= 0xdc00))
                {
                    // For example, D83D DE00 gives 61*1024 + 0x200 + 0x10000 = 0x1F600. A high
                    // surrogate without a following low one, or a lone low surrogate, passes
                    // through unchanged.
                    int valhi = (c[x++] - 0xd800) * 1024;
                    int vallo = c[x] - 0xdc00;
                    int val = valhi + vallo + 0x10000;
                    if (val > 0x10ffff)
                        throw new IllegalArgumentException();
                    else
                        out[y++] = val;
                }
                else
                    out[y++] = c[x];
            }
            else
                out[y++] = c[x];
        }
        // Trims to the number of code points written, which is fewer than c.length when pairs were
        // joined.
        int[] foo = new int[y];
        for (int x = 0; x < y; x++)
            foo[x] = out[x];

        return foo;
    }

    private String punycode_encode(String input) throws gParseException
    {
        int n, delta, h, b, bias, j, m, q, k, t, out;
        int dig;
        n = initial_n;
        delta = out = 0;
        bias = initial_bias;
        char[] inputChars = input.toCharArray();
        int[] inChars;
        try
        {
            inChars = prepareSurrogates(inputChars);
        }
        catch (IllegalArgumentException iax)
        {
            throw new gParseException(gParseException.SURROGATE_ERROR, input, 0); // "Bad surrogate".
        }
        StringBuffer output = new StringBuffer();
        // handle the basic codepoints
        for (j = 0; j < inChars.length; j++)
        {
            if (isBasic(inChars[j]))
            {
                output.append((char)inChars[j]);
                out++;
            }
        }

        h = b = out;
        // Input made only of basic characters is returned as is, with no signature or delimiter.
        if (b == inChars.length)
            return output.toString(); // nothing to encode
        if (javaMode) // add the Java Signature.
            output.insert(0, signature);
        // The delimiter is appended even when no basic character was copied, so the output can
        // start with it.
        output.append((char) delimiter);
        out++;

        while (h < inChars.length)
        {
            m = Integer.MAX_VALUE;
            for (j = 0; j < inChars.length; j++)
            {
                // m is the smallest non-basic code point not yet handled.
                if (inChars[j] >= n && inChars[j] < m && !isBasic(inChars[j]))
                    m = inChars[j];
            }

            delta += ((m - n) * (h + 1));
            n = m;
            for (j = 0; j < inChars.length; j++)
            {
                // Basic characters count as already placed whatever their value, matching the
                // decoder, which starts with them in its output.
                if (inChars[j] < n || isBasic(inChars[j]))
                    delta++;
                if (inChars[j] == n)
                {
                    dig = 0;
                    for (q = delta, k = base; ; k += base)
                    {
                        t = k <= bias
                            ? tmin
                            : k >= bias + tmax
                                ? tmax
                                : k - bias;
                        if (q < t)
                            break;
                        try
                        {
                            dig = encodeDigit(t + ((q - t) % (base - t)));
                            output.append((char)dig);
                        }

                        catch (IllegalArgumentException iax)
                        { // can only be the result of an internal error.
                            throw(new gParseException(7, input, output.length())); }


                        out++;
                        q = (q - t) / (base - t);
                    }

                    dig = encodeDigit(q);
                    output.append((char) dig);
                    out++;
                    // firsttime is true only for the first encoded code point.
                    bias = adapt(delta, h + 1, h == b);
                    delta = 0;
                    h++;
                }
            }

            delta++;
            n++;
        }

        return output.toString();
    }

    private String punycode_decode(String in) throws ParseException
    {
        try
        {
            ResourceBundle rb = ResourceBundle.getBundle("com.zallador.g11n.resources.AceMessages");
            int n, out, i, bias, b, inpos, oldi, w, k, digit, t;
            n = initial_n;
            out = i = 0;
            int maxint = Integer.MAX_VALUE;
            bias = initial_bias;
            StringBuffer output = new StringBuffer();

            if (in.startsWith(signature) && javaMode) // strip the Java mode signature
                in = in.substring(signature.length()); // process in place
            else if (javaMode)
                return in;

            // The last delimiter splits the basic text from the deltas. Text without a delimiter
            // is returned unchanged, and a delimiter at index 0 means there is no basic part.
            b = in.lastIndexOf((char) delimiter);
            if (b > 0)
                output.append(in.substring(0, b));
            else if (b < 0)
                return in;
            char[] inputChars = in.toCharArray();
            if ((inpos = b) >= 0)
            {
                inpos++;
                out = b;
            }
            else
                inpos = 0;

            for ( ; inpos < inputChars.length ; out++)
            {
                for (oldi = i, w = 1, k = base; ; k += base)
                {
                    if (inpos >= inputChars.length) throw new ParseException(rb.getString("overflow"), inpos);
                    digit = decodeDigit(inputChars[inpos++]);
                    if (digit >= base) throw new ParseException(rb.getString("base") , inpos--);
                    // Overflow is checked before each add and multiply so that i and w stay within
                    // int range.
                    if (digit > (maxint - i) / w) throw new ParseException(rb.getString("prange"), inpos--);
                    i += (digit * w);
                    t = k <= bias ? tmin : k >= bias + tmax ? tmax : k - bias;
                    if (digit < t)
                        break;
                    if (w > maxint / (base - t)) throw new ParseException(rb.getString("maxint"), inpos--);
                    w *= (base - t);
                }

                bias = adapt(i - oldi, out + 1, (oldi == 0));
                if ((i / (out + 1)) > (maxint - n)) throw new ParseException(rb.getString("range"), inpos);
                // The quotient advances the code point, and the remainder is the insertion
                // position among out + 1 slots.
                n += (i / (out + 1));
                i = i % (out + 1);
                int pos = output.offsetByCodePoints(0, i++);
                if (n > 65535) // the character lies outside the BMP and needs a surrogate pair
                {
                    int valhi = ((n - 0x10000) / 1024) + 0xd800;
                    int vallo = (n % 1024) + 0xdc00;
                    output.insert(pos, (char)valhi);
                    output.insert(pos + 1, (char)vallo);
                }
                else
                    output.insert(pos, (char)n);
            }

            return output.toString();
        } catch (MissingResourceException mre) {
            // A missing message bundle or key is reported as a ParseException carrying the input
            // with offset -1.
            ParseException pe = new ParseException(in,-1);
            pe.fillInStackTrace();
            throw pe;
        }
    }


    @Override
    public boolean coderHasJavaMode() { return true; }
}
