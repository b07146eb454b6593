package org.commonmark.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Document;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.ThematicBreak;

/**
 * Stand-in for the parser of the extended CommonMark node model, which cannot be had. A plain
 * line-based parser for headings, paragraphs, block quotes, lists, code blocks, thematic breaks,
 * HTML blocks and GFM tables. All markup around the content goes into prefixes and suffixes, so
 * that writing them around the content gives the input back.
 */
public class Parser {

	private static final Pattern ATX_HEADING = Pattern.compile("^ {0,3}#{1,6}(?:[ \t]+|$)");

	private static final Pattern ATX_END = Pattern.compile("(?:[ \t]+#+|^#+)?[ \t]*$");

	private static final Pattern SETEXT_LINE = Pattern.compile("^ {0,3}(?:=+|-+)[ \t]*$");

	private static final Pattern FENCE = Pattern.compile("^ {0,3}(`{3,}|~{3,})");

	private static final Pattern THEMATIC_BREAK = Pattern.compile("^ {0,3}([-*_])[ \t]*(?:\\1[ \t]*){2,}$");

	private static final Pattern QUOTE_MARKER = Pattern.compile("^ {0,3}> ?");

	private static final Pattern LIST_MARKER = Pattern.compile("^ {0,3}([-+*]|\\d{1,9}[.)])([ \t]*)");

	private static final Pattern HTML_BLOCK = Pattern.compile("^ {0,3}(?:<!--|</?(?:address|article|aside|"
			+ "blockquote|body|center|details|dialog|dd|div|dl|dt|fieldset|figcaption|figure|footer|form|h[1-6]|"
			+ "header|hr|html|li|main|nav|ol|p|pre|script|section|style|summary|table|tbody|td|tfoot|th|thead|"
			+ "tr|ul)(?:[\\s/>]|$))", Pattern.CASE_INSENSITIVE);

	private static final Pattern TABLE_SEPARATOR = Pattern.compile("^ {0,3}\\|?[ \t]*:?-+:?[ \t]*(?:\\|[ \t]*:?-+:?[ \t]*)*\\|?[ \t]*$");

	/**
	 * Parses a whole Markdown text.
	 */
	public Document parse(String input) {
		// Parser is made with a plain constructor here and parse returns a Document, unlike
		// commonmark-java, which builds parsers through Parser.builder() and declares parse to
		// return a Node.
		List<Line> lines = new ArrayList<>();
		int pos = 0;
		while (pos < input.length()) {
			// Only \n and \r\n end a line here and a lone \r stays inside the line, unlike
			// CommonMark, which treats it as a line ending too.
			int end = input.indexOf('\n', pos);
			int next = end < 0 ? input.length() : end + 1;
			int rawEnd = end < 0 ? next : (end > pos && input.charAt(end - 1) == '\r' ? end - 1 : end);
			lines.add(new Line(input.substring(pos, rawEnd), input.substring(rawEnd, next)));
			pos = next;
		}

		Document document = new Document();
		document.setSuffix(parseBlocks(document, lines, 0));
		return document;
	}

	/**
	 * Parses the lines of one container into blocks. Blank lines go to the suffix of the block
	 * before them; those before the first block are returned.
	 */
	private String parseBlocks(Node parent, List<Line> lines, int level) {
		StringBuilder lead = new StringBuilder();
		int i = 0;
		while (i < lines.size()) {
			Line line = lines.get(i);
			if (line.isBlank()) {
				if (parent.getLastChild() == null) {
					lead.append(line.whole());
				} else {
					addTrail(parent.getLastChild(), line.whole());
				}
				i++;
			} else {
				i = this.parseBlock(parent, lines, i, level);
			}
		}
		return lead.toString();
	}

	/**
	 * Parses the block that starts at line i and returns the index of the line after it.
	 */
	private int parseBlock(Node parent, List<Line> lines, int i, int level) {
		Line line = lines.get(i);
		String text = line.text();
		Matcher matcher;
		if (indent(text) >= 4) {
			int last = i;
			for (int j = i + 1; j < lines.size() && (lines.get(j).isBlank() || indent(lines.get(j).text()) >= 4); j++) {
				if (!lines.get(j).isBlank()) {
					last = j;
				}
			}
			return append(parent, new IndentedCodeBlock(), rawLines(lines, i, last + 1), lines.get(last).eol, last + 1);
		}
		if ((matcher = FENCE.matcher(text)).find()) {
			String fence = matcher.group(1);
			Pattern closing = Pattern.compile("^ {0,3}" + fence.charAt(0) + "{" + fence.length() + ",}[ \t]*$");
			int end = i + 1;
			while (end < lines.size() && !closing.matcher(lines.get(end++).text()).find()) {
				// the closing fence, or the container's end, ends the block
			}
			return append(parent, new FencedCodeBlock(), rawLines(lines, i, end), lines.get(end - 1).eol, end);
		}
		if (THEMATIC_BREAK.matcher(text).find()) {
			return append(parent, new ThematicBreak(), rawLines(lines, i, i + 1), line.eol, i + 1);
		}
		if ((matcher = ATX_HEADING.matcher(text)).find()) {
			String content = text.substring(matcher.end());
			Matcher end = ATX_END.matcher(content);
			end.find();
			Heading heading = new Heading();
			InlineParser.parse(heading, content.substring(0, end.start()));
			return append(parent, heading, line.raw.substring(from(parent, line), line.start + matcher.end()),
					content.substring(end.start()) + line.eol, i + 1);
		}
		if (QUOTE_MARKER.matcher(text).find()) {
			return this.parseQuote(parent, lines, i, level);
		}
		if (isListItem(text)) {
			return this.parseList(parent, lines, i, level);
		}
		// Only comments and the listed tag names start an HTML block here, and all but comments
		// end at a blank line; CommonMark also starts blocks at processing instructions,
		// declarations, CDATA and any complete tag alone on its line, and ends script, pre and
		// style blocks at their closing tag.
		if (HTML_BLOCK.matcher(text).find()) {
			int end = i;
			if (text.trim().startsWith("<!--")) {
				while (end < lines.size() && !lines.get(end++).text().contains("-->")) {
					// a comment ends with the line that closes it
				}
			} else {
				while (end < lines.size() && !lines.get(end).isBlank()) {
					end++;
				}
			}
			return append(parent, new HtmlBlock(rawLines(lines, i, end)), null, lines.get(end - 1).eol, end);
		}
		// The header's cell count is not checked against the separator row here, unlike GFM, which
		// only forms a table when they match.
		if (text.indexOf('|') >= 0 && i + 1 < lines.size() && lines.get(i + 1).text().indexOf('|') >= 0
				&& TABLE_SEPARATOR.matcher(lines.get(i + 1).text()).find()) {
			return this.parseTable(parent, lines, i);
		}
		// Link reference definitions such as [label]: destination are not taken out here and end
		// as paragraph text, unlike CommonMark.
		return this.parseParagraph(parent, lines, i);
	}

	/**
	 * A paragraph, or a setext heading when its lines are followed by an underline. A paragraph's
	 * later lines each have a prefix: what no container writes before their text.
	 */
	private int parseParagraph(Node parent, List<Line> lines, int i) {
		int end = i + 1;
		Line underline = null;
		while (end < lines.size() && !lines.get(end).isBlank()) {
			String text = lines.get(end).text();
			if (SETEXT_LINE.matcher(text).find()) {
				underline = lines.get(end);
				break;
			}
			if (interrupts(text)) {
				break;
			}
			end++;
		}

		Node block = underline == null ? new Paragraph() : new Heading();
		StringBuilder content = new StringBuilder();
		for (int j = i; j < end; j++) {
			Line line = lines.get(j);
			int space = indent(line.text());
			if (j > i) {
				content.append('\n');
			}
			if (block instanceof Paragraph) {
				String prefix = line.raw.substring(from(parent, line), line.start + space);
				((Paragraph) block).getPrefixes().add(j == i ? "" : prefix);
			}
			content.append(line.text().substring(space));
		}
		int contentEnd = content.length();
		while (contentEnd > 0 && Character.isWhitespace(content.charAt(contentEnd - 1))) {
			contentEnd--;
		}
		InlineParser.parse(block, content.substring(0, contentEnd));

		Line first = lines.get(i);
		String suffix = content.substring(contentEnd) + lines.get(end - 1).eol;
		if (underline != null) {
			suffix += underline.whole();
			end++;
		}
		return append(parent, block, first.raw.substring(from(parent, first), first.start + indent(first.text())),
				suffix, end);
	}

	/**
	 * A block quote with its lines, lazy paragraph continuation lines included. The quote's prefix
	 * is the marker of its first line.
	 */
	private int parseQuote(Node parent, List<Line> lines, int i, int level) {
		List<Line> inner = new ArrayList<>();
		int end = i;
		while (end < lines.size()) {
			Line line = lines.get(end);
			Matcher marker = QUOTE_MARKER.matcher(line.text());
			if (marker.find()) {
				line.start += marker.end();
				line.quoteEnd = line.start;
			} else if (line.isBlank() || inner.get(inner.size() - 1).isBlank() || interrupts(line.text())) {
				break;
			}
			inner.add(line);
			end++;
		}

		BlockQuote quote = new BlockQuote(level + 1);
		Line first = lines.get(i);
		quote.setPrefix(first.raw.substring(first.base, first.quoteEnd));
		quote.setSuffix("");
		parent.appendChild(quote);
		this.parseBlocks(quote, inner, level + 1);

		// The separator after a first paragraph that is followed by more is written from the
		// quote's suffix, and the filter adds its last line feed itself.
		Node firstChild = quote.getFirstChild();
		if (level == 0 && firstChild instanceof Paragraph && firstChild.hasNext()) {
			String separator = firstChild.getSuffix();
			quote.setSuffix(separator.substring(0, separator.length() - 1));
			quote.setMutipleSuffixBlockQuote(true);
			firstChild.setSuffix("");
		}
		return end;
	}

	/**
	 * A list of items with the same kind of marker. A list item's prefix is its whole marker with
	 * its indentation; lists and items have no suffix.
	 */
	private int parseList(Node parent, List<Line> lines, int i, int level) {
		String kind = markerKind(lines.get(i).text());
		// No start number or marker delimiter is recorded on the list here, unlike
		// commonmark-java's OrderedList, which keeps both.
		Node list = Character.isDigit(kind.charAt(0)) ? new OrderedList() : new BulletList();
		parent.appendChild(list);

		int end = i;
		while (end < lines.size() && isListItem(lines.get(end).text()) && kind.equals(markerKind(lines.get(end).text()))) {
			Line line = lines.get(end);
			Matcher marker = LIST_MARKER.matcher(line.text());
			marker.find();
			int contentIndent = marker.end();
			if (marker.group(2).length() > 4 || marker.end() == line.text().length()) {
				contentIndent = marker.start(2) + Math.min(marker.group(2).length(), 1);
			}

			ListItem item = new ListItem();
			item.setPrefix(line.raw.substring(parent instanceof BlockQuote ? line.quoteEnd : line.base,
					line.start + contentIndent));
			list.appendChild(item);
			line.start += contentIndent;
			line.base = line.start;

			List<Line> inner = new ArrayList<>();
			inner.add(line);
			for (end++; end < lines.size(); end++) {
				Line next = lines.get(end);
				if (next.isBlank() || indent(next.text()) >= contentIndent) {
					next.start = Math.min(next.start + contentIndent, next.raw.length());
				} else if (inner.get(inner.size() - 1).isBlank() || interrupts(next.text())) {
					break;
				}
				inner.add(next);
			}
			while (inner.size() > 1 && inner.get(inner.size() - 1).isBlank()) {
				inner.remove(inner.size() - 1);
				end--;
			}
			this.parseBlocks(item, inner, level);

			// Blank lines between two items belong to the first one.
			int blankEnd = end;
			while (blankEnd < lines.size() && lines.get(blankEnd).isBlank()) {
				blankEnd++;
			}
			if (blankEnd == lines.size() || !isListItem(lines.get(blankEnd).text())
					|| !kind.equals(markerKind(lines.get(blankEnd).text()))) {
				break;
			}
			for (; end < blankEnd; end++) {
				addTrail(item, lines.get(end).whole());
			}
		}
		return end;
	}

	/**
	 * A GFM table. Each cell's prefix is the pipe and spaces before its text, its suffix the spaces
	 * after it; the last cell also holds the closing pipe and the line end.
	 */
	private int parseTable(Node parent, List<Line> lines, int i) {
		Line header = lines.get(i);
		TableBlock table = new TableBlock(lines.get(i + 1).whole(), header.raw.substring(header.base) + header.eol);
		table.setPrefix("");
		table.setSuffix("");
		TableHead head = new TableHead();
		table.appendChild(head);
		parseRow(head, header.raw.substring(header.base), header.eol);

		int end = i + 2;
		for (; end < lines.size() && !lines.get(end).isBlank() && lines.get(end).text().indexOf('|') >= 0
				&& !interrupts(lines.get(end).text()); end++) {
			if (end == i + 2) {
				table.appendChild(new TableBody());
			}
			parseRow(table.getLastChild(), lines.get(end).raw, lines.get(end).eol);
		}
		parent.appendChild(table);
		return end;
	}

	private static void parseRow(Node section, String row, String eol) {
		List<Integer> pipes = new ArrayList<>();
		for (int i = 0; i < row.length(); i++) {
			if (row.charAt(i) == '\\') {
				i++;
			} else if (row.charAt(i) == '|') {
				pipes.add(i);
			}
		}
		// A cell starts after the pipe (or line start) at pipes[k] and ends at the next pipe.
		int last = row.length();
		if (!pipes.isEmpty() && row.substring(pipes.get(pipes.size() - 1) + 1).trim().isEmpty()) {
			last = pipes.remove(pipes.size() - 1);
		}
		if (pipes.isEmpty() || !row.substring(0, pipes.get(0)).trim().isEmpty()) {
			pipes.add(0, -1);
		}

		TableRow tableRow = new TableRow();
		section.appendChild(tableRow);
		for (int k = 0; k < pipes.size(); k++) {
			int start = pipes.get(k) + 1;
			int end = k + 1 < pipes.size() ? pipes.get(k + 1) : last;
			String cell = row.substring(start, end);
			int textStart = start + indent(cell);
			int textEnd = start + cell.replaceAll("\\s+$", "").length();
			TableCell tableCell = new TableCell();
			tableCell.setPrefix(row.substring(k == 0 ? 0 : start - 1, textEnd > textStart ? textStart : end));
			String suffix = textEnd > textStart ? row.substring(textEnd, end) : "";
			tableCell.setSuffix(k + 1 < pipes.size() ? suffix : suffix + row.substring(end) + eol);
			InlineParser.parse(tableCell, row.substring(textStart, Math.max(textStart, textEnd)));
			tableRow.appendChild(tableCell);
		}
	}

	private static int append(Node parent, Node block, String prefix, String suffix, int next) {
		block.setPrefix(prefix);
		block.setSuffix(suffix);
		parent.appendChild(block);
		return next;
	}

	/**
	 * Appends to the suffix of the last leaf block within the given block.
	 */
	private static void addTrail(Node block, String trail) {
		Node leaf = block;
		while ((leaf instanceof BlockQuote || leaf.getSuffix() == null) && leaf.getLastChild() != null) {
			leaf = leaf.getLastChild();
		}
		leaf.setSuffix((leaf.getSuffix() == null ? "" : leaf.getSuffix()) + trail);
	}

	/**
	 * The lines from..to as they stand, without the last line end; the first line from what is not
	 * yet written for it.
	 */
	private static String rawLines(List<Line> lines, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			Line line = lines.get(i);
			sb.append(line.raw.substring(i == from ? line.base : 0)).append(i + 1 < to ? line.eol : "");
		}
		return sb.toString();
	}

	/**
	 * Where a block's prefix starts: a quote writes its own marker before a paragraph or heading.
	 */
	private static int from(Node parent, Line line) {
		return parent instanceof BlockQuote ? line.start : line.base;
	}

	/**
	 * Any list item interrupts a paragraph here, unlike CommonMark, where an ordered item must
	 * start at 1 and an empty item cannot interrupt.
	 */
	private static boolean interrupts(String text) {
		return ATX_HEADING.matcher(text).find() || FENCE.matcher(text).find() || THEMATIC_BREAK.matcher(text).find()
				|| QUOTE_MARKER.matcher(text).find() || HTML_BLOCK.matcher(text).find() || isListItem(text);
	}

	/**
	 * A list marker followed by white space or the line end.
	 */
	private static boolean isListItem(String text) {
		Matcher marker = LIST_MARKER.matcher(text);
		return marker.find() && (!marker.group(2).isEmpty() || marker.end() == text.length());
	}

	/**
	 * The bullet character, or the delimiter of an ordered marker after a digit.
	 */
	private static String markerKind(String text) {
		Matcher marker = LIST_MARKER.matcher(text);
		marker.find();
		String kind = marker.group(1);
		return kind.length() == 1 ? kind : "1" + kind.charAt(kind.length() - 1);
	}

	/**
	 * A tab counts as one column here, unlike CommonMark, which expands tabs to the next multiple
	 * of four.
	 */
	private static int indent(String text) {
		int i = 0;
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
			i++;
		}
		return i;
	}

	/**
	 * One input line without its line end. start is where the current container's content begins,
	 * base how much of the line the containers write themselves, quoteEnd the end of the innermost
	 * quote marker.
	 */
	private static class Line {
		private final String raw;
		private final String eol;
		private int start;
		private int base;
		private int quoteEnd;

		Line(String raw, String eol) {
			this.raw = raw;
			this.eol = eol;
		}

		String text() {
			return this.raw.substring(this.start);
		}

		boolean isBlank() {
			return this.text().trim().isEmpty();
		}

		String whole() {
			return this.raw + this.eol;
		}
	}
}
