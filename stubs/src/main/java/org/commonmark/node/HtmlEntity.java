package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an entity such as &copy;
 * with its decoded text.
 */
public class HtmlEntity extends Node {

	private final String literal;

	private final String decodedEntity;

	public HtmlEntity(String literal, String decodedEntity) {
		this.literal = literal;
		this.decodedEntity = decodedEntity;
	}

	public String getLiteral() {
		return this.literal;
	}

	public String getDecodedEntity() {
		return this.decodedEntity;
	}
}
