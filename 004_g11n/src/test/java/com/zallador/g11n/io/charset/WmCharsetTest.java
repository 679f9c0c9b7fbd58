/*
 * Exercises the custom charset provider through the standard java.nio API and the stream classes
 * built on it. Round trips compare each custom charset byte for byte with its JDK counterpart. The
 * field tests pin fixed-length writing and reading, including padding, overflow and the shift
 * bytes of stateful charsets. The last test covers unmappable and malformed input under both the
 * report and the replace actions.
 */
package com.zallador.g11n.io.charset;

import static org.junit.Assert.*;

import com.zallador.g11n.io.wmInputStreamReader;
import com.zallador.g11n.io.wmOutputStreamWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.*;
import org.junit.Test;

public class WmCharsetTest {

    /**
     * Asserts that the name resolves to the provider's own wmCharset, that its bytes equal those
     * of the JDK charset named jdk, and that decoding gives the text back.
     */
    private static void roundTrip(String wm, String jdk, String text) throws Exception {
        Charset cs = Charset.forName(wm);
        assertTrue(cs instanceof wmCharset);
        byte[] b = text.getBytes(cs);
        assertArrayEquals(text.getBytes(jdk), b);
        assertEquals(text, new String(b, cs));
    }

    @Test
    public void encodesAndDecodesThroughTheProvider() throws Exception {
        roundTrip("WM_IBM037", "IBM037", "Hello, EBCDIC 123 \u00e9\u00a2");
        // The lower-case name shows that lookup ignores case.
        roundTrip("wm_java-big5-1.3_p", "Big5", "\u4e2d\u6587 Big5 \u7e41\u9ad4");
        // stateful: shift out (0x0E) before double-byte text, shift in (0x0F) after it
        roundTrip("WM_IBM939", "x-IBM939", "ABC \u65e5\u672c\u8a9e xyz \u30ab\u30ca");
        assertTrue(((wmCharset) Charset.forName("WM_IBM939")).isStateful());
        assertEquals("WM_JAVA-BIG5-1.3_P", wmCharsetProvider.getCustomEncodingEquivalent("csBig5"));
    }

    @Test
    public void writesAndReadsFixedLengthFields() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        wmOutputStreamWriter w = new wmOutputStreamWriter(bos, "WM_JAVA-BIG5-1.3_P");
        // "A" takes one byte and the Han char two, so the field of 5 is filled out with two zero
        // bytes.
        w.writeField("A\u4e2d", 5);
        assertArrayEquals(new byte[] {0x41, (byte) 0xa4, (byte) 0xa4, 0, 0}, bos.toByteArray());
        assertEquals(3, w.calculateSize("A\u4e2d"));
        // Measures the range of 1 char starting at index 1, which is just the Han char, so 2
        // bytes.
        assertEquals(2, w.calculateSize("A\u4e2dB", 1, 1));
        try {
            // Two Han chars need 4 bytes, one more than the field holds, so the write fails and
            // the stream still holds only the earlier 5 bytes.
            w.writeField("\u4e2d\u4e2d", 3);
            fail();
        } catch (FieldOverflowException e) {
            assertEquals(5, bos.size());
        }
        // a stateful field ends with its shift in (0x0F)
        bos.reset();
        w = new wmOutputStreamWriter(bos, "WM_IBM939");
        // The size reported for stateful text already counts the shift out and shift in, so two
        // double-byte chars give 6 and the field needs no padding.
        w.writeField("\u6771\u4eac", w.calculateSize("\u6771\u4eac"));
        assertArrayEquals(new byte[] {0x0e, 0x45, 0x57, 0x45, 0x75, 0x0f}, bos.toByteArray());
        assertEquals("\u6771\u4eac", new wmInputStreamReader(new ByteArrayInputStream(bos.toByteArray()), "WM_IBM939").readField(6));
        wmInputStreamReader r = new wmInputStreamReader(new ByteArrayInputStream(new byte[] {(byte) 0xc8, (byte) 0x85, 0x40}), "WM_IBM037");
        assertEquals("He", r.readField(2));
        char[] buf = new char[4];
        // The one remaining byte gives a single char in buf[0]; the next read finds no input and
        // must throw EOFException.
        assertEquals(1, r.readField(buf, 0, 4, 1));
        assertEquals(' ', buf[0]);
        try {
            r.readField(1);
            fail();
        } catch (java.io.EOFException e) {
        }
        // a field read from a slice holds just its chars
        wmCharsetDecoder d = (wmCharsetDecoder) Charset.forName("WM_JAVA-BIG5-1.3_P").newDecoder();
        // The slice starts at index 1 of the array, so reading 2 bytes from its position 0 must
        // skip the 'A' and return only the Han char.
        assertEquals("\u4e2d", d.readField(ByteBuffer.wrap(new byte[] {0x41, (byte) 0xa4, (byte) 0xa4}, 1, 2).slice(), 0, 2).toString());
    }

    @Test
    public void reportsUnmappableAndMalformedInput() throws Exception {
        Charset big5 = Charset.forName("WM_JAVA-BIG5-1.3_P");
        CharsetEncoder enc = big5.newEncoder();
        assertFalse(enc.canEncode('\u0e01'));
        try {
            // CharsetEncoder.encode uses the encoder's own actions, REPORT by default, so the
            // unmappable second char throws with an input length of 1.
            enc.encode(CharBuffer.wrap("a\u0e01"));
            fail();
        } catch (UnmappableCharacterException e) {
            assertEquals(1, e.getInputLength());
        }
        // '?' stands in for what cannot be encoded
        assertArrayEquals(new byte[] {0x61, 0x3f}, "a\u0e01".getBytes(big5));
        CharsetDecoder dec = big5.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
        try {
            // The input ends after the first byte of a pair, so REPORT throws.
            dec.decode(ByteBuffer.wrap(new byte[] {0x61, (byte) 0xa4}));
            fail();
        } catch (MalformedInputException e) {
        }
        assertEquals("a\ufffd", new String(new byte[] {0x61, (byte) 0xa4}, big5));
        // The provider answers only for its own names, so a JDK alias gives null here.
        assertNull(new wmCharsetProvider().charsetForName("UTF8"));
        assertFalse(Charset.isSupported("WM_NOSUCH"));
    }
}
