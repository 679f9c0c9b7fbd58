package com.zallador.g11n.util.data;

import java.io.Serializable;

/**
 * Superclass for all language tag subtags.
 * Provides common functionality and
 * definitions as well as methods that create the correct
 * subtype depending on the current context. For every type to
 * parse a corresponding subtag object is ceated and
 * returned together with the remaining input string.
 * Every subtype has its own parse functionality.
 * The constructor shouls know which subtypes 
 * could be parsed next.
 * 
 */
public abstract class Subtag implements Serializable
{

	// Constructor
	public Subtag() 
	{ 
		// An empty value means "no subtag": hasValue, getValue and getCanonicalValue(boolean) all
		// treat it the same as null.
		m_Value = "";	
		m_ErrorMessageID = null;
	}

	protected String m_Value;
	protected String m_ErrorMessageID;
	/**
	 * Default bundle; setBundleName ignores null or empty names, so a bundle is always set.
	 */
	protected String m_ErrorMessageBundle = "com.zallador.g11n.resources.SubtagErrorMesssages";
	protected boolean m_NeedSeperator = true;
	/**
	 * Sort key for SubtagCanonalizeComparator, a two-digit string per subtype ("05", "20", "60").
	 * Comparing throws if a subtype leaves it unset.
	 */
	protected String m_Order;
	
	protected static final String kSeparator = "-";
	protected static final int ALPHA = 1;
	protected static final int DIGIT = 2;

	/**
	 * Generate the canonical version for this subtag value or empty string
	 * @param b_includeSeparator Should the subtag be prefixed by a "-" if necessary
	 */
	public String getCanonicalValue(boolean b_includeSeparator) 
	{		
		// An empty subtag yields "" with no separator, so callers can join all subtags without
		// leaving a stray "-".
		if(m_Value == null || m_Value.length() == 0) return "";
		
		// Add separator if suitable		
		return (b_includeSeparator && m_NeedSeperator ? kSeparator : "") + getCanonicalValue();
	}
	
	
	public static Subtag getFirstSubtag()
	{
		// No Previous subtag. Method is useful to identify the very first subtag
		return new SubtagGrandfathered(); // we start with the grandfathered value		
	}
	
	public boolean hasValue()
	{
		return (m_Value != null && m_Value.length() > 0);
	}
	
	public String getReason()
	{
		return m_ErrorMessageID;
	}
	
	public boolean setValue(String value)
	{
		// The value is stored only when the subtype's isValid accepts it. Otherwise the old value
		// is kept and getReason gives the message id.
		if(this.isValid(value))
		{
			m_Value = value;
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String getValue()
	{
		if(m_Value != null && m_Value.length() > 0)
		{
			return m_Value;
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Like getValue but with seperator if necessary 
	 */
	public String getValue(boolean b_includeSeperator)
	{
		if(m_Value != null && m_Value.length() > 0)
		{
			return (b_includeSeperator && m_NeedSeperator ? kSeparator : "") + m_Value;
		}
		else
		{
			return "";
		}
	}
	
	
	protected String getNextElement(String tag, int type, int minlength, int maxlength)
	{
		// A null tag means the input is used up; that passes only when the caller allows zero
		// length.
		if(tag == null)
		{
			// allow empty tag
			return (minlength <= 0) ? "" : null;
		}
		else if(tag.length() < minlength)
		{
			return null;
		}
		else
		{
			String Subtag = tag;
						
			// Only the text before the first "-" is checked: "en-US" gives "en", and the rest is
			// taken later through getRemaining.
			int pos = tag.indexOf(kSeparator);
			if(pos != -1) { Subtag = tag.substring(0,pos); }
			else { Subtag = tag; }
			
			if(checkAlphaNum(Subtag,type, minlength, maxlength))
			{
				// Return result
				return Subtag;
			}
			else
			{
				// Illegal Subtag
				return null;
			}
		}
	}

	protected String getRemaining(String tag)
	{
		// A trailing "-" counts as nothing left: "en-" gives null, "en-US" gives "US".
		if(tag != null && tag.indexOf(kSeparator) != -1 && tag.indexOf(kSeparator) != tag.length()-1)
		{
			return tag.substring(tag.indexOf(kSeparator)+1);
		}
		else
		{
			return null;
		}
	}
	
	/** 
	 * Checks whether the current subtag value is canonical
	 */
	public boolean isCanonical()
	{
		// Case-insensitive, so a value differing from its canonical form only in letter case
		// counts as canonical.
		return (m_Value.equalsIgnoreCase(getCanonicalValue()));
	}
	
	public abstract boolean isWellFormed(String value);
	public abstract boolean isValid(String value);
	
	/**
	 * Parse threir specific subtag
	 * Beware of the fact that tag might not be the current subtag. 
	 * We should always create the next type that could be referred to.
	 * THat means if Subtag A could be followed by either Subtag B or C, we create an empty B and an empty C Subtagf instance.
	 * It's up to the consumer to pick the right one.
	 * @param tag The region to parse
	 * @return Parse next Subtag leading Subtag to be parsed
	 */
	public abstract SubtagParseResult parse(String tag);
	
	protected boolean checkAlphaNum(String value, int type, int minlength, int maxlength)
	{
		// Length is checked before characters. type is a bit mask of ALPHA (1) and DIGIT (2), and
		// a character may be of either set when both bits are set.
		if(minlength > value.length() || value.length() > maxlength)
		{
			// Value too long or too short
			return false;
		}
		
		for(int i=0;i<value.length();i++)
		{
			char c = value.charAt(i);
			
			boolean isAlpha = (c>='a' && c<='z') || (c>='A' && c<='Z');
			boolean isDigit = (c>='0' && c<='9');
			
			if( !( ((type&ALPHA)==ALPHA && isAlpha) ||
					((type&DIGIT)==DIGIT && isDigit) ) )
			{
				// Character is not in an allowed set
				return false;
			}					
		}
		
		// Subtag seems to be valid
		return true;
	}
	
	public abstract String getCanonicalValue();

	public String getOrder()
	{
		return m_Order;
	}
	
	public String getBundleName()
	{
		return m_ErrorMessageBundle;
	}
	
	public void setBundleName(String ErrorMessageBundle)
	{
		if(ErrorMessageBundle != null && ErrorMessageBundle.length() > 0)
		{
			m_ErrorMessageBundle = ErrorMessageBundle;
		}
	}


	public boolean isValid() 
	{
		return isValid(m_Value);
	}
	
	public boolean isWellFormed() 
	{
		return isWellFormed(m_Value);
	}	
	
	public String toString() 
	{
		return m_Value;
	}
}
