package org.brarimex.foundation3.placeables;

import java.util.List;

/**
 * Stand-in for the foundation library's segment builder: collects the source text of one paragraph.
 */
public interface TranslatableContentBuilder {

	void addText(String text);

	TranslatableContent getTranslatableContent();

	/**
	 * What a builder produced.
	 */
	interface TranslatableContent {

		boolean isEmpty();

		/**
		 * Returns the parts in order: each one a String or a TypedPlaceable.
		 */
		List<Object> getItems();
	}

	/**
	 * The kind of content being built.
	 */
	enum TranslatableContentType {
		SEGMENT
	}
}
