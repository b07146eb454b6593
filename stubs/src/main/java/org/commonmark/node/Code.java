package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a code span; the literal is
 * its raw content, the level the number of backticks.
 */
public class Code extends Node {

	private final String literal;

	private final int level;

	public Code(String literal, int level) {
		this.literal = literal;
		this.level = level;
	}

	public String getLiteral() {
		return this.literal;
	}

	public int getLevel() {
		return this.level;
	}
}
