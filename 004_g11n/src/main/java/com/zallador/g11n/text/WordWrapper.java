package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;

import java.awt.FontMetrics;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;

/**
 * This class breaks strings into Vectors of strings that will fit into a space
 * of some width given a particular Locale (language).
 *
 * <P>
 * WordWrapper is intended to be used when building user interfaces.  Text will
 * often need to be broken into multiple lines before it can be displayed.
 * This class helps do that.
 */
public class WordWrapper
{
	protected static final boolean debug = false;
	private Locale locale;
	private FontMetrics fm;
	private BreakIterator breakIterator;

	/**
	 * Creates a WordWrapper for the default locale.
	 * The FontMetrics object for the chosen font must not be null.
	 *
	 * @param metrics  the FontMetrics for the font being used
	 */
	public WordWrapper(FontMetrics metrics)
	{
		this(metrics,Locale.getDefault());
	}

	/**
	 * Creates a WordWrapper for the given locale.
	 * The FontMetrics object for the chosen font must not be null.
	 *
	 * @param metrics  the FontMetrics for the font being used
	 * @param language the Locale to use for breaking text
	 */
	public WordWrapper(FontMetrics metrics, Locale language)
	{
		if (metrics == null)
			throw new IllegalArgumentException();

		if (language == null)
		{
			// A null locale becomes the root locale here, whereas setLocale falls back to the
			// default locale.
			language = new Locale("","");
		}

		fm = metrics;
		locale = (Locale)language.clone();
		breakIterator = BreakIterator.getLineInstance(locale);
	}

	/**
	 * Returns the locale being used for line breaking.
	 * @return  the Locale being used
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Sets the locale to use for breaking lines.
	 *
	 * @param language the locale to use when breaking lines
	 */
	public void setLocale(Locale language)
	{
		if (language == null)
		{
			language = Locale.getDefault();
		}

		locale = (Locale)language.clone();
		breakIterator = BreakIterator.getLineInstance(locale);
	}

	/**
	 * Gets the current FontMetrics object used for computing break positions.
	 *
	 * @return  the current FontMetrics object.
	 */
	public FontMetrics getFontMetrics()
	{
		return fm;
	}

	/**
	 * Sets the FontMetrics object to be used for computing break positions.
	 *
	 * @param newMetrics the new FontMetrics to use
	 */
	public void setFontMetrics(FontMetrics newMetrics)
	{
		if (newMetrics == null)
			throw new IllegalArgumentException();

		fm = newMetrics;
	}

	/**
	 * Break the given string into lines that fit into the given width.
	 *
	 * @param string   the text to break into lines
	 * @param width    the width of the area the text must fit into
	 *
	 * @return a Vector of lines that draw nicely
	 */
	public Vector<String> breakString(String string, int width)
	{
		Vector<String> v = new Vector<String>();

		if (width<0)
		{
			throw new IllegalArgumentException();
		}

		if (string==null)
		{
			return null;
		}

		// Empty text or zero width returns the input as one unbroken line.
		if ((string.length()==0) || (width==0))
		{
			v.add(string);
			return v;
		}

		// Text strictly narrower than the width is returned as a single line.
		if (fm.stringWidth(string) < width)
		{
			v.add(string);
			return v;
		}

		breakIterator.setText(string);

		int start = breakIterator.first();
		int end = breakIterator.next();

		// lastKnown is the last break that still fits. It equals prev when no break fitted since
		// the current line started.
		int lastKnown=start, prev=start;

		while (end != BreakIterator.DONE)
		{
			int size = fm.stringWidth(string.substring(start,end));
			if (size > width)
			{
				if(lastKnown==prev) // no line breaks available before end
				{
					size = -1;
					// With no usable break, the line grows one character at a time until it
					// reaches the width.
					while(prev <= string.length() && size < width) {
						prev++;
						size = fm.stringWidth(string.substring(start,prev));
					}
					if (size > width && prev > start + 1)
						prev--;
					lastKnown = prev;
				}

				v.add(string.substring(start,lastKnown));
				DEBUG.println("adding(3) " + string.substring(start,lastKnown));
				// end is not advanced, so the same break is measured again from the new line
				// start.
				prev=start=lastKnown;
			}
			else
			{
				lastKnown = end;
				end = breakIterator.next();
			}
		}
		// Whatever remains after the last emitted line always becomes the final line.
		v.add(string.substring(start));
		return v;
	}
}
