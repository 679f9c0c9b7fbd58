package com.zallador.g11n.util.data;

public class SubtagExtlang extends Subtag {

	public SubtagExtlang()
	{
		m_Order = "20";
	}
	
	public SubtagParseResult parse(String tag) 
	{

		SubtagParseResult result = new SubtagParseResult();
		
		// We need something to parse
		if(tag == null)
		{
			result.setValueFound(false);			
			return result;
		}		
		
		// Check Subtag
		String value = getNextElement(tag,ALPHA, 3, 3);
		
		if(value != null)
		{
			// Store found extlang. 
			m_Value = value;

			// Create successful parse result
			result.setValueFound(true);
			result.setRemaining(getRemaining(tag));
			
			// Create next Subtag to parse. Could again be an extlang.
			result.setNextSubtag(new SubtagExtlang());
		}
		else
		{
			// We received no legal value to be an extlang
			result.setValueFound(false);
			result.setRemaining(tag);
			
			// Return next subtag to parse Script
			result.setNextSubtag(new SubtagScript());
		}

		return result;
	}
	
	public String getCanonicalValue() {
		return m_Value;
	}
	
	public boolean isWellFormed(String value) {
		
		if(value == null || value.length() ==0)
		{			
			m_ErrorMessageID = null;
			return true;
		}
		else if(value.length() > 3)
		{
			m_ErrorMessageID =  "extlang.toolong";			
			return false;
		}
		else if(value.length() < 3)
		{
			m_ErrorMessageID =  "extlang.tooshort";			
			return false;
		}
		else if(!checkAlphaNum(value, ALPHA,3,3))
		{
			m_ErrorMessageID =  "extlang.illegalcharacters";				
			return false;
		}
		else
		{
			m_ErrorMessageID = null;
			return true;
		}
	}
	
	public boolean isValid(String value) {
		
		// Empty means no extlang and passes. Any non-empty value is reported as
		// "extlang.notregistered", so setValue never stores one.
		if(value == null || value.length() ==0)
		{			
			m_ErrorMessageID = null;
			return true;
		}
		else
		{
			m_ErrorMessageID =  "extlang.notregistered";				
			return false;
		}
	}
}
