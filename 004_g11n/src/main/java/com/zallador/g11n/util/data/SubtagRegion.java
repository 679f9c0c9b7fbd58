/*
 * Parses and checks the region part of a language tag. For non-null input, parse takes a
 * two-letter subtag from the front or, failing that, a three-digit one, and always names a fresh
 * SubtagVariant as the next step. getCanonicalValue computes the canonical form lazily and caches
 * it until a successful parse clears it. isValid runs isWellFormed first, then accepts a value
 * known to either the ISO 3166 lookup or the M49 data, recording an error id otherwise.
 */
package com.zallador.g11n.util.data;

public class SubtagRegion extends Subtag 
{

	String m_CanonicalValue;
	
	public SubtagRegion() 
	{
		m_CanonicalValue=null;
		m_Order="40";
	}

	public SubtagParseResult parse(String tag)
	{
		SubtagParseResult result=new SubtagParseResult();
		if (tag==null)
		{
			result.setValueFound(false);
			return result;
		}
		
		// set next subtag in advance. Can be reset later if required.
		result.setNextSubtag(new SubtagVariant());
		
		// try for two letter subtag
		String value=getNextElement(tag,1,2,2);
		if (value!=null)
		{
			// Clearing the cache makes getCanonicalValue recompute for the new value instead of
			// returning the previous region's form.
			m_CanonicalValue=null;
			m_Value=value;
			result.setValueFound(true);
			result.setRemaining(getRemaining(tag));
			return result;
		}
		
		// try for three digit subtag
		value=getNextElement(tag,2,3,3);
		if (value!=null)
		{
			m_CanonicalValue=null;
			m_Value=value;
			result.setValueFound(true);
			result.setRemaining(getRemaining(tag));
		}
		else
		{
			// Remaining keeps the whole tag, so the variant parser gets a chance at the same text.
			result.setValueFound(false);
			result.setRemaining(tag);
		}
		
		return result;
		
	}

	public String getCanonicalValue() 
	{
		// Only two-character values pass through the ISO 3166 normalizer; three-character codes
		// are cached unchanged, and a null value leaves the cache null so it is retried on the
		// next call.
		if (m_CanonicalValue==null)
		{
			// set canonical value to input value in case of RFC Regions
			m_CanonicalValue=
				m_Value!=null && m_Value.length()==2? 
						com.zallador.g11n.util.iso3166.normalize(m_Value): 
						m_Value;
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
		
		if (!(com.zallador.g11n.util.iso3166.exists(value)) 
				&& !(M49Data.isValidRfcCode(value))){
			m_ErrorMessageID="region.notregistered";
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
		
		if (value.length()<2)
		{
			m_ErrorMessageID="region.tooshort";
			return false;
		}
		if (value.length()>3)
		{
			m_ErrorMessageID="region.toolong";
			return false;
		}
		if (!(checkAlphaNum(value,1,2,2) ||
				checkAlphaNum(value,2,3,3)))
		{
			m_ErrorMessageID="region.illegalcharacters";
			return false;
		}
		m_ErrorMessageID=null;
		return true;

	}
	
	

	
}
