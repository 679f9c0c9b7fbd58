package com.zallador.g11n.util.data;

public class SubtagGrandfathered extends Subtag{

	public SubtagGrandfathered()
	{
		m_Order = "05";
	}
	
	
	public SubtagParseResult parse(String tag) 
	{
		SubtagParseResult result = new SubtagParseResult();
		
		// Null value
		if(tag == null) 
		{
			result.setValueFound(false);
			
			return result; 
		}
		
		// The whole remaining tag is checked, not just its first subtag.
		if(isValid(tag))
		{
			// Starts with grandfathered subtag
			m_Value =  tag;
			
			// Remaining string can't contain a subtag
			result.setValueFound(true);
			// A grandfathered tag consumes everything; a null next subtag ends the parse chain.
			result.setRemaining("");				
			result.setNextSubtag(null);
			
			return result;
		}
		else
		{
			result.setValueFound(false);
			result.setRemaining(tag);
			
			// Next in line as potential is Langauge
			result.setNextSubtag(new SubtagLang());
			
			return result;
		}
		
	}

	
	public String getCanonicalValue() {
		return m_Value;
	}
	
	
	// No need for extra well-formed method
	public boolean isWellFormed(String value) {	
		// Same check and same message id as isValid.
		return isValid(value);
	}
	
	// All grandfathered values must be registered
	public boolean isValid(String value) {
		if(IanaLanguageRegistryUtils.checkGrandfathered(value))
		{
			m_ErrorMessageID = null;
			return true;
		}
		else
		{
			m_ErrorMessageID = "grandfathered.notregistered";
			return false;
		}
	}
}
