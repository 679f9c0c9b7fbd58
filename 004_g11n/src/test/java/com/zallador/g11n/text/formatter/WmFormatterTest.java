/*
 * Formats names and postal addresses by locale and country through NameFormatter and
 * AddressFormatter, and reads style data through XmlDataAccessObject. The expected strings pin
 * field order, separators, abbreviation, case and honorifics for each territory. Other cases pin
 * the error codes for an empty entity and for an unknown style.
 */
package com.zallador.g11n.text.formatter;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class WmFormatterTest {

    /**
     * Title and middle name are set only when given, so missing fields stay unset instead of being
     * set to null.
     */
    private static NameStyleEntity name(String title, String first, String middle, String last) {
        NameStyleEntity n = new NameStyleEntity();
        if (title != null) n.setUserTitle(title);
        n.setFirstName(first);
        if (middle != null) n.setMiddleName(middle);
        n.setLastName(last);
        return n;
    }

    @Test
    public void formatsNamesByTerritory() throws Exception {
        NameStyleEntity n = name("Mr.", "John", "Quincy", "Public");
        n.setNameSuffix("Jr.");
        // The default formatter shortens the middle name to an initial and appends the suffix
        // after a comma.
        assertEquals("Mr. John Q. Public, Jr.", new NameFormatter().getFormattedResultInline(n));
        assertEquals("Dr. Kov\u00e1cs J\u00e1nos",
                new NameFormatter(null, null, null, null, "hu", "HU").getFormattedResultInline(name("Dr.", "J\u00e1nos", null, "Kov\u00e1cs")));
        // The Japanese order is family name, given name, then the honorific, with no spaces.
        assertEquals("\u5c71\u7530\u592a\u90ce\u69d8",
                new NameFormatter(null, null, null, null, "ja", "JP").getFormattedResultInline(name("\u69d8", "\u592a\u90ce", null, "\u5c71\u7530")));
    }

    private static AddressStyleEntity address(String country, String line1, String postal, String city) {
        AddressStyleEntity a = new AddressStyleEntity();
        a.setCountryRegionID(country);
        a.setAddressLine1(line1);
        a.setPostalCode(postal);
        a.setCity(city);
        return a;
    }

    @Test
    public void formatsAddressesByCountry() throws Exception {
        AddressStyleEntity us = address("US", "1 Main St", "62701", "Springfield");
        us.setAddressState("IL");
        // US addresses put city, state and postal code on one line.
        assertEquals(Arrays.asList("1 Main St", "Springfield, IL 62701"), new AddressFormatter().getFormattedResult(us));
        AddressFormatter f = new AddressFormatter("|", null, null, null, "en", "en", "US");
        // With a US English formatter and | as separator, a foreign address ends in the country
        // name in capitals; France also capitalizes the city.
        assertEquals("Hauptstr. 1|10115 Berlin|GERMANY", f.getFormattedResultInline(address("DE", "Hauptstr. 1", "10115", "Berlin")));
        assertEquals("10 rue de la Paix|75002 PARIS|FRANCE", f.getFormattedResultInline(address("FR", "10 rue de la Paix", "75002", "Paris")));
        // Japan leads with the postal mark and code, then the province joined to the city, then
        // the street line.
        assertEquals(Arrays.asList("\u3012100-0001", "\u6771\u4eac\u90fd\u5343\u4ee3\u7530\u533a", "\u5343\u4ee3\u75301-1"),
                new AddressFormatter(null, null, null, null, "ja", "ja", "JP").getFormattedResult(jp()));
    }

    private static AddressStyleEntity jp() {
        AddressStyleEntity a = address("JP", "\u5343\u4ee3\u75301-1", "100-0001", "\u5343\u4ee3\u7530\u533a");
        a.setAddressProvince("\u6771\u4eac\u90fd");
        return a;
    }

    @Test
    public void rejectsEmptyEntitiesAndUnknownStyles() throws Exception {
        try {
            new NameFormatter().getFormattedResult(new NameStyleEntity());
            fail();
        } catch (FormatterException e) {
            assertTrue(e.getMessage().contains("GLX.003.0004"));
        }
        try {
            new NameFormatter(null, null, "NO_SUCH_STYLE", null, "en", "US").getFormattedResult(name(null, "A", null, "B"));
            fail();
        } catch (FormatterException e) {
            assertTrue(e.getMessage().contains("GLX.003.0014"));
        }
        XmlDataAccessObject dao = new XmlDataAccessObject();
        assertNull(dao.getFormatLayouts("NO_SUCH_LAYOUT"));
        assertEquals("POSTAL_ADDR", dao.getStyle("ADDR_JP"));
        // With no language and no country the format code falls back to ADDR_US; Austria with
        // English gets the German layout.
        assertEquals("ADDR_US", dao.getStyleFormatCode("POSTAL_ADDR", null, null));
        assertEquals("ADDR_DE", dao.getStyleFormatCode("POSTAL_ADDR", "en", "AT"));
    }
}
