package org.brarimex.foundation3.placeables;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the foundation library's ctype rules, following XLIFF 1.2.
 */
public class DefaultPlaceableTypes {

	/** Standard values meant for bpt and ept. */
	private static final List<String> PAIRED_TYPES = Arrays.asList("bold", "italic", "underlined", "link");

	/** Standard values meant for ph. */
	private static final List<String> STANDALONE_TYPES = Arrays.asList("image", "lb", "pb");

	/**
	 * Keeps a standard value or one starting with "x-"; any other value gets an "x-" prefix.
	 */
	public static String normalizeType(String type) {
		if (PAIRED_TYPES.contains(type) || STANDALONE_TYPES.contains(type) || type.startsWith("x-")) {
			return type;
		}
		return "x-" + type;
	}

	/**
	 * Like normalizeType, but a standard value used on the wrong kind of tag also gets the "x-"
	 * prefix, for example "link" on a ph becomes "x-link".
	 */
	public static String normalizeTypeForTagType(PlaceableTagName tagName, String type) {
		boolean standalone = tagName == PlaceableTagName.PH;
		if ((standalone && PAIRED_TYPES.contains(type)) || (!standalone && STANDALONE_TYPES.contains(type))) {
			return "x-" + type;
		}
		return normalizeType(type);
	}
}
