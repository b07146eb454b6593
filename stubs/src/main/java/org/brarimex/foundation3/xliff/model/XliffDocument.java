package org.brarimex.foundation3.xliff.model;

import java.util.List;

/**
 * Stand-in for the foundation library's XLIFF document: holds the paragraphs a builder made.
 */
public class XliffDocument {

	private final List<XliffParagraph> paragraphs;

	public XliffDocument(List<XliffParagraph> paragraphs) {
		this.paragraphs = paragraphs;
	}

	/**
	 * Drops the paragraphs.
	 */
	public void dispose() {
		this.paragraphs.clear();
	}
}
