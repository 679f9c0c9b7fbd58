package com.zallador.g11n.util.data;

import com.zallador.g11n.text.DateUtils;
import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.encodingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class IanaLanguageRegistryUtils {

    private final static String[] types = {	
                "language",
		"extlang",
		"script",
		"region",
		"variant",
		"grandfathered",
		"redundant"
	};

	
	// field positions within a registry record, used with getField()
	public final static int TYPE=0;
	public final static int CODE=1;
	public final static int DESCRIPTION=2;
	public final static int DATE=3;
	public final static int ALIAS=4;
	public final static int PREFIX=5;

	// values returned by getType() and used in the isType() and check() methods
	public static final int LANGUAGE=0;
	public static final int EXTLANG=1;
	public static final int SCRIPT=2;
	public static final int REGION=3;
	public static final int VARIANT=4;
	public static final int GRANDFATHERED=5;
        public static final int REDUNDANT=6;
	public static final int FILE_DATE=7;
	
	private static long[][] primary_trie;
	private static long[] secondary_trie;
    
	static final String indexString="0123456789abcdefghijklmnopqrstuvwxyz-";
	
	/**
	*	@param record - a row from the IANA Language Subtag Registry, see http://www.iana.org/assignments/language-subtag-registry
	*	@return - A string that represents the comment string in the input record
	*/
	public static String getComment(String record)
	{
		if( record == null )
            return null;

		if( record.indexOf('#') < 0)
			return "";
		
		String comment = record.substring(record.indexOf('#'));
		return comment.trim();
		
	}

	/**
	*	Note: This method assumes that the date contains is legal ISO-8601 format
	*	@param record - a row from the IANA Language Subtag Registry, see http://www.iana.org/assignments/language-subtag-registry
	*	@return - the date for a registry entry, parsed from its ISO-8601-formatted field.
	*/
	public static java.util.Date getDate(String record)
	{
            String date = getField(record, DATE);

            return  com.zallador.g11n.text.DateUtils.parseIso8601Date(date);
	}

	/**
	*	Returns the type of an IANA registry entry
	*	@param record - a row from the IANA Language Subtag Registry, see http://www.iana.org/assignments/language-subtag-registry
	*	@return An integer representing the type of an entry
	*/
	public static int getType(String record)
	{
            String type = getField(record, 0);
        
            if(type==null)
                return -1;
            
            // special case
            if( type.equals("date") )
                return FILE_DATE;
	 
            for(int x=0; x<types.length; x++)
            {
                if( type.equalsIgnoreCase( types[x]) )
                    return x;
            }
            
            return -1;
	}
	
	/**
	*	Determines whether the given record under test is of a given type
	*	@param record - a row from the IANA Language Subtag Registry, see http://www.iana.org/assignments/language-subtag-registry
	*	@param type - the integer value defining the ISO-639 registry entry type
	*	@return True if the given record is the desired type.
	*/
    public static boolean isType(String record, int type)
    {
            if( record == null )
                return false;
		
            if( type < 0 || type > 7 )
                return false;
		
            if( type == getType(record) )
                return true;
		
            return false;
    }	

	/**
	*	Checks to see if the given input 'record' is a comment line or not.
	*	@param record - a row from the IANA Language Subtag Registry.
	*	@return True if the given record represents a comment line
	*/
	public static boolean isCommentLine(String record)
	{
		if( record == null )					// a null line is treated as a comment line
			return true;
			
		if( record.length() == 0 )			// an empty line is treated as a comment line
			return true;
			
		if( record.startsWith("#"))			// an explicit comment line
			return true;
			
		if( record.indexOf('#') >= 0)		// a line that contains a comment	
		{
            record = record.substring(0, record.indexOf('#') ).trim();
            if( record.length() == 0 )
                return true;

            return false;			
		}
		
		return false;
	}
	
	/**
	*	@param record - a row from the IANA Language Subtag Registry.
	*	@param field - an integer that represents the field to return.
    *   @return returns the field represented by the input, an empty string if not found, or null if the record is null.
	*/	
	public static String getField(String record, int field)
	{
            if( record == null )
                return null;
		
            if( record.indexOf('#') >= 0)
            {
                record = record.substring(0, record.indexOf('#') );
                DEBUG.println("trimmed comment, record is: " + record); 
            }
            
            StringTokenizer tk = new StringTokenizer(record, ";" , false);
            
            if( tk.countTokens() < field )
                return "";
		
            String retval = "";
            
            int available = tk.countTokens();
            for(int x = 0; x < available; x++)
            {
                if( x == field )
                {
                    retval = tk.nextToken();
                    retval = retval.trim();
                    DEBUG.println("r:" + retval);
                    return retval;						
                }			
				tk.nextToken();
            }
            DEBUG.println(field + " " + tk.countTokens() + " " + record);
            
		return "";					
	}
	
	/**
	*	Determines if a given input language code is valid for the
	*	given type of registry entry
	*	@return true if the given language code is valid. false if not.
	*/
	public static boolean check(String val, int type)
	{
            if( val == null )
                return false;
            if( val.length() == 0 )
                return false;
		

            ResourceBundle d =  ResourceBundle.getBundle("com.zallador.g11n.util.data.IanaRegistryData", new java.util.Locale("", ""));

            switch( type )
            {
                case LANGUAGE:
                case SCRIPT:
                case REGION:
                case VARIANT:
                    String field = types[type];
		
                    DEBUG.print("IanaLanguageRegistryUtils: check: " + field + " " + val );
		
                    String longvalue = pack(val);
	    
                    if( longvalue == null )
                        return false;		// the given input is greater than 8 characters long
		
                    long[][] first_stage = (long[][])d.getObject( field + ".primary" );
                    long[] data = (long[])d.getObject( field + ".secondary" );
		
                    long l_val = Long.decode( longvalue );
                    long ptr = 0;
                
                    for(int x =0; x < first_stage.length && first_stage[x][0] <= l_val; x++)
                    {
    			ptr = first_stage[x][1];
                    }
            
                    int count = (int)ptr;
                    long key = data[count];
                    int limit = data.length;
                
                    DEBUG.print( " " + count + " " + key + " " + limit + " " + l_val);
                    
                    while( key <= l_val && count < limit)
                    {
                        if( key == l_val )
                    	{
                            DEBUG.println(" true");
                            return true;
                    	}
                        count++;
                        if( count < limit )
                            key = data[count];
                    }				
                    DEBUG.println(" false " + unpack(Long.toString(key)) + " " + unpack(Long.toString(l_val)));
                    
                    return false;
		
                default:
                    throw new IllegalArgumentException();
            }			
	}
	

	/**
	*	@param code - The grandfathered code to find in the registry.
	*	@return true if the given input is a grandfathered language code as defined by the registry
	*/
	public static boolean checkGrandfathered(String code)
	{
		if( code == null )
			return false;
		
		if( code.length() == 0 )
			return false;
		
		ResourceBundle d =  ResourceBundle.getBundle("com.zallador.g11n.util.data.IanaRegistryData");

		String[] content = d.getStringArray("grandfathered");
		
		for(int x = 0; x < content.length; x++)
		{
			if( code.equalsIgnoreCase(content[x]) )
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	*	Take a string up to 8 characters long and create a long integer around it
	*	@param input - the 8 character string to pack.
	*	@return A polynomial-based pack of the input string, or null if the input is greater than 8 characters long
	*/	
	public static String pack(String input)
	{
		if( input == null )
			return null;
		if( input.length() == 0 )
			return null;
		if( input.length() > 8 )
			return null;
		
		input = input.toLowerCase().trim();

		long value = 0;
		
		StringCharacterIterator iter = new StringCharacterIterator(input);
		
		for(char c = iter.first(); c != StringCharacterIterator.DONE; c=iter.next() )
		{
			int loc = indexString.indexOf(c);
			if( loc >=0 )
			{
				value <<=6;
				value += loc;
			}
		}
		
		return Long.toString(value);
	}

    public static String unpack(String input)
    {
	    long value = Long.parseLong(input);
		StringBuffer unpacked = new StringBuffer();
		long tmp;
		char c;
		
		if( value == 0 )
			return "";
	
	for(int x = 0; x < 8 ; x++ )
	{
		tmp = value & 0x3F;
		value >>= 6;
		
		if( tmp == 0 )
			break;
		
		c = indexString.charAt( (int)tmp );
		
		unpacked.insert(0,c);
	}
	return unpacked.toString();
    }


	/**
	*	Check to see if this string contains an ISO-639 range symbol (i.e. aaa..azz )
	*	@return True if the given input string contains a range token
	 */
	private static boolean isRange(String code)
	{
		if( code.indexOf("..") > 0 )
			return true;
			
		return false;
	}

	/**
	*	This method is used to determine the next iterated value for the range token processor
	*	@return the next iterated value, or null if there are no more values to be added to the results.
	 */
	private static String getNextValue(String in)
	{
		char[] values  = in.toCharArray();
		int ln = values.length;
		
		for(int x = ln; x > 0; x--)
		{
			if( values[x-1] < 'z' )
			{
				values[x-1]++;
				return new String(values);
			}
			else if( values[x-1] == 'z' )
				values[x-1] = 'a';
		}
		
		return null;
	}

	/**
	*	This helper method expands ISO-639 range formatted entries and returns an iterator containing those found values.
	 */
	private static Iterator<String> getRangeIterator(String codes)
	{
		if( codes == null )
			return null;
		if( !isRange(codes) )
			return null;
			
		int pos = codes.indexOf("..");
		
		String start = codes.substring(0, pos).toLowerCase();
		String end = codes.substring(pos+2).toLowerCase();
		
                Vector<String> v = new Vector<String>();
		
		while( start.compareTo( end) <= 0 )
		{
			v.add(start);
			start = getNextValue(start);
			if( start == null )
				break;
		}
		
		return v.iterator();
	}
	
	/**
	 * Builds the arrays for use at runtime by pre-digesting the input language
	 * sub-tags.
	 * 
	 * @param source The set of strings that represent the language tags of the given type.
	 * @see java.util.HashSet
	 */
	public static void buildTrie(HashSet<String> source)
	{
            if( source == null )
		throw new IllegalArgumentException(); 

            DEBUG.println("Building Trie (start)");
	
            Iterator<String> source_iter = source.iterator();

            TreeSet<Long> set = new TreeSet<Long>();

            String code = source_iter.next();

            while(true)
            {		
                if( isRange( code )  )
                {
                    Iterator it = getRangeIterator(code);
                    while( it.hasNext() )
                    {
                        String c = (String)it.next();
                        set.add(Long.decode( pack(c) ));
                        DEBUG.println( " * " + c);
                    }
                }
                else
                    set.add(Long.decode( pack(code) ));
                if( !source_iter.hasNext() )
                    break;
                code = source_iter.next();
                DEBUG.println(code);
            }

            DEBUG.println("R1: " + set.size() + " entries.");
	
            int setsize = set.size();
            int factor = 10;
		
            int div = setsize / factor;

            Iterator<Long> iter = set.iterator();
	
            int count = 0;

            secondary_trie = new long[setsize];
        
            if( div == 0 )
		primary_trie = new long[1][2];
            else
                primary_trie = new long[factor][2];

            Long key;

            while(iter.hasNext() )
            {
		key = iter.next();
                secondary_trie[count++] = key;

		if( div == 0 )
		{
                    if( count == 0 )
                    {
                        primary_trie[0][0] = key;
			primary_trie[0][1] = count-1;
                    }
                }
		else if(  count % div == 0 )
		{
                    primary_trie[(count / div) -1 ][0] = key;
                    primary_trie[(count / div) -1 ][1] = count -1 ;
                    DEBUG.println( count/ div + ":" + key + " " + count);
                }
            }

            DEBUG.println("(success)");
 	}

    private static void writeArrays(Writer writer, String key)
    {
	try {
		
            int sizeOf = secondary_trie.length;
            int plen = primary_trie.length;
	
            writer.write("{\"" + key +".primary" + "\", new long[][] {");

            for(int x = 0; x < plen; x++ )
            {
                writer.write("{");
		for (int y=0; y < 2; y++) {
                    if( y == 1 )
                        writer.write(',');
                    writer.write(Long.toString(primary_trie[x][y]) + "L");
		}
                if( x < plen - 1 ) writer.write("},");
		    else writer.write("}");
            }
            writer.write("}},\n");
	
	    writer.write("{\"" + key + ".secondary" + "\", new long[] {");

            for(int x = 0; x < sizeOf; x++)
            {
		writer.write(Long.toString(secondary_trie[x]) + "L");
                if( x < sizeOf - 1 )
                    writer.write(',');
                if( x % 15 == 0 ) writer.write('\n');
            }
	    writer.write("}},\n");				
        } catch (IOException iox) { iox.printStackTrace(); }
    }
	
    private static void writeHashSet(Writer writer, HashSet set, String key)
    {
	try {						
		writer.write("{\"" + key + "\", new String[] {");
		Iterator iter = set.iterator();
		while( iter.hasNext() )
		{
                    String next = encodingUtils.native2ascii( (String)iter.next() );
                    writer.write("\"" + next + "\",");
                }
                writer.write("}},\n");
	     }  catch(IOException iox) { iox.printStackTrace(); }
    }

    public static void main(String[] args)
    {
        try {
            HashSet<String> lang = new HashSet<String>();
            HashSet<String> script = new HashSet<String>();
            HashSet<String> region= new HashSet<String>();
            HashSet<String> variant = new HashSet<String>();
	    HashSet<String> redundant = new HashSet<String>();
	    HashSet<String> grandfathered = new HashSet<String>();

            File f = new File(args[0]);
		
            if(! f.exists() ) System.exit(0);
            FileReader reader = new FileReader(f);
		
            File o = new File(args[1]);
		
            FileWriter writer = new FileWriter(o);

            BufferedReader bufread = new BufferedReader(reader);
		
            String record;
		
            int recordType;

            Date filedate = new Date();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", new java.util.Locale("", ""));

            while(bufread.ready())
            {
		record = bufread.readLine();
                System.out.println("record: " + record);

                if( isCommentLine(record) )
                    continue;
		
		if( isType(record, FILE_DATE) )
                {
                    filedate = com.zallador.g11n.text.DateUtils.parseIso8601Date( getField(record, CODE) );
                    continue;
                }
		
		recordType = getType(record);
		
		switch(recordType)
		{ 
                    case LANGUAGE : 
                        lang.add(getField(record, CODE)); 
                        break;
                    case SCRIPT : 
                        script.add(getField(record, CODE)); 
                        break;
                    case REGION : 
                        region.add(getField(record, CODE)); 
                        break;
                    case VARIANT : 
                        variant.add(getField(record, CODE)); 
                        break;
                    case REDUNDANT:
                        redundant.add(getField(record, CODE));
                        break;
                    case GRANDFATHERED:
			grandfathered.add(getField(record, CODE));
                }		
            }

            writePreamble(writer);
		
            buildTrie(lang);                       	
            DEBUG.println("language arrays\n");
            writeArrays(writer, "language");

            buildTrie(script);		
            DEBUG.println("script arrays\n");
            writeArrays(writer, "script");
		
            buildTrie(region);
            DEBUG.println("region arrays\n");		
            writeArrays(writer, "region");
		
            buildTrie(variant);
            DEBUG.println("variant arrays\n");
            writeArrays(writer, "variant");

            writeHashSet(writer, redundant, "redundant");
            writeHashSet(writer, grandfathered, "grandfathered");



            // embed the String representation of the IANA Language Sub-tag Registry version date.
            writer.write("{\"registry.date\",\"" + df.format(filedate) + "\"}\n");

            writePostAmble(writer);
		
	    writer.flush();
	    writer.close();
            bufread.close();
            reader.close();  	

            System.exit(0);
        
        }    catch(FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
            System.exit(1);
        }    catch(IOException iox)
        {
            iox.printStackTrace();
            System.exit(1);
        }
    }


    private static void writePreamble(Writer writer)
    {
	try { 
            writer.write("package com.zallador.g11n.util.data;\n");
            writer.write("import java.util.ListResourceBundle;\n");
            writer.write("/* This class auto generated by IanaLanguageRegistry Utils--Do not edit */\n\n" );
            writer.write("public class IanaRegistryData extends ListResourceBundle {");
            writer.write("\n\n\n\tprivate Object[][] contents = {"); 	
        } catch(IOException iox) { iox.printStackTrace();}
    }

    private static void writePostAmble(Writer writer)
    {
        try {
            writer.write("};\n\n\n");
            writer.write("   public Object[][] getContents() { return contents; }");
            writer.write("\n\n}");
        } catch(IOException iox) { iox.printStackTrace(); }
    }

}
