/*
 * Looks up localized text by key in the bundle for the given language tag, defaulting to English
 * when the language is null, and returns the key itself when the bundle lacks it.
 */
package com.lanvebex.expandForExchangeWebServices;

import java.util.Locale;
import java.util.ResourceBundle;

public class ENOWebExchangeNlsInteg {
	
	
	private static String defaultLanguage = "en";
	private static final String BUNDLE_NAME = "ENOWebExchNls";
	
	public static String getString(String key, String language)  {
		if (language == null)
			language = defaultLanguage;
		ResourceBundle res = ResourceBundle.getBundle(BUNDLE_NAME, Locale.forLanguageTag(language));
		if (res.containsKey(key))
			return res.getString(key);
		else
			return key;
	}
	
	public static String getString(String key, String language, String...params) {
		String res = getString(key, language);
		for (int i=0; i<params.length; i++) {
			// Replaces every "{n}" with the n-th argument, counting from 1; for example "{1} of
			// {2}" with "3", "5" gives "3 of 5".
			res = res.replace("{" + (i+1) + "}" , params[i]);
		}
		return res;
	}

}
