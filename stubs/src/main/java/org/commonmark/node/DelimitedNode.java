package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: inline formatting
 * between two equal delimiters, such as ** or ~~. A copy flagged as end tag marks where it closes.
 */
public abstract class DelimitedNode extends Node {

	private final String delimiter;

	private boolean endTag;

	protected DelimitedNode(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getOpeningDelimiter() {
		return this.delimiter;
	}

	public String getClosingDelimiter() {
		return this.delimiter;
	}

	public boolean isEndTag() {
		return this.endTag;
	}

	public void setEndTag(boolean endTag) {
		this.endTag = endTag;
	}
}
