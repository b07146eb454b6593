package org.brarimex.foundation.locale;

/**
 * Stand-in for the foundation library's locale: holds a language code such as "en-US".
 */
public class Locale {

	private final String code;

	public Locale(String code) {
		this.code = code;
	}

	/**
	 * Returns the code as given, for example "en-US".
	 */
	public String getCode() {
		return this.code;
	}
}
