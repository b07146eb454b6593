package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: strong emphasis between ** or __.
 */
public class StrongEmphasis extends DelimitedNode {

	public StrongEmphasis(String delimiter) {
		super(delimiter);
	}
}
