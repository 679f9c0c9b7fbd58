/*
 * Tests NCNameCoder: characters an NCName cannot hold, including a leading digit, become _xHHHH_
 * escapes; decode reverses them, validate accepts only valid names, and encodePrefix escapes the
 * xmlns prefix.
 */
package com.zallador.g11n.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class NCNameCoderTest {

    @Test
    public void escapesWhatNoNameMayHoldAndDecodesBack() {
        assertEquals("a_x0020_b", NCNameCoder.encode("a b"));
        assertEquals("_x0031_st", NCNameCoder.encode("1st"));
        assertEquals("a b", NCNameCoder.decode("a_x0020_b"));
        assertTrue(NCNameCoder.validate("a_x0020_b"));
        assertFalse(NCNameCoder.validate("a b"));
        assertEquals("_x0078_mlns", NCNameCoder.encodePrefix("xmlns"));
    }

    @Test
    public void roundTripsUnderscoresBeforeLookalikesAndLoneSurrogates() {
        // Text that already looks like an escape, and a lone surrogate, must survive encode then
        // decode unchanged.
        for (String s : new String[] {"a__x0041_", "_x0041_", "a\uD800_b"}) {
            assertEquals(s, NCNameCoder.decode(NCNameCoder.encode(s)));
        }
    }
}
