package org.brarimex.foundation3.xliff.placeables;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;

/**
 * Stand-in for the foundation library's XLIFF placeable content builder: keeps text and sub
 * elements in the order they were added.
 */
public class XliffPlaceableContentBuilder implements PlaceableContentBuilder {

	private final List<Object> items = new ArrayList<>();

	@Override
	public void addText(String text) {
		this.items.add(text);
	}

	/**
	 * Adds a sub element pointing to paragraph subParagraphId. The counter is not kept; the type is
	 * normalized, so "href" becomes "x-href".
	 */
	@Override
	public void addSubElement(String counter, String datatype, String type, String subParagraphId) {
		this.items.add(new SubElement(datatype, DefaultPlaceableTypes.normalizeType(type), subParagraphId));
	}

	/**
	 * Returns a copy of what was added so far.
	 */
	@Override
	public PlaceableContent getPlaceableContent() {
		final List<Object> copy = new ArrayList<>(this.items);
		return () -> copy;
	}

	/**
	 * A sub element: written as &lt;sub datatype="..." ctype="..." xid="..."/&gt;.
	 */
	public static class SubElement {

		private final String datatype;

		private final String ctype;

		private final String subParagraphId;

		public SubElement(String datatype, String ctype, String subParagraphId) {
			this.datatype = datatype;
			this.ctype = ctype;
			this.subParagraphId = subParagraphId;
		}

		public String getDatatype() {
			return this.datatype;
		}

		public String getCtype() {
			return this.ctype;
		}

		public String getSubParagraphId() {
			return this.subParagraphId;
		}
	}
}
