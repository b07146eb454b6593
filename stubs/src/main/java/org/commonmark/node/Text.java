package org.commonmark.node;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: plain text. A backslash
 * escape leaves the character in the literal and records it here.
 */
public class Text extends Node {

	/**
	 * The literal is final and has no setter here, unlike commonmark-java's Text, which has
	 * setLiteral.
	 */
	private final String literal;

	private final Set<Character> escapedChars;

	public Text(String literal, Set<Character> escapedChars) {
		this.literal = literal;
		this.escapedChars = new LinkedHashSet<>(escapedChars);
	}

	public String getLiteral() {
		return this.literal;
	}

	public boolean isContainsEscapedChar() {
		return !this.escapedChars.isEmpty();
	}

	/**
	 * Returns the first escaped character, null when there is none.
	 */
	public Character getEscapedChar() {
		return this.escapedChars.isEmpty() ? null : this.escapedChars.iterator().next();
	}

	public Set<Character> getEscapedChars() {
		return this.escapedChars;
	}
}
