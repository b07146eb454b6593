package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an HTML block; the literal
 * holds its lines without the last line end.
 */
public class HtmlBlock extends Node {

	private final String literal;

	public HtmlBlock(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return this.literal;
	}
}
