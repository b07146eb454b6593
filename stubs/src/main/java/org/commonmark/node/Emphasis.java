package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: emphasis between * or _.
 */
public class Emphasis extends DelimitedNode {

	public Emphasis(String delimiter) {
		super(delimiter);
	}
}
