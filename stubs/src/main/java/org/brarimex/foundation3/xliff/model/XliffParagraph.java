package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

/**
 * Stand-in for the foundation library's XLIFF paragraph: one trans-unit with its id and source.
 */
public class XliffParagraph {

	private final String id;

	private final TranslatableContentBuilder.TranslatableContent sourceContent;

	public XliffParagraph(String id, TranslatableContentBuilder.TranslatableContent sourceContent) {
		this.id = id;
		this.sourceContent = sourceContent;
	}

	public String getId() {
		return this.id;
	}

	public TranslatableContentBuilder.TranslatableContent getSourceContent() {
		return this.sourceContent;
	}
}
