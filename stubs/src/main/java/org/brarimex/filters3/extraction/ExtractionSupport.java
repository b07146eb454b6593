package org.brarimex.filters3.extraction;

/**
 * Stand-in for the extraction library's language support: tells whether a text is worth
 * translating.
 */
public class ExtractionSupport {

	/**
	 * True when the text holds a letter.
	 */
	public boolean isExtractable(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
