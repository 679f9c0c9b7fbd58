package com.zallador.g11n.util.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class processes a privateuse subtag
 * 
 */
public class SubtagPrivateUse extends Subtag
{

	Vector<String> m_Tags=new Vector<String>();
	
	protected String m_Remaining; // used for internal variable passing only

	public SubtagPrivateUse() 
	{
		m_Order="70";
	}

	public Enumeration getValues()
	{
		return m_Tags.elements();
	}
	
	
	/**
	 * Will parse a private use tag (i.e. 'x' followed by one or more subtags)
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
		
		// Cleared on every parse so subtags from an earlier tag never accumulate.
		m_Tags.clear();
		
		// a private use tag starts with the single character subtag 'x'
		String value=getNextElement(tag,1,1,1);
		// The 'x' is matched in either case, but the stored value always starts with lowercase
		// "x-".
		if ((value!=null) && (value.equalsIgnoreCase("x")))
		{
			m_Remaining=getRemaining(tag);
			value=getNextElement(m_Remaining,3,1,8);
			StringBuffer subtagText=new StringBuffer();
			while (value!=null)
			{
				// m_Remaining is the cursor, and each accepted subtag is consumed before the next
				// is read. Example: "x-abc-de" gives tags abc and de and value "x-abc-de".
				m_Remaining=getRemaining(m_Remaining);
				if (subtagText.length()>0) subtagText.append("-");
				subtagText.append(value);
				m_Tags.add(value);
				value=getNextElement(m_Remaining,3,1,8);
			}
			
			if (subtagText.length()!=0)
			{
				m_Value="x-"+subtagText.toString();
				result.setRemaining(m_Remaining);
				result.setValueFound(true);
				result.setNextSubtag(null);
				return result;
			} else {
				// no subtags after 'x'
				result.setValueFound(false);
				// With no subtags after 'x', the 'x' itself is not consumed and the whole tag is
				// returned as remaining.
				result.setRemaining(tag);
				result.setNextSubtag(null);
				return result;
			}
		}
		
		// No path in this method returns a next subtag, so private use always ends the chain.
		result.setValueFound(false);
		result.setRemaining(tag);
		result.setNextSubtag(null);
		return result;
		
	}
	
	/**
	 * Normalizes the sub tag 
	 * @see com.zallador.g11n.util.data.Subtag#getCanonicalValue()
	 */
	public String getCanonicalValue() 
	{
		return m_Value;
		
	}


	public boolean isValid(String value) 
	{
		// private use subtags are not checked
		return true;
	}

	public boolean isWellFormed(String value) 
	{
		// private use subtags are not checked
		return true;
	}
	
	/**
	 * A subtag that fails the check leaves both the list and the value unchanged.
	 */
	public boolean addPrivateSubtag(String subtag)
	{
		if (checkAlphaNum(subtag,3,1,8))
		{
			m_Tags.add(subtag);
			updateValue();
			return true;
		}
		return false;
	}
	
	protected void updateValue()
	{
		if (m_Tags.size()==0)
		{
			m_Value="";
		}
		else
		{
			StringBuffer subtagText=new StringBuffer();
			for (Enumeration e=m_Tags.elements();e.hasMoreElements();)
			{
				subtagText.append("-");
				subtagText.append(e.nextElement());
			}
			
			// Rebuilds the same form parse produces: [abc, de] gives "x-abc-de", and an empty list
			// gives "".
			m_Value="x"+subtagText.toString();
		}
	}
}
