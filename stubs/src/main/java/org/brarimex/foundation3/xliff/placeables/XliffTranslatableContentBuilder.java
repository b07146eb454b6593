package org.brarimex.foundation3.xliff.placeables;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Stand-in for the foundation library's XLIFF segment builder: keeps text and placeables in the
 * order they were added.
 */
public class XliffTranslatableContentBuilder implements TranslatableContentBuilder {

	private final List<Object> items = new ArrayList<>();

	/**
	 * The type is not kept: SEGMENT is the only one.
	 */
	public XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType type) {
	}

	@Override
	public void addText(String text) {
		this.items.add(text);
	}

	public void addPlaceable(TypedPlaceable placeable) {
		this.items.add(placeable);
	}

	/**
	 * Returns a copy of what was added so far; it is empty when nothing was added.
	 */
	@Override
	public TranslatableContent getTranslatableContent() {
		final List<Object> copy = new ArrayList<>(this.items);
		return new TranslatableContent() {

			@Override
			public boolean isEmpty() {
				return copy.isEmpty();
			}

			@Override
			public List<Object> getItems() {
				return copy;
			}
		};
	}
}
