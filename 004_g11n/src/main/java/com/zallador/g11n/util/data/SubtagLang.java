package com.zallador.g11n.util.data;

/**
 * This class processes primary language,grandfathered, privateuse and extlang tags
 * 
 */
public class SubtagLang extends Subtag
{
	
	/**
	 * Set to null on each successful parse so getCanonicalValue normalizes lazily. It starts
	 * empty, so an unparsed instance returns "" without normalizing.
	 */
	protected String m_CanonicalValue;
	
	/**
	 * 
	 */
	public SubtagLang() 
	{
		m_Order="10";
		m_NeedSeperator=false;
		m_CanonicalValue="";
	}

	/**
	 * Will parse a primary language tag (i.e. longest two or three character tag in tag)
	 * @see com.zallador.g11n.util.data.Subtag#parse(java.lang.String)
	 */
	public SubtagParseResult parse(String tag) 
	{
		SubtagParseResult result=new SubtagParseResult();
		if (tag==null)
		{
			// No next subtag is set on null input, so parsing stops here.
			result.setValueFound(false);
			result.setNextSubtag(null);
			return result;
		}
		
		// a primary language tag is the longest two or three character tag in the 
		// taglist (but not a single character tag!)
		String value=getNextElement(tag,1,2,3);
		
		if (value!=null)
		{
			m_Value=value;
			m_CanonicalValue=null;
			result.setValueFound(true);
			result.setRemaining(getRemaining(tag));
			result.setNextSubtag(new SubtagExtlang());
			return result;
		}
		
		// This is reached only when the two-or-three character form fails, so that form always
		// wins when both could match.
		value=getNextElement(tag,1,4,8);
		if (value!=null)
		{
			m_Value=value;
			m_CanonicalValue=null;
			result.setValueFound(true);
			result.setRemaining(getRemaining(tag));
			result.setNextSubtag(new SubtagExtlang());
		} else {
			// no language found, the tag may still be a private use tag
			result.setValueFound(false);
			// The whole tag is handed on unconsumed so the private use parser can still read a
			// leading 'x'.
			result.setRemaining(tag);
			result.setNextSubtag(new SubtagPrivateUse());
		}
			
		return result;
		
	}
	
	/**
	 * Normalizes the sub tag
	 * @see com.zallador.g11n.util.data.Subtag#getCanonicalValue()
	 */
	public String getCanonicalValue() 
	{
		if ((m_CanonicalValue == null) && (m_Value != null))
		{
			m_CanonicalValue=com.zallador.g11n.util.iso639.normalize(m_Value);
		}
		
		return m_CanonicalValue;
		
	}
	

	public boolean isValid(String value) 
	{
		if ((value==null) || (value.length()==0)) {
			m_ErrorMessageID=null;
			return true;	
		}
		
		// The well-formedness check sets its own error ID, and that ID is kept on failure.
		if (!isWellFormed(value))
		{
			return false;
		}
		
		if (!com.zallador.g11n.util.iso639.exists(value))
		{
			m_ErrorMessageID="lang.notregistered";
			return false;
		}

		m_ErrorMessageID=null;
		return true;
	}

	public boolean isWellFormed(String value) 
	{
		if ((value==null) || (value.length()==0)) {
			m_ErrorMessageID=null;
			return true;	
		}
		
		// Only two or three characters pass, so four-to-eight character values that parse accepts
		// are reported as lang.toolong here.
		if (value.length()>3)
		{
			m_ErrorMessageID="lang.toolong";
			return false;
		}
		
		if (value.length()<2)
		{
			m_ErrorMessageID="lang.tooshort";
			return false;
		}
		
		if (!checkAlphaNum(value,1,2,3))
		{
			m_ErrorMessageID="lang.illegalcharacters";
			return false;
		}
		return true;
	}

}
