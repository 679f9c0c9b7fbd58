/*
 * Serves three fixed tables through the ListResourceBundle mechanism, each keyed by its own field
 * name: a list of supported locale codes, and two pairing tables that convert between those codes
 * and language-tag forms. getContents returns the shared contents array, which the bundle base
 * class reads to answer lookups by key.
 */
package com.zallador.g11n.util.data;

import java.util.ListResourceBundle;

public class cultureInfoData extends ListResourceBundle {
	
	
	/**
	 * Codes are lowercase and hyphen-separated, and the first entry is the empty string. Some
	 * entries, such as zh-chs or az-az-cyrl, use forms that appear as keys in the mapping table
	 * below.
	 */
	final static String[] supportedLocales = { "", "af", "af-za", "ar", "ar-ae", "ar-bh", "ar-dz", "ar-eg", "ar-iq", "ar-jo", "ar-kw", "ar-lb",
			"ar-ly", "ar-ma", "ar-om", "ar-qa", "ar-sa", "ar-sy", "ar-tn", "ar-ye", "az", "az-az-cyrl", "az-az-latn", "be", "be-by", "bg",
			"bg-bg", "ca", "ca-es", "cs", "cs-cz", "da", "da-dk", "de", "de-at", "de-ch", "de-de", "de-li", "de-lu", "div", "div-mv", "el",
			"el-gr", "en", "en-au", "en-bz", "en-ca", "en-cb", "en-gb", "en-ie", "en-jm", "en-nz", "en-ph", "en-tt", "en-us", "en-za",
			"en-zw", "es", "es-ar", "es-bo", "es-cl", "es-co", "es-cr", "es-do", "es-ec", "es-es", "es-gt", "es-hn", "es-mx", "es-ni",
			"es-pa", "es-pe", "es-pr", "es-py", "es-sv", "es-uy", "es-ve", "et", "et-ee", "eu", "eu-es", "fa", "fa-ir", "fi", "fi-fi",
			"fo", "fo-fo", "fr", "fr-be", "fr-ca", "fr-ch", "fr-fr", "fr-lu", "fr-mc", "gl", "gl-es", "gu", "gu-in", "he", "he-il",
			"hi", "hi-in", "hr", "hr-hr", "hu", "hu-hu", "hy", "hy-am", "id", "id-id", "is", "is-is", "it", "it-ch", "it-it", "ja",
			"ja-jp", "ka", "ka-ge", "kk", "kk-kz", "kn", "kn-in", "ko", "ko-kr", "kok", "kok-in", "ky", "ky-kz", "lt", "lt-lt", "lv",
			"lv-lv", "mk", "mk-mk", "mn", "mn-mn", "mr", "mr-in", "ms", "ms-bn", "ms-my", "nb-no", "nl", "nl-be", "nl-nl", "nn-no", "no",
			"pa", "pa-in", "pl", "pl-pl", "pt", "pt-br", "pt-pt", "ro", "ro-ro", "ru", "ru-ru", "sa", "sa-in", "sk", "sk-sk", "sl",
			"sl-si", "sq", "sq-al", "sr-sp-cyrl", "sr-sp-latn", "sv", "sv-fi", "sv-se", "sw", "sw-ke", "syr", "syr-sy", "ta", "ta-in",
			"te", "te-in", "th", "th-th", "tr", "tr-tr", "tt", "tt-ru", "uk", "uk-ua", "ur", "ur-pk", "uz", "uz-uz-cyrl", "uz-uz-latn",
			"vi", "vi-vn", "zh-chs", "zh-cht", "zh-cn", "zh-hk", "zh-mo", "zh-sg", "zh-tw" };

	/**
	 * Each row is a pair of list code and tag form. In the three-part forms the script subtag
	 * moves ahead of the second subtag, so az-az-cyrl becomes az-cyrl-az. The en-029 row has no
	 * matching entry in supportedLocales.
	 */
	final static String[][] specialMappingsCultureInfoTo3066 = { { "zh-chs", "zh-hans" }, { "zh-cht", "zh-hant" }, { "en-029", "en-crb" },
			{ "az-az-cyrl", "az-cyrl-az" },
			{ "az-az-latn", "az-latn-az" },
			{ "sr-sp-cyrl", "sr-cyrl-891" },
			{ "sr-sp-latn", "sr-latn-891" },
			{ "uz-uz-cyrl", "uz-cyrl-uz" },
			{ "uz-uz-latn", "uz-latn-uz" }
	};

	/**
	 * Rows are pairs of tag form and list code, and they mostly reverse the table above. This
	 * table also maps the -yu tag forms, so two tag forms lead to each sr-sp code, making lookups
	 * in this direction many-to-one.
	 */
	final static String[][] specialMappings3066toCultureInfo = {
		{ "zh-hans", "zh-chs" }, { "zh-hant", "zh-cht" }, { "en-crb", "en-029" },
		{ "az-cyrl-az", "az-az-cyrl" }, { "az-latn-az", "az-az-latn" },
		{ "sr-cyrl-yu", "sr-sp-cyrl" }, { "sr-latn-yu", "sr-sp-latn" },
		{ "sr-cyrl-891", "sr-sp-cyrl" }, { "sr-latn-891", "sr-sp-latn" },
		{ "uz-cyrl-uz", "uz-uz-cyrl" }, { "uz-latn-uz", "uz-uz-latn" } };

	/**
	 * The keys match the field names, so fetching "supportedLocales" from the bundle yields the
	 * String array rather than a single string.
	 */
	final static Object[][] contents = { { "supportedLocales", supportedLocales },
			{ "specialMappingsCultureInfoTo3066", specialMappingsCultureInfoTo3066 },
			{ "specialMappings3066toCultureInfo", specialMappings3066toCultureInfo }, };

	protected Object[][] getContents() {
		return contents;
	}

}
