package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JTextArea;

/** 
 * A JTextArea that properly implements line breaking according to Locale.  
 */

public class LineBreakTextArea extends JTextArea
{
	private boolean forceTrimLongStrings;
	private boolean	wrapping;
	// my own implementation of "rows"
	private	int	    rows;
	private boolean isMinimumSizeSet = false;
	private Dimension minimumSize;

	protected int MAGIC_VALUE = 420;


	/** 
	 * Constructs the necessary stuff for the LineBreakTextArea
	 */
	public LineBreakTextArea() { 
		// Every cast in this class relies on the document being a LineWrappedDocument, so the
		// constructor installs one.
		super (new LineWrappedDocument());
		forceTrimLongStrings = false;
		minimumSize = new Dimension(0,0);
		isMinimumSizeSet = false;
		// Assigned after super() so the stored flag starts false, whatever opacity was set while
		// the superclass was built; isOpaque() reports false until setOpaque is called.
		isOpaque = false;
		wrapping = true;
		try { 
		  // Only a missing bundle or key falls back to 420; the "minimum.size" value must be an
		  // Integer.
		  ResourceBundle rb = ResourceBundle.getBundle("com.zallador.g11n.resources.LineBreakTextAreaMessagesNXL");
		  Integer i = (Integer)rb.getObject("minimum.size");
		  MAGIC_VALUE = i.intValue();
		} catch (MissingResourceException mre) { 
		  DEBUG.println("LineBreakTextArea: MissingResourceException!");
		  MAGIC_VALUE = 420;
		}

		// When the visible width equals the insets, checkSize yields 0 and MAGIC_VALUE becomes the
		// initial wrapping width.
		int size = checkSize();
		if (size == 0)
		  size = MAGIC_VALUE;
		((LineWrappedDocument)getDocument()).setWrappingParams(size,getFontMetrics(getFont()),forceTrimLongStrings);
		// Re-wrap on own resize, but only while on screen.
		this.addComponentListener(new ComponentAdapter()
								  {
									  public void componentResized(ComponentEvent e)
									  {
										  LineBreakTextArea lbta = (LineBreakTextArea)e.getSource();
										  if (lbta.isShowing()) {
											  lbta.resetWidth();
										  }
									  }
								  }
			);
		// Keeps one adapter registered on whichever component is the current parent, so resizing
		// the parent also re-wraps this text.
		this.addHierarchyListener(new HierarchyListener() {
				private internal_ComponentAdapter my_iCA = new internal_ComponentAdapter(LineBreakTextArea.this);
				private Component oldParent = null;

				public void hierarchyChanged(HierarchyEvent he) {
					// Only events whose flags are exactly PARENT_CHANGED are handled; combined
					// flags are ignored.
					if (he.getChangeFlags() == HierarchyEvent.PARENT_CHANGED) {
						Component c = he.getComponent();
						if (!(c instanceof LineBreakTextArea))
							return;

						Component p = c.getParent();
						// Detached: stop listening to the previous parent.
						if (p == null) {
							if (oldParent != null)
								oldParent.removeComponentListener(my_iCA);
							oldParent = null;
							return;
						}

						// Move the adapter from the previous parent to the new one.
						if (p != oldParent) {
							if (oldParent != null)
								oldParent.removeComponentListener(my_iCA);
							oldParent = p;
							p.addComponentListener(my_iCA);
						}
					}
				}
			});
	}


	/**
	 * This is listening to the owning JComponent (probably JScrollPane)
	 * to see if it is being resized; upon such a resize, the parent object
	 * will cause the parent's size to take effect, but I need to ensure
	 * that the text fits, so I explicitly call resetWidth() to do that.
	 */
	private class internal_ComponentAdapter extends ComponentAdapter
	{
		private LineBreakTextArea copy_of_lbta;

		public internal_ComponentAdapter(LineBreakTextArea me)
	    {
		    copy_of_lbta = me;
	    }

		public void componentResized(ComponentEvent componentEvent)
		{
		    DEBUG.println("LineBreakTextArea: parent component was resized");
			Rectangle r = copy_of_lbta.getBounds();
			// A zero-size area has nothing to wrap against yet.
			if (r.width == 0
				|| r.height == 0) {
			    DEBUG.println("LineBreakTextArea: componentResized: in zero-size handler");
			    return;
		    }
			Component c = copy_of_lbta.getParent();
			if (c == null || !c.isShowing()) {
			    DEBUG.println("LineBreakTextArea: componentResized: not showing or no parent");
			    return;
		    }

			DEBUG.println("LineBreakTextArea: componentResized: calling resetWidth");
			// The parent is validated after resetWidth so the new height is laid out.
			copy_of_lbta.resetWidth();
			((Container)componentEvent.getSource()).validate();
		}

	}

	/**
	 * Ensure that both the Document's width and the JTextArea's height
	 * are adjusted for changes to the JTextArea's width property.
	 */
	public void resetWidth()
	{
		    int size = checkSize();
		    // No positive visible width means no wrapping width to apply.
		    if (size <= 0)
		        return;

		    LineWrappedDocument lwd = (LineWrappedDocument)getDocument();
			if (lwd != null) {
			    // optimize for resizing event
			    if (lwd.getWidth() == size)
			        return;
			    DEBUG.println("width == "+size+" and was "+lwd.getWidth());
				// Parameters must be set before remapLines, which reads them.
				lwd.setWrappingParams(size,getFontMetrics(getFont()),forceTrimLongStrings);
				lwd.remapLines();
				// rows should now be accurate
				rows = lwd.getRows();
				// At least one row high even for an empty document; e.g. 3 rows of 16 px give 48.
				int height = (rows > 0 ? rows : 1) * getRowHeight();
				// setSize fires componentResized again, but that call returns early because the
				// document width already equals size.
				if (getHeight() != height) {
				    DEBUG.println("forcing my size to be "+size+" "+height);
					Dimension d = new Dimension(size,height);
                    setSize(d);
					Container c = getParent();
					if (c != null)
						c.validate();
				}
			}
	}

	/**
	 * Width of the visible area, without the left and right insets.
	 */
	private int checkSize()
	{
		// E.g. visible width 300 with insets 2 and 2 gives 296; a rect narrower than the insets
		// gives a negative result.
		int width = getVisibleRect().width;
		int inset = getInsets().left + getInsets().right;
		return (width-inset);
	}

	/**
	 * @return Either a suggested minimum size, or the actual minimum
	 * size.  Product 'rows' with RowHeight for Y-size; the visible
	 * width, or 'MAGIC_VALUE' from resource if there is none, for X-size.
	 */
	public Dimension getMinimumSize()
	{
	
		LineWrappedDocument doc = (LineWrappedDocument)getDocument();
		if (doc != null)
			rows = doc.getRows();
		int h = getRowHeight() * (rows > 0 ? rows : 1);
		if (h < minimumSize.height)
			h = minimumSize.height;
		
		int w = checkSize();
		// Same fallback as the constructor when there is no visible width yet.
		if (w <= 0)
			w = MAGIC_VALUE;
		if (w < minimumSize.width)
			w = minimumSize.width;
		DEBUG.println("LineBreakTextArea: getMinimumSize: "+w+" "+h);
		return new Dimension(w,h);
	}

	/**
	 * Since I want Preferred Size to basically be a function of
	 * the size of the Document, I don't want to allow others to
	 * mess up the behavior when the Document's content changes,
	 * or when the Document changes out from under me.
	 */
	public void setPreferredSize(Dimension d)
	{
		// With no minimum set, null is passed on unchanged.
		if (d == null && isMinimumSizeSet)
			d = new Dimension(minimumSize);
		// Raises the width in the caller's Dimension object itself.
		if (isMinimumSizeSet && d.width < minimumSize.width)
			d.width = minimumSize.width;
		super.setPreferredSize(d);
	}

	/**
	 * Since my Preferred Size is a function of the size of the
	 * Document, I want to always compute Preferred Size.
	 */
	public Dimension getPreferredSize() 
	{
		Dimension d = super.getPreferredSize();
		if (d == null && isMinimumSizeSet)
			return minimumSize;
		if (d == null)
		    return d;
		int w = d.width;
		LineWrappedDocument doc = (LineWrappedDocument)getDocument();
		if (doc == null)
			rows = 1;
		else
			rows = doc.getRows();
		// The row-based height replaces super's height only when a minimum size is set; otherwise
		// super's size is returned unchanged.
		int h = rows * getRowHeight();
		if (isMinimumSizeSet) {
			d.width = ((w < minimumSize.width) ? minimumSize.width : w);
			d.height = ((h < minimumSize.height) ? minimumSize.height : h);
		}
		return d;
	}

	/** 
		* @return	The number of rows that the underlying document says
		* is the length of the text document if its were word-wrapped
		* along line breaks.
		*/
	public int getRows()
	{
	    return ((LineWrappedDocument)getDocument()).getRows();
	}

	private boolean isOpaque;

    /**
	  * Reports the opacity set through setOpaque; always opaque in debug mode.
	  * This only works because JComponent.isOpaque is non-final.
      */
    public boolean isOpaque()
    {
	    // Debug mode forces opaque painting regardless of setOpaque.
	    if (DEBUG.VALUE()) {
	        return true;
	    }

	    return isOpaque;
    }

	public void setWrapping(boolean value)
	{
		wrapping = value;
	}

	public boolean getWrapping()
	{
		return wrapping;
	}

	/**
	 * Ignored: break positions come from the document's locale rules, so word style cannot be
	 * switched.
	 */
	public void setWrapStyleWord(boolean value)
	{
	}

    public boolean getWrapStyleWord()
    {
	    return false;
    }

    public void setLineWrap(boolean value)
    {
	    setWrapping(value);
    }

	/**
	 * Remembers the opacity for isOpaque() and passes it on.
	 */
	public void setOpaque(boolean opaque)
	{
		isOpaque = opaque;
		super.setOpaque(isOpaque);
	}

	public void setSize(int width, int height)
	{
		DEBUG.println("LineBreakTextArea: setSize: "+width+" "+height);
		super.setSize(width,height);
	}

	public void setSize(Dimension d)
	{
		// A null d throws NullPointerException.
		super.setSize(d.width,d.height);
	}

	public boolean isMinimumSizeSet()
	{
		return isMinimumSizeSet;
	}

	public void setMinimumSize(Dimension d)
	{
		DEBUG.println("LineBreakTextArea: setMinimumSize");
		// Null clears the minimum, which also stops preferred-size clamping.
		if (d == null) {
			isMinimumSizeSet = false;
			minimumSize = new Dimension(0,0);
			super.setMinimumSize(null);
		} else {
			// Negative sizes are rejected before any state changes.
			if (d.width < 0)
				throw new IllegalArgumentException();
			if (d.height < 0)
				throw new IllegalArgumentException();

			// Copied so later changes to the caller's object do not alter the minimum.
			minimumSize = new Dimension(d.width,d.height);
			super.setMinimumSize(minimumSize);
			isMinimumSizeSet = true;
		}
	}

	public void setForceTrimLongStrings(boolean value)
	{
	    forceTrimLongStrings = value;
	    resetWidth();
	}

	public void setLocale(java.util.Locale lh)
	{
	    DEBUG.println("LineBreakTextArea: setLocale: new locale is "+lh);
		super.setLocale(lh);
		LineWrappedDocument myDoc = (LineWrappedDocument)getDocument();
	    if (myDoc != null)
	    	myDoc.setLocale(lh);
	}

	public boolean getForceTrimLongStrings()
	{
	    return forceTrimLongStrings;
	}

	// override methods that would cause inconsistency

	public void setFont(Font f)
	  {
		  super.setFont(f);
		  // A null font leaves the wrapping parameters untouched.
		  if (f == null)
			  return;
		  DEBUG.println("FONT: "+f.getFontName());
		  resetWidth();
	  }

}
