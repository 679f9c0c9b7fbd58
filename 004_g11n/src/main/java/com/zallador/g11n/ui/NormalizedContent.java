/*
 * Stores Swing document text in one StringBuffer and, after each insertion or removal, runs the
 * whole text through a RangedNormalizer, swapping in the result when it differs. Positions from
 * createPosition are Marker objects kept in a shared list. Each edit shifts the markers after the
 * edit point by the net change in length, measured after normalization. Each edit returns an
 * undoable edit whose undo and redo call back into insertString and remove, but only if
 * normalization left that edit's text unchanged.
 */
package com.zallador.g11n.ui;

import com.zallador.g11n.util.RangedNormalizer;

import java.util.Vector;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Document content that normalizes its text after every insertion and removal.
 */
public class NormalizedContent implements AbstractDocument.Content {

	private RangedNormalizer normalizer = new RangedNormalizer();
	/**
	 * Starts with one newline, so an empty document has length 1 and createPosition accepts offset
	 * 1.
	 */
	private StringBuffer backingStore = new StringBuffer("\n");
	/**
	 * Holds the Marker behind each StickyPosition handed out; updateMarkers replaces this Vector
	 * on every edit instead of changing it in place.
	 */
	private Vector<Marker> positions = new Vector();
	
	public void setNormalizer(RangedNormalizer norm){
		normalizer = norm;
	}
	
	public void getChars(int start, int len, Segment segment)
            throws BadLocationException
    {
        if(start > length())
            throw new BadLocationException("", start);
        if(start + len > length())
            throw new BadLocationException("", start + len);

        // The whole buffer is copied into a fresh array on each call, so the segment holds a
        // snapshot that later edits do not change; offset and count then select the requested
        // range.
        char carray[]= backingStore.toString().toCharArray();

        segment.array = carray;
        segment.offset = start;
        segment.count = len;
    }
	
	public Position createPosition(int location)
        throws BadLocationException
    {
		if(location < 0 || location > length())
			throw new BadLocationException("", location);
		
		// Registering the marker is what lets later edits move it; the returned position only
		// reads its offset.
		Marker marker = new Marker(location);
		positions.add(marker);
		return new StickyPosition(marker);
	}
	
	public String getString(int start, int len)
        throws BadLocationException
    {
        if(start > length() || start+len > length())
            throw new BadLocationException("", start);
        
        if(start < 0 || len < 0)
            throw new BadLocationException("", start);
        
        return backingStore.substring(start, start + len);
    }
	
	public int length()
    {
        return backingStore.length();
    }

	public UndoableEdit remove(int start, int length)
        throws BadLocationException
    {
		boolean normalized = false;
		if(start < 0 || start > length())
            throw new BadLocationException("", start);
        if(start + length > length())
            throw new BadLocationException("", start + length);
        
        // Kept before deleting so the edit object can put the same text back on undo.
        String deletedChunk = backingStore.substring(start, start + length);
        backingStore.delete(start, start + length);
        String pre = backingStore.toString();
        // Normalization covers the whole remaining text, not only the area around the removal.
        String post = normalizer.normalize(pre);
        if(post.equals(pre)){
        	// Unchanged text: markers after start move back by exactly the removed length.
        	updateMarkers(start, 0 - length);
        }
        else{
			backingStore = new StringBuffer(post);
	        normalized = true;
	        // Adds the change caused by normalization to the shift: removing 3 characters leaves
	        // pre at 8; if post has 7, length becomes 3 - (7 - 8) = 4 and later markers move back
	        // by 4.
	        length -= (post.length() - pre.length());
	        updateMarkers(start, 0 - length);
        }
        
        
        // The edit keeps the deleted text and offset; the normalized flag makes it refuse undo and
        // redo.
        return new NormalizingRemoveEdit(start, deletedChunk, normalized);
    }
	
	 public UndoableEdit insertString(int start, String str)
	        throws BadLocationException
	    {
		boolean normalized = false;
	        if(start > length() || start < 0)
	            throw new BadLocationException("", start);
	        backingStore.insert(start, str);
	        int insertLen = str.length();
	        String pre = backingStore.toString();
	        String post = normalizer.normalize(pre);
	        if(post.equals(pre))
	        	updateMarkers(start, +insertLen);
	        else{
				backingStore = new StringBuffer(post);
		        normalized = true;
		        // Example: inserting 2 characters into a 10-character text gives a pre of 12; if
		        // post has 11, insertLen becomes 2 + (11 - 12) = 1 and markers after start move
		        // forward by 1.
		        insertLen += (post.length() - pre.length());
		        updateMarkers(start, insertLen);
	        }
	        // str goes in unchanged, while insertLen carries the net growth that getActualLength
	        // reports.
	        return new NormalizingInsertEdit(start, str, normalized, insertLen);
	}
	 
	 // Shifts live markers after the changed position and drops those whose positions were finalized.
	 private void updateMarkers(int start, int adjustment){
		 Marker[] markers = new Marker[positions.size()];
		 positions.copyInto(markers);
		 positions = new Vector();
		 for(int x = 0; x < markers.length; x++){
			 if(!markers[x].isDeleted()){
				 // Only markers strictly after start move, so text inserted at a marker's own
				 // offset lands after it; shifts past the start pin the marker to start.
				 if(markers[x].needsUpdate(start)){
					 markers[x].update(adjustment);
					 if(markers[x].offset < start)
						 markers[x].offset = start;
				 }
				 positions.add(markers[x]);
			 }
		 }
	 }
	/**
	 * Undo removes the original string's length at its offset and redo inserts the string again;
	 * both run through the outer content, so they normalize again and move markers.
	 */
	public class NormalizingInsertEdit extends AbstractUndoableEdit
    {
		private boolean canUndo = false;
        protected NormalizingInsertEdit(int offset, String str, boolean undoable, int actualLen)
        {
        	// The third constructor argument is the normalized flag, so undo and redo are allowed
        	// only when the insertion gave normalization nothing to change.
        	canUndo = !undoable;
        	this.offset = offset;
            string = str;
            length = str.length();
            actualLength = actualLen;
        }

        public void undo()
            throws CannotUndoException
        {
        	if(canUndo){
        		try {
					// The edit object that remove returns here is dropped.
					remove(offset, length);
				} catch (BadLocationException ble) {
					CannotUndoException x = new CannotUndoException();
	        		x.fillInStackTrace();
	        		throw x;
				}
        	}
        	else
        		throw new CannotUndoException();
        }
        public int offset;
        public int length;
        private String string;
        /**
         * Net number of characters the document grew by once normalization is counted.
         */
        public int actualLength;
        
        public int getActualLength(){
        	return actualLength;
        }
        public void redo()
            throws CannotRedoException
        {
        	if(canUndo){
	            try
	            {
	                insertString(offset, string);
	            }
	            catch(BadLocationException ble)
	            {
	            	CannotRedoException x = new CannotRedoException();
	        		x.fillInStackTrace();
	        		throw x;
	            }
        	}
        	else
        		throw new CannotRedoException();
        }
    }
	
	/**
	 * Undo reinserts the deleted text at its offset and redo removes the same length again;
	 * cannotUndo holds the normalized flag, which blocks both.
	 */
	class NormalizingRemoveEdit extends AbstractUndoableEdit
	{
		protected NormalizingRemoveEdit(int offset, String str, boolean normed)
		{
			this.offset = offset;
			string = str;
			length = str.length();
			cannotUndo = normed;
		}

		public void undo()
				throws CannotUndoException
		{
			if(cannotUndo)
				throw new CannotUndoException();
			
			try
			{
				insertString(offset, string);
			} catch(BadLocationException ble)
			{
				CannotUndoException x = new CannotUndoException();
				x.fillInStackTrace();
				throw x;
			}
		}

		public void redo()
		throws CannotRedoException
		{
			if(cannotUndo)
				throw new CannotRedoException();
			
			try
			{
				remove(offset, length);
			}
			catch(BadLocationException ble)
			{
				CannotRedoException x = new CannotRedoException();
				x.fillInStackTrace();
				throw x;
			}
		}
		private int offset;
		private int length;
		private String string;
		private boolean cannotUndo;

	}
	
	class Marker{
		int offset = 0;
		boolean deleted = false;
		public Marker(int loc){
			offset = loc;
		}
		
		public boolean needsUpdate(int posChanged){
			if(posChanged < offset)
				return true;
			return false;
		}
		
		/**
		 * Clamps at zero, so moving a marker at offset 2 by -5 leaves it at 0.
		 */
		public void update(int moveMarkerBy){
			if(moveMarkerBy + offset < 0)
				offset = 0;
			else	
				offset += moveMarkerBy;
		}
		
		public void setDeleted(){
			deleted = true;
		}
		
		public boolean isDeleted(){
			return deleted;
		}
		
		public int getOffset(){
			return offset;
		}
		
	}
	
	/**
	 * Reads its offset live from the shared Marker, so it follows every later edit; finalize marks
	 * that marker deleted, and updateMarkers then drops it from the list.
	 */
	final class StickyPosition
    implements Position
{

    StickyPosition(Marker mark)
    {
        this.mark = mark;        
    }

    public final int getOffset()
    {
        return mark.getOffset();
    }

    protected void finalize() throws Throwable 
    {
    	mark.setDeleted();
    }
    
    public String toString()
    {
        return Integer.toString(getOffset());
    }

    private Marker mark;
    
}
	
	
	
}
