package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;

import java.awt.FontMetrics;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.StyleConstants;

/** 
 * A special Document subclass appropriate for multi-line text
 * editing. This document contains
 * plain text, with a model consisting of an <code>Element</code>
 * tree representing line breaks and wrapping of lines in the file
 * according to the Locale
 */

public class LineWrappedDocument extends AbstractDocument
{
	/** 
	 * Locale used by this LineWrappedDocument.  Defaults to the current Locale.
	 */
	protected Locale m_Locale = null;
	/**
	 * Width to attempt to wrap at.
	 */
	protected int m_nWidth; 
	/**
	 * Font metrics of font to display with.
	 */
	protected FontMetrics m_FontMetrics;
	/**
	 * Size of tabstop in pixels.
	 */
    protected int m_nTabSize = 0;
	/**
	 * The base space for computing tabs.
	 */
    protected int m_nTabBase = 0;
    /** 
	 * Do_we_trim_long_strings? if true going to force a word break
	 */
    protected boolean m_bForceTrimLongStrings = true;

	/**
	 * Cache the root as it will be accessed often.
	 */
    private AbstractDocument.AbstractElement defaultRoot;


	/**
	 * LineWrappedDocument with a default buffer size
	 */
	public LineWrappedDocument() {
		this(new GapContent());
	}

	/**
	 * LineWrappedDocument with a supplied content.
	 */ 
	public LineWrappedDocument(Content c) {
		super(c);
		// Default tab stop of 8 'm' widths, read by setWrappingParams.
		putProperty( "tabSize", new Integer(8));
		// The root is created and cached once; every remap edits this same branch.
		this.defaultRoot = this.createDefaultRoot();
	}

	/**
	 * Set the locale for this document, and then remap 
	 * this document's lines for this locale.
	 */
	public void setLocale(Locale p_Locale) {
		m_Locale = p_Locale; 
		remapLines(); 
	}

	/**
	 * @return Locale
	 * Returns the Locale being used by this LineWrappedDocument.
	 */
	public Locale getLocale() { 
		return m_Locale; 
	}

	/**
	 * @param p_nWidth  maximum width for wrapping
	 * @param p_FontMetrics  font characteristics to use
	 * @param p_bForceTrimLongStrings true if we should force trim
	 * long strings if they are too big.
	 *
	 * Sets this LineWrappedDocument's wrapping parameters so
	 * that the document is permitted to warp within  
	 * p_nWidth pixels.  No action will be taken on these settings
	 * until the lines are remapped.
	 */
	public void setWrappingParams(int p_nWidth, FontMetrics p_FontMetrics, boolean p_bForceTrimLongStrings) {
		m_nWidth = p_nWidth;
		m_FontMetrics = p_FontMetrics;
		m_bForceTrimLongStrings = p_bForceTrimLongStrings;
	    Integer i =  (Integer)getProperty( "tabSize");
	    int size = (i != null) ? i.intValue() : 8;
	    // E.g. 8 * 7 px for 'm' gives tab stops every 56 px. nextTabStop divides by this, so it
	    // must be nonzero before any tab is measured.
	    m_nTabSize = size * p_FontMetrics.charWidth( 'm' );
	}

	/**
	 * @return currently set width before wrapping lines
	 */
	public int getWidth() {
		return m_nWidth;
	}

	/**
	 * sets the desired width of this document
	 * breaks document lines at that width
	 */
	public void setWidth(int newSize) {
		// Unlike setWrappingParams, this remaps at once.
		if (newSize < 0)
			throw new IllegalArgumentException();
		m_nWidth = newSize;
		remapLines();
	}

 	/**
	 * @return the Document structure as an Element
	 */
	 public Element getDefaultRootElement() {
	     return defaultRoot;
	 }

	/**
	 * Creates the root element to be used to represent the
	 * default document structure. This version has one leaf per line.
	 */
	
	protected AbstractDocument.AbstractElement createDefaultRoot() {
	    AbstractDocument.BranchElement map = (AbstractDocument.BranchElement)createBranchElement(null, null);
	    // One line covering the single implicit newline that an empty AbstractDocument content
	    // holds.
	    Element line = createLeafElement(map, null, 0, 1);
	    Element[] lines = new Element[1];
	    lines[0] = line;
	    map.replace(0, 0, lines);
	    return map;
	}

	/** Gets the paragraph element at the offset <code>pos</code>.
	 * A paragraph consists of at least one child Element, which is
	 * usually a leaf.
	 *
	 * @param pos the position in the document >= 0
	 * @return the element
	 *
	 * @see Document#getParagraphElement
	 */
	public Element getParagraphElement(int pos) {
		Element lineMap = getDefaultRootElement();
		return lineMap.getElement(lineMap.getElementIndex(pos));
	}

	/**
	 * Insert some text into this document.  
	 *
	 * @param offs the starting offset >= 0
	 * @param str the string to insert
	 * @param a the attributes for the inserted content
	 * @exception BadLocationException  the given insert position is not a valid 
	 *   position within the document
	 *
	 * @see Document#insertString
	 */
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		super.insertString(offs,str,a);
	}
	
	/** Updates document structure as a result of text insertion.  This
	 * will happen within a write lock.  Since the structure represents
	 * the lines in a flat array, this amounts to adjusting
	 * the book keeping info.  The results of this method are published
	 * to any DocumentEventListeners.
	 *
	 * @param chng the change of information for the update
	 * @param attr the set of attributes to use in the document modification
	 * @see DefaultDocumentEvent
	 */
	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {

	    // this is called first
		// figure out where to line wrap
		remapLines( chng );
		// Runs after remapLines, so it splits one of the freshly built lines.
		if (isComposedTextAttributeDefined(attr)) {
			insertComposedTextUpdate(chng, attr);
		}
		super.insertUpdate( chng, attr );
	}

	/**
	 * Update the changes in response to a removal.
	 */
	protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng) {
	    // this is called first
		remapLines(chng);
		super.removeUpdate(chng);
	}

	/**
	 * Updates the document structure as a result of inserting composed text. 
	 * This function is only intended to be called from the insertUpdate
	 * method. It replaces the line element holding the insertion with a branch
	 * whose leaves separate the composed text from the text before and after it.
	 *
	 * @param chng the change of information for the update
	 * @param attr the set of attributes to use in the document modification
	 * @see DefaultDocumentEvent
	 */
	private void insertComposedTextUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
	    
	    // Clearing is harmless here because remapLines has already copied added into the line map.
	    added.removeAllElements();
	    AbstractDocument.BranchElement lineMap = (AbstractDocument.BranchElement)getDefaultRootElement();
	    int offset = chng.getOffset();
	    int length = chng.getLength();
	    int index = lineMap.getElementIndex(offset);
	    Element elem = lineMap.getElement(index);
	    int elemStart = elem.getStartOffset();
	    int elemEnd = elem.getEndOffset();

	    AbstractDocument.BranchElement abelem[] = new AbstractDocument.BranchElement[1];
	    abelem[0] = (AbstractDocument.BranchElement)createBranchElement(lineMap,null);
		Element relem[] = new Element[1];
	    relem[0] = elem;
	    // The leaves before and after are added only when non-empty; e.g. line [10,30) with 3
	    // chars at 15 gives [10,15), [15,18), [18,30).
	    if (! (elemStart == offset) ) {
	        added.addElement(createLeafElement(abelem[0], null, elemStart, offset));
	    }
	    int composedEnd = Math.min(offset + length, elemEnd);
	    added.addElement(createLeafElement(abelem[0], attr, offset, composedEnd));
	    if (composedEnd < elemEnd) {
	        added.addElement(createLeafElement(abelem[0], null, composedEnd, elemEnd));
	    }
	    Element alelem[] = new Element[added.size()];
	    added.copyInto(alelem);
	    // The edit is recorded on the event before the map changes, so listeners and undo see the
	    // replacement.
	    AbstractDocument.ElementEdit ee = new AbstractDocument.ElementEdit(lineMap, index, relem, abelem);
		chng.addEdit(ee);
	    abelem[0].replace(0,0,alelem);
		lineMap.replace(index, 1, abelem);
	}

	/**
	 * Finds where a line starting at <code>start</code> has to be forced
	 * to break so that it fits into <code>width</code> pixels.
	 * @return Position at which to break, or the position of a newline
	 * reached before that.
	 */
	private int getForcePosition(FontMetrics fm, String s, int start, int width) 
	{
		int endex = start;
		int nextX = 0;
		int i = start;
		// Callers only use this when the text from start is wider than width, so the limit is
		// reached before the string ends. endex trails i by one.
		while (nextX < width) {
		  endex = i++; 
		  if ((s.charAt(i)) == '\t') {
			nextX = (int) nextTabStop(nextX,i);
		  } else if ((s.charAt(i)) == '\n') {
			return i;
		  } else {
		      nextX += fm.charWidth(s.charAt(i));
		  }
		}
		return Math.max(endex, start + 1);
	}

	/**
	 * Remaps all of the lines in the document by firing a DocumentEvent
	 * with the type set to CHANGE.
	 * Thus, the entire document will be redrawn upon a successful completion
	 * of this method.
	 */
	public void remapLines() {
		AbstractDocument.DefaultDocumentEvent chng =
			new AbstractDocument.DefaultDocumentEvent(0, getContent().length(), DocumentEvent.EventType.CHANGE);
		try {
			// The remap is done under the write lock, so readers never see a partly replaced line
			// map.
			writeLock();
			remapLines(chng);
		} catch (Exception e) {
		  return;
		} finally {
			writeUnlock();
			// Listeners are notified after the lock is released, even if remapping failed.
			fireChangedUpdate(chng);
		}
	}

	/**
	 * Remaps lines in the vicinity of a document change.
	 * A <code>DocumentEvent</code> should be specified indicating
	 * where the change was made so that the redraw method of any
	 * attached views will requery the attributes and redraw any
	 * necessary properties.
	 *
	 * This method rebuilds the line elements from the line holding
	 * the change up to the end of the document.
	 */

	public void remapLines(AbstractDocument.DefaultDocumentEvent chng) {
	    try { 
	        // attempt an optimized breaking iterator by remembering the last-known good position to limit searches
			DEBUG.println("LineWrappedDocument: remapLines: fired");

			// removeUpdate runs before the content is cut, so the removed text must be skipped by
			// hand.
			boolean	remove = (chng.getType() == DocumentEvent.EventType.REMOVE);

		    added.removeAllElements();
		    removed.removeAllElements();

		    // grab the current map
		    AbstractDocument.BranchElement lineMap = (AbstractDocument.BranchElement)getDefaultRootElement();

			int chngoffset = chng.getOffset();

		    // get the first element being affected by the insert.
		    // all the elements from here to the first element
		    // not effected need to be updated.
		    int index = lineMap.getElementIndex(chngoffset);
		    // Lines are rebuilt from the start of the line holding the change to the end of the
		    // document.
		    Element rmCandidate = lineMap.getElement(index);
		    int offset = rmCandidate.getStartOffset();

			Content content = getContent();
			String str = null;
			try {
			  // Runs to the end of content, including the trailing implicit newline.
			  str = content.getString(offset, content.length() - offset);
			  // on removal the content still holds the removed text, so cut it out
			  if (remove)
				str = str.substring(0,chng.getOffset() - offset) + 
					str.substring(chng.getOffset() - offset + chng.getLength());
			}
			catch (Exception e) { 
				DEBUG.println("LineWrappedDocument: remapLines: cannot happen, but got here anyway");
			}

		    int correctLength = str.length();

			// With no width, or when the rest fits (final character excluded), only newlines split
			// lines.
			if (m_nWidth <= 0) {
			    addLines(str,lineMap,0,correctLength,offset,remove,chng.getLength());
			} else if (getTabbedTextWidth(str,m_FontMetrics,0,0,correctLength-1) < m_nWidth) {
			    addLines(str,lineMap,0,correctLength,offset,remove,chng.getLength());
			} else {
				// Break opportunities follow the document locale, or the default locale when none
				// is set.
				BreakIterator bi = BreakIterator.getLineInstance(m_Locale != null ? m_Locale : Locale.getDefault());
				bi.setText(str);
			        int start = bi.first();
			        int end = bi.next();
			        int lastKnown = end;

			        //
			        // see if there were any newlines 
			        //
				int prevSize = getTabbedTextWidth(str,m_FontMetrics,0,start,end);
			        while (end != BreakIterator.DONE) {
					int size = getTabbedTextWidth(str,m_FontMetrics,0,start,end); 
					int nextnewline = str.indexOf('\n',start);
					if (size > m_nWidth) {
					    // create a line up to, but not including, the last known good place
					    if (prevSize > m_nWidth && m_bForceTrimLongStrings) {
						// The previous segment alone was already too wide, so the break is forced
						// inside it.
						lastKnown = getForcePosition(m_FontMetrics,str,start,m_nWidth);
					    }
					    // For removals every boundary except a line start at 0 is shifted by the
					    // removed length, to address the content before it is cut.
					    if (lastKnown > start) {
					    added.addElement(createLeafElement(lineMap, null,
									      start + offset + ((start != 0 && remove) ? chng.getLength() : 0),
									      lastKnown + offset + (!remove ? 0 : chng.getLength())));
					    }

					    // end is not advanced, so the same segment is measured again from the new
					    // start.
					    start = lastKnown; 
					    lastKnown = end;
					} else if (nextnewline < start || nextnewline > end) {
					    // No newline in [start, end]: extend the line to the next break
					    // opportunity.
					    lastKnown = end;
					    end = bi.next();
					} else {
					    // i have reached a newline
					    // this means that i should set my start to my end (skip this newline)
					    lastKnown = end;
					    // A newline inside the segment ends the line at end, so the newline stays
					    // in this line.
					    added.addElement(createLeafElement(lineMap, null,
									      start + offset + ((start != 0 && remove) ? chng.getLength() : 0),
									      lastKnown + offset + (!remove ? 0 : chng.getLength())));
					    start = end;
					    lastKnown = end;
					    end = bi.next();
					}
					prevSize = size;
			        }
					
			    // either way, ensure my last item gets added to the tree
			    while (start > 0 && getTabbedTextWidth(str,m_FontMetrics,0,start,str.length()-1) > m_nWidth && m_bForceTrimLongStrings) {
					// force a break
					lastKnown = getForcePosition(m_FontMetrics,str,start,m_nWidth);
					addLines(str,lineMap,start,lastKnown,offset,remove,chng.getLength());
					start = lastKnown;
				}

			    // finish processing the end of the string
			    if (start > 0 && start < str.length()) {
			        // Whatever remains after the forced breaks, split only at newlines.
			        addLines(str,lineMap,start,str.length(),offset,remove,chng.getLength());
				} 
		    }
			Element[] aelems;
		    // just in case i've added nothing?
			if (added.size() > 0) {
			    aelems = new Element[added.size()];
			    added.copyInto(aelems);
			} else {
			    // The root must never be left without children.
			    aelems = new Element[1];
			    aelems[0] = createLeafElement(lineMap, null, 0,str.length());
			}
		    // create a new Edit event for the line map
		    //
		    // I want to blow away all Elements from index->size;
		    for (int i = index;i < lineMap.getElementCount();i++) 
		        removed.add(lineMap.getElement(i));
		    // Every old line from index on is replaced by the rebuilt list.
		    Element relems[] = new Element[removed.size()];
		    removed.copyInto(relems);

		    AbstractDocument.ElementEdit ee = new AbstractDocument.ElementEdit(lineMap,index,relems,aelems);
		    chng.addEdit(ee);
		    lineMap.replace(index,relems.length,aelems);

		} catch (Exception e) { 
		    // A failure before the replace leaves the line map as it was.
		    e.printStackTrace();
		}
	}

	/**
	 * @return total number of wrapped lines in this LineWrappedDocument.
	 */
	public int getRows() { 
	        AbstractDocument.BranchElement lineMap = (AbstractDocument.BranchElement)getDefaultRootElement();
		DEBUG.println("LineWrappedDocument: getRows: has "+lineMap.getElementCount());
	        // Counts the root's children; a composed-text branch counts as one row.
	        return lineMap.getElementCount(); 
	}

	/**
	 * Add new lines to the Elements array, one per newline in the range
	 * and one for any text after the last newline.
	 * @param str			complete line of original model wrapped at 
	 * @param p_linemap		line map to create the new elements in
	 * @param p_nStartOffset	position to start at in the string
	 * @param p_nEndOffset		position end at in the string
	 */
	protected void addLines(String str, AbstractDocument.BranchElement p_linemap, int p_nStartOffset,
				int p_nEndOffset, int p_contentOffset, boolean remove, int gapsize) {
	    int lastOffset = p_nStartOffset;

	    // Each newline ends a line that includes it; e.g. "ab\ncd" at content offset 100 gives
	    // [100,103) and [103,105).
	    for (int i = p_nStartOffset; i < p_nEndOffset; i++) {
		char c = str.charAt(i);
		if (c == '\n') {
		    int breakOffset = i + 1;
		    added.addElement(createLeafElement(p_linemap, null,
							      lastOffset + p_contentOffset + ((lastOffset != 0 && remove) ? gapsize : 0),
							      breakOffset + p_contentOffset + (!remove ? 0 : gapsize)));
		    lastOffset = breakOffset;
		} 
	    }
	    if (lastOffset < p_nEndOffset) {
		added.addElement(createLeafElement(p_linemap, null,
							  lastOffset + p_contentOffset + ((lastOffset != 0 && remove) ? gapsize : 0),
							  p_nEndOffset + p_contentOffset + (!remove ? 0 : gapsize)));
	    }
	}

        /**
	 * Determines if the element is a composed-text element.
	 */
        static boolean isComposedTextElement(Element elem) {
	    AttributeSet as = elem.getAttributes();
	    return isComposedTextAttributeDefined(as);
      	}

        /**
	 * Determines if the attribute set has the 
	 * 'composed text' attribute defined.
	 */
        static boolean isComposedTextAttributeDefined(AttributeSet as) {
	    return ((as != null) &&
		    (as.isDefined(StyleConstants.ComposedTextAttribute)));
	}

	/**
	 * Returns the position of the next tab stop after x.
	 */
	public float nextTabStop(float x, int tabOffset) {
		// Always strictly after x: with base 0 and 56 px stops, x=56 gives 112. A zero tab size
		// throws ArithmeticException.
		int ntabs = ((int) x - m_nTabBase) / m_nTabSize;
		return (float) (m_nTabBase + ((ntabs + 1) * m_nTabSize));
	}

	/**
	 * This method is a way to compute visible pixel-width 
	 * of the string starting at a certail position
	 * x is normally 0
	 */
	public final int getTabbedTextWidth( String s, FontMetrics metrics, int x, int startOffset, int endOffset) {
	    // endOffset is exclusive, newlines add no width, and the result is relative to x.
	    int nextX = x;
	    if (s == null || (s.length() == 0))
		return 0;
	    for( int i = startOffset; i < endOffset; i++ ) {
		if( s.charAt( i ) == '\t' )
		    nextX = (int) nextTabStop( nextX, startOffset + i );
		else if (s.charAt(i) == '\n')
		    continue;
		else
		    nextX += metrics.charWidth( s.charAt( i ) );
	    }
	    return nextX - x;
	}

	/**
	 * Reused scratch lists; every method that fills one clears it first.
	 */
	private Vector<Element> added = new Vector<Element>();
	private Vector<Element> removed = new Vector<Element>();
}
