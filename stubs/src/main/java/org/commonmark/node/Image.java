package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an image. Its first child,
 * when there is one, is the alt text.
 */
public class Image extends Node {

	private final String destination;

	private final String title;

	public Image(String destination, String title) {
		this.destination = destination;
		this.title = title;
	}

	public String getDestination() {
		return this.destination;
	}

	/**
	 * Returns null when the image has no title.
	 */
	public String getTitle() {
		return this.title;
	}
}
