package org.commonmark.ext.gfm.strikethrough;

import org.commonmark.node.DelimitedNode;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: struck text between ~~.
 */
public class Strikethrough extends DelimitedNode {

	public Strikethrough(String delimiter) {
		super(delimiter);
	}
}
