/*
 * String helpers: replacing bracketed placeholders, and URL decoding and encoding in UTF-8.
 */
package evriLia;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class pooelStringUtility {

	/**
	 * Replaces every "[key]" in text with value; a null value counts as "".
	 */
	public static String replaceKey(String key, String value, String text) {
		if (text == null) return null;
		// Every occurrence is replaced. For example, key "nome" and value "Roma" turn "Ciao
		// [nome]" into "Ciao Roma".
		return text.replace("[" + key + "]", (value != null) ? value : "");
	}

	public static String stringByDecodingURLFormat(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/**
	 * Form encoding: a space becomes "+", not "%20".
	 */
	public static String stringByEncodingURLFormat(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

}
