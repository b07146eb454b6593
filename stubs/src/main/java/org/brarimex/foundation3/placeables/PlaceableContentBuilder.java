package org.brarimex.foundation3.placeables;

import java.util.List;

/**
 * Stand-in for the foundation library's builder of a placeable's content: text mixed with sub
 * elements that point to other paragraphs.
 */
public interface PlaceableContentBuilder {

	void addText(String text);

	void addSubElement(String counter, String datatype, String type, String subParagraphId);

	PlaceableContent getPlaceableContent();

	/**
	 * What a builder produced.
	 */
	interface PlaceableContent {

		/**
		 * Returns the parts in order: each one a String or a sub element of the implementation.
		 */
		List<Object> getItems();
	}
}
