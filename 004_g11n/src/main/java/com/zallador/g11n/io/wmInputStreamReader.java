/*
 * Adds fixed-length field reads to an InputStreamReader by reading a given number of bytes
 * straight from the wrapped stream and decoding them in one call. Each constructor records the
 * charset name, the Charset or the decoder it received, and loadDecoder turns whichever was set
 * into a decoder before each field read.
 */
package com.zallador.g11n.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * decoder that keeps the InputStream access
 */
public class wmInputStreamReader extends InputStreamReader {

    CharsetDecoder m_Decoder;
    Charset m_cs;
    String m_csName;
    InputStream m_In;

    public wmInputStreamReader(InputStream in) {
    	super(in);
        m_In = in;
        // Stored so loadDecoder can look up the charset by name when no Charset or decoder was
        // given.
        m_csName = this.getEncoding();
    }

    public wmInputStreamReader(InputStream in, Charset cs) {
    	super(in,cs);
        m_In = in;
        m_cs = cs;
    }

    public wmInputStreamReader(InputStream in, CharsetDecoder dec) {
        super(in,dec);
        m_In = in;
        m_Decoder = dec;
    }

    public wmInputStreamReader(InputStream in, String charsetName) throws UnsupportedEncodingException {
        super(in, charsetName);
        m_In = in;
        m_csName = charsetName;
    }

    protected void loadDecoder() throws UnsupportedEncodingException {
        // a decoder passed to the constructor is used as is
        if (m_cs == null && m_Decoder == null) {
            m_cs = Charset.forName(m_csName);
        }
        if (m_Decoder == null)
        	m_Decoder = m_cs.newDecoder();
    }

    public int readField(char[] cbuf, int offset, int length, int fieldlength) throws IOException {
        // Zeroes the target slice first, so positions past the decoded text stay 0.
        for (int i=offset; i<(length+offset); i++)
            cbuf[i]=0;
        loadDecoder();
        byte[] ba = new byte[fieldlength];
        int size=m_In.read(ba); // read encoded bytes in buffer
        if (size==-1)
           throw new EOFException();
        CharBuffer cb=m_Decoder.decode(ByteBuffer.wrap(ba));
        // Copies at most length chars: with length 5 and 8 decoded chars, the last 3 are dropped.
        cb.get(cbuf, offset, Math.min(length, cb.remaining()));
        // Returns the number of bytes read, not the number of chars copied.
        return size;
    }
    
    
    public String readField(int fieldlength) throws IOException {
    	loadDecoder();
    	byte[] ba = new byte[fieldlength];
    	int size=m_In.read(ba);
    	if (size==-1)
    		throw new EOFException();
    	CharBuffer cb = m_Decoder.decode(ByteBuffer.wrap(ba));
    	return cb.toString();
    }
}
