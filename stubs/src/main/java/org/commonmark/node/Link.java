package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an inline link or an
 * autolink. The trailing spaces are the white space after the destination and after the title.
 */
public class Link extends Node {

	private final String destination;

	private final String title;

	private final boolean autoLink;

	private final String valueTrailingSpace;

	private final String titleTrailingSpace;

	public Link(String destination, String title, boolean autoLink, String valueTrailingSpace,
			String titleTrailingSpace) {
		this.destination = destination;
		this.title = title;
		this.autoLink = autoLink;
		this.valueTrailingSpace = valueTrailingSpace;
		this.titleTrailingSpace = titleTrailingSpace;
	}

	public String getDestination() {
		return this.destination;
	}

	/**
	 * Returns null when the link has no title.
	 */
	public String getTitle() {
		return this.title;
	}

	public boolean isAutoLink() {
		return this.autoLink;
	}

	public String getValueTrailingSpace() {
		return this.valueTrailingSpace;
	}

	public String getTitleTrailingSpace() {
		return this.titleTrailingSpace;
	}
}
