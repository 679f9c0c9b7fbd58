/*
 * Carries the outcome of one parse step: whether a value was found, the text still left to parse,
 * and the subtag object that should try next. It starts as not found, with an empty remainder and
 * no next subtag.
 */
package com.zallador.g11n.util.data;

public class SubtagParseResult 
{

	protected String m_Remaining;
	protected boolean m_bValueFound;
	protected Subtag m_NextSubtag;
	
	public SubtagParseResult ()
	{
		m_Remaining="";
		m_bValueFound=false;
		m_NextSubtag=null;
	}
	
	public void setRemaining(String remaining)
	{
		m_Remaining=remaining;
	}
	
	public String getRemaining()
	{
		return m_Remaining;
	}
	
	public void setNextSubtag(Subtag nextSubtag)
	{
		m_NextSubtag=nextSubtag;
	}
	public Subtag getNextSubtag()
	{
		return m_NextSubtag;
	}
	
	public void setValueFound(boolean valuefound)
	{
		m_bValueFound=valuefound;
	}
	
	public boolean getValueFound()
	{
		return m_bValueFound;
	}

	
}
