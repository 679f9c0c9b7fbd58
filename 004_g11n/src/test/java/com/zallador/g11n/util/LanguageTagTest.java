/*
 * Checks conversions between language tag forms (BCP 47 style tags, RFC 3066, POSIX, .NET culture
 * names) and iContext. It also covers Accept-Language ordering, iContext copies and parents, IANA
 * registry lookups and display names, and round trips of neutral contexts and private-use values.
 */
package com.zallador.g11n.util;

import static org.junit.Assert.*;

import com.zallador.g11n.text.AcceptLanguage;
import com.zallador.g11n.text.AcceptLanguageBean;
import com.zallador.g11n.util.data.IanaLanguageRegistryUtils;
import com.zallador.g11n.util.data.ianaNames;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;

public class LanguageTagTest {

    @Test
    public void tagsParseIntoContextsAndBack() throws Exception {
        // A tag with language, script, region and variant. The test expects each subtag to be read
        // back on its own.
        LanguageTag lt = new LanguageTag("de-Latn-DE-1901");
        assertEquals("de", lt.getLanguage());
        assertEquals("Latn", lt.getScript());
        assertTrue(lt.hasVariant());
        assertFalse(lt.hasExtLang());
        // yue sits in the extended-language position after zh, so this tag reports an extlang and
        // the previous one does not.
        assertTrue(new LanguageTag("zh-yue-HK").hasExtLang());
        assertEquals(Locale.TAIWAN, new iContext("zh-Hant-TW").getJavaLocale(true));
        // The lowercase region "ca" is expected back in upper case, so the round trip normalizes
        // as well as converts.
        assertEquals("fr-CA", rfc3066.fromIContext(rfc3066.toIContext("fr-ca")));
        // The POSIX form is language_REGION followed by a dot and the charset given as the second
        // argument.
        assertEquals("fr_CA.ISO-8859-1", wmPosix.fromIContext(new iContext("fr-CA"), "ISO-8859-1"));
        assertEquals("Hant", wmCultureInfo.toIContext("zh-CHT").getScript());
        // Ordered by q weight, where no q counts as 1. Input en 0.7, da 1 and en-gb 0.8 comes back
        // as da, en_GB, en.
        assertEquals("[da, en_GB, en]", Arrays.toString(AcceptLanguage.getLocales("en;q=0.7, da, en-gb;q=0.8")));
        AcceptLanguageBean bean = new AcceptLanguageBean();
        // fr and en-gb both have the implied weight 1 and keep their input order ahead of de at
        // 0.5.
        bean.setUserLocale("fr, en-gb, de;q=0.5");
        assertEquals("[fr, en_GB, de]", Arrays.toString(bean.getLocales()));
    }

    @Test
    public void contextCopiesAndParentsLeaveTheSourceAlone() {
        iContext ic = new iContext("de-DE-1901");
        // Each parent() drops the last subtag: de-DE-1901 becomes de-DE, then de. The original
        // context must keep all three subtags.
        iContext p = ic.parent();
        assertEquals("de-DE", p.getRfc3066());
        assertEquals("de", p.parent().getRfc3066());
        assertEquals("de-DE-1901", ic.getRfc3066());
        String pattern = ic.getDatePattern();
        // Changing the copy must leave the source's date pattern unchanged, so the copy
        // constructor must not share that state.
        new iContext(ic).setDatePattern("yyyy");
        assertEquals(pattern, ic.getDatePattern());
    }

    @Test
    public void registryChecksVariantsAndGrandfatheredTags() {
        assertTrue(IanaLanguageRegistryUtils.check("1901", IanaLanguageRegistryUtils.VARIANT));
        assertTrue(IanaLanguageRegistryUtils.check("419", IanaLanguageRegistryUtils.REGION));
        // zzzzz9 has a valid variant shape but is expected to be absent from the registry. A
        // script subtag has four letters, so toolongvalue can never match one.
        assertFalse(IanaLanguageRegistryUtils.check("zzzzz9", IanaLanguageRegistryUtils.VARIANT));
        assertFalse(IanaLanguageRegistryUtils.check("toolongvalue", IanaLanguageRegistryUtils.SCRIPT));
        assertTrue(LanguageTag.isGrandfatheredTag("i-klingon"));
        assertFalse(LanguageTag.isGrandfatheredTag("i-vulcan"));
        // Grandfathered tags are expected to match regardless of letter case.
        assertTrue(rfc3066bis.isGrandfatheredTag("I-Klingon"));
        assertTrue(rfc3066bis.isIanaRegisteredTag("zh-Hant"));
        assertEquals("Klingon", ianaNames.getTagDisplayName("i-klingon", Locale.ENGLISH));
        assertEquals("Boontling", ianaNames.getVariantDisplayName("boont", Locale.ENGLISH));
        assertEquals("tlh", ianaNames.mapGrandfatheredTag("i-klingon").getLanguage());
    }

    @Test
    public void privateUseValuesAndAbstractContextsSurviveARoundTrip() {
        assertTrue(LanguageTag.fromIContext(iContext.getNeutral()).toIContext().isNeutral());
        assertEquals("ucafe", LanguageTagConverter.unslicePrivateUse(String.join("", LanguageTagConverter.slicePrivateUse("ucafe"))));
        iContext c = new iContext();
        // Ten letters is longer than the eight that any RFC 3066 subtag may have, so the
        // conversion is expected to give an empty string rather than a partial tag.
        c.setLanguage("abcdefghij");
        c.setRegion("DE");
        assertEquals("", rfc3066.fromIContext(c));
    }
}
