package org.commonmark.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.commonmark.ext.gfm.highlight.Highlight;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.underline.Underline;
import org.commonmark.node.Code;
import org.commonmark.node.Emoji;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.HtmlEntity;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;

import com.vdurmont.emoji.EmojiManager;

/**
 * Stand-in part of the extended CommonMark parser, which cannot be had: turns the text of one
 * block into inline nodes. Emphasis follows the CommonMark delimiter rules; ~~, == and ++ pair
 * as strikethrough, highlight and underline.
 */
class InlineParser {

	private static final String PUNCTUATION = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

	private static final String DELIMITERS = "*_~=+";

	/**
	 * Titles are only taken in double quotes here and a bare destination may hold no parentheses,
	 * unlike CommonMark, which also allows single-quoted and parenthesised titles and balanced
	 * parentheses in destinations.
	 */
	private static final Pattern LINK_TAIL = Pattern.compile("\\(([^\\s()<>]*|<[^<>\\n]*>)([ \t]*)(?:\"((?:[^\"\\\\]|\\\\.)*)\"([ \t]*))?\\)");

	/**
	 * Only scheme autolinks are matched here, so e-mail autolinks stay text, unlike CommonMark,
	 * which links them too.
	 */
	private static final Pattern AUTOLINK = Pattern.compile("<([A-Za-z][A-Za-z0-9.+-]{1,31}:[^<>\\s]*)>");

	/**
	 * Only comments and tags are matched as inline HTML here, unlike CommonMark, which also takes
	 * processing instructions, declarations and CDATA sections.
	 */
	private static final Pattern HTML_TAG = Pattern.compile("<(?:!--[\\s\\S]*?--|(/)?([A-Za-z][A-Za-z0-9-]*)(?:\\s[^<>]*?)?(/)?)>");

	private static final Pattern ENTITY = Pattern.compile("&(?:#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]{1,31});");

	private static final Pattern EMOJI = Pattern.compile(":([a-z0-9_+-]+):");

	private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList("area", "base", "br", "col",
			"embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

	private final String input;

	private int pos;

	private final List<Node> nodes = new ArrayList<>();

	private final StringBuilder text = new StringBuilder();

	private final Set<Character> escaped = new LinkedHashSet<>();

	private final List<Delimiter> delimiters = new ArrayList<>();

	private final Map<Node, Delimiter> delimiterNodes = new HashMap<>();

	/**
	 * The children of formatting nodes, kept apart until the delimiters are all paired.
	 */
	private final Map<Node, List<Node>> children = new HashMap<>();

	private InlineParser(String input) {
		this.input = input;
	}

	static void parse(Node parent, String input) {
		InlineParser parser = new InlineParser(input);
		parser.scan();
		parser.processEmphasis();
		parser.appendAll(parent, parser.nodes);
	}

	private void scan() {
		while (this.pos < this.input.length()) {
			char c = this.input.charAt(this.pos);
			char next = this.pos + 1 < this.input.length() ? this.input.charAt(this.pos + 1) : '\n';
			// A backslash before a line end stays text here and is followed by a soft line break,
			// unlike CommonMark, which makes a hard line break of it.
			if (c == '\\' && PUNCTUATION.indexOf(next) >= 0) {
				this.escaped.add(next);
				this.text.append(next);
				this.pos += 2;
			} else if (c == '\n') {
				// The trailing spaces stay in the text before either break here, unlike
				// CommonMark, which strips them from the text.
				this.add(this.text.toString().endsWith("  ") ? new HardLineBreak() : new SoftLineBreak(), 1);
			} else if (c == '`') {
				this.scanCode();
			} else if (DELIMITERS.indexOf(c) >= 0) {
				this.scanDelimiters(c);
			} else if (!(c == '[' || c == '!' && next == '[') || !this.scanLink()) {
				Matcher matcher;
				if (c == '<' && (matcher = this.match(AUTOLINK)) != null) {
					Link link = new Link(matcher.group(1), null, true, "", "");
					link.appendChild(new Text(matcher.group(1), Collections.<Character>emptySet()));
					this.add(link, matcher.end() - this.pos);
				} else if (c == '<' && (matcher = this.match(HTML_TAG)) != null) {
					String tagName = StringUtils.lowerCase(StringUtils.defaultString(matcher.group(2)));
					PlaceableClosingType type = matcher.group(1) != null ? PlaceableClosingType.CLOSE
							: matcher.group(3) != null || tagName.isEmpty() || VOID_ELEMENTS.contains(tagName)
									? PlaceableClosingType.STANDALONE : PlaceableClosingType.OPEN;
					this.add(new HtmlInline(matcher.group(), tagName, type), matcher.end() - this.pos);
				} else if (c == '&' && (matcher = this.match(ENTITY)) != null
						&& !StringEscapeUtils.unescapeHtml(matcher.group()).equals(matcher.group())) {
					this.add(new HtmlEntity(matcher.group(), StringEscapeUtils.unescapeHtml(matcher.group())),
							matcher.end() - this.pos);
				} else if (c == ':' && (matcher = this.match(EMOJI)) != null
						&& EmojiManager.getForAlias(matcher.group(1)) != null) {
					this.add(new Emoji(matcher.group()), matcher.end() - this.pos);
				} else {
					this.text.append(c);
					this.pos++;
				}
			}
		}
		this.flush();
	}

	private Matcher match(Pattern pattern) {
		Matcher matcher = pattern.matcher(this.input).region(this.pos, this.input.length());
		return matcher.lookingAt() ? matcher : null;
	}

	/**
	 * Adds a node after the pending text and moves past the given number of characters.
	 */
	private void add(Node node, int length) {
		this.flush();
		this.nodes.add(node);
		this.pos += length;
	}

	private void flush() {
		if (this.text.length() > 0) {
			this.nodes.add(new Text(this.text.toString(), this.escaped));
			this.text.setLength(0);
			this.escaped.clear();
		}
	}

	/**
	 * A code span runs to the next backtick run of the same length; without one the backticks are
	 * text.
	 */
	private void scanCode() {
		int start = this.pos;
		while (this.pos < this.input.length() && this.input.charAt(this.pos) == '`') {
			this.pos++;
		}
		int level = this.pos - start;
		for (int i = this.pos; i < this.input.length();) {
			int run = i;
			while (i < this.input.length() && this.input.charAt(i) == '`') {
				i++;
			}
			if (i - run == level) {
				Code code = new Code(this.input.substring(this.pos, run), level);
				this.pos = start;
				this.add(code, i - start);
				return;
			}
			i = Math.max(i, run + 1);
		}
		this.text.append(this.input, start, this.pos);
	}

	/**
	 * An inline link or image: [text](destination "title"). Returns false when the brackets are not
	 * followed by a destination.
	 */
	private boolean scanLink() {
		// Only inline links are recognised here; reference links such as [text][label] or [label]
		// stay text, unlike CommonMark, which resolves them against link reference definitions.
		boolean image = this.input.charAt(this.pos) == '!';
		int open = image ? this.pos + 1 : this.pos;
		int depth = 0;
		int close = -1;
		for (int i = open; i < this.input.length() && close < 0; i++) {
			char c = this.input.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '[') {
				depth++;
			} else if (c == ']' && --depth == 0) {
				close = i;
			}
		}
		Matcher tail = close < 0 ? null
				: LINK_TAIL.matcher(this.input).region(close + 1, this.input.length());
		if (tail == null || !tail.lookingAt()) {
			return false;
		}

		String label = this.input.substring(open + 1, close);
		String title = tail.group(3);
		Node node;
		if (image) {
			node = new Image(tail.group(1), title);
			if (!label.isEmpty()) {
				// The image description becomes one plain text node here, unlike CommonMark, which
				// parses emphasis, links and other inline markup inside it.
				node.appendChild(new Text(label, Collections.<Character>emptySet()));
			}
		} else {
			node = new Link(tail.group(1), title, false, tail.group(2), StringUtils.defaultString(tail.group(4)));
			parse(node, label);
		}
		this.add(node, tail.end() - this.pos);
		return true;
	}

	/**
	 * A run of one delimiter character, kept as a text node until it is paired.
	 */
	private void scanDelimiters(char c) {
		int start = this.pos;
		while (this.pos < this.input.length() && this.input.charAt(this.pos) == c) {
			this.pos++;
		}
		char before = start == 0 ? ' ' : this.input.charAt(start - 1);
		char after = this.pos == this.input.length() ? ' ' : this.input.charAt(this.pos);
		boolean left = !Character.isWhitespace(after)
				&& (PUNCTUATION.indexOf(after) < 0 || Character.isWhitespace(before) || PUNCTUATION.indexOf(before) >= 0);
		boolean right = !Character.isWhitespace(before)
				&& (PUNCTUATION.indexOf(before) < 0 || Character.isWhitespace(after) || PUNCTUATION.indexOf(after) >= 0);
		Delimiter delimiter = new Delimiter(c, this.pos - start,
				c == '_' ? left && (!right || PUNCTUATION.indexOf(before) >= 0) : left,
				c == '_' ? right && (!left || PUNCTUATION.indexOf(after) >= 0) : right);
		if (c != '*' && c != '_' && delimiter.count != 2 || !delimiter.canOpen && !delimiter.canClose) {
			this.text.append(this.input, start, this.pos);
			return;
		}
		Node node = new Text(this.input.substring(start, this.pos), Collections.<Character>emptySet());
		this.flush();
		this.nodes.add(node);
		this.delimiters.add(delimiter);
		this.delimiterNodes.put(node, delimiter);
		delimiter.node = node;
	}

	/**
	 * Pairs each closing delimiter run with the nearest opening run of the same character and
	 * wraps what lies between them.
	 */
	private void processEmphasis() {
		int closerIndex = 0;
		while (closerIndex < this.delimiters.size()) {
			Delimiter closer = this.delimiters.get(closerIndex);
			int openerIndex = closer.canClose ? this.findOpener(closerIndex) : -1;
			if (openerIndex < 0) {
				closerIndex++;
				continue;
			}
			Delimiter opener = this.delimiters.get(openerIndex);
			int use = closer.c != '*' && closer.c != '_' || opener.count >= 2 && closer.count >= 2 ? 2 : 1;
			String delimiter = StringUtils.repeat(String.valueOf(closer.c), use);
			Node node = closer.c == '~' ? new Strikethrough(delimiter) : closer.c == '=' ? new Highlight(delimiter)
					: closer.c == '+' ? new Underline(delimiter) : use == 1 ? new Emphasis(delimiter)
							: new StrongEmphasis(delimiter);

			List<Node> between = this.nodes.subList(this.nodes.indexOf(opener.node) + 1, this.nodes.indexOf(closer.node));
			this.children.put(node, new ArrayList<>(between));
			between.clear();
			between.add(node);
			opener.count -= use;
			closer.count -= use;
			this.delimiters.subList(openerIndex + 1, closerIndex).clear();
			closerIndex = openerIndex + 1;
			if (opener.count == 0) {
				this.delimiters.remove(openerIndex);
				closerIndex--;
			}
			if (closer.count == 0) {
				this.delimiters.remove(closerIndex);
			}
		}
	}

	private int findOpener(int closerIndex) {
		Delimiter closer = this.delimiters.get(closerIndex);
		for (int i = closerIndex - 1; i >= 0; i--) {
			Delimiter opener = this.delimiters.get(i);
			boolean multipleOfThree = (opener.canClose || closer.canOpen) && (opener.length + closer.length) % 3 == 0
					&& (opener.length % 3 != 0 || closer.length % 3 != 0);
			if (opener.c == closer.c && opener.canOpen && opener.count > 0 && !multipleOfThree) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Appends the nodes to the parent, joining neighbouring text; an unpaired delimiter run is text.
	 */
	private void appendAll(Node parent, List<Node> list) {
		StringBuilder pending = new StringBuilder();
		Set<Character> pendingEscaped = new LinkedHashSet<>();
		for (Node node : list) {
			Delimiter delimiter = this.delimiterNodes.get(node);
			if (node instanceof Text) {
				pending.append(delimiter == null ? ((Text) node).getLiteral()
						: StringUtils.repeat(String.valueOf(delimiter.c), delimiter.count));
				pendingEscaped.addAll(((Text) node).getEscapedChars());
				continue;
			}
			if (pending.length() > 0) {
				parent.appendChild(new Text(pending.toString(), pendingEscaped));
				pending.setLength(0);
				pendingEscaped.clear();
			}
			if (this.children.containsKey(node)) {
				this.appendAll(node, this.children.get(node));
			}
			parent.appendChild(node);
		}
		if (pending.length() > 0) {
			parent.appendChild(new Text(pending.toString(), pendingEscaped));
		}
	}

	private static class Delimiter {
		private final char c;
		private final int length;
		private final boolean canOpen;
		private final boolean canClose;
		private int count;
		private Node node;

		Delimiter(char c, int length, boolean canOpen, boolean canClose) {
			this.c = c;
			this.length = length;
			this.count = length;
			this.canOpen = canOpen;
			this.canClose = canClose;
		}
	}
}
