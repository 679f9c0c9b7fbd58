/*
 * Loads one encoding's binary table file, from a file path or a jar entry, into an object whose
 * getters the charset helpers read. load checks a one-entry static cache keyed by the URL string.
 * On a miss it parses the stream in loadData and stores the result through cache; in every case it
 * hands back a clone rather than the cached instance. The static read helpers decode the
 * length-prefixed arrays and strings of the file format, and clone also clones the decode table,
 * encode map and N-to-M map.
 */
package com.zallador.g11n.io.charset;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Represents all the data for one particular encoding scheme
public class CharsetData implements Cloneable
{
	protected int m_Version;
	protected int m_MinBytePerChar;
	protected byte m_MaxBytePerChar;
	protected String m_EncodingFamily;
	protected String m_ConverterClass;
	protected byte[] m_SubstitutionSequence;
	protected DecodeStateTable m_DecodeStateTable=null;
	protected EncodeMap m_EncodeMap=null;
	protected String helperClassName;

	protected NtoMMap m_NtoMMappings;
	public static final String SBCS = "SBCS";
	public static final String MBCS = "MBCS";
	public static final String DBCS = "DBCS";
	public static final String EBCDIC_STATEFUL = "EBCDIC_STATEFUL";

	/**
	 * Holds one URL and its parsed data as a single array, so a reader sees a matching pair.
	 * Loading another URL replaces the pair.
	 */
	private static volatile Object[] cache=null;
	
	private static CharsetData cache(String fileName,CharsetData csd) throws IOException {
		cache = new Object[] {fileName,csd};
		try {
			// The caller gets a clone, not the instance kept in the cache.
			return (CharsetData) csd.clone();
		} catch (CloneNotSupportedException e ) {
			// should never happen
			csd = loadData(fileName);
		}
		return csd;
	}

	/**
	 * Layout: a four-byte big-endian count followed by that many items. readIntArray and
	 * readCharArray use the same layout with four- and two-byte items.
	 */
	public static byte[] readByteArray(DataInputStream p_dis) throws IOException {
		int size = p_dis.readInt();
		byte[] myArray = new byte[size];
		for (int i=0; i<size; i++) myArray[i]=p_dis.readByte();
		return myArray;
	}
	
	public static final int[] readIntArray(DataInputStream p_dis) throws IOException {
		int size = p_dis.readInt();
		int[] myArray = new int[size];
		//read ints into an array
		for (int i=0; i<size; i++) myArray[i]=p_dis.readInt();
		return myArray;
	}
	
	public static final char[] readCharArray(DataInputStream p_dis) throws IOException {
		int size = p_dis.readInt();
		char[] myArray = new char[size];
		for (int i=0; i<size; i++) myArray[i]=p_dis.readChar();
		return myArray;
	}
	
	public static final String readASCIIString(DataInputStream p_dis) throws IOException {
		// The length is a single signed byte, so a string holds at most 127 bytes.
		int size = p_dis.readByte();
		byte[] encoding = new byte[size];
		p_dis.read(encoding);
		return new String(encoding,"ASCII");
	}
	
	public static final String readUnicodeString(DataInputStream p_dis) throws IOException {
		int size = p_dis.readByte();
		char[] charseq = new char[size];
		// Each character is stored as a four-byte int and cast to char, which keeps its low 16
		// bits.
		for (int i=0; i<size; i++) charseq[i]=(char) p_dis.readInt();
		return new String(charseq);
	}
	
	public static CharsetData load(String p_url) throws IOException {
		Object[] ca = cache;
		
		CharsetData ccd=null;
		// A hit needs the exact same URL string; any other string reloads the file.
		if ( ca!=null && ((String)ca[0]).equals(p_url) )
		{
			ccd = (CharsetData) ca[1];
			try {
				return (CharsetData) ccd.clone();
			} catch (CloneNotSupportedException e ) {
				// should never happen	
			}
		}
		
		ccd = loadData(p_url);

		return cache(p_url,ccd);
	}
	
	private static CharsetData loadData(String p_url) throws IOException {
		final URL url = new URL(p_url);
		InputStream is=null;
		if(url.getProtocol().equals("file")) {
			is = new FileInputStream(url.getPath());
		} else if(url.getProtocol().equals("jar")) {
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			JarFile jarfile = conn.getJarFile();
			JarEntry jarEntry = conn.getJarEntry();
			is = jarfile.getInputStream(jarEntry);
		}
		final BufferedInputStream bis = new BufferedInputStream(is);
		final DataInputStream dis = new DataInputStream(bis);
		try {
		CharsetData ccd = new CharsetData();
		// The read order is the file layout and must not change: version, minimum and maximum
		// bytes per char, substitution bytes, converter class, encoding family, decode table, then
		// the encode map, which needs the maximum byte count.
		ccd.m_Version = dis.readByte();
		ccd.m_MinBytePerChar = dis.readByte();
		ccd.m_MaxBytePerChar = dis.readByte();
		ccd.m_SubstitutionSequence = readByteArray(dis);
		ccd.m_ConverterClass = readASCIIString(dis);
		ccd.m_EncodingFamily = readASCIIString(dis);
		ccd.m_DecodeStateTable = new DecodeStateTable(dis);
		ccd.m_EncodeMap = new EncodeMap(ccd.m_MaxBytePerChar, dis);
		
		// Version 2 and later append a helper class name and a count of N-to-M records. Older
		// files get a null helper name, so getHelperClassName falls back on the converter class.
		if ( ccd.m_Version>=2 ) {
			// read in helper class name
			String helperName = readASCIIString(dis);

			ccd.helperClassName=fixHelperName(helperName);
			
			// read in NtoM mappings
			int nbNtoMMappings = dis.readInt();
			// The N-to-M map is created only when at least one record exists, so it stays null for
			// a count of zero.
			for (int i=0; i<nbNtoMMappings;i++) {
				if (ccd.m_NtoMMappings==null) ccd.m_NtoMMappings = new NtoMMap();					
				String charSequence = readUnicodeString(dis);
				byte[] subsquence = readByteArray(dis);
				byte code = dis.readByte();
				if(charSequence != null && charSequence.length() > 0) {
					// The code byte picks the direction: 0 feeds both the N-to-M map and the
					// decode table, 1 only the N-to-M map, 3 only the decode table, and 2 neither.
					// Records with an empty sequence are still read, which keeps the stream in
					// step.
					if (code<=1) ccd.m_NtoMMappings.add(charSequence, subsquence);
					if (code==0 || code==3)
						ccd.m_DecodeStateTable.addMultiCharValues(subsquence, charSequence);
				}
			}			
		} else ccd.helperClassName=null;

		return ccd;
		} finally {
			// Closing the data stream also closes the buffered and underlying streams.
			dis.close();
		}
	}

	public DecodeStateTable getDecodeStateTable() { return m_DecodeStateTable; }
	public EncodeMap getEncodeMap() { return m_EncodeMap; }
	public NtoMMap getNtoMMap() { return m_NtoMMappings; }
	public int getVersion() { return m_Version; }
	public int getMinBytesPerChar() { return m_MinBytePerChar; }
	public int getMaxBytesPerChar() {
		// The EBCDIC_STATEFUL converter reports 4, whatever value the file stored.
		if ( m_ConverterClass.equalsIgnoreCase(EBCDIC_STATEFUL) ) return 4;
		else return m_MaxBytePerChar;		
	}
	public String getConverterClass() { return m_ConverterClass; }
	public String getEncodingFamily() { return m_EncodingFamily; }
	public byte[] getSubstitutionSeq() { return m_SubstitutionSequence; }
			
	public String getHelperClassName() {
		// Order of choice: the file's helper name if it is non-empty, then the stateful EBCDIC
		// helper for that converter class, else the simple helper.
		if ( helperClassName != null && helperClassName.length()!=0)
			return helperClassName;

		// special case for stateful CCF files without a helper class name
		if ( m_ConverterClass.equalsIgnoreCase(EBCDIC_STATEFUL) ) {
			return "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
		}

		return "com.zallador.g11n.io.charset.CharsetHelperSimple";
	}
	
	/**
	 * Formats each byte as 0x, two uppercase hex digits and a space, so {10, -1} gives "0x0A 0xFF
	 * ".
	 */
	protected static String bytes2ASCII(byte[] in) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<in.length; i++) {
			sb.append("0x");
			String s = Integer.toHexString(in[i] & 0xff).toUpperCase();
			for (int j=2; j>s.length(); j--) sb.append('0');
			sb.append(s + " ");
		}
		return sb.toString();
	}
	
	/**
	 * Writes each char as a backslash, the letter u and four uppercase hex digits, so 'A' ends in
	 * 0041.
	 */
	protected static String native2ASCII(String in) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<in.length(); i++) {
			char c = in.charAt(i);
			sb.append("\\u");
			String s = Integer.toHexString(c).toUpperCase();
			for (int j=4; j>s.length(); j--) sb.append('0');
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Strips at most one quote from each end: a quoted abc gives abc, and a lone quote or a pair
	 * of quotes gives an empty string.
	 */
	protected static String fixHelperName(String in) {
		if ( in==null || in.length()==0 ) return in;
		int s = 0;
		int e = in.length();
		if ( in.charAt(s)=='"' ) s++;
		if ( in.charAt(e-1)=='"' ) e--;
		if ( e<=s ) return "";
		return in.substring(s,e);
	}

	@Override
    public Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields shallowly; the three table objects are then replaced by
		// their own clones.
		final CharsetData ccd = (CharsetData) super.clone();
		
		if ( m_DecodeStateTable != null )
			ccd.m_DecodeStateTable = (DecodeStateTable) m_DecodeStateTable.clone();
		if ( m_EncodeMap != null )
			ccd.m_EncodeMap = (EncodeMap) m_EncodeMap.clone();
		if ( m_NtoMMappings != null )
			ccd.m_NtoMMappings = (NtoMMap) m_NtoMMappings.clone();
		
		return ccd;
	}
}
