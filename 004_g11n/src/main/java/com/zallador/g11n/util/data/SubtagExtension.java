package com.zallador.g11n.util.data;

import java.util.Vector;

public class SubtagExtension extends Subtag {

	/**
	 * Singletons already used in this tag, concatenated in the order seen and handed on from each
	 * extension to the next.
	 */
	protected String m_previousExtension;
	protected String m_singleton;
	protected Vector<String> m_Values;
	protected String m_Remaining;
	protected final String kOrder = "60";
	
	/** 
	 * Implementation of the extension subtag
	 * @param previuos	String containing all previous singleton characters
	 */
	public SubtagExtension(String previuos)
	{
		m_previousExtension = "";
		m_Values = new Vector<String>();
		m_Order = kOrder;
		
		// A null list is treated as no previous extensions.
		if(previuos != null) { m_previousExtension = previuos; }
	}
	
	public SubtagParseResult parse(String tag) {

		SubtagParseResult result = new SubtagParseResult();

		// Clear subtag values
		m_Values.clear();
		
		// We need something to parse
		if(tag == null)
		{
			result.setValueFound(false);
			
			return result;
		}
		
		///////////////////////////////////////
		///////////////////////////////////////
		// Parse the next Subtag
		///////////////////////////////////////
		///////////////////////////////////////
		
		// The extension starts with a single character singleton
		m_singleton = getNextElement(tag,ALPHA+DIGIT, 1, 1);
		
		// "x" starts private use, so it is not an extension singleton; the tag goes unconsumed to
		// SubtagPrivateUse.
		if(m_singleton == null || m_singleton.equalsIgnoreCase("x"))
		{
			// We received no legal single character singleton
			result.setValueFound(false);
			result.setRemaining(tag);
			
			// Return next subtag to parse PrivateUse
			result.setNextSubtag(new SubtagPrivateUse());			
		}
		else
		{
			m_Remaining = getRemaining(tag);
			
			// Now find all following "elements" after the singleton
			String value = getNextElement(m_Remaining,ALPHA+DIGIT, 2,8);
			StringBuffer Subtag = new StringBuffer();
			while(value != null)
			{
				// Advance past the element just accepted before checking the next one.
				m_Remaining = getRemaining(m_Remaining);
				
				if(Subtag.length() > 0)
				{
					Subtag.append(kSeparator);
				}
				
				Subtag.append(value);
				m_Values.add(value);
				
				value = getNextElement(m_Remaining,ALPHA+DIGIT,2,8);
			}
			
			// We should have at least a singel Subtag
			if(Subtag.length() > 0)
			{
				m_Value = m_singleton + kSeparator + Subtag.toString();				
				result.setRemaining(m_Remaining);
				result.setValueFound(true);
				
				// Check for duplicates. TYpe already specified
				if(m_previousExtension.toLowerCase().indexOf(m_singleton.toLowerCase()) == -1)
				{
					// Append current type and return the next Subtag type
					result.setNextSubtag(new SubtagExtension(m_previousExtension + m_singleton));
				}
				else
				{					
					result.setNextSubtag(new SubtagExtension(m_previousExtension));
					
					m_ErrorMessageID =  "extension.duplicate";		
					result.setValueFound(false);
				}
				
				return result;				
			}
			else
			{
				// We've got at least a single character but no extension!
				result.setValueFound(false);
				result.setRemaining(tag);
				
				// Return next subtag to parse
				result.setNextSubtag(new SubtagPrivateUse());				
			}				
		}
		
		return result;
	}	

	public String getCanonicalValue() {
		// TODO Make extension and Subtag values lowercase
		return m_Value;
	}
	
	public boolean isValueValid(char singleton, String value){
		
		if(m_previousExtension.indexOf(singleton) != -1)
		{
			m_ErrorMessageID = "extension.duplicate";
			return false;
		}
		else if(value == null || value.length() < 2)
		{
			m_ErrorMessageID = "extension.tooshort";
			return false;
		}
		else if(value.length() > 8)
		{
			m_ErrorMessageID = "extension.toolong";
			return false;		
		}
		else if(!checkAlphaNum(value, ALPHA+DIGIT,2,8))
		{
			m_ErrorMessageID = "extension.illegalcharacters";
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Always accepts. The checks live in isValueValid and isValueWellFormed, which take the
	 * singleton separately.
	 */
	public boolean isValid(String value) {	
		return true;
	}
	
	public boolean isValueWellFormed(char singleton, String value){
		
		if(value == null || value.length() < 2)
		{
			m_ErrorMessageID = "extension.tooshort"; // TODO Better naming
			return false;
		}
		else if(value.length() > 8)
		{
			m_ErrorMessageID = "extension.toolong";
			return false;		
		}
		else if(!checkAlphaNum(value, ALPHA+DIGIT,2,8))
		{
			m_ErrorMessageID = "extension.illegalcharacters";
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public boolean isWellFormed(String value) {	
		return true;
	}
}
