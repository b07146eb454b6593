package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a block quote. Its prefix
 * is the marker of its first line.
 */
public class BlockQuote extends Node {

	private final int level;

	private boolean mutipleSuffixBlockQuote;

	public BlockQuote(int level) {
		this.level = level;
	}

	/**
	 * Returns 1 for a quote outside any other quote, 2 for one inside it, and so on.
	 */
	public int getLevel() {
		return this.level;
	}

	/**
	 * True for a level-1 quote whose first child is a paragraph followed by more children; its
	 * suffix is then the separator written after that paragraph.
	 */
	public boolean isMutipleSuffixBlockQuote() {
		return this.mutipleSuffixBlockQuote;
	}

	public void setMutipleSuffixBlockQuote(boolean mutipleSuffixBlockQuote) {
		this.mutipleSuffixBlockQuote = mutipleSuffixBlockQuote;
	}
}
