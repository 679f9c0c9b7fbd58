/*
 * Parses and checks the script part of a language tag. For non-null input, parse takes a
 * four-character subtag from the front when one is there, and names SubtagRegion as next whether
 * or not a script was found, so a script is optional in the sequence. getCanonicalValue normalizes
 * through the ISO 15924 helper once and caches the result until the next successful parse resets
 * it. isValid checks the form before registration.
 */
package com.zallador.g11n.util.data;

public class SubtagScript extends Subtag 
{

	String m_CanonicalValue;
	
	public SubtagScript() 
	{
		m_CanonicalValue=null;
		m_Order="30";
	}

	public SubtagParseResult parse(String tag)
	{
		SubtagParseResult result=new SubtagParseResult();
		if (tag==null)
		{
			result.setValueFound(false);
			return result;
		}
		String value=getNextElement(tag,1,4,4);
		
		if (value!=null)
		{
			m_CanonicalValue=null;
			m_Value=value;
			result.setValueFound(true);
			result.setRemaining(getRemaining(tag));
		}
		else
		{
			result.setValueFound(false);
			result.setRemaining(tag);
		}
		result.setNextSubtag(new SubtagRegion());
		
		return result;
		
	}

	public String getCanonicalValue() 
	{
		if (m_CanonicalValue==null) 
		{
			m_CanonicalValue=com.zallador.g11n.util.iso15924.normalize(m_Value);
		}
		return m_CanonicalValue;
		
	}

	
	public boolean isValid(String value) 
	{
		if ((value==null) || (value.length()==0)) {
			m_ErrorMessageID=null;
			return true;	
		}
		
		if (!isWellFormed(value))
		{
			return false;
		}
		
		if (!(com.zallador.g11n.util.iso15924.isValid(value)))
		{
			m_ErrorMessageID="script.notregistered";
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
		
		// Together with the next check, this admits exactly four characters and gives a different
		// message for each side.
		if (value.length()>4)
		{
			m_ErrorMessageID="script.toolong";
			return false;
		}
		
		if (value.length()<4)
		{
			m_ErrorMessageID="script.tooshort";
			return false;
		}
		
		if (!checkAlphaNum(value,1,4,4))
		{
			m_ErrorMessageID="script.illegalcharacters";
			return false;
		}
		m_ErrorMessageID=null;
		return true;

	}
	
	

	
}
