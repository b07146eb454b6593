package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an emoji short code such as
 * :smile:.
 */
public class Emoji extends Node {

	private final String literal;

	public Emoji(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return this.literal;
	}
}
