package org.commonmark.node;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a paragraph. Its prefixes
 * hold one entry per line: "" for the first, the leading white space taken off each later one.
 */
public class Paragraph extends Node {

	private final Queue<String> prefixes = new LinkedList<>();

	public Queue<String> getPrefixes() {
		return this.prefixes;
	}
}
