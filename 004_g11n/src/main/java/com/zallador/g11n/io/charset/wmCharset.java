/*
 * A java.nio Charset whose encoders and decoders are driven by a mapping file. newDecoder,
 * newEncoder and isStateful each load CharsetData from m_MappingFile again on every call, pick a
 * helper class and create it by reflection, then init it with that data. The helper does the
 * conversion, and wmCharsetDecoder or wmCharsetEncoder wraps it together with size ratios derived
 * from the data's bytes-per-char limits.
 */
package com.zallador.g11n.io.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class wmCharset extends java.nio.charset.Charset
{

    public static final String PREFIX = "WM_";
    protected String m_MappingFile;
    
    public wmCharset (String p_Name, String p_MappingFile)
    {
    	// Passing null tells Charset that this charset has no aliases.
    	super (p_Name, null);
    	m_MappingFile = p_MappingFile;
    }

    @Override
    public CharsetDecoder newDecoder()
    {
        try
        {
	    CharsetData data = CharsetData.load (m_MappingFile);
	    String helperClass = data.getHelperClassName ();
	    // An empty or default helper name falls back on the converter class: EBCDIC_STATEFUL gets
	    // the stateful EBCDIC helper and any other class gets the simple one. newEncoder and
	    // isStateful repeat this same choice.
	    if (helperClass == null || helperClass.length () == 0 || 
	    helperClass.equalsIgnoreCase ("com.zallador.g11n.io.charset.DefaultCharsetHelper"))
	    {
	        if (data.getConverterClass ().equalsIgnoreCase ("EBCDIC_STATEFUL"))
		    helperClass = "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
		else
		    helperClass = "com.zallador.g11n.io.charset.CharsetHelperSimple";
	    }
	    CharsetHelper helper = (CharsetHelper) Class.forName (helperClass).newInstance ();
	    helper.init (data);
	    int min = data.getMinBytesPerChar ();
	    int max = data.getMaxBytesPerChar ();
	    float maxcharperbyte = 1.0F;
	    float averagecharperbyte = 1.0F;
	    // maxcharperbyte ends up 1.0 for every max: 1/max never exceeds 1, so the clamp below
	    // raises it. For example, max 2 gives 0.5, which becomes 1.0.
	    if (max != 0)
	        maxcharperbyte = 1.0F / max;
	    if (maxcharperbyte < 1.0F)
	    	maxcharperbyte = 1.0F;
	    // The average is 2/(max+min), raised to at least 1. With min 1 and max 2 it is 0.67,
	    // raised to 1.0; only a sum of 1, such as min 0 and max 1, gives 2.0.
	    if (max + min != 0)
		    averagecharperbyte = 2.0F / (max + min);
	   	if (averagecharperbyte < 1.0F)		
		    averagecharperbyte = 1.0F;
        return new wmCharsetDecoder (this, helper, averagecharperbyte, maxcharperbyte);
        }
        catch (Exception e)
        {
            // Any failure while loading or instantiating is rethrown with its cause.
            throw new IllegalStateException (e);
        }
    }
    

    @Override
    public CharsetEncoder newEncoder()
    {
        try
        {
	    // The encoder builds its own data and helper, separate from those of any decoder.
	    CharsetData data = CharsetData.load (m_MappingFile);
	    String helperClass = data.getHelperClassName ();
	    if (helperClass == null || helperClass.length () == 0 || 
	    helperClass.equalsIgnoreCase ("com.zallador.g11n.io.charset.DefaultCharsetHelper"))
	    {
	        if (data.getConverterClass ().equalsIgnoreCase ("EBCDIC_STATEFUL"))
		    helperClass = "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
		else
		    helperClass = "com.zallador.g11n.io.charset.CharsetHelperSimple";
	    }
	    CharsetHelper helper = (CharsetHelper) Class.forName (helperClass).newInstance ();
        helper.init (data);
	    int min = data.getMinBytesPerChar ();
   	    int max = data.getMaxBytesPerChar ();
    	// Computed in float, so min 1 and max 2 give 1.5.
    	float averagecharperbyte = (min + max) / 2F;
        // max is passed as the maximum bytes per char, and the replacement bytes come from the
        // data's substitution sequence.
        return new wmCharsetEncoder (this, helper, averagecharperbyte, max, data.getSubstitutionSeq ());
        }
        catch (Exception e)
        {
	    // Encoder failures are printed before being wrapped in IllegalStateException.
	    e.printStackTrace ();
            throw new IllegalStateException (e);
        }
    }

    
    /**
     * Reports whether the selected helper keeps shift state, as the ISO-2022-JP helper does. Any
     * failure to load or instantiate it returns false instead of throwing.
     */
    public boolean isStateful ()
    {
    	try
    	{
	    	CharsetData data = CharsetData.load (m_MappingFile);
	    	String helperClass = data.getHelperClassName ();
	        if (helperClass == null || helperClass.length () == 0 || 
	        helperClass.equalsIgnoreCase ("com.zallador.g11n.io.charset.DefaultCharsetHelper"))
	    	{
	    	    if (data.getConverterClass ().equalsIgnoreCase ("EBCDIC_STATEFUL"))
	    		helperClass = "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
	    	    else
	    		helperClass = "com.zallador.g11n.io.charset.CharsetHelperSimple";
	    	}
	        CharsetHelper helper = (CharsetHelper) Class.forName (helperClass).newInstance ();
	        helper.init (data);
	        return helper.isStateful ();
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }

    /* always false */
    @Override
    public boolean contains (Charset cs)
    {
      return false;
    }

}
