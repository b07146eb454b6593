package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: the root. Its suffix is
 * the blank lines before the first block.
 */
public class Document extends Node {

	public Document() {
		setSuffix("");
	}
}
