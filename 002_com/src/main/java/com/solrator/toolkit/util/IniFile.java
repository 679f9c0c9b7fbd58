package com.solrator.toolkit.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An INI file: named sections of "name=value" entries, as the Entrust.ini settings file and
 * the profile (.epf) files are written. Section and entry names are found regardless of case;
 * sections and entries keep the order they were read or added in. Lines starting with ';' are
 * comments.
 */
public class IniFile {

    /** Sections by lower-case name; each maps a lower-case entry name to its entry. */
    private final Map sections = new LinkedHashMap();

    /** Section names as written, by lower-case name. */
    private final Map sectionNames = new LinkedHashMap();

    /** An empty INI file. */
    public IniFile() {
    }

    /**
     * Reads an INI file.
     *
     * @exception FileNotFoundException when the file cannot be opened.
     */
    public IniFile(String fileName) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(fileName);
        try {
            readStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing was lost
            }
        }
    }

    /** Reads an INI file from a stream; a stream that fails gives the entries read until then. */
    public IniFile(InputStream in) {
        readStream(in);
    }

    /** Reads the sections and entries of a stream into this file; a stream that fails gives those read until then. */
    public synchronized void readStream(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String section = null;
            for (String line; (line = reader.readLine()) != null;) {
                String l = line.trim();
                if (l.length() == 0 || l.charAt(0) == ';') {
                    continue;
                }
                if (l.charAt(0) == '[' && l.indexOf(']') > 0) {
                    section = l.substring(1, l.indexOf(']')).trim();
                    section(section, true);
                } else if (section != null && l.indexOf('=') > 0) {
                    int eq = l.indexOf('=');
                    putString(section, l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // keep what was read
        }
    }

    private Map section(String name, boolean create) {
        String key = name.toLowerCase();
        Map s = (Map) sections.get(key);
        if (s == null && create) {
            s = new LinkedHashMap();
            sections.put(key, s);
            sectionNames.put(key, name);
        }
        return s;
    }

    /** @return the value of an entry, or "" when it is absent (a missing entry reads as an empty one). */
    public String getString(String section, String name) {
        return getString(section, name, "");
    }

    /** @return the value of an entry, or the default when it is absent. */
    public synchronized String getString(String section, String name, String defaultValue) {
        Map s = section(section, false);
        String[] entry = s == null ? null : (String[]) s.get(name.toLowerCase());
        return entry == null ? defaultValue : entry[1];
    }

    /** @return the value of an entry as a number, or the default when it is absent or not a number. */
    public int getInt(String section, String name, int defaultValue) {
        String value = getString(section, name, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** @return the value of an entry as a number, or 0 when it is absent or not a number. */
    public int getInt(String section, String name) {
        return getInt(section, name, 0);
    }

    /** Sets an entry, adding the section and entry when they are absent. */
    public synchronized void putString(String section, String name, String value) {
        Map s = section(section, true);
        String key = name.toLowerCase();
        String[] entry = (String[]) s.get(key);
        if (entry == null) {
            s.put(key, new String[]{name, value});
        } else {
            entry[1] = value;
        }
    }

    public void putInt(String section, String name, int value) {
        putString(section, name, Integer.toString(value));
    }

    /**
     * @return the entries of a section as "name=value" strings in their order; empty when the
     *         section is absent.
     */
    public synchronized Vector getSection(String section) {
        Vector entries = new Vector();
        Map s = section(section, false);
        if (s != null) {
            for (Iterator it = s.values().iterator(); it.hasNext();) {
                String[] entry = (String[]) it.next();
                entries.addElement(entry[0] + "=" + entry[1]);
            }
        }
        return entries;
    }

    /** Writes the file: each section, then its entries, lines ended by CR LF. */
    public synchronized void writeStream(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Iterator it = sections.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            w.write("[" + sectionNames.get(key) + "]\r\n");
            for (Iterator e = ((Map) sections.get(key)).values().iterator(); e.hasNext();) {
                String[] entry = (String[]) e.next();
                w.write(entry[0] + "=" + entry[1] + "\r\n");
            }
            w.write("\r\n");
        }
        w.flush();
    }
}
