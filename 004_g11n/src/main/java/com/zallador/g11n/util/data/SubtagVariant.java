package com.zallador.g11n.util.data;

/**
 * This class processes variant subtags.
 * 
 */
public class SubtagVariant extends Subtag
{

	public SubtagVariant() 
	{
		m_Order="50";
	}

	/**
	 * Will parse a variant subtag
	 * @see com.zallador.g11n.util.data.Subtag#parse(java.lang.String)
	 */
	public SubtagParseResult parse(String tag) 
	{
		SubtagParseResult result=new SubtagParseResult();
		if (tag==null)
		{
			result.setValueFound(false);
			return result;
		}
		
		// a variant tag is an alphanum character tag of length 5 to 7,
		// or of length 4 if it begins with a digit
		String value=getNextElement(tag,3,5,7);
		
		// alternatively if tag exists and begins with a digit try again with length of four
		if (value==null && tag.length() >1
				&& checkAlphaNum(tag.substring(0,1),2,1,1))
		{
			// Per the rule above, a four-character subtag that begins with a digit is found only
			// on this path. Tags of one character skip it.
			value=getNextElement(tag,3,4,7);
		}
		
		if (value!=null)
		{
			m_Value=value;
			result.setValueFound(true);
			
			// pass the tag to 'another' SubtagVariant to avoid having to do lookahead test
			// by not passing the variant itself to a variant class we can avoid looking
			// ahead to try and determine if the tag is actually another variant
			// or an extensions subtag.
			
			result.setNextSubtag(new SubtagVariant());
			// Each further variant is parsed by a fresh instance, so one instance only ever holds
			// one value.
			result.setRemaining(getRemaining(tag));
		} else {
			result.setValueFound(false);
			// On a miss the whole tag goes to the extension parser unconsumed.
			result.setNextSubtag(new SubtagExtension(""));
			result.setRemaining(tag);
		}
		
			
		return result;
		
	}
	
	/**
	 * Normalizes the sub tag
	 * @see com.zallador.g11n.util.data.Subtag#getCanonicalValue()
	 */
	public String getCanonicalValue() 
	{
		// Returned as parsed, with no case or registry normalization.
		return m_Value;
		
	}
	

	public boolean isValid(String value) 
	{		
		if ((value==null) || (value.length()==0)) {
			m_ErrorMessageID=null;
			return true;	
		}
		// This is a registry check only. isWellFormed is not consulted, so the length and
		// character rules are not applied here.
		if (IanaLanguageRegistryUtils.check(value,4)) {
			m_ErrorMessageID=null;
			return true;
		}
		else {
			m_ErrorMessageID="variant.notRegistered";
			return false;
		}
	}

	public boolean isWellFormed(String value) 
	{
		if ((value==null) || (value.length()==0)) {
			m_ErrorMessageID=null;
			return true;	
		}
		
		if (value.length()>8)
		{
			m_ErrorMessageID="variant.toolong";
			return false;
		}
		
		if ((value.charAt(0)>='0' && value.charAt(0)<='9') ? value.length()<4 : value.length()<5)
		{
			m_ErrorMessageID="variant.tooshort";
			return false;
		}
		
		if (!checkAlphaNum(value,3,4,8))
		{
			m_ErrorMessageID="script.illegalcharacters";
			return false;
		}
		m_ErrorMessageID=null;
		return true;
	}

}
