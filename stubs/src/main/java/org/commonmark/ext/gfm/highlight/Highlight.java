package org.commonmark.ext.gfm.highlight;

import org.commonmark.node.DelimitedNode;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: highlighted text between ==.
 */
public class Highlight extends DelimitedNode {

	public Highlight(String delimiter) {
		super(delimiter);
	}
}
