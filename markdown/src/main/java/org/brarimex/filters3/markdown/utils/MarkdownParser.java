/*
 * Turns a Markdown file on disk into a CommonMark node tree in one static call, decoding the bytes
 * before parsing.
 */
package org.brarimex.filters3.markdown.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.commonmark.node.Document;
import org.commonmark.parser.Parser;

/**
 * Reads a Markdown file into a CommonMark document.
 */
public class MarkdownParser {

	private static final char BOM = '\ufeff';

	/**
	 * Reads the file in the encoding that CharsetPrinter guesses and parses it. With containsBOM
	 * the leading byte order mark is dropped first, so it does not become text.
	 */
	public static Document getDocument(String fileName, boolean containsBOM) throws IOException {
		File file = new File(fileName);
		String text = FileUtils.readFileToString(file, new CharsetPrinter().guessEncoding(file));

		// The mark is dropped only if the decoded text really starts with U+FEFF; the empty check
		// keeps charAt from failing on an empty file.
		if (containsBOM && !text.isEmpty() && text.charAt(0) == BOM) {
			text = text.substring(1);
		}

		return new Parser().parse(text);
	}
}
