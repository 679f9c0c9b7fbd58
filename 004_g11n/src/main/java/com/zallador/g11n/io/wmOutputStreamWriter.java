package com.zallador.g11n.io;

import com.zallador.g11n.io.charset.FieldOverflowException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * The field methods write encoded bytes straight to the wrapped stream rather than through the
 * superclass's own encoder.
 */
public class wmOutputStreamWriter extends OutputStreamWriter{
	
	CharsetEncoder m_Encoder;
	Charset m_cs;
	String m_csName;
	OutputStream m_Out;

	/**
	 * The encoder is built lazily and only once. An encoder passed in is used first, then a
	 * Charset passed in, then the charset name from the constructor.
	 */
	protected void loadEncoder() throws UnsupportedEncodingException {
		// an encoder passed to the constructor is used as is
		if (m_cs == null && m_Encoder == null) {
			m_cs = Charset.forName(m_csName);
		}
		if (m_Encoder == null)
			m_Encoder = m_cs.newEncoder();
	}

	/**
	 * Creates an OutputStreamWriter that uses the default character encoding.
	 * 
	 * @param out
	 *            An OutputStream
	 */
	public wmOutputStreamWriter(OutputStream out) {
		// The name of the default charset is kept so that loadEncoder can look it up later.
		super(out);
		m_Out = out;
		m_csName = this.getEncoding();
	}

	/**
	 * Creates an OutputStreamWriter that uses a custom character set object.
	 * 
	 * @param out
	 *            An OutputStream
	 * @param cs
	 *            A customized character set object.
	 */
	public wmOutputStreamWriter(OutputStream out, Charset cs) {
		super(out, cs);
		m_cs = cs;
		m_Out = out;
	}

	/**
	 * Creates an OutputStreamWriter that uses an encoder.
	 * 
	 * @param out
	 *            An OutputStream
	 * @param enc
	 *            An encoder
	 */
	public wmOutputStreamWriter(OutputStream out, CharsetEncoder enc) {
		super(out, enc);
		m_Out = out;
		m_Encoder = enc;
	}

	/**
	 * Creates an OutputStreamWriter that uses a named character set.
	 * 
	 * @param out
	 *            An OutputStream
	 * @param charsetName
	 *            The name of a supported character set
	 * @throws UnsupportedEncodingException
	 */
	public wmOutputStreamWriter(OutputStream out, String charsetName)
			throws UnsupportedEncodingException {
		super(out, charsetName);
		m_csName = charsetName;
		m_Out = out;
	}

	public void writeField(String str, int fieldlength) throws IOException,
			UnsupportedEncodingException {
		writeField(str.toCharArray(), 0, str.length(), fieldlength);

	}

	public void writeField(String str, int off, int len, int fieldlength)
			throws IOException, UnsupportedEncodingException {
		writeField(str.toCharArray(), off, len, fieldlength);
	}

	public void writeField(char[] ca, int fieldlength) throws IOException,
			UnsupportedEncodingException {
		writeField(ca, 0, ca.length, fieldlength);
	}

	/**
	 * Length 0 writes nothing and length below 0 is rejected. An overflow throws before anything
	 * is written, so a field is either fully written or not at all. For example, "ab" in a
	 * one-byte charset with fieldlength 5 writes 'a', 'b', 0, 0, 0.
	 */
	public void writeField(char[] ca, int off, int len, int fieldlength)
			throws IOException, UnsupportedEncodingException {
		// Write exactly fieldlength bytes; on overflow raise FieldOverflowException
		// Unused bytes are left as zero
		if (fieldlength == 0)
			return;
		else if (fieldlength < 0)
			throw new IllegalArgumentException();

		loadEncoder();

		CharBuffer cb = CharBuffer.wrap(ca, off, len);
		byte[] ba = new byte[fieldlength];
		ByteBuffer bb = ByteBuffer.wrap(ba);
		// Resetting clears any state left from an earlier field, because each field is encoded as
		// a complete input (endOfInput true) and flushed, which writes a stateful charset's closing
		// shift into the field.
		m_Encoder.reset();
		CoderResult cr = m_Encoder.encode(cb, bb, true);
		if (cr.isError())
			cr.throwException();
		if (!cr.isOverflow())
			cr = m_Encoder.flush(bb);
		if (cr.isOverflow()) {
			throw new FieldOverflowException();
		} else {
			m_Out.write(ba, 0, fieldlength);
			// Each field is flushed at once, so it reaches the underlying stream before the method
			// returns.
			m_Out.flush();
		}
	}

	public int calculateSize(String str) throws IOException,
	UnsupportedEncodingException {
		return calculateSize(str, 0, str.length());
	}
	
	public int calculateSize(String str, int off, int len) throws IOException,
	UnsupportedEncodingException {
		return calculateSize(str.toCharArray(), off, len);
	}
	
	
	/**
	 * The string is encoded twice: once to size it and once to write it. The field is therefore
	 * exactly as long as the encoding, with no zero padding.
	 */
	@Override
	public void write(String string) throws IOException,
			UnsupportedEncodingException {
		writeField(string, calculateSize(string));
	}
	
	
	public int calculateSize(char[] ca) throws IOException,
	UnsupportedEncodingException {
		return calculateSize(ca, 0, ca.length);
	}
	
	/**
	 * Returns the encoded byte count, e.g. "é" in UTF-8 gives 2. This encode call resets the
	 * encoder and throws CharacterCodingException on input its error actions report.
	 */
	public int calculateSize(char[] ca, int off, int len) throws IOException,
	UnsupportedEncodingException {
		loadEncoder();
		CharBuffer cb = CharBuffer.wrap(ca, off, len);
		ByteBuffer bb;
		bb = m_Encoder.encode(cb);
		return bb.limit();
		}
}
