/*
 * Maps multi-character strings to byte sequences and, during encoding, matches input against them
 * one character at a time. add stores every proper prefix of a key with an empty buffer as a
 * marker. getBytes keeps reading while the entry it finds is such a marker, and returns the first
 * non-empty buffer, or an empty one when the input matches no key.
 */
package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class NtoMMap implements Cloneable
{
    public NtoMMap()
    {
        m_hasMappings = false;
    }

    /**
     * Later adds overwrite earlier ones: adding "abc" after "ab" turns "ab" back into a prefix
     * marker. A byte sequence of length 0 cannot be told apart from a marker. The method returns
     * true in every case.
     */
    public boolean add (String charSequence, byte[] byteSequence)
    {
        if (null == m_mapEncode)
            m_mapEncode = new Hashtable<> ();

        // Add key-values not only for the 'complete' sequence, but for each of
        // the 'incomplete' sequences as well. This will help us to
        // eliminate lookups if for the incomplete sequence no entry exists.
        for (int i = 1; i < charSequence.length (); i++)
            m_mapEncode.put (charSequence.substring (0, i), ByteBuffer.allocate (0));

        // Add 'complete' key-value
        m_mapEncode.put (charSequence, ByteBuffer.wrap(byteSequence));
        return true;
    }

    public ByteBuffer getBytes (CharInput in)
    	throws BufferUnderflowException
    {
        if (null == m_mapEncode)
            return ByteBuffer.allocate (0);

        in.savePosition ();

        String sofar = "";
        ByteBuffer bb;

        try
        {
            do
            {
                // Matching is done per UTF-16 code unit, so a supplementary character contributes
                // two chars to the key.
                char inChar = in.getNextChar16 ();

                sofar = sofar + inChar;
                // An unknown prefix rewinds the input, and the empty buffer signals that no
                // mapping applies.
                if (!m_mapEncode.containsKey (sofar))
                {
                    in.restorePosition ();
                    return ByteBuffer.allocate (0);
                }
                bb = m_mapEncode.get (sofar);
            }
            while (bb.capacity () == 0);
            return bb;
        }
        catch (BufferUnderflowException bue)
        {
            // If more input may still arrive, the input is rewound and the underflow rethrown. At
            // end of input, a partial match counts as no mapping.
            if (!in.isEndOfInput ())
            {
                in.restorePosition ();
                throw bue;
            }
            else
            {
                in.restorePosition();
                return ByteBuffer.allocate (0);
            }
        }
    }

    @Override
    public Object clone () throws CloneNotSupportedException
    {
        // The Hashtable copy constructor copies the entries but not the ByteBuffers, so the
        // original and the clone share the buffers.
        NtoMMap copy = (NtoMMap) super.clone ();
        if (null != m_mapEncode)
            copy.m_mapEncode = new Hashtable<> (m_mapEncode);
        return copy;
    }
    
    Hashtable<String, ByteBuffer> m_mapEncode;
    boolean m_hasMappings;
}
