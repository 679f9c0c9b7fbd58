package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * ISO/IEC 10646 (Unicode) encoding-related utilities.
 */
public class encodingUtils {

    // Properties
    public static ResourceBundle rb = null;

    /**
     * Creates a new instance of encodingUtils
     */
    public encodingUtils() {
    }

    static {
        // The bundle is loaded once, when the class is first used. If loading fails, the stack
        // trace is printed and rb stays null. writeFile takes its exception messages from this
        // bundle.
        try {
            rb = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.encodingUtilsMessages");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts DOS formatted text files to UNIX format, assuming an 8-bit byte stream
     * with ISO-8859-1 charset defaults. Does not convert Mac OS 9 files with stand-alone CR.
     *
     * @param input The DOS-formatted content.
     * @exception IOException If any kind of I/O error occurrs.
     * @return The UNIX-formatted content.
     */
    public static byte[] dos2unix(byte[] input) throws IOException {
        // A null array gives null back, and an empty array gives an empty array.
        if (input == null) return null;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = new ByteArrayInputStream(input);
        try {
            // ISO-8859-1 maps every byte to exactly one char and back, so every byte except the
            // CRs handled below comes out as it went in.
            InputStreamReader isr = new InputStreamReader(is, "ISO8859_1");
            OutputStreamWriter osw = new OutputStreamWriter(baos, "ISO8859_1");
            boolean cr = false;
            while (isr.ready()) {
                char ch = (char)isr.read();
                // A CR is not written at once. If an LF follows, only the LF is written, so
                // "a\r\nb" becomes "a\nb". If a char other than CR or LF follows, the CR is
                // written before it.
                if (ch == '\r') {
                    // CR - store readahead in case LF or RFLF follows... 
                    if (cr) osw.write('\r');
                    cr = true;
                } else if (ch == '\n') {
                    // LF - just keep as is
                    cr = false;
                    osw.write(ch);
                } else if (cr && ch == '\r') {
                    // RFLF - write out just RF and then stay in cr loop...
                    osw.write('\r');
                } else if (cr) {
                    // CR by itself, write it out along with the current char (borderline case)
                    cr = false;
                    osw.write('\r');
                    osw.write(ch);
                } else {
                    // anything else, we're not in cr mode, so just keep it
                    cr = false;
                    osw.write(ch);
                }
            }
            if (cr) osw.write('\r');
            // The writer must be flushed and closed before toByteArray, or chars still buffered in
            // it would be missing from the result.
            osw.flush();
            osw.close();
            isr.close();
        } catch (UnsupportedEncodingException uex) {
            // Both failures are rethrown as an IOException with no message or cause.
            throw new IOException();
        } catch (IOException iox) {
            throw new IOException();
        }
        return baos.toByteArray();
    }

    /**
     * Converts UNIX formatted text files to DOS format, assuming an 8-bit byte stream
     * with ISO-8859-1 charset defaults.
     *
     * @param input The UNIX-formatted content.
     * @exception IOException If any kind of I/O error occurrs.
     * @return The DOS-formatted content.
     */
    public static byte[] unix2dos(byte[] input) throws IOException {
        if (input == null) return null;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = new ByteArrayInputStream(input);
        try {
            InputStreamReader isr = new InputStreamReader(is, "ISO8859_1");
            OutputStreamWriter osw = new OutputStreamWriter(baos, "ISO8859_1");
            while (isr.ready()) {
                char ch = (char)isr.read();
                // Every LF gets a CR written before it, even an LF already preceded by CR, so
                // "\r\n" in the input becomes "\r\r\n".
                if (ch == '\n') {
                    osw.write('\r');
                    osw.write(ch);
                } else {
                    osw.write(ch);
                }
            }
            // The writer is flushed and closed before toByteArray so no buffered chars are lost.
            osw.flush();
            osw.close();
            isr.close();
        } catch (UnsupportedEncodingException uex) {
            throw new IOException();
        } catch (IOException iox) {
            throw new IOException();
        }
        return baos.toByteArray();
    }
    
    /**
     * Gets the number of scalar characters (leads + doubles) in a string.
     *
     * @param input The string to examine.
     * @return An integer with the number of scalar characters in the string.
     */
    public static int getLengthInCodePoints(String input) {
        // Null and empty strings count as zero.
        if (input == null || input.length() == 0) return 0;
        int count = 0;
        boolean foundHiSurrogate = false;
        StringCharacterIterator sci = new StringCharacterIterator(input);
        char c = sci.first();
        int x = 0;
        while (c != CharacterIterator.DONE) {
            x = c;
            // The double range is U+D800 to U+DBFF. The lead range is U+DC00 to U+DFFF.
            //
            // Check if this is a double            
            if (x > 0xd7ff && x < 0xdc00) {
                foundHiSurrogate = true;
            }
            else if (x > 0xdbff && x < 0xe000) {
                if (foundHiSurrogate) count--;  // decrement the count to account for the double
                // The flag is cleared after a pair, so a second char from U+DC00..U+DFFF is not
                // joined to the same U+D800..U+DBFF char.
                foundHiSurrogate = false;   
            }
            else {
                foundHiSurrogate = false;
            }
            count++;
            c = sci.next();
        }
        return count;
    }

    /**
     * Gets an array of integers representing the scalar decimal code points
     * for a given string, as defined by ISO/IEC 10646 (Unicode).
     *
     * @param input The string to examine.
     * @throws IOException If any kind of I/O error occurs.
     * @return An integer array of the scalar decimal code points.
     */
    public static int[] getScalarArray(String input) throws IOException {
        // The array length comes from getLengthInCodePoints, so both methods must pair chars the
        // same way for the array to be filled exactly.
        int[] result = new int[encodingUtils.getLengthInCodePoints(input)];
        int count = 0;
        StringCharacterIterator sci = new StringCharacterIterator(input);
        char c = sci.first();
        int x = 0;
        char tmp = 0;
        boolean surrogate = false;
        while (c != CharacterIterator.DONE) {
            if (count > result.length) throw new IOException();
            x = c;
            
            // A char from U+D800..U+DBFF is held in tmp until the next char shows whether it
            // completes a pair.
            if (x > 0xd7ff && x < 0xdc00) {
                if (surrogate) result[count++] = tmp;
                surrogate = true;
                tmp = c;
            }
            else if (surrogate && x > 0xdbff && x < 0xe000) {
                surrogate = false;
                // W1 = dW & 0x3FF
                // W2 = lW & 0x3FF
                // value = 0x10000 + (W1 << 10) + W2
                x = 0x00010000 + ((tmp - 0xd800) << 10) + (x - 0xdc00);
                result[count++] = x;
                tmp = 0;
            } else {
                if (surrogate) { // this is an error, since we have a double w/o a lead
                    surrogate = false;
                    result[count++] = tmp;
                    tmp = 0;
                }
                result[count++] = x;
            }
            c = sci.next();
        }
        // A held char at the end of the string is written as its own value.
        if (surrogate && surrogate) {
            surrogate = false;
            result[count++] = tmp;
            tmp = 0;
        }
        return result;
    }

    /**
     * Gets an array of bytes representing the byte values for a given String
     * in the specified charset encoding, with the specified size.  String will
     * be padded with spaces in the encoding if the string is less than the argument
     * size or truncated on character (not byte) boundary if string is larger than
     * the argument size.
     *
     * @param input The string to examine.
     * @param encoding The encoding of the string.
     * @param length The size of the returned byte array.
     * @throws IOException If any kind of I/O error occurs.
     * @see java.lang.String#getBytes(String charsetName)
     * @return A byte array of the encoded string.
     */
    public static byte[] getBytesFixedLen(String input, String encoding, int length) throws IOException {
        try {
            ByteArrayOutputStream os =
                new ByteArrayOutputStream();
            StringCharacterIterator sci = new StringCharacterIterator(input);
            OutputStreamWriter osw = new OutputStreamWriter(os, encoding);
            
            char next = sci.first();
            int last_good_index = sci.getBeginIndex() - 1;
            // Each char is encoded and flushed on its own so os.size() gives the exact byte count
            // so far. last_good_index keeps the index of the last char whose bytes still fit
            // within length.
            while (os.size() <= length && next != CharacterIterator.DONE) {
                osw.write(next);
                osw.flush();
                if (os.size() <= length) 
                    last_good_index = sci.getIndex();
                next = sci.next();
            }
            // On overflow, the prefix up to last_good_index is encoded again from scratch, so a
            // multi-byte char is dropped whole and never split. Example in UTF-8 with length 2:
            // "aé" encodes 'a' in 1 byte and 'é' brings the total to 3, so only "a" is kept and
            // then padded to "a ".
            if (os.size() > length) { // truncate string to last good size
                os.reset();
                osw.write(input, 0, last_good_index+1);
                osw.flush();
            }
            // Padding spaces are encoded in the target charset and added one at a time while the
            // size is below length. An empty input yields length spaces.
            while (os.size() < length) {
                osw.write(' ');
                osw.flush();
            }
            return os.toByteArray();
        } catch (UnsupportedEncodingException uex) {
           throw new IOException();
        } catch (IOException iox) {
           // Only here is the original message kept; an unknown encoding gives an IOException with
           // no message.
           throw new IOException(iox.getLocalizedMessage());
        }
    }

    /**
     * Gets a string representing the SIGNED byte values for a given byte array with a space
     * in between.
     *
     * @param b A byte array with bytes to be formatted.
     * @return A string with space-delimited values.
     */
    public static String getByteVals(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int x=0; x<b.length; x++) {
            // toHexString of a negative byte is sign-extended, so -128 gives "ffffff80" and
            // keeping the last two digits shows "80". Values below 0x10 are padded with a space,
            // not a zero, so 5 shows as " 5". Every value, the last included, is followed by a
            // space.
            String t = Integer.toHexString(b[x]);
            if (t.length() < 2)
                t = " " + t;
            if (t.length() > 2)
                t = t.substring(t.length()-2);
            sb.append(t);
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Writes a text file for input String with the specified encoding.
     *
     * @param filename The full path of the file to write to.
     * @param message The string to write to the file.
     * @param encoding The encoding of the string to be written.
     * @throws IOException If any kind of I/O error occurs.
     */
    public static void writeFile(String filename, String message, String encoding) throws IOException {
        // A null filename writes nothing and returns quietly. A null encoding means UTF-8.
        if (filename == null) return;
        
        if (encoding == null) encoding = "UTF-8"; // default if not supplied
        FileOutputStream fos;
        try {
            File file = new File(filename);
            // FileOutputStream opens without append, so any existing content of the file is
            // replaced.
            fos = new FileOutputStream(file);
        } catch(FileNotFoundException fnfe) {
            // Failures to open are reported with localized messages from rb instead of the
            // original exception.
            throw new IOException(rb.getString("fnf.exception"));
        } catch(SecurityException se) {
            throw new IOException(rb.getString("security.exception"));
        } catch(NullPointerException npe) {
            throw new IOException(rb.getString("nullpointer.exception"));
        }
        BufferedWriter bw;
        try {
            OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
            bw = new BufferedWriter(osw);
        } catch (UnsupportedEncodingException uex) {
            fos.close();
            throw new IOException();
        }
        try {
            bw.write(message, 0, message.length());
            bw.flush();
            // Closing the BufferedWriter closes the writer chain down to fos.
            bw.close();
            fos.close();
        } catch (IOException iox) {
            throw new IOException(iox.getLocalizedMessage());
        }
    }

    /**
     * Checks if a given string contains all ASCII characters (i.e., all single-byte
     * characters in the UTF-8 octet range) or not.
     *
     * @param strToCheck The string to check.
     * @return <b>true</b> if string is all ASCII, else <b>false</b> if string
     * contains one or more non-ASCII characters.
     */
    public static boolean isAsciiOnly(String strToCheck) {
        // try the UTF-8 byte bucket method 
        try {
            // UTF-8 writes U+0000..U+007F as one byte and any code point above U+007F as two to
            // four bytes. For well-formed text, the byte and char counts therefore match only when
            // every char is ASCII.
            byte[] b = strToCheck.getBytes ("UTF-8");
            if (strToCheck.length() == b.length)
                return true;
            else
                return false;
        } catch (UnsupportedEncodingException uex) {
            // try the simple 7-bit bit-masking bucket
            char[] c = strToCheck.toCharArray();
            for (int x=0; x<c.length; x++) {
                if ((c[x] & 0xFF80) == 0) return false;
            }
        }
        return true;
    }

    
    /**
     * Checks if a given string contains any characters that can't be printed on
     * the console or not.
     *
     * @param strToCheck The string to check.
     * @return <b>true</b> if string can be printed via a PrintStream, else <b>false</b> if 
     * string contains one or more non-printable characters.
     */
    public static boolean isConsolePrintable(String strToCheck) {
        // The size is only an initial capacity; the buffer grows if needed.
        int maxSize = strToCheck.length()*4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(maxSize);
        // No charset is given, so both the writer and baos.toString() use the platform default. A
        // char that charset cannot encode comes back changed, so the round trip differs from the
        // input.
        OutputStreamWriter osw = new OutputStreamWriter(baos);
        BufferedWriter bw = new BufferedWriter(osw);
        try {
            bw.write(strToCheck);
            bw.flush();
        }
        catch (IOException iox) {
            return true;
        }
        String result = baos.toString();
        if (result.equals(strToCheck)) return true;
        return false;
    }
    
     /**
     * Reads a text file with the specified encoding and returns a String
     * representation.
     *
     * @param filename The full path of the file to read from.
     * @param encoding The encoding of the file to be read.
     * @return The string representation of the file.
     */
    public static String readFile(String filename, String encoding) {
        // A null filename, a missing file, an unknown encoding or a read error all give null
        // instead of an exception. The encoding and read messages go to standard output. A null
        // encoding means UTF-8.
        if (filename == null) return null;
        
        if (encoding == null) encoding = "UTF-8"; // default if not supplied
        StringBuffer result = new StringBuffer();
        FileInputStream fis = null;
        BufferedReader br;
        try {
            fis = new FileInputStream(filename);
            InputStreamReader isr = new InputStreamReader(fis, encoding);
            br = new BufferedReader(isr);
        } catch(FileNotFoundException fnfx) {
            return null;
        } catch (UnsupportedEncodingException uex) {
            System.out.println(uex.getLocalizedMessage());
            try { if (fis != null) fis.close(); } catch (IOException cx) { }
            return null;
        }
        try {
            while (br.ready()) {
                result.append((char)br.read());
            }
            br.close();
            fis.close();
        } catch (IOException iox) {
            System.out.println(iox.getLocalizedMessage());
            try { br.close(); } catch (IOException cx) { }
            return null;
        }
        return result.toString();
    }

    /**
     * Encodes non-ASCII characters into ASCII format (\\uNNNN) only where characters
     * > 127 in the string.
     *
     * @param input A string to encode to ASCII.
     * @return A string in ASCII charaters of the "\\uNNNN" format.
     */
    public static String native2ascii(String input) {
        return native2ascii(input, false);
    }
    
    /**
     * Encodes non-ASCII characters into ASCII format (\\uNNNN) where you pass in
     * a string and specify if all characters should be encoded (true) or only
     * those > 127 (false).
     *
     * @param input A string to encode to ASCII.
     * @param force A flag to determine if all characters are encoded in ASCII
     * format, regardless if they are in the range that we expect them to be in
     * the ASCII range or not.
     * @return A string in ASCII charaters of the "\\uNNNN" format.
     */
    public static String native2ascii(String input, boolean force) {
        // Null and empty input both give an empty string, not null.
        if (input == null || input.length() == 0) return "";
        
        StringBuffer sb = new StringBuffer();
        String t;
        char[] inChars = input.toCharArray();
        for (int x = 0; x < inChars.length; x++) {
            // With force set, ASCII chars are escaped too.
            if (!force && inChars[x] < 0x0080)
                sb.append(inChars[x]);
            else {
                t = "0000"+Integer.toHexString(inChars[x]);
                t = "\\u" + t.substring(t.length() - 4).toUpperCase();
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes ASCII format (\\uNNNN) to native or non-ASCII format.
     *
     * @param input A string to decode to non-ASCII.
     * @return A string in native charaters.
     */
    public static String ascii2native(String input) {
        // Null and empty input both give an empty string.
        if (input == null || input.length() == 0) return "";
        
        StringBuffer sb = new StringBuffer();
        int x;
        char prev, next;
        StringCharacterIterator sci = new StringCharacterIterator(input);
        next = sci.first();
        while (next != CharacterIterator.DONE) {
           if (next != '\\' && next != '/')
               sb.append(next);
           else {
               prev = next;
               next = sci.next();
               switch (next) {
                   case 'u':
                   case 'U': {
                           StringBuffer chrTmpBuf = new StringBuffer();
                           chrTmpBuf.append(next);
                           int charValue = 0;
                           // Exactly four hex digits are read. If one is not hex, the escape char
                           // and everything read so far, the bad char included, are written back
                           // and scanning goes on after it. If the input ends first, the text is
                           // written back and the method returns at once.
                           for (x=0; x < 4; x++) {
                               next = sci.next();
                               if (next != CharacterIterator.DONE) {
                                   chrTmpBuf.append(next);
                                   int addValue = Character.digit(next, 16);
                                   if (addValue != -1) {
                                       charValue = (charValue * 16) + addValue;
                                   } else {
                                       sb.append(prev); // append the escape character
                                       // rewrite the old chars..
                                       sb.append(chrTmpBuf.toString());
                                       charValue = -1;
                                       break;
                                   }
                               } else {
                                   sb.append(prev); // append the escape character
                                   // rewrite the old chars..
                                   sb.append(chrTmpBuf.toString());
                                   return sb.toString(); // return the sb content
                               }
                           }
                           // check if we need to kick out an action
                           if (charValue > 0xFFFF) { // append double
                               char uCh = (char) (0xDC00 +
                                       (charValue & ~0xFC00));
                               char lCh = (char) (0xD800 +
                                       (charValue >> 10));
                               sb.append(lCh);
                               sb.append(uCh);
                           } else if (charValue >= 0) {
                               char c = (char)charValue;
                               sb.append(c);
                           }
                       }
                       break;
                    // An escape char at the very end of the input is kept as it is, and the loop
                    // then ends.
                    case CharacterIterator.DONE: { // repeat previous
                       sb.append(prev);
                       next = prev;
                       break;
                    }
                   default:
                       sb.append(prev);
                       sb.append(next);
                       break;          
               }
           }
        next = sci.next();
        }
        return sb.toString();
    }

    /**
     * Encodes non-ASCII characters into HTML/XML numeric format (&#x<i>hex-value</i>;).
     *
     * @param input A string to encode.
     * @return A string in hex numeric character format:  &#x200c;
     */
    public static String XmlNumericEncode(String input) {
       StringCharacterIterator iter = new StringCharacterIterator(input);
       StringBuffer buf = new StringBuffer();

       // Write the contents of the string encoding non-ASCII chars escaped
       // as HTML/XML numeric character references (&#xHEX;) along the way
       for (char c = iter.first(); c !=  CharacterIterator.DONE; c = iter.next()) {
           // Just add the lower ASCII range...
           if (c < 128) {
               buf.append(c);
           }
           else {
           // ... and escape everything else as &#x numeric chars.
               buf.append("&#x");
               // Adding 0x10000 and dropping the leading '1' always gives four lowercase hex
               // digits, so 0xE9 becomes "100e9" and then "&#x00e9;". The chars of a pair are
               // escaped one by one.
               buf.append(Integer.toHexString(c+0x10000).substring(1));
               buf.append(";");
           }
       }
       return buf.toString();
    }

    /**
     * Decodes a HTML/XML numeric format (&#x<i>hex-value</i>;)
     * to a non-ASCII value.
     *
     * @param input The string to decode.
     * @return The decoded string with non-ASCII values translated to Java Strings.
     */
     public static String XmlNumericDecode(String input) {
        StringBuffer buf = new StringBuffer();
        int start = 0;
        int end = input.length();
        int mark = start;
        int semi = 0;
        // The loop stops when fewer than four chars remain after start, or when no further '&'
        // with a ';' at least three places after it exists. Whatever is left is copied after the
        // loop.
        while (start < end-3) {
            mark = input.indexOf('&', start);
            if (mark < 0) break; // put remainder at end outside of while
            semi = input.indexOf(';', mark);
            if (semi < 0 || semi < mark+3) break; // at least 1 char
            // Only the lowercase hexadecimal form "&#x" is decoded here; decimal references take
            // the else branch.
            if (input.charAt(mark+1) == '#' && input.charAt(mark+2) == 'x') {
                try {
                    DEBUG.println("eU: xmldecode: subst = "+input.substring(mark+3, semi));
                    int value = Integer.parseInt(input.substring(mark+3, semi), 16);
                    // Values up to 0xFFFF become a single char, so "&#x00e9;" appends U+00E9.
                    if (value <= 0xFFFF) {
                        if (start < mark) buf.append(input.substring(start, mark)); // <-- if any prev chars before escape sequence
                        DEBUG.println("eU: xmldecode: wrote = "+((char)value & 0x0000FFFF));
                        buf.append((char)(value & 0x0000FFFF));
                    } else {                                // double-char chosen
                        if (start < mark) buf.append(input.substring(start, mark));  // <-- if any prev chars before escape sequence
                        buf.append((char)(0xD800 + ((value & 0x00FF0000) - 1 << 6) + (value >> 10)));
                        buf.append((char)(0xDC00 + (value & ~0xFC00)));
                    }
                } catch (NumberFormatException nfe) {
                    buf.append(input.substring(start, semi+1)); // <-- if any prev chars before escape sequence
                    mark = semi;
                }
            } else {
                buf.append(input.substring(start, semi+1)); // <-- if any prev chars before escape sequence
                mark = semi;
            }
            start = semi+1;
        }
        // The rest from start onward is copied unchanged, whether it follows the last reference or
        // parsing stopped early.
        buf.append(input.substring(start, end)); // put remainder at end (<-- if any trailing chars after escape sequence or non-valid escape sequence)
        return buf.toString();
    }

    // ===== Pseudo-translation Methods =====
    
    static final char Arep[] = {
        (char)0x00C0,
        (char)0x00C1,
        (char)0x00C2,
        (char)0x00C3,
        (char)0x00C4,
        (char)0x00C5,
        (char)0x00C6
    };
    /**
     * These counters are static and shared by every call, so the accent chosen for a letter
     * depends on earlier calls. The same input can come out differently each time. The upper- and
     * lower-case forms of a letter share one counter.
     */
    static int act = 0;


    static final char arep[] = {
        (char)0x00E0,
        (char)0x00E1,
        (char)0x00E2,
        (char)0x00E3,
        (char)0x00E4,
        (char)0x00E5,
        (char)0x00E6
    };
    static int ect = 0;

    static final char Erep[] = {
        (char)0x00C8,
        (char)0x00C9,
        (char)0x00CA,
        (char)0x00CB,
        (char)0x011A
    };
    static int ict = 0;

    static final char erep[] = {
        (char)0x00E8,
        (char)0x00E9,
        (char)0x00EA,
        (char)0x00EB,
        (char)0x011B
    };
    static int oct = 0;

    static final char Irep[] = {
        (char)0x00CC,
        (char)0x00CD,
        (char)0x00CE,
        (char)0x00CF,
        (char)0x0132
    };
    static int uct = 0;

    static final char irep[] = {
        (char)0x00EC,
        (char)0x00ED,
        (char)0x00EE,
        (char)0x00EF,
        (char)0x0133
    };
    static int yct = 0;
    
    static final char Orep[] = {
    (char)0x00D2,
    (char)0x00D3,
    (char)0x00D4,
    (char)0x00D5,
    (char)0x00D6,
    (char)0x00D8,
    (char)0x0152
    };

    static final char orep[] = {
    (char)0x00F2,
    (char)0x00F3,
    (char)0x00F4,
    (char)0x00F5,
    (char)0x00F6,
    (char)0x00F8,
    (char)0x0153
    };

    static final char Urep[] = {
        (char)0x00D9,
        (char)0x00DA,
        (char)0x00DB,
        (char)0x00DC
    };

    static final char urep[] = {
        (char)0x00F9,
        (char)0x00FA,
        (char)0x00FB,
        (char)0x00FC
    };

    static final char yrep[] = {
        (char)0x00FD,
        (char)0x00FF
    };

    /**
     * Creates an "accented" pseudo-translation for a given String, but maintains
     * ASCII within {<i>format characters</i>}. Leaves format strings intact.
     *
     * @param input The input string to be accented.
     * @param accented If <code>true</code>, translation will take place.
     * @param wide If <code>true</code>, a fullwidth form of the string gets appended.
     * @return The accented string.
     */
    public static String pseudoTranslate(String input, boolean accented, boolean wide) {
        // Null gives null. An empty string is returned unchanged whatever the flags.
        if (input == null) return null;

        boolean inFormat = false;
        StringBuffer xlt = new StringBuffer();
        if (input.length() > 0) {
            // If accented specified, accent all ASCII letters except within format
            // String contained inside curly braces.
            if (accented) {
                StringCharacterIterator iter = new StringCharacterIterator(input);
                for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
                    // Everything after '{' is copied unchanged up to the next '}'. Braces do not
                    // nest, so the first '}' ends format mode.
                    if (inFormat == true && c != '}') {
                        DEBUG.print("encodingUtils: pseudoTranslate: inFormat:"+ c);
                        xlt.append(c);
                    } else {
                        switch (c) {
                            case '{':
                                xlt.append(c);
                                inFormat = true;
                                break;
                            case '}':
                                xlt.append(c);
                                inFormat = false;
                                break;
                            case 'a':
                                // The counter is advanced before it is used and reset to 0 at the
                                // array's length, so the first 'a' after class load gives arep[1].
                                // The values then cycle 1..6 and back to 0.
                                act++;
                                if (act >= arep.length) act = 0;
                                xlt.append(arep[act]);
                                break;
                            case 'A':
                                act++;
                                if (act >= Arep.length) act = 0;
                                xlt.append(Arep[act]);
                                break;
                            case 'd':
                                // 0x00FE THORN d
                                xlt.append((char)(0x00fe));
                                break;
                            case 'c':
                                // 0x00E7 LATIN SMALL LETTER C WITH CEDILLA
                                xlt.append((char)(0x00e7));
                                break;
                            case 'C':
                                // 0x00C7 LATIN CAPITAL LETTER C WITH CEDILLA
                                xlt.append((char)(0x00c7));
                                break;
                            case 'D':
                                // 0x00D0 LATIN CAPITAL LETTER ETH
                                xlt.append((char)(0x00d0));
                                break;
                            case '$':
                                // 0x20AC EURO SYMBOL
                                xlt.append((char)(0x20ac));
                                break;
                            case 'N':
                                // 0x00D1 CAPITAL N WITH TILDE.
                                xlt.append((char)(0x00d1));
                                break;
                            case 'n':
                                // 0x00F1 N WITH TILDE.
                                xlt.append((char)(0x00f1));
                                break;
                            case 'e':
                                ect++;
                                if (ect >= erep.length) ect = 0;
                                xlt.append(erep[ect]);
                                break;
                            case 'E':
                                ect++;
                                if (ect >= Erep.length) ect = 0;
                                xlt.append(Erep[ect]);
                                break;
                            case 'o':
                                oct++;
                                if (oct >= orep.length) oct = 0;
                                xlt.append (orep[oct]);
                                break;
                            case 'O':
                                oct++;
                                if (oct >= Orep.length) oct = 0;
                                xlt.append (Orep[oct]);
                                break;
                            case 'I':
                                ict++;
                                if (ict >= Irep.length) ict = 0;
                                xlt.append (Irep[ict]);
                                break;
                            case 'i':
                                ict++;
                                if (ict >= irep.length) ict = 0;
                                xlt.append (irep[ict]);
                                break;
                            case 'U':
                                uct++;
                                if (uct >= Urep.length) uct = 0;
                                xlt.append (Urep[uct]);
                                break;
                            case 'u':
                                uct++;
                                if (uct >= urep.length) uct = 0;
                                xlt.append (urep[uct]);
                                break;
                            case 'Y':
                                // 0x00DD Cap Y with acute
                                xlt.append ('\u00DD');
                                break;
                            case 'y':
                                // 0x00FD and 0x00FF, y with acute and y with umlaut
                                yct++;
                                if (yct >= yrep.length) yct = 0;
                                xlt.append (yrep[yct]);
                                break;
                            default:
                                xlt.append(c);
                                break;
                        }
                    }
                }
            
                // if the first character is a quote (i.e., when we're doing replStr)
                // then put a Euro symbol right after it
                if (xlt.charAt(0) == '"') {
                    xlt.insert(1, (char)0x20ac);
                }
            }
            // The fullwidth form is built from the original input, not the accented text, and
            // appended directly after it. With accented false it is the whole result.
            if (wide) {
                StringCharacterIterator iter = new StringCharacterIterator(input);
                // The flag is reset because the accent pass may have left it set after an unclosed
                // '{'.
                inFormat = false;
                for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
                    // Only chars in 0x30..0x5A and 0x61..0x7D are considered here: digits, ':' to
                    // '@', letters, and '{', '|', '}'. All other chars are copied as they are.
                    if ((c >= 0x0030 && c <= 0x005a) ||
                        (c >= 0x0061 && c <= 0x007d) || 
                        (c >= 0x0030 && c <= 0x0039)) {
                       if (inFormat == true && c != '}') {
                            DEBUG.print("*");
                            xlt.append(c);
                        } else if (inFormat == true && c == '}') {
                           DEBUG.print("}");
                           xlt.append(c);
                           inFormat = false;
                       } else if (c == '{') {
                           DEBUG.print("{");
                           xlt.append(c);
                           inFormat = true;
                       } else {
                            DEBUG.print("."); 
                            // Adding 0xFEE0 moves a char into the fullwidth block, so 'a' (0x61)
                            // becomes U+FF41 and '0' (0x30) becomes U+FF10.
                            xlt.append((char)(c+0xfee0));
                       }
                    } else {
                        DEBUG.print("x");
                        xlt.append(c);
                    }
                }
                DEBUG.println("[eol]");
            }
            return xlt.toString();
        } else {
            return input;
        }
    }
    
    /**
     * <b>getAvailableCharsets()</b> returns an array of all available charset names
     * for a given JVM. Java guarantees that the following charsets are supported:
     * US-ASCII, ISO-8859-1, UTF-8, UTF-16BE, UTF-16LE, and UTF-16.
     *
     * @return The names of the charsets that the JVM supports.
     */
    public static Object[] getAvailableCharsets() {
        // The names are the canonical keys of Charset.availableCharsets(), returned in that map's
        // sorted order. The elements are Strings, though typed as Object.
        Vector<String> v = new Vector<String>();
        SortedMap m = Charset.availableCharsets();
        Set k = m.keySet();
        Iterator i = k.iterator();
        while (i.hasNext()) {
            v.add((String)i.next());
        }
        return v.toArray();
    }
}
