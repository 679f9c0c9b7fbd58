/*
 * Loads a binary charset definition from a file or jar URL into header values, a decode state
 * table, an encode map and optional multi-character mappings, and hands out deep copies of it.
 * load keeps the most recently loaded definition in a single-entry static cache keyed by the URL
 * string and always returns a clone, so callers can change their tables without touching the
 * cached one. loadData reads the stream strictly in format order using the static read helpers,
 * with every array and string length-prefixed. getHelperClassName picks a default helper when the
 * file names none.
 */
package com.wm.g11n.io.charset;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;

public class CharsetData implements Cloneable {

    protected int m_Version;
    protected int m_MinBytePerChar;
    protected byte m_MaxBytePerChar;
    protected String m_EncodingFamily, m_ConverterClass;
    protected byte[] m_SubstitutionSequence;
    protected DecodeStateTable m_DecodeStateTable = null;
    protected EncodeMap        m_EncodeMap        = null;
    protected String               helperClassName;
    protected NtoMMap             m_NtoMMappings;

    public final static String SBCS = "SBCS"; 
    public final static String MBCS = "MBCS";
    public final static String DBCS = "DBCS";
    public final static String EBCDIC_STATEFUL = "EBCDIC_STATEFUL";

    //This is to speed up the loading of the CharsetData in the event that we are
    //requesting the same dataset over and over again.
    private static volatile Object[] cache = null;

    /**
     * Stores the freshly loaded original as one array, so a reader in load sees name and data as a
     * consistent pair, and returns a clone; the cached instance itself is never handed out. If
     * cloning fails, a second independent load is returned instead.
     */
    private static CharsetData cache(String charsetName, CharsetData data) throws IOException {
        cache = new Object[] {charsetName, data};
        try {
            return (CharsetData)data.clone();
        }
        catch (CloneNotSupportedException e) {
            return loadData(charsetName);
        }
    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes; a length of 0 gives an empty array.
     */
    public static byte[] readByteArray(DataInputStream din) throws IOException {
        int length;
        byte[] value;

        length = din.readInt();
        value = new byte[length];

        for (int i=0; i<length; i++)
            value[i]=din.readByte();

        return value;
    }

    public final static int[] readIntArray(DataInputStream din)
                                                      throws IOException
    {
        int    length;
        int[]  value;

        length = din.readInt();
        value  = new int[length];

        for (int i=0; i<length; ++i)
            value[i] = din.readInt();

        return value;
    }

    public final static char[] readCharArray(DataInputStream din)
                                                      throws IOException
    {
        int    length;
        char[] value;

        length = din.readInt();
        value  = new char[length];
        
        for (int i=0; i<length; ++i)
            value[i] = din.readChar();

        return value;
    }

    /**
     * Unlike the array readers, the length here is a single signed byte, and the bytes are decoded
     * as ASCII.
     */
    public final static String readASCIIString(DataInputStream din)
                                                      throws IOException
    {
        int cnt = din.readByte();
        byte[] buffer = new byte[cnt];
        din.read(buffer);
        return new String(buffer, "ASCII");
    }

    /**
     * The length is one signed byte, but each character is stored as a 4-byte int and cast to
     * char, keeping only its low 16 bits.
     */
    public final static String readUnicodeString(DataInputStream din)
                                                      throws IOException
    {
        int cnt=din.readByte();
        char[] buffer = new char[cnt];

        for (int i=0;i<cnt;++i) {
            buffer[i]=(char)din.readInt();
        }

        return new String(buffer);
    }

    /**
     * The cache reference is read once into localCache so a concurrent update cannot pair a name
     * from one load with data from another. If the name differs or cloning fails, the definition
     * is reloaded, cached and cloned.
     */
    public static CharsetData load(String charsetName) throws IOException {
        Object[] localCache = cache;
        CharsetData data = null;

        if (localCache != null && localCache[0].equals(charsetName)) {
            data = (CharsetData)localCache[1];
            try {
                return (CharsetData)data.clone();
            }
            catch (CloneNotSupportedException e) {
            }
        }

        return cache(charsetName, loadData(charsetName));
    }

    private static CharsetData loadData(String charsetName) throws IOException {
        // charsetName must be a URL string; only the file and jar protocols open a stream here, a
        // jar URL reading its named entry from the archive.
        URL url = new URL(charsetName);
        InputStream is = null;

        if (url.getProtocol().equals("file")) 
            is = new FileInputStream(url.getPath());
        else if (url.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection)url.openConnection();
            is = connection.getJarFile().getInputStream(connection.getJarEntry());
        }

        BufferedInputStream bis = new BufferedInputStream(is);
        DataInputStream din = new DataInputStream(bis);

        try {
        CharsetData data      = new CharsetData();
        data.m_Version        = din.readByte();        // header 0
        data.m_MinBytePerChar = din.readByte();        // header 1
        data.m_MaxBytePerChar = din.readByte();        // header 2
        data.m_SubstitutionSequence = readByteArray(din); // header 3,4,...

        data.m_ConverterClass = readASCIIString(din);
        data.m_EncodingFamily = readASCIIString(din);
        // The decode table and encode map each consume their own section of the stream, so they
        // must be built in this order after the two strings; the encode map also needs the maximum
        // bytes per character from the header.
        data.m_DecodeStateTable = new DecodeStateTable(din);
        data.m_EncodeMap        = new EncodeMap(data.m_MaxBytePerChar,din);

        if (data.m_Version >= 2) {
            data.helperClassName = fixHelperName(readASCIIString(din));
            int numberOfExtended = din.readInt();
            
            for (int i=0; i< numberOfExtended;++i) {
                // Created on the first entry only, so the map stays null when the count is 0 or
                // the version is below 2; CharsetHelperSimple checks for that null.
                if (data.m_NtoMMappings == null) data.m_NtoMMappings = new NtoMMap();
                String srcData = readUnicodeString(din);
                byte values[]  = readByteArray(din);
                
                byte type      = din.readByte();


                // The type selects the direction: 0 adds the mapping to both the encode-side map
                // and the decode table, 1 to the encode side only, 3 to the decode side only, and
                // 2 or any other value to neither. Entries with an empty string are still read,
                // which keeps the stream aligned, but are dropped.
                if (srcData != null && srcData.length()>0) {
                    if (type <= 1) data.m_NtoMMappings.add(srcData,values);
                    if (type == 0 || type == 3) data.m_DecodeStateTable.addMultiCharValues(values,srcData);
                }
            }
        }
        else
            data.helperClassName=null;

        return data;
        }
        finally {
            if (is != null) is.close();
        }
    }

    public DecodeStateTable getDecodeStateTable() {
        return m_DecodeStateTable;
    }

    public EncodeMap getEncodeMap() {
        return m_EncodeMap;
    }

    public NtoMMap getNtoMMap() {
        return m_NtoMMappings;
    }
    public int getVersion() {
        return m_Version;
    }   

    public int getMinBytesPerChar() {
        return m_MinBytePerChar;
    }

    public int getMaxBytesPerChar() {
        //Stateful Charsets require a 'MaxBytesPerChar' of 4 - 2 to shift in and out
        //and to have 2 bytes to represent the character

        if(m_ConverterClass.equalsIgnoreCase("EBCDIC_STATEFUL")) 
            return 4; 
        else
            return m_MaxBytePerChar;
    }

    public String getConverterClass() {
        return m_ConverterClass;
    }

    public String getEncodingFamily() {
        return m_EncodingFamily;
    }
    
    public byte[] getSubstitutionSeq() {
        return m_SubstitutionSequence;
    }
    
    //This is to allow for the use of helper classes for CCSIDs
    //to override the encoding behavior
    public String getHelperClassName() {
        // With no helper named (version below 2, or an empty name), the choice follows the
        // converter class: the stateful EBCDIC helper for EBCDIC_STATEFUL in any letter case,
        // otherwise the simple one.
        if ((helperClassName == null) || (helperClassName.length() == 0))
            if (m_ConverterClass.equalsIgnoreCase("EBCDIC_STATEFUL"))
                return "com.wm.g11n.io.charset.CharsetHelperEbcdicStateful";
            else
                return "com.wm.g11n.io.charset.CharsetHelperSimple";
        else
            return helperClassName;
    }
    
    /**
     * Formats bytes as unsigned two-digit uppercase hex, each followed by a space; {10, -1} gives
     * "0x0A 0xFF ". The & 0xFF keeps a negative byte from printing as eight hex digits.
     */
    protected static String bytes2ASCII(byte[] value)
    {
        StringBuffer result = new StringBuffer();
        int i,j;
        String hex;
        
        for (i=0;i<value.length;++i)
        {
            result.append("0x");
            hex = Integer.toHexString(value[i] & 0xFF).toUpperCase();
            for (j=2-hex.length();j>0;--j) result.append('0');
            result.append(hex+" ");
        }
        
        return result.toString();
    }

    protected static String native2ASCII(String value) {
        StringBuffer result = new StringBuffer();
        int    i,j;
        char   c;
        String hex;
        
        for (i=0;i<value.length();++i)
        {
            c=value.charAt(i);
            result.append("\\u");
            hex = Integer.toHexString((int)c).toUpperCase();
            for (j=4-hex.length();j>0;--j) result.append('0');
            result.append(hex);
        }
        
        return result.toString();
    }
    
    /**
     * Strips at most one leading and one trailing double quote, so "\"a.B\"" becomes "a.B". A lone
     * quote gives start 1 and end 0, and the check below returns "" instead of letting substring
     * throw. Null and empty input come back unchanged.
     */
    protected static String fixHelperName(String srcData) {
        if (srcData == null || srcData.length() == 0) return srcData;
        int start = 0;
        int end = srcData.length();
        
        if (srcData.charAt(start) == '"') ++start;
        if (srcData.charAt(end-1) == '"') --end;
        
        if (end<=start) 
            return "";
        else
            return srcData.substring(start,end);
    }

    /**
     * After Object.clone copies the fields, the three tables are cloned so the copy encodes and
     * decodes with its own state; the substitution byte array and the strings stay shared with the
     * original.
     */
    public Object clone() throws CloneNotSupportedException {
        CharsetData obj = (CharsetData)super.clone();
        if (m_DecodeStateTable != null) obj.m_DecodeStateTable = (DecodeStateTable)m_DecodeStateTable.clone();
        if (m_EncodeMap != null) obj.m_EncodeMap = (EncodeMap)m_EncodeMap.clone();
        if (m_NtoMMappings != null) obj.m_NtoMMappings = (NtoMMap)m_NtoMMappings.clone();

        return obj;
    }
}
