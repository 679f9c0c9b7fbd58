package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class IniFileTest {

    @Test
    public void keepsSectionsAndEntriesInOrderAcrossAWriteAndRead() throws Exception {
        IniFile ini = new IniFile(new ByteArrayInputStream(
            "; comment\r\n[Entrust Settings]\r\nServer = 127.0.0.1+389\r\n[Keys]\r\nb=2\r\na=1\r\n".getBytes("UTF-8")));
        assertEquals("127.0.0.1+389", ini.getString("entrust settings", "SERVER"));
        ini.putInt("Keys", "c", 3);
        ini.putString("Keys", "B", "20");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ini.writeStream(out);

        IniFile again = new IniFile(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Arrays.asList("b=20", "a=1", "c=3"), again.getSection("Keys"));
        assertEquals(3, again.getInt("Keys", "c"));
        assertEquals(0, again.getInt("Keys", "missing"));
        assertEquals(30, again.getInt("Entrust Settings", "Server", 30));
        assertEquals("", again.getString("Nothing", "x"));
        assertNull(again.getString("Nothing", "x", null));
        assertEquals(0, again.getSection("Nothing").size());
    }
}
