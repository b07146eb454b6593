package org.commonmark.node;

import org.brarimex.foundation3.placeables.PlaceableClosingType;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an inline HTML tag or
 * comment.
 */
public class HtmlInline extends Node {

	private final String literal;

	private final String tagName;

	private final PlaceableClosingType closingType;

	/**
	 * @param tagName the lower-case tag name, "" for a comment
	 */
	public HtmlInline(String literal, String tagName, PlaceableClosingType closingType) {
		this.literal = literal;
		this.tagName = tagName;
		this.closingType = closingType;
	}

	public String getLiteral() {
		return this.literal;
	}

	public String getTagName() {
		return this.tagName;
	}

	public boolean isBRTag() {
		return "br".equals(this.tagName);
	}

	/**
	 * OPEN for a start tag, CLOSE for an end tag, STANDALONE for a void element, a self-closed tag
	 * or a comment.
	 */
	public PlaceableClosingType getClosingType() {
		return this.closingType;
	}
}
