package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;

/**
 * 	This class implements a FIFO structure to implement lookahead for the Charset Interface 
 *	A pipeline is a way to accumulate characters of a large block in order
 *	to split them in optimal clusters, and possibly past them to the collation.
 *	All the characters read from the block are moved in the pipeline.
 *  The characters read from the pipeline are sent to the consumer (normally the collation or the clustering step)
 */
public class CharacterPipeline {

	/**
	 * Chars are held from index 0 up to position, oldest first. The position is the count of chars
	 * held.
	 */
	protected CharBuffer pipeline; // collection of previously read character
									// waiting to route
	
	public CharacterPipeline() {
		pipeline = CharBuffer.allocate(256); // Fixed buffer size
	}
	
	/**
	 * Instantiate a new CharacterPipeline
	 * 
	 * @param size
	 */
	public CharacterPipeline(int size) {
		if (size > 0) {
			pipeline = CharBuffer.allocate(size);
		}
		else throw new IllegalArgumentException();
	}

	/**
	 * Add the next character to the pipeline
	 * 
	 * @param c
	 * @throws BufferOverflowException
	 */
	public void addToPipeline(char c) {
		// CharBuffer.put throws BufferOverflowException when the pipeline is full.
		pipeline.put(c);
	}

	/**
	 * Add the next string to the pipeline
	 * 
	 * @param s
	 */
	public void addToPipeline(String s) {
		pipeline.put(s);
	}

	/**
	 * Removes and returns the oldest char and shifts the rest down. For example, "abc" at position
	 * 3 returns 'a' and leaves "bc" at position 2.
	 */
	public char popPipeline () {
		try{
			int position = pipeline.position(); // record the position of the end of buffer
			if (position == 0) return (char) 0; // End of input (nothing here...
			pipeline.rewind();
			char c;
			c = pipeline.get();
			pipeline.compact();
			if (position > 1) pipeline.position(position - 1);
			else pipeline.position(0);
			return c;
		}
		catch (BufferUnderflowException ux) {
			return (char) 0; // End of input (nothing here...
		}
	}

	/**
	 * Returns the oldest char without removing it, and restores the count afterwards.
	 */
	public char peekPipeline() {
		// Returns the first character put in the pipeline, without having to rewind or pop characters from the buffer
		try{
			int marker = pipeline.position(); // record the position of the end of buffer
			if (marker == 0) return (char) 0; // End of input (nothing here in the pipeline
			pipeline.rewind();
			char c;
			c = pipeline.get();
			pipeline.position(marker);
			return c;
			}
		catch (BufferUnderflowException ux) {
			return (char) 0; // End of input (nothing here in the pipeline
		}
	}

	// ===============================================
	// Status manipulation operations
	
	public int remaining() {
			// amount of characters left in the pipeline
		return pipeline.position();
	}

	public boolean pipelineNotEmpty() {
		// define the status where the pipeline is empty
		return (pipeline.position() > 0);
	}

	@Override
	public String toString() {
		return pipeline.duplicate().flip().toString();
	}
	
	/**
	 * Always allocates 256 chars, whatever size the constructor was given.
	 */
	public void clear() {
		pipeline = CharBuffer.allocate(256); // Fixed buffer size
	}
}
