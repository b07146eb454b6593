/*
 * Splits one HTML block into skeleton text and translatable paragraphs for a caller that owns the
 * shared skeleton buffer and XLIFF builder; skeleton, builder, config and source locale come in
 * through the setters before processHtmlText. processHtmlText scans tokens and lets inline tags
 * pass, so a run grows until a block tag, comment, script or style token ends it. processInlineRun
 * then trims the run, buildContent turns it into text and tag placeables, and the id the builder
 * gives the paragraph goes into a marker in the skeleton. The code only appends, so several blocks
 * can go into the same buffer in order.
 */
package org.brarimex.filters3.markdown.html;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * Converts the text of an HTML block into XLIFF paragraphs plus skeleton, appending to the
 * skeleton and builder it is given. Block tags, comments and script or style elements go to the
 * skeleton; each run of text and inline tags between them becomes one paragraph when it holds
 * extractable text.
 */
public class HtmlParser {

	/**
	 * Matches a comment, a whole script or style element, or a start or end tag. Group 1 is the
	 * script or style name, group 2 the "/" of an end tag and group 3 the tag name. An unclosed
	 * comment or element runs to the end of the text.
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile(
			"<!--.*?(?:-->|\\z)|<(script|style)\\b.*?(?:</\\1\\s*>|\\z)|<(/?)([a-z][a-z0-9-]*)[^>]*>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Tags outside this set, such as p or div, end a run and go to the skeleton; names are
	 * compared lowercased, so <B> counts as inline.
	 */
	private static final Set<String> INLINE_TAGS = new HashSet<>(Arrays.asList("a", "abbr", "b", "br", "cite",
			"code", "em", "i", "img", "kbd", "mark", "q", "s", "small", "span", "strong", "sub", "sup", "u"));

	/**
	 * These become ph even without "/>", since HTML gives them no end tag.
	 */
	private static final Set<String> VOID_TAGS = new HashSet<>(Arrays.asList("br", "img"));

	/**
	 * A paragraph id sits between start and end, as in U+FFFC{3}U+FFFC, the form the tests' merge
	 * looks for.
	 */
	private static final String MARKER_START = "\ufffc{";

	private static final String MARKER_END = "}\ufffc";

	private Configuration config;

	private Locale sourceLocale;

	private int paragraphsPerPage;

	private StringBuffer skeleton;

	private DefaultXliffBuilder builder;

	private String encoding;

	private ProcessStatusListener listener;

	private ProcessStatusListener warningListener;

	private XliffNotificationListener xliffListener;

	private ExtractionSupport extractionSupport;

	/**
	 * Appends the HTML to the skeleton, with a paragraph marker in place of each run of text and
	 * inline tags that holds extractable text.
	 */
	public void processHtmlText(String html) {
		this.extractionSupport = new ExtractionSupportFactory().getExtractionSupport(this.sourceLocale, null,
				this.config);

		// For <p>Some <b>bold</b> text</p>, the run before <p> is empty, <b> and </b> are skipped,
		// and </p> closes the run Some <b>bold</b> text; each non-inline token is copied to the
		// skeleton whole, so comment and script contents are never extracted.
		int runStart = 0;
		Matcher matcher = TOKEN_PATTERN.matcher(html);
		while (matcher.find()) {
			if (this.isInlineTag(matcher)) {
				continue;
			}
			this.processInlineRun(html.substring(runStart, matcher.start()));
			this.skeleton.append(matcher.group());
			runStart = matcher.end();
		}
		this.processInlineRun(html.substring(runStart));
	}

	private boolean isInlineTag(Matcher matcher) {
		// Group 3 is null for a comment or a script or style element, so these are never inline.
		String tagName = matcher.group(3);
		return tagName != null && INLINE_TAGS.contains(tagName.toLowerCase(java.util.Locale.ROOT));
	}

	/**
	 * Adds a run of text and inline tags as one paragraph, its leading and trailing white space
	 * staying in the skeleton. A run without extractable text goes to the skeleton as it is.
	 */
	private void processInlineRun(String run) {
		// Extractability is judged on the run with every tag stripped, so <b>2024</b> is judged as
		// 2024.
		String text = TOKEN_PATTERN.matcher(run).replaceAll("");
		if (!this.extractionSupport.isExtractable(text)) {
			this.skeleton.append(run);
			return;
		}

		int start = 0;
		int end = run.length();
		// Trimming keeps surrounding white space, such as the newline after <p>, in the skeleton
		// rather than in the paragraph.
		while (Character.isWhitespace(run.charAt(start))) {
			start++;
		}
		while (Character.isWhitespace(run.charAt(end - 1))) {
			end--;
		}

		// The paragraph is added before its marker is written, because the marker needs the id the
		// builder assigns.
		XliffParagraph paragraph = this.builder.addParagraph(this.buildContent(run.substring(start, end)));

		// For the run "\n  Hi <b>x</b>\n", start is 3 and end is 14: the skeleton gets "\n  ", the
		// marker and "\n", and the paragraph gets Hi <b>x</b>.
		this.skeleton.append(run, 0, start);
		this.skeleton.append(MARKER_START).append(paragraph.getId()).append(MARKER_END);
		this.skeleton.append(run, end, run.length());
	}

	/**
	 * Builds the paragraph content: text as text, a start tag as bpt, its end tag as ept with the
	 * same reference id, and a void or self-closed tag as ph. An end tag without its start tag in
	 * the run becomes a ph.
	 */
	private TranslatableContentBuilder.TranslatableContent buildContent(String run) {
		XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		// Parallel stacks of open tag names and their rids, so pairs close innermost first:
		// <b><i>x</i></b> gives rid 2 to the i pair and rid 1 to the b pair.
		Stack<String> openTags = new Stack<>();
		Stack<Integer> openRefIds = new Stack<>();
		// tagId numbers every tag from 1, while refId counts only start tags; Some <b>bold</b>
		// text gives bpt id 1 rid 1 and ept id 2 rid 1.
		int tagId = 1;
		int refId = 1;

		int textStart = 0;
		Matcher matcher = TOKEN_PATTERN.matcher(run);
		while (matcher.find()) {
			if (matcher.start() > textStart) {
				contentBuilder.addText(run.substring(textStart, matcher.start()));
			}
			textStart = matcher.end();

			String literal = matcher.group();
			// Every token in a run is an inline tag, since processHtmlText ended the run at every
			// other token, so groups 2 and 3 are set here.
			String tagName = matcher.group(3).toLowerCase(java.util.Locale.ROOT);
			boolean endTag = !matcher.group(2).isEmpty();

			TypedPlaceable tag;
			// An end tag closes a pair only when it matches the innermost open tag; in
			// <b><i>x</b></i> the </b> becomes a ph and </i> closes the i pair.
			if (endTag && !openTags.isEmpty() && openTags.peek().equals(tagName)) {
				openTags.pop();
				tag = new TypedPlaceable(PlaceableClosingType.CLOSE, literal,
						this.getTagType(PlaceableTagName.EPT, tagName), String.valueOf(tagId));
				tag.setReferenceId(openRefIds.pop().toString());
			} else if (endTag || VOID_TAGS.contains(tagName) || literal.endsWith("/>")) {
				tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, literal,
						this.getTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId));
			} else {
				tag = new TypedPlaceable(PlaceableClosingType.OPEN, literal,
						this.getTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId));
				tag.setReferenceId(String.valueOf(refId));
				openTags.push(tagName);
				openRefIds.push(refId);
				refId++;
			}
			contentBuilder.addPlaceable(tag);
			tagId++;
		}
		if (textStart < run.length()) {
			contentBuilder.addText(run.substring(textStart));
		}

		return contentBuilder.getTranslatableContent();
	}

	private PlaceableTypeHolder getTagType(PlaceableTagName placeableTagName, String tagName) {
		// The tag name is turned into a type and then adjusted for bpt, ept or ph; the tests
		// expect ctype x-b for <b>.
		String type = DefaultPlaceableTypes.normalizeType(tagName);
		return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(placeableTagName, type));
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}

	public void setSourceLocale(Locale sourceLocale) {
		this.sourceLocale = sourceLocale;
	}

	public void setParagraphsPerPage(int paragraphsPerPage) {
		this.paragraphsPerPage = paragraphsPerPage;
	}

	public void setSkeleton(StringBuffer skeleton) {
		this.skeleton = skeleton;
	}

	public void setBuilder(DefaultXliffBuilder builder) {
		this.builder = builder;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public void setWarningListener(ProcessStatusListener warningListener) {
		this.warningListener = warningListener;
	}

	public void setXliffListener(XliffNotificationListener xliffListener) {
		this.xliffListener = xliffListener;
	}
}
