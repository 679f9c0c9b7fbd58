/*
 * Checks static lookups in the ISO 639, ISO 3166, ISO 4217, ISO 15924 and UN M.49 tables, time
 * zone IDs, and ULocale URNs. Unknown codes are expected to give an empty string from most
 * lookups, null from iso4217.normalize, the code itself from script names, and GMT from time
 * zones.
 */
package com.zallador.g11n.util;

import static org.junit.Assert.*;

import java.util.Locale;
import org.junit.Test;

public class LocaleDataTest {

    @Test
    public void iso639CodesNamesAndRegions() {
        // iw is the withdrawn code for Hebrew, so normalizing is expected to give the current code
        // he.
        assertEquals("he", iso639.normalize("iw"));
        // The lookup accepts an upper-case two-letter code and returns the three-letter
        // terminology code.
        assertEquals("deu", iso639.getCode3("DE"));
        assertEquals("", iso639.getCode3("xq"));
        // qab falls in the ISO 639-2 private-use range qaa to qtz, so it exists without being
        // listed, while xq is unknown.
        assertTrue(iso639.exists("qab"));
        assertFalse(iso639.exists("xq"));
        assertEquals("German", iso639.getDisplayName("de", Locale.ENGLISH));
        assertEquals("allemand", iso639.getDisplayName("deu", Locale.FRENCH));
        assertEquals("DE", iso639.getDefaultRegion("de"));
        assertEquals("", iso639.getDefaultRegion("xq"));
    }

    @Test
    public void iso3166And4217() {
        assertEquals("DE", iso3166.normalize("deu"));
        assertEquals("JPN", iso3166.getCode3("jp"));
        // QM is in the ISO 3166 user-assigned range QM to QZ. QA1 has three characters and is not
        // an alpha-2 code.
        assertTrue(iso3166.exists("QM"));
        assertFalse(iso3166.exists("QA1"));
        assertEquals("Deutschland", iso3166.getDisplayName("DE", Locale.GERMAN));
        assertEquals("EUR", iso4217.getCountryCurrency("FR"));
        assertEquals("", iso4217.getCountryCurrency("Q1"));
        assertEquals("USD", iso4217.normalize("usd"));
        // Unlike the other tables, an unknown currency gives null here, not an empty string.
        assertNull(iso4217.normalize("ABQ"));
        assertEquals("Japanese Yen", iso4217.getDisplayName("jpy", Locale.ENGLISH));
        assertEquals("Japanischer Yen", iso4217.getDisplayName("JPY", Locale.GERMANY));
    }

    @Test
    public void scriptsRegionsAndTimeZones() {
        assertEquals("Cyrillic", iso15924.getScriptDisplayName("Cyrl", Locale.ENGLISH));
        // A script without a name is expected to display as its own code.
        assertEquals("Qqqq", iso15924.getScriptDisplayName("Qqqq", Locale.ENGLISH));
        assertTrue(UNM49.valid("419"));
        assertEquals("Latin America and the Caribbean", UNM49.getDisplayName("419", Locale.ENGLISH));
        // Time zone IDs are expected to match regardless of case, and the canonical ID is
        // returned.
        assertTrue(wmTimeZoneID.isTZsupported("europe/berlin"));
        assertFalse(wmTimeZoneID.isValid("Foo/Bar"));
        assertFalse(wmTimeZoneID.isValid("GMT,5"));
        assertEquals("America/New_York", wmTimeZoneID.getJavaTimeZone("america/new_york").getID());
        // An unknown ID falls back to GMT, as java.util.TimeZone.getTimeZone does.
        assertEquals("GMT", wmTimeZoneID.getJavaTimeZone("Mars/Base").getID());
    }

    @Test
    public void ulocaleUrnsRoundTrip() throws Exception {
        // The POSIX variant must survive the trip to a ULocale URN and back.
        Locale posix = new Locale("de", "", "POSIX");
        assertEquals(posix, ULocale.getJavaLocale(ULocale.getULocale(posix)));
        assertEquals("NO", ULocale.getResourceLocale(ULocale.getULocale(new Locale("no", "NO", "NY"))).getCountry());
        // The region part of the URN names a world area followed by the country code, for example
        // AUSTRALIA.AU and EUROPE.ES.
        assertTrue(ULocale.getULocale(new Locale("en", "AU")).endsWith("region=AUSTRALIA.AU"));
        assertTrue(ULocale.getULocale(new Locale("es", "ES")).endsWith("region=EUROPE.ES"));
    }
}
