/*
 * Decides which charsets a text fits by matching a per-key check result against reference values
 * read from a resource bundle. The constructor calls init, which fills the shared static reference
 * map on first use. analyzeCheckResult then compares the caller's map key by key through
 * compareMaps and builds the charset list. getCheckResult and isUnicode report that list and flag
 * until the next analysis. The charset name constants serve both as keys into the two maps and as
 * the names placed in the result.
 */
package com.zallador.g11n.io.charset;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

// compares check results against reference data from a resource bundle
// and derives the matching charsets
class CharsetChecker {
	
	/**
	 * Loaded when the class initializes, so a missing bundle fails class loading rather than a
	 * later call.
	 */
	private static ResourceBundle m_checkRes = ResourceBundle.getBundle("com.zallador.g11n.resources.CharsetCheckerResNXL");
	/**
	 * Shared by every instance and filled only once. Keys whose bundle value is empty are left
	 * out, so compareMaps can never match them.
	 */
	private static HashMap<String, String> m_checkData = new HashMap<String, String>();
	private List<String> m_charsets = new ArrayList<String>();
	/**
	 * Reset at the start of every analysis and set true only when the utf-8 entries matched.
	 */
	private boolean isUnicode = false;

		static final String us_ascii = "us-ascii";
		
		static final String iso_8859_1 = "iso-8859-1";
		static final String iso_8859_15 = "iso-8859-15";
		static final String windows_1252 = "windows-1252";
		static final String iso_8859_14 = "iso-8859-14";
		
		static final String iso_8859_7 = "iso-8859-7";
		static final String windows_1253 = "windows-1253";
		static final String iso_8859_3 = "iso-8859-3";
		static final String iso_8859_10 = "iso-8859-10";
		static final String iso_8859_4 = "iso-8859-4";
		static final String iso_8859_13 = "iso-8859-13";
		static final String windows_1257 = "windows-1257";
		
		static final String iso_8859_2 = "iso-8859-2";
		static final String windows_1250 = "windows-1250";
		
		static final String iso_8859_5 = "iso-8859-5";
		static final String windows_1251 = "windows-1251";
		
		static final String iso_8859_16 = "iso-8859-16";
		
		static final String gb2312 = "gb2312";
		static final String gbk = "gbk";

		static final String big5 = "big5";
		static final String big5_hkscs = "big5-hkscs";
		static final String euc_tw = "euc-tw";
		
		static final String euc_jp = "euc-jp";
		static final String shift_jis = "shift_jis";
		static final String windows_31j = "windows-31j";
		
		static final String euc_kr = "euc-kr";
		
		static final String iso_8859_9 = "iso-8859-9";
		static final String windows_1254 = "windows-1254";
		
		static final String windows_1258 = "windows-1258";	
		
		static final String iso_8859_6 = "iso-8859-6";
		
		static final String windows_1256 = "windows-1256";
		
		static final String iso_8859_8 = "iso-8859-8";
		
		static final String windows_1255 = "windows-1255";
	
		static final String utf_8 = "utf-8";
		
	private static final String cjk_common = "cjk_common";
	
	
	CharsetChecker() {
		super();
		init();
	}

	
	/**
	 * Returns the shared static map itself, so changes made through it affect every instance.
	 */
	Map<String,String> getCheckData() {
		return m_checkData;
	}
	
	/* 
	 * The method iterates over the results of the Checker.
	 * Depending on the existence of certain characters it adds codepages
	 * to the internal list.
	 */
	List<String> analyzeCheckResult (Map<String, String> result) {
		isUnicode = false;
		// A new list is created rather than cleared, so a list returned by an earlier call keeps
		// its contents.
		m_charsets = new ArrayList<String>();
		Map<String, String> data = getCheckData();
		// A us-ascii mismatch, including a missing key on either side, ends the analysis with an
		// empty list.
		if(!compareMaps (data, result, us_ascii)) {
			return m_charsets;
		}
		// A utf-8 match is final: the list holds only utf-8 and no legacy charset is tested.
		if(compareMaps (data, result, utf_8)) {
			m_charsets.add(utf_8);
			isUnicode = true;
			return m_charsets;
		}
		boolean isCJK = false;
		
		// A gate key rather than a charset name: when it matches, only the CJK families are
		// examined and all the non-CJK checks are skipped.
		if(compareMaps (data, result, cjk_common)) {
			isCJK = true;
		}
		
		if(isCJK) {
			// Within each family the base charset must match first. The variants are then tried in
			// order, and only the first that matches is added in place of the base; if gb2312 and
			// gbk both match, the list gets gbk alone.
			if(compareMaps (data, result, gb2312)) {
				if(compareMaps(data, result, gbk)) {
					m_charsets.add(gbk);
				} else {
					m_charsets.add(gb2312);
				}
			}
			// Families are independent, so several can be added. With big5 and euc-tw matching but
			// not big5-hkscs, euc-tw is added.
			if(compareMaps(data, result,big5)) {
				if(compareMaps(data, result, big5_hkscs)) {					
					m_charsets.add(big5_hkscs);
				} else if(compareMaps(data, result, euc_tw)) {
					m_charsets.add(euc_tw);					
				} else {
					m_charsets.add(big5);
				}
			}
			if(compareMaps(data, result, shift_jis)) {
				if(compareMaps(data, result, windows_31j)) {
					m_charsets.add(windows_31j);
				} else if(compareMaps(data, result,euc_jp)) {
					m_charsets.add(euc_jp);
				} else {
					m_charsets.add(shift_jis);
				}
			}
			// The CJK branch adds nothing when no family matches, so its result can be an empty
			// list.
			if(compareMaps(data, result, euc_kr)) {
				m_charsets.add(euc_kr);			
			} 
		} else {	
			// Example: iso-8859-1 and iso-8859-15 match but windows-1252 does not, so iso-8859-15
			// is added. windows-1252 is checked first and wins whenever it matches.
			if(compareMaps(data, result,iso_8859_1)) {
					if(compareMaps(data, result, windows_1252)) {
						m_charsets.add(windows_1252);
					} else if(compareMaps(data, result, iso_8859_15)) {
						m_charsets.add(iso_8859_15);
					} else {
						m_charsets.add(iso_8859_1);
					}
			}
			if(compareMaps(data, result,iso_8859_2)) {
				if(compareMaps(data, result, windows_1250)) {
					m_charsets.add(windows_1250);
				} else {
					m_charsets.add(iso_8859_2);
				}
			}
			if(compareMaps(data, result, iso_8859_7)) {
				if(compareMaps(data, result, windows_1253)) {
					m_charsets.add(windows_1253);
				} else {
					m_charsets.add(iso_8859_7);
				}
			}
			if(compareMaps(data, result, iso_8859_4)) {
				if(compareMaps(data, result, windows_1257)) {
					m_charsets.add(windows_1257);
				} else if(compareMaps(data, result, iso_8859_13)) {
					m_charsets.add(iso_8859_13);
				} else {
					m_charsets.add(iso_8859_4);
				}
			}
			if(compareMaps(data, result, iso_8859_5)) {
				if(compareMaps(data, result, windows_1251)) {
					m_charsets.add(windows_1251);
				} else {
					m_charsets.add(iso_8859_5);
				}
			}
			if(compareMaps(data, result, iso_8859_9)) {
				if(compareMaps(data, result, windows_1254)) {
					m_charsets.add(windows_1254);
				} else {
					m_charsets.add(iso_8859_9);
				}
			}
			if(compareMaps(data, result, iso_8859_6)) {
				if(compareMaps(data, result, windows_1256)) {
					m_charsets.add(windows_1256);
				} else {
					m_charsets.add(iso_8859_6);
				}
			}
			if(compareMaps(data, result, iso_8859_8)) {
				if(compareMaps(data, result, windows_1255)) {
					m_charsets.add(windows_1255);
				} else {
					m_charsets.add(iso_8859_8);
				}
			}
			if(compareMaps(data, result, iso_8859_3)) {
				m_charsets.add(iso_8859_3);
			}
			if(compareMaps(data, result, iso_8859_10)) {
				m_charsets.add(iso_8859_10);
			}
			if(compareMaps(data, result, iso_8859_14)) {
				m_charsets.add(iso_8859_14);
			}
			if(compareMaps(data, result, windows_1258)) {
				m_charsets.add(windows_1258);
			}
			if(compareMaps(data, result, iso_8859_16)) {
				m_charsets.add(iso_8859_16);
			}
			// us-ascii is the fallback for the non-CJK branch only; its own check above has
			// already passed.
			if (m_charsets.size() == 0) {
				m_charsets.add(us_ascii);
			}
		}
		return m_charsets;
	}

	private boolean compareMaps (Map<String, String> data, Map<String, String> result, String key) {
		boolean comp = false;
		// A key matches only when both maps hold a non-null value and the two strings are equal.
		if (data.get(key) != null && result.get(key) != null) {
			comp = data.get(key).toString().equals(result.get(key).toString());	
		}
		return comp;
	}
	
	public boolean isUnicode() {
		return isUnicode;
	}
	
	/**
	 * Returns the list from the last analyzeCheckResult call, or an empty list before any call.
	 */
	public List<String> getCheckResult() {
		return m_charsets;
	}
	
	private void init() {
		if (!m_checkData.isEmpty()) return;
		Enumeration<String> keys = m_checkRes.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			String value = m_checkRes.getString(key);
			// Empty values are dropped, so those keys stay absent and count as unmatched.
			if (value == null || value.length() <= 0) continue;
			m_checkData.put(key, m_checkRes.getString(key));
		}
	}
	
	
}
