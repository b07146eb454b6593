package org.commonmark.ext.gfm.tables;

import org.commonmark.node.Node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a GFM table. The separator
 * line and the header line are kept whole, each with its line end.
 */
public class TableBlock extends Node {

	private final String separatedLine;

	private final String headerLine;

	public TableBlock(String separatedLine, String headerLine) {
		this.separatedLine = separatedLine;
		this.headerLine = headerLine;
	}

	public String getSeparatedLine() {
		return this.separatedLine;
	}

	public String getHeaderLine() {
		return this.headerLine;
	}
}
