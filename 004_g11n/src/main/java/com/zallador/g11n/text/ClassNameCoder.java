package com.zallador.g11n.text;

import com.zallador.g11n.util.RangedNormalizer;

import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ClassNameCoder {
	
	private PunycodeCoder coder;
	private RangedNormalizer rn;
	private String SEPARATOR = "/";
	
	public ClassNameCoder() {
		rn = new RangedNormalizer();
		rn.setMode(1);
		ResourceBundle settings = ResourceBundle.getBundle("com.zallador.g11n.resources.NormalizerDefaultsNXL");
		rn.restoreSet(settings.getString("ranged_normalizer_init_string"));
		coder = (PunycodeCoder)ACECoder.getInstance(ACECoder.PUNYCODE_TYPE);
		coder.setJavaMode(true);
	}
	
	public String encode(String fullClassName) throws ParseException {
		if (fullClassName == null) return null;
		if (fullClassName.equals("")) return "";
		
		fullClassName = rn.normalize(fullClassName);
		StringTokenizer stk = new StringTokenizer(fullClassName, SEPARATOR);
		StringBuffer sb = new StringBuffer();
		while (stk.hasMoreElements()) {
			try {
				sb.append(coder.encode(stk.nextToken(), false));
			} catch (ParseException e) {
				e.fillInStackTrace();
				throw e;
			}
			if (stk.hasMoreElements()) {
				sb.append(SEPARATOR);
			}
		}
		return sb.toString();
	}
	
	public String decode(String encodedClassName) throws ParseException {
		if (encodedClassName == null) return null;
		if (encodedClassName.equals("")) return "";
		
		StringTokenizer stk = new StringTokenizer(encodedClassName, SEPARATOR);
		StringBuffer sb = new StringBuffer();
		while (stk.hasMoreElements()) {
			try {
				sb.append(coder.decode(stk.nextToken()));
			} catch (ParseException pe) {
				pe.fillInStackTrace();
				throw pe;
			}
			if (stk.hasMoreElements()) {
				sb.append(SEPARATOR);
			}
		}		
		return sb.toString();
	}
	
	public void setSeparator(char newSeparator) {
		if (newSeparator == '\u0000') return;
		this.SEPARATOR = Character.toString(newSeparator);
	}
	
	public char getSeparator() {
		char[] c = SEPARATOR.toCharArray();
		return c[0];
	}
}
