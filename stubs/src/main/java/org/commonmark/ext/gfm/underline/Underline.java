package org.commonmark.ext.gfm.underline;

import org.commonmark.node.DelimitedNode;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: underlined text between ++.
 */
public class Underline extends DelimitedNode {

	public Underline(String delimiter) {
		super(delimiter);
	}
}
