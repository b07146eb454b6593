/*
 * Turns a Markdown file into an XLIFF document. The parsed node tree is walked recursively:
 * translatable inline runs become builder paragraphs, with placeables for formatting, links,
 * images and code, and all other text is appended to a skeleton string that marks where each
 * paragraph belongs. processChildNode dispatches each node, block handlers write prefixes and push
 * suffixes onto a stack, and each handler continues with the next sibling. Flags, stacks and
 * queues shared across methods decide when suffixes, line feeds and line prefixes are written.
 * convertDocument resets that state on every run, and setConfiguration must be called first, since
 * only it creates the extraction rules the walk reads.
 */
package org.brarimex.filters3.markdown.filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.commonmark.ext.gfm.highlight.Highlight;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.underline.Underline;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.DefinedList;
import org.commonmark.node.Document;
import org.commonmark.node.Emoji;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlEntity;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.markdown.html.HtmlParser;
import org.brarimex.filters3.markdown.utils.MarkdownParser;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

public class MarkdownFilter {

	/**
	 * Passed to the builder as the file's datatype, and reused as the datatype of every sub
	 * element that links a URL, title or alt-text sub-paragraph into a placeable.
	 */
	private static final String DATATYPE = "md";

	private static final Log LOGGER = LogFactory.getLog(MarkdownFilter.class);

	public static final String getDatatype() {
		return DATATYPE;
	}

	private static final String SPACE = " ";

	private static final String HTML_STRONG = "strong";

	private static final String HTML_EM = "em";

	private static final String HTML_BR = "br";

	private static final String HTML_HREF = "a";

	private static final String HTML_CODE = "code";

	private static final String HTML_STRIKE_THROUGH = "strike";

	private static final String HTML_UNDERLINE = "underline";

	private static final String HTML_IMAGE = "image";

	private static final String HTML_HIGHLIGHT = "mark";

	private static final Character BACK_TICK = '`';

	private static final Character LINE_FEED = '\n';

	private static final Character CARRIAGE_RETURN = '\r';

	private static final Character BAR = '|';

	private static final Character COMMA = ',';

	private static final Character COLON = ':';

	private static final Character PERCENTAGE = '%';

	private static final Character QUOTE = '"';

	private static final Character BLOCK_QUOTE = '>';

	private static final String BACK_SLASH = "\\";

	/**
	 * Name of the builder user attribute that addEscapedCharsToHeader fills with the per-paragraph
	 * escaped characters.
	 */
	private static final String ESCAPED_CHAR_KEY = "escaped-chars";

	private boolean debug = false;

	private Configuration config;

	private Locale sourceLocale;

	private Locale targetLocale;

	private ProcessStatusListener listener;

	private ProcessStatusListener warningListener;

	private XliffNotificationListener xliffListener;

	private int paragraphsPerPage;

	private String targetEncoding;

	private DefaultXliffBuilder builder;

	private ExtractionSupport extractionSupport;

	private ExtractionRules extractionRules;

	/**
	 * Holds every piece of Markdown that is not translated, in document order, with a paragraph
	 * marker where each segment goes. HtmlParser receives this same buffer, so HTML blocks append
	 * to it in place.
	 */
	private StringBuffer skeleton;

	/**
	 * Block-quote prefixes of the paragraphs now being walked. Only the top entry is used: it is
	 * written again after each line break, so a continued line inside a quote keeps its quote
	 * marker.
	 */
	private Stack<String> prefixSkeletonStack;

	/**
	 * Suffixes of the blocks now open. processNode pushes a block's suffix before walking its
	 * children. The suffix is popped and written by handleSuffixSkeleton or by the cleanup at the
	 * end of processNode, so the push and pop order must stay matched.
	 */
	private Stack<String> suffixSkeletonStack;
	
	/**
	 * Markup pieces of links that are not extracted, held back while their segment is built and
	 * written to the skeleton right after that segment's paragraph marker.
	 */
	private Queue<String> skeletonQueue;

	/**
	 * Set once a line break splits content into several segments. While it is set,
	 * handleSuffixSkeleton writes line feeds between lines and only peeks at the suffix, and
	 * processNode pops that suffix when the paragraph or heading ends.
	 */
	private boolean multipleLineContent;

	private Document doc;

	/**
	 * True only while the last segment of a run of content is converted, so that
	 * handleSuffixSkeleton writes the block suffix instead of a line feed. Callers set it just
	 * before converting and clear it just after.
	 */
	private boolean endOfContent;

	/**
	 * True only while the segment before an HTML br node is converted; it keeps
	 * handleSuffixSkeleton from writing a line feed, because the caller writes the br literal and
	 * the break itself.
	 */
	private boolean htmlBRTag;

	/**
	 * Marks a br that is the last node of its content, so no suffix is written before the br
	 * literal and the suffix follows it instead.
	 */
	private boolean endOfBRTag;

	/**
	 * Set when the input file starts with a byte order mark; it is passed to MarkdownParser and
	 * recorded as the "target-bom" user attribute.
	 */
	private boolean containsBOM;

	/**
	 * Header row text taken from the most recent TableBlock and written verbatim when table
	 * headers are not extracted.
	 */
	private String headerLine;

	/**
	 * Maps this class's paragraph counter to the escape characters seen in that segment. The
	 * linked map and sets keep first-seen order, which is the order addEscapedCharsToHeader
	 * writes.
	 */
	private Map<Integer, Set<Character>> escapedCharsMap;

	// to identify each paragraph for adding escaped chars to builder file
	private int paragraphId = 1;
	
	/**
	 * Last Text literal that the segment converter touched; convertDocument prints it when
	 * conversion fails, to show roughly where in the input the failure happened.
	 */
	private String lastTextBeforeException;
	
	/**
	 * Per-line prefixes of the paragraph now being walked. processNode replaces the queue for each
	 * paragraph, and each line break then takes the next entry.
	 */
	private Queue<String> paragraphPrefixes;
	
	/**
	 * True only between the start and end of a Paragraph's children; outside that span, line
	 * breaks ignore paragraphPrefixes.
	 */
	private boolean insideParagraphNode;

	public MarkdownFilter() {
		this.resetConversionState();
	}

	/**
	 * Empties the per-conversion state, so that each conversion starts as on a fresh instance.
	 */
	private void resetConversionState() {
		skeleton = new StringBuffer();
		suffixSkeletonStack = new Stack<>();
		prefixSkeletonStack = new Stack<>();
		endOfContent = false;
		escapedCharsMap = new LinkedHashMap<>();
		paragraphPrefixes = new LinkedList<>();
		skeletonQueue = new LinkedList<>();
		paragraphId = 1;
		containsBOM = false;
		multipleLineContent = false;
		htmlBRTag = false;
		endOfBRTag = false;
		insideParagraphNode = false;
		lastTextBeforeException = null;
	}

	/**
	 * Writes the XLIFF next to the input by appending ".txlf" to the given name, so "guide.md"
	 * becomes "guide.md.txlf", and then disposes the returned document.
	 */
	public void convert(String filename) {
		XliffDocument doc = this.convertDocument(filename, new File(filename + ".txlf"));
		doc.dispose();
	}

	/**
	 * The builder, extraction support, encoding and BOM flag are set up first, then the tree is
	 * walked, then the skeleton and escaped-character attribute are added, and finally the file is
	 * saved. The same instance can be reused because the state is reset at entry.
	 */
	public XliffDocument convertDocument(String fileName, File targetFile) {
		// Must come first: without it the skeleton, stacks, flags and paragraph counter left by an
		// earlier conversion would leak into this one.
		this.resetConversionState();

		// notifyProgress throws UserAbortException when the listener returns false, so a conversion
		// can stop at 5% or 100%.
		this.notifyProgress(5);

		// step 1 create xliff builder
		this.builder = new DefaultXliffBuilder(this.sourceLocale, fileName, DATATYPE);
		// Formatting is turned off in the builder, because this class expresses formatting only
		// through the placeables it creates itself.
		this.builder.setParagraphsPerPage(this.paragraphsPerPage);
		this.builder.setCanAddFormatting(false);
		this.builder.addFiltersVersion("1");

		// The target locale is optional; when it is null the builder keeps only the source locale.
		if (this.targetLocale != null)
			this.builder.setTargetLocale(this.targetLocale);

		// step 2 init extraction support
		this.extractionSupport = new ExtractionSupportFactory().getExtractionSupport(this.sourceLocale, null,
				this.config);

		try {
			// The guessed encoding is used to read the file for the emptiness check, and it
			// becomes the target encoding whenever the configured targetEncoding is blank.
			String encoding = new CharsetPrinter().guessEncoding(new File(fileName));
			this.builder.setTargetEncoding(StringUtils.defaultIfBlank(this.targetEncoding, encoding));
			
			// Must run after the builder exists, since it adds a user attribute to it, and before
			// convertFile, since the parser needs the flag.
			setContainsBomFlag(fileName);
			
			// convert document
			boolean isEmptyContent = isFileEmptyContent(fileName, encoding);
			
			// A blank or whitespace-only file is never parsed. Its skeleton stays empty, so the
			// XLIFF gets no paragraphs and no skeleton.
			if(!isEmptyContent) {
				convertFile(fileName);
			}
						
			String skeletonText = this.skeleton.toString();
			// A skeleton of only whitespace is dropped, so a document that is entirely
			// translatable text carries no skeleton.
			if (StringUtils.isNotBlank(skeletonText))
				this.builder.addSkeleton(skeletonText);
		} catch (Throwable ex) {
			// Any failure in the block, including IOException from reading or parsing, is reported
			// with the last text seen and rethrown unchecked. The 5% progress notice before the
			// block is not covered.
			System.err.println("Error happened before text: " + "\"" + lastTextBeforeException + "\"");
			throw new RuntimeException(ex);
		}
		
		// Runs after the walk, because the map is filled only while segments are converted.
		addEscapedCharsToHeader();

		this.builder.save(targetFile);
		this.notifyProgress(100);
		return this.builder.getXliffDocument();
	}
	
	/**
	 * Reads the whole file with the given encoding; the result is true for an empty file or one
	 * holding only whitespace.
	 */
	private boolean isFileEmptyContent(String fileName, String encoding) throws IOException {
		String sourceContent = FileUtils.readFileToString(new File(fileName),encoding);
		
		return StringUtils.isBlank(sourceContent);
	}

	private void convertFile(String fileName) throws IOException {
		// The BOM flag is passed so the parser can handle the mark; a null document is turned into
		// an IOException that convertDocument wraps.
		this.doc = MarkdownParser.getDocument(fileName, this.containsBOM);

		if (this.doc == null)
			throw new IOException("Failed to read markdown file into document");

		this.processDocument(doc);

	}

	private void setContainsBomFlag(String filePath) {
		try {
			// Reads the file status through the foundation utilities; an IOException is rethrown
			// unchecked, which aborts the conversion.
			FileStatus status = org.brarimex.foundation3.io.utils.FileUtils.getStatus(new File(filePath));

			if (status.getBom() != null) {
				this.containsBOM = true;
				this.builder.addUserAttribute("target-bom", "true"); 
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The document suffix is appended before any child is walked, so it comes ahead of all child
	 * output in the skeleton. Only the first child is passed on; every later sibling is reached
	 * through the handlers' calls to processNextNode.
	 */
	private void processDocument(Document doc) {
		this.addDocumentSuffixToSkeleton(doc);

		Node firstChild = doc.getFirstChild();
		if (firstChild == null) {
			return;
		}
		processChildNode(firstChild);
	}

	/**
	 * Skips a suffix made only of space characters; any other character counts. For example, "  "
	 * is skipped but "\n" is written. An empty suffix is also skipped.
	 */
	private void addDocumentSuffixToSkeleton(Document doc) {
		String suffix = doc.getSuffix();
		if (this.whitespacesOnly(suffix)) {
			return;
		}

		addSuffixToSkeleton(doc);
	}

	/**
	 * Order matters: HTML and Text nodes are matched before the inline formatting group, and
	 * anything unmatched (paragraphs, headings, lists, quotes and table parts) goes to
	 * processNode. Code blocks only have their prefix and suffix written, so nothing from them
	 * becomes a segment.
	 */
	private void processChildNode(Node node) {
		if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) {
			addPrefixAndSuffixSkeleton(node);

			processNextNode(node);
		} else if (node instanceof HtmlBlock) {
			processHtmlBlockNode((HtmlBlock) node);
		} else if(node instanceof HtmlEntity) {
			processHtmlEntity((HtmlEntity) node);
		} else if (node instanceof HtmlInline) {
			processHtmlInline((HtmlInline) node);
		} else if (node instanceof Text) {
			processText(node);
		} else if (node instanceof Emphasis || node instanceof StrongEmphasis || node instanceof Strikethrough
				|| node instanceof Link || node instanceof Image || node instanceof Code || node instanceof Highlight
				|| node instanceof Emoji || node instanceof Underline) {
			processFormattedNode(node);
		} else if (node instanceof ThematicBreak) {
			processThematicBreak(node);
		} else {
			processNode(node);
		}
	}

	/**
	 * The inline HTML node and all of its later siblings are checked together. If none of them is
	 * translatable, only this literal goes to the skeleton and the walk moves to the next sibling,
	 * so a later text node can still start its own segment. Otherwise they are all converted as
	 * one last segment of the content.
	 */
	private void processHtmlInline(HtmlInline node) {
		List<Node> nodes = getAllNodesStartFromHtmlInlineNode(node);

		boolean isNodeContainText = isNodesTranslatable(nodes);

		if (!isNodeContainText) {
			addSkeleton(node.getLiteral());
			if (node.hasNext()) {
				processChildNode(node.getNext());
			} else {
				this.endOfContent = true;
				handleSuffixSkeleton();
				this.endOfContent = false;
			}
		} else {
			this.endOfContent = true;
			convertTextSegment(nodes);
			this.endOfContent = false;
		}
	}
	
	/**
	 * An entity followed by Text starts a segment with it, as text before the entity would.
	 * Otherwise the entity literal goes to the skeleton. A line break after it is consumed: a soft
	 * break is written as LF, a hard break as CRLF, and processing resumes at the node after it.
	 * Any other next node is processed as the rest of the content.
	 */
	private void processHtmlEntity(HtmlEntity node) {
		if (node.getNext() instanceof Text) {
			this.convertTextSegments(new ArrayList<>(), node);
			return;
		}

		addSkeleton(node.getLiteral());				
		if(node.hasNext()) {
			Node nextNode = node.getNext();
			
			if (nextNode instanceof SoftLineBreak) {
				addSkeleton(LINE_FEED.toString());				
				nextNode = nextNode.getNext();
			} else if (nextNode instanceof HardLineBreak) {
				addSkeleton(CARRIAGE_RETURN.toString());
				addSkeleton(LINE_FEED.toString());
				nextNode = nextNode.getNext();
			}
			
			processChildNode(nextNode);
		} else {
			this.endOfContent = true;
			handleSuffixSkeleton();
			this.endOfContent = false;
		}
	}

	/**
	 * A thematic break only has its prefix and suffix written; nothing from it is translated.
	 */
	private void processThematicBreak(Node node) {
		addPrefixAndSuffixSkeleton(node);

		processNextNode(node);
	}

	/**
	 * The HTML block's literal is handed to a new HtmlParser that shares this skeleton and
	 * builder, so its segments and markup land between this block's prefix and suffix in document
	 * order.
	 */
	private void processHtmlBlockNode(HtmlBlock htmlBlock) {
		this.addPrefixToSkeleton(htmlBlock);

		String text = htmlBlock.getLiteral();

		HtmlParser htmlParser = new HtmlParser();
		setHtmlParserConfigs(htmlParser);
		htmlParser.processHtmlText(text);

		this.addSuffixToSkeleton(htmlBlock);

		this.processNextNode(htmlBlock);
	}


	/**
	 * HtmlParser receives the configured targetEncoding field, not the encoding guessed in
	 * convertDocument.
	 */
	private void setHtmlParserConfigs(HtmlParser htmlParser) {
		htmlParser.setConfig(this.config);
		htmlParser.setSourceLocale(this.sourceLocale);
		htmlParser.setParagraphsPerPage(this.paragraphsPerPage);
		htmlParser.setSkeleton(this.skeleton);
		htmlParser.setBuilder(this.builder);
		htmlParser.setEncoding(this.targetEncoding);
		htmlParser.setListener(this.listener);
		htmlParser.setWarningListener(this.warningListener);
		htmlParser.setXliffListener(this.xliffListener);
	}

	/**
	 * Handlers end by calling this, so a chain of siblings is walked recursively, and the stack
	 * grows with the number of siblings.
	 */
	private void processNextNode(Node node) {			
		if (!node.hasNext()) {
			return;
		}

		Node nextNode = node.getNext();
		processChildNode(nextNode);		
	}

	/**
	 * Generic block handler. It writes the quote and block prefixes, pushes the block suffix,
	 * walks the first child, writes or pops suffixes, and walks the next sibling. It finishes with
	 * pops for list items, quotes and quoted paragraphs, which therefore run only after every
	 * later sibling has been walked.
	 */
	private void processNode(Node node) {
		// A child of a block quote writes the quote's prefix before its own, unless the child is a
		// list or a nested quote; those leave it to their own children.
		if (node.getParent() instanceof BlockQuote) {
			if (!(node instanceof BulletList) && !(node instanceof OrderedList) && !(node instanceof DefinedList)
					&& !(node instanceof BlockQuote)) {
				this.addPrefixToSkeleton(node.getParent());
			}
		}

		// List items in a list directly inside a quote write the quote prefix once per item. The
		// suffix pushed for that case is popped at the end of this method.
		if (node instanceof ListItem) {
			// A list item's parent is the list, so its grandparent is the quote that holds that
			// list.
			Node grandParentNode = node.getParent().getParent();
			if (grandParentNode instanceof BlockQuote) {
				this.addPrefixToSkeleton(grandParentNode);
			}
		} else if(node instanceof Paragraph) {
			// The quote prefix is pushed so line breaks inside the paragraph can write it again.
			// It is popped at the end of this method, after the paragraph and its siblings.
			if(node.getParent() instanceof BlockQuote) {
				Node parNode = node.getParent();
				if(parNode.getPrefix() != null) {
					prefixSkeletonStack.add(parNode.getPrefix());
				}
			}
		}		
		
		// A BlockQuote writes no prefix of its own here; its children write it through the checks
		// above.
		if(!(node instanceof BlockQuote)) {
			addPrefixToSkeleton(node);
			
			if(node instanceof Paragraph) {
				this.insideParagraphNode = true;
				Paragraph paragraphNode = (Paragraph) node;
				// Later line breaks in this paragraph take one prefix per break from this queue.
				this.paragraphPrefixes = paragraphNode.getPrefixes();
				
				// handle case: multiple prefixes needs to be added as skeleton
				if(this.paragraphPrefixes.size() > 1) {
					// the last prefix will not be added here
					// this prevents prefixes from being added with each text node in the paragraph
					this.addSkeleton(this.paragraphPrefixes.poll());
				}
			}
		}
		
		// A level-1 quote always pushes its suffix. A deeper quote pushes only when it has exactly
		// one child, so a nested quote holding a paragraph and a list pushes nothing.
		if (node instanceof BlockQuote) {
			BlockQuote blockQuoteNode = (BlockQuote) node;				
			if(blockQuoteNode.getLevel() == 1) {
				this.addSuffixToSkeletonStack(node);
			} else {
				Node firstChild = blockQuoteNode.getFirstChild();				
				if(firstChild != null) {					
					if(firstChild.getNext() == null) {
						this.addSuffixToSkeletonStack(node);
					}
				}
			}

		} else if (node instanceof ListItem && node.getFirstChild() == null && !node.hasNext()) {
			addSkeleton(LINE_FEED.toString());
		} else {
			// addSuffixToSkeletonStack ignores a null suffix, so a block without one leaves the
			// stack unchanged.
			this.addSuffixToSkeletonStack(node);
		}

		// The separator line is pushed after the block's own suffix, so it is popped before that
		// suffix. headerLine must be set here before the TableHead is reached.
		if (node instanceof TableBlock) {
			TableBlock tableBlock = (TableBlock) node;
			suffixSkeletonStack.add(tableBlock.getSeparatedLine());
			headerLine = tableBlock.getHeaderLine();
		}
		
		// With header extraction on, the head's cells are walked like any content. With it off,
		// the stored header line is written verbatim and the cells are never visited.
		if (node instanceof TableHead && this.extractionRules.isExtractTableHeader()) {
			Node firstChild = node.getFirstChild();

			if (firstChild != null) {
				processChildNode(firstChild);
			} else if (node instanceof TableCell) {

				if (!this.suffixSkeletonStack.isEmpty()) {
					String tableCellSuffix = this.suffixSkeletonStack.pop();

					if (tableCellSuffix.endsWith(LINE_FEED.toString())) {
						addSkeleton(BAR.toString());
						addSkeleton(LINE_FEED.toString());
					}
				}
			} else if (node instanceof ListItem) {
				addSkeleton(LINE_FEED.toString());
			}
		} else if (node instanceof TableHead && !this.extractionRules.isExtractTableHeader()) {

			addSkeleton(headerLine);
		} else {
			// An empty table cell pops its own suffix, and if that suffix ended a line, writes "|"
			// and a line feed so the row still closes. An empty list item writes a line feed.
			Node firstChild = node.getFirstChild();
			
			if (firstChild != null) {
				processChildNode(firstChild);
			} else if (node instanceof TableCell) {
				if (!this.suffixSkeletonStack.isEmpty()) {
					String tableCellSuffix = this.suffixSkeletonStack.pop();
					if (tableCellSuffix.endsWith(LINE_FEED.toString())) {
						addSkeleton(BAR.toString());
						addSkeleton(LINE_FEED.toString());
					}
				}
			} else if (node instanceof ListItem) {
				addSkeleton(LINE_FEED.toString());
			}
		}
		
		// Cleared after the children so that line breaks outside this paragraph no longer take
		// entries from its prefix queue.
		if (node instanceof Paragraph) {
			this.insideParagraphNode = false;
		}

		if (node instanceof Paragraph || node instanceof Heading) {
			// A multi-line paragraph or heading leaves its suffix on the stack, because
			// handleSuffixSkeleton only peeks at it in that mode. It is discarded here once the
			// block is done.
			if (multipleLineContent) {
				multipleLineContent = false;

				if (!suffixSkeletonStack.isEmpty()) {
					this.suffixSkeletonStack.pop();
				}
			}
		}

		// For a paragraph in a nested quote, the top suffix is discarded. For a level-1 quote
		// flagged with multiple suffixes, it is written followed by a line feed.
		if (node instanceof Paragraph && node.getParent() instanceof BlockQuote) {
			BlockQuote blockQuoteNode = (BlockQuote) node.getParent();			
			if (!this.suffixSkeletonStack.isEmpty()) {
				
				if (blockQuoteNode.getLevel() > 1) {
					this.suffixSkeletonStack.pop();
				} else if (blockQuoteNode.getLevel() == 1 && blockQuoteNode.isMutipleSuffixBlockQuote()) {
					this.addSkeleton(suffixSkeletonStack.pop());
					addSkeleton(LINE_FEED.toString());
				}
			}
		}

		// Tables and table heads write the top suffix as soon as their children are done, instead
		// of waiting for a segment to write it.
		if (!this.suffixSkeletonStack.isEmpty() && (node instanceof TableBlock || node instanceof TableHead)) {
			this.addSkeleton(suffixSkeletonStack.pop());
		}

		// A quote whose first child is a list peeks: a blank suffix becomes a line feed unless the
		// skeleton already ends with ">" and a line feed. Any other level-1 quote pops and writes
		// its suffix here.
		if (node instanceof BlockQuote && !this.suffixSkeletonStack.isEmpty()) {
			Node firstChild = node.getFirstChild();

			if (firstChild instanceof OrderedList || firstChild instanceof BulletList) {
				// A quote that starts with a list only peeks at its suffix, leaving it for the pop
				// after its siblings.
				if (StringUtils.isBlank(this.suffixSkeletonStack.peek()) && !this.isSkeletonEndWithBlockQuoteAndNewLine()) {
					addSkeleton(LINE_FEED.toString());
				}else {
					addSkeleton(this.suffixSkeletonStack.peek());
				}
			} else {
				// Only level-1 quotes write here; deeper quotes leave their suffix for the
				// paragraph cleanup above.
				BlockQuote blockQuoteNode = (BlockQuote) node;
				if (blockQuoteNode.getLevel() == 1) {
					String suffix = this.suffixSkeletonStack.pop();					
					addSkeleton(suffix);					
				}
			}
		}

		// The next sibling is walked before the pops below, so the entries those pops remove stay
		// visible to every later sibling.
		processNextNode(node);

		// Removes the entry left by a list item inside a list inside a quote, once all later items
		// have been walked.
		if (node instanceof ListItem) {
			Node grandParentNode = node.getParent().getParent();

			if (grandParentNode instanceof BlockQuote) {
				if (!this.suffixSkeletonStack.isEmpty()) {
					suffixSkeletonStack.pop();
				}
			}
		}

		// Removes the level-1 quote suffix that a list-led quote only peeked at; other level-1
		// quotes have already popped theirs above.
		if (node instanceof BlockQuote && !this.suffixSkeletonStack.isEmpty()) {
			BlockQuote blockQuoteNode = (BlockQuote) node;

			if (blockQuoteNode.getLevel() == 1) {
				this.suffixSkeletonStack.pop();				
			}
		}
		
		// Removes the quote prefix pushed for this paragraph once all of its siblings have been
		// walked.
		if(node instanceof Paragraph && !this.prefixSkeletonStack.isEmpty()) {	
			this.prefixSkeletonStack.pop();
		}
	}
	
	/**
	 * Starts an inline run at a formatted node, link, image, code span or emoji. A formatting node
	 * is expanded into its opening marker, children and closing clone, and the next sibling
	 * decides how far the run reaches. A following Text pulls in the rest of the line, and a line
	 * break ends the segment here.
	 */
	private void processFormattedNode(Node curr) {
		List<Node> nodes = new ArrayList<>();
		if (this.isFormattedNode(curr)) {
			this.handleSubchildrenNodesInFormattedNode(curr, nodes);
		} else {
			nodes.add(curr);
		}

		// A following Text makes this node and all later siblings one run in convertTextSegments,
		// which splits it again at line breaks.
		if (curr.hasNext()) {
			Node next = curr.getNext();

			if (next instanceof Text) {
				convertTextSegments(nodes, (Text) next);
			} else if (next instanceof SoftLineBreak || next instanceof HardLineBreak) {
				// The segment before the break is converted as mid-content, so a line feed follows
				// it; the next line's prefix is then written and the walk resumes after the break.
				this.multipleLineContent = true;
				this.endOfContent = false;
				this.convertTextSegment(nodes);
				this.addSkeleton(this.pollLinePrefix());

				if (next.hasNext()) {
					this.processChildNode(next.getNext());
				}
			} else if (!nodes.isEmpty()) {
				// Any other sibling, such as a link, code span or inline HTML, pulls all remaining
				// siblings into this segment as the last content of the block.
				this.getAllNextNodes(nodes, next);
				this.endOfContent = true;
				this.convertTextSegment(nodes);
				this.endOfContent = false;
			} else {
				this.processChildNode(next);
			}
		} else {
			// The last node of the content writes the pending suffix rather than a line feed.
			this.endOfContent = true;
			// When the node is last, a translatable run is converted, which also writes the
			// suffix. A non-translatable one is written as markup and the suffix is handled
			// directly.
			boolean isNodeContainText = this.isNodesTranslatable(nodes);
			if (isNodeContainText) {
				this.convertTextSegment(nodes);
			} else {
				this.addNodesToSkeleton(nodes);
				this.handleSuffixSkeleton();
			}	
			this.endOfContent = false;
		}
	}

	/**
	 * What the next line starts with after a line break: the quote prefix, else the paragraph's
	 * prefix for that line, taken from the queue, else nothing.
	 */
	private String pollLinePrefix() {
		if (!this.prefixSkeletonStack.isEmpty()) {
			return this.prefixSkeletonStack.peek();
		} else if (this.insideParagraphNode && !this.paragraphPrefixes.isEmpty()) {
			return this.paragraphPrefixes.poll();
		}
		return "";
	}

	/**
	 * The visited flag makes a second visit to the same Text node do nothing. A Text with siblings
	 * starts a run of the rest of the line; a lone Text is one final segment.
	 */
	private void processText(Node text) {
		if (text.isVisited())
			return;

		text.setVisited(true);
		List<Node> nodes = new ArrayList<>();
		if (text.getNext() != null) {
			convertTextSegments(nodes, text);
		} else {
			this.endOfContent = true;
			nodes.add(text);
			this.convertTextSegment(nodes);
			this.endOfContent = false;
		}
	}

	/**
	 * Joins a Text and its following siblings into one segment. With break type "break", each line
	 * break ends the current segment and the quote prefix is written again. With other types the
	 * break stays in the segment and is converted with it.
	 */
	private void convertTextSegments(List<Node> nodes, Node text) {
		Node prev = text;
		Node curr = prev.getNext();
		nodes.add(prev);

		while (curr != null) {
			if (curr instanceof SoftLineBreak || curr instanceof HardLineBreak) {
				// Example with type "break": for "a", a soft break and "b", segment "a" is
				// converted and followed by a line feed and the line prefix; "b" then becomes the
				// final segment, whose conversion writes the suffix.
				if (StringUtils.equals("break", this.extractionRules.getSoftLineBreakType())) {
					this.multipleLineContent = true;
					this.endOfContent = false;
					this.convertTextSegment(nodes);
					this.addSkeleton(this.pollLinePrefix());
					// The list is cleared because the segment converter has already rewritten it
					// in place while splitting off leading and trailing skeleton nodes.
					nodes.clear();
				} else {
					nodes.add(curr);
				}
			} else if (curr instanceof HtmlInline) {
				HtmlInline htmlInline = (HtmlInline) curr;
				// An HTML <br> followed by a line break ends the segment. The br literal, a line
				// feed and the next line's prefix go to the skeleton and curr jumps past the break.
				// A <br> in mid-line stays inline. A <br> as the last node marks the end of content
				// and is followed by the pending suffix.
				if (htmlInline.isBRTag()) {
					boolean lineBreakFollowed = false;

					if (curr.hasNext()) {
						if (curr.getNext() instanceof SoftLineBreak || curr.getNext() instanceof HardLineBreak) {
							this.multipleLineContent = true;
							this.endOfContent = false;
							prev = curr.getNext();
							curr = curr.getNext().getNext();
							lineBreakFollowed = true;
						} else {
							nodes.add(curr);
							prev = curr;
							curr = curr.getNext();
							continue;
						}
					} else {
						this.endOfContent = true;
						this.endOfBRTag = true;
					}

					// The flags hold only while the segment before the <br> is converted.
					this.htmlBRTag = true;
					this.convertTextSegment(nodes);
					this.htmlBRTag = false;
					this.endOfBRTag = false;
					this.addSkeleton(htmlInline.getLiteral());

					nodes.clear();

					if (lineBreakFollowed) {
						this.addSkeleton(LINE_FEED.toString());
						this.addSkeleton(this.pollLinePrefix());
						// curr already points past the line break
						continue;
					}
					this.handleSuffixSkeleton();
				} else {
					nodes.add(curr);
				}
			} else {
				if (this.isFormattedNode(curr)) {
					this.handleSubchildrenNodesInFormattedNode(curr, nodes);
				} else {
					nodes.add(curr);
				}
			}

			prev = curr;
			curr = curr.getNext();
		}

		// Whatever is left after the last break is the final segment of the content, so the block
		// suffix follows it.
		if (!nodes.isEmpty()) {
			this.endOfContent = true;
			this.convertTextSegment(nodes);
			nodes.clear();
			this.endOfContent = false;
		}
	}

	/**
	 * Flattens a formatting node into a sequence: the node, its children with nested formatting
	 * expanded, and an end-flagged clone. For example, strong around "a ", emphasised "b" and " c"
	 * gives [strong, "a ", em, "b", em end, " c", strong end], and the converter pairs each end
	 * clone with its opener.
	 */
	private void handleSubchildrenNodesInFormattedNode(Node curr, List<Node> nodes) {
		Node clonedNode = (Node) curr.clone();
		this.setEndTagToFormatNode(clonedNode);

		Node firstChild = curr.getFirstChild();

		nodes.add(curr);
		nodes.add(firstChild);
				
		// handle formatted / nested node in formatted node
		Node nodePtr = firstChild;
		Stack<Node> endTagStack = new Stack<>();
		
		// This loop handles formatting nested as the first child: it pushes each closer and adds
		// the inner children, and the closers come out innermost first below.
		while(isFormattedNode(nodePtr)) {
			Node endTagNode = (Node) nodePtr.clone();
			setEndTagToFormatNode(endTagNode);
			 endTagStack.push(endTagNode);
			 
			 nodePtr = nodePtr.getFirstChild();
			 
			 if(nodePtr == null) {
				 break;
			 }
			 
			 nodes.add(nodePtr);			 
			 getAllNodesFromCurrNode(nodes, nodePtr);			 
		}
		
		while(!endTagStack.isEmpty()) {
			nodes.add(endTagStack.pop());
		}
			
		getAllNodesFromCurrNode(nodes, firstChild);
		
		nodes.add(clonedNode);
	}

	/**
	 * Only the five paired formatting types count. Links, images, code and emoji stay single nodes
	 * in a run.
	 */
	private boolean isFormattedNode(Node node) {
		if (node == null)
			return false;

		if (!(node instanceof Emphasis) && !(node instanceof StrongEmphasis) && !(node instanceof Strikethrough)
				&& !(node instanceof Highlight) && !(node instanceof Underline)) {

			return false;
		}

		return true;

	}

	/**
	 * Flags a clone as the closing counterpart of its formatting node. Any other node type is left
	 * unchanged.
	 */
	private void setEndTagToFormatNode(Node clonedNode) {
		if (clonedNode instanceof Emphasis) {
			Emphasis emphasisNode = (Emphasis) clonedNode;
			emphasisNode.setEndTag(true);
		} else if (clonedNode instanceof StrongEmphasis) {
			StrongEmphasis strongEmphasisNode = (StrongEmphasis) clonedNode;
			strongEmphasisNode.setEndTag(true);
		} else if (clonedNode instanceof Strikethrough) {
			Strikethrough strikethroughNode = (Strikethrough) clonedNode;
			strikethroughNode.setEndTag(true);
		} else if (clonedNode instanceof Highlight) {
			Highlight highlightNode = (Highlight) clonedNode;
			highlightNode.setEndTag(true);
		} else if (clonedNode instanceof Underline) {
			Underline underline = (Underline) clonedNode;
			underline.setEndTag(true);
		}
	}

	/**
	 * A run with nothing translatable is written to the skeleton as markup. Otherwise leading and
	 * trailing breaks, code and idle images go to the skeleton around a new paragraph, and the
	 * paragraph marker goes between them. For example, [code, "Hello", soft break] writes the
	 * code, a marker and "\n". The suffix is handled in both cases.
	 */
	private void convertTextSegment(List<Node> nodes) {
		if (nodes.isEmpty()) {
			return;
		}

		if (!isNodesTranslatable(nodes)) {
			addNodesToSkeleton(nodes);
		} else {
			XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
			// Tag and reference counters start at 1 for each segment, so ids are unique only
			// within one paragraph.
			MutableInt tagId = new MutableInt(1);
			MutableInt refId = new MutableInt(1);						
			List<Node> prefixSkeletonNodes = new ArrayList<>();
			List<Node> suffixSkeletonNodes = new ArrayList<>();
			// Both helpers rewrite the given list in place, leaving only the middle part for
			// conversion.
			getPrefixSkeletonNodes(nodes, prefixSkeletonNodes);
			getSuffixSkeletonNodes(nodes, suffixSkeletonNodes);
			
			addNodesToSkeleton(prefixSkeletonNodes);

			convertTextSegment(nodes, contentBuilder, tagId, refId);

			addTranslatedContents(contentBuilder);

			addNodesToSkeleton(suffixSkeletonNodes);
		}

		handleSuffixSkeleton();

	}

	private void convertTextSegment(List<Node> nodes,
			XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, MutableInt refId) {
		// Pairs each closer with the opener on top of this stack. An end-flagged node met while
		// the stack is empty falls through to the open-tag branch.
		Stack<InternalTag> tagStack = new Stack<>();
		boolean hasContent = true;
		for (Node node : nodes) {
			if (node instanceof Text) {
				Text textNode = (Text) node;
				String text = textNode.getLiteral();
				lastTextBeforeException = text;
				// Whitespace-only text is still added to the segment; only empty text is skipped.
				if (StringUtils.isBlank(text)) {
					if (hasContent && text.length() > 0)
						parseInternalTags(text, contentBuilder, tagId);

					continue;
				}

				hasContent = true;
				parseInternalTags(text, contentBuilder, tagId);
				
				// Escape characters are recorded under the current paragraph counter, which is the
				// id of the paragraph this segment is about to become.
				handleEscapedChar(textNode);
			} else if (node instanceof Emphasis) {
				Emphasis emphasisNode = (Emphasis) node;
				// The closer's own delimiter is used as its content, so, for example, an opening
				// asterisk can be matched by a different closing delimiter if the parser recorded
				// one.
				if (emphasisNode.isEndTag() && !tagStack.isEmpty()) {
					InternalTag internalTag = tagStack.pop();
					setCloseTag(internalTag,  contentBuilder, tagId, emphasisNode.getClosingDelimiter());
				} else {
					String openDelimiter = emphasisNode.getOpeningDelimiter();
					String closeDelimiter = emphasisNode.getClosingDelimiter();

					setOpenTag(HTML_EM, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
				}
			} else if (node instanceof StrongEmphasis) {
				StrongEmphasis strongEmphasisNode = (StrongEmphasis) node;
				if (strongEmphasisNode.isEndTag() && !tagStack.isEmpty()) {
					InternalTag internalTag = tagStack.pop();
					setCloseTag(internalTag, contentBuilder, tagId, strongEmphasisNode.getClosingDelimiter());
				} else {
					String openDelimiter = strongEmphasisNode.getOpeningDelimiter();
					String closeDelimiter = strongEmphasisNode.getClosingDelimiter();

					setOpenTag(HTML_STRONG, tagStack, contentBuilder, tagId,refId, openDelimiter, closeDelimiter);
				}
			} else if (node instanceof Strikethrough) {
				Strikethrough strikethroughNode = (Strikethrough) node;
				if (strikethroughNode.isEndTag() && !tagStack.isEmpty()) {
					InternalTag internalTag = tagStack.pop();
					setCloseTag(internalTag, contentBuilder, tagId, strikethroughNode.getClosingDelimiter());
				} else {
					String openDelimiter = strikethroughNode.getOpeningDelimiter();
					String closeDelimiter = strikethroughNode.getClosingDelimiter();

					setOpenTag(HTML_STRIKE_THROUGH, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
				}
			} else if (node instanceof Underline) {
				Underline underlineNode = (Underline) node;
				if (underlineNode.isEndTag() && !tagStack.isEmpty()) {
					InternalTag internalTag = tagStack.pop();
					setCloseTag(internalTag,contentBuilder, tagId, underlineNode.getClosingDelimiter());
				} else {
					String openDelimiter = underlineNode.getOpeningDelimiter();
					String closeDelimiter = underlineNode.getClosingDelimiter();

					setOpenTag(HTML_UNDERLINE, tagStack, contentBuilder, tagId, refId, openDelimiter, closeDelimiter);
				}
			} else if (node instanceof Highlight) {
				Highlight highlightNode = (Highlight) node;
				if (highlightNode.isEndTag() && !tagStack.isEmpty()) {
					InternalTag internalTag = tagStack.pop();
					setCloseTag(internalTag,  contentBuilder, tagId, highlightNode.getClosingDelimiter());
				} else {
					String openDelimiter = highlightNode.getOpeningDelimiter();
					String closeDelimiter = highlightNode.getClosingDelimiter();

					setOpenTag(HTML_HIGHLIGHT, tagStack,  contentBuilder, tagId, refId,openDelimiter, closeDelimiter);
				}
			} else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
				// With "tag", a break becomes a placeholder: a quote prefix wins, then a remaining
				// paragraph prefix, then a plain <br/>. With "none" it becomes one space. Any
				// other value (a break inside a link or a formatting pair, which cannot end the
				// segment) becomes a placeholder of the line feed and the next line's prefix.
				String breakType = this.extractionRules.getSoftLineBreakType();
				// For the "tag" type, a quote prefix is only peeked, because every line of the
				// quote needs it, while a paragraph prefix is consumed, one per line.
				if (StringUtils.equals("tag", breakType)) {
					if(!this.prefixSkeletonStack.isEmpty()) {						
						setLineBreakWithPrefixContent(contentBuilder, tagId, this.prefixSkeletonStack.peek());
					}else if(this.insideParagraphNode && !this.paragraphPrefixes.isEmpty()) {
						setLinebreakTagWithPrefixSpaces(contentBuilder, tagId, this.paragraphPrefixes.poll());
					}else {
						setLinebreakTag(contentBuilder, tagId);
					}
				} else if (StringUtils.equals("none", breakType)) {
					contentBuilder.addText(SPACE);
				} else {
					setLineBreakWithPrefixContent(contentBuilder, tagId, this.pollLinePrefix());
				}
			} else if (node instanceof Link) {
				Link linkNode = (Link) node;

				// Autolinks become a plain open/text/close pair; other links may carry
				// sub-paragraphs for their URL and title.
				if (linkNode.isAutoLink()) {
					setAutoLinkTag(linkNode, contentBuilder, tagId, refId);
				} else {
					setHyperLinkTag(linkNode, contentBuilder, tagId, refId);
				}

			} else if (node instanceof Code) {
				this.setInlineCodeTag((Code) node, contentBuilder, tagId);
			} else if (node instanceof Image) {
				this.setImageTag((Image) node, contentBuilder, tagId);
			} else if (node instanceof HtmlInline) {
				HtmlInline htmlInline = (HtmlInline) node;
				String tagName = htmlInline.getTagName();
				String tagContent = htmlInline.getLiteral();

				// An HTML open tag keeps its literal as opening content with empty closing
				// content. The matching close tag supplies its own literal.
				if (htmlInline.getClosingType() == PlaceableClosingType.OPEN) {
					// An HTML open tag pushes onto the same stack as Markdown formatting, so the
					// next inline close tag pairs with whichever opener is on top.
					setOpenTag(tagName, tagStack, contentBuilder,tagId,refId,tagContent,"");
				} else if (htmlInline.getClosingType() == PlaceableClosingType.CLOSE && !tagStack.isEmpty()) {
					InternalTag internalTag = tagStack.pop();
					setCloseTag(internalTag,contentBuilder, tagId, tagContent);
				} else {
					// A br that is neither open nor closed, or an unmatched close, becomes a
					// standalone placeholder. A br's tag name gets the "html-" prefix, which keeps
					// it apart from the break placeables built with HTML_BR.
					if(htmlInline.isBRTag()) {
						tagName = "html-" + htmlInline.getTagName();
					}
					
					setStandaloneTag(tagName, contentBuilder, tagId, tagContent);
				}
			} else if(node instanceof HtmlEntity) {
				this.setHtmlEntityStandaloneTag((HtmlEntity) node, contentBuilder, tagId);
			} else if(node instanceof Emoji){
				this.setEmojiStandaloneTag((Emoji) node, contentBuilder, tagId);
			}
		}
	}
	
	/**
	 * Splits text on the configured internal-tag pattern; each match becomes a standalone
	 * "x-variable" placeable with a space as its equivalent text. For example, if the pattern
	 * matched "{0}", then "Hi {0}!" would give the text "Hi ", one placeable and the text "!".
	 * Without a pattern the text is added whole.
	 */
	private void parseInternalTags(String text, XliffTranslatableContentBuilder contentBuilder,
			MutableInt tagId) {
		Pattern internalTagPattern = this.extractionRules.getInternalTagPattern();
		if (internalTagPattern == null) {
			contentBuilder.addText(text);
			return;
		}

		int pos = 0;
		Matcher matcher = internalTagPattern.matcher(text);
		while (matcher.find(pos)) {
			if (matcher.start() > pos) {
				contentBuilder.addText(text.substring(pos, matcher.start()));
			}

			XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
			String variableName = matcher.group();

			xPlaceableBuilder.addText(variableName);

			PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
			PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-variable");

			TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type,
					String.valueOf(tagId.intValue()));

			tag.setEquivText(SPACE);

			contentBuilder.addPlaceable(tag);

			tagId.increment();

			pos = matcher.end();
		}

		if (pos < text.length()) {
			contentBuilder.addText(text.substring(pos));
		}
	}

	/**
	 * Removes every pattern match and reports whether non-blank text remains. For example, with
	 * the same pattern, "{0} {1}" leaves " " and counts as untranslatable. Without a pattern the
	 * text always counts.
	 */
	private boolean isContainsTranslatableText(String text) {
		Pattern internalTagPattern = this.extractionRules.getInternalTagPattern();
		if (internalTagPattern == null) {
			return true;
		}

		StringBuffer sb = new StringBuffer();
		int pos = 0;
		Matcher matcher = internalTagPattern.matcher(text);
		while (matcher.find(pos)) {
			if (matcher.start() > pos) {
				sb.append(text, pos, matcher.start());
			}

			pos = matcher.end();
		}

		if (pos < text.length()) {
			sb.append(text.substring(pos));
		}

		return StringUtils.isNotBlank(sb.toString());
	}

	/**
	 * Returns the inline HTML node followed by all of its later siblings, with formatting nodes
	 * expanded.
	 */
	private List<Node> getAllNodesStartFromHtmlInlineNode(HtmlInline node) {
		List<Node> nodes = new ArrayList<>();
		nodes.add(node);
		this.getAllNodesFromCurrNode(nodes, node);

		return nodes;
	}

	/**
	 * Adds the siblings after the given node but not the node itself. Each formatting sibling is
	 * followed by its first child, that child's siblings, taken recursively, and its end clone.
	 */
	private void getAllNodesFromCurrNode(List<Node> nodes, Node node) {
		Node curr = node.getNext();

		while (curr != null) {
			nodes.add(curr);

			if (this.isFormattedNode(curr)) {
				Node clonedNode = (Node) curr.clone();
				this.setEndTagToFormatNode(clonedNode);
				Node firstChild = curr.getFirstChild();
			
				if(firstChild != null) {
					nodes.add(firstChild);
					getAllNodesFromCurrNode(nodes, firstChild);
				}

				nodes.add(clonedNode);
			}
						
			curr = curr.getNext();
		}
	}

	/**
	 * Returns true at the first qualifying node. That can be non-blank, extractable text with
	 * something left after internal tags are removed; an image that some image rule applies to; a
	 * link when a URL rule is on or its first child is Text; or any emoji. Code, breaks and
	 * entities never qualify alone.
	 */
	private boolean isNodesTranslatable(List<Node> nodes) {
		if (nodes.isEmpty()) {
			return false;
		}

		for (Node node : nodes) {
			if (node instanceof Text) {
				Text textNode = (Text) node;
				String text = textNode.getLiteral();
				if (StringUtils.isNotBlank(text) && this.extractionSupport.isExtractable(text)
						&& this.isContainsTranslatableText(text)) {
					return true;
				}
			}else if (node instanceof Link || node instanceof Image ) {
					
					if(node instanceof Image) {
						Image imageNode = (Image) node;
						if(this.isImageNodeTranslatable(imageNode)) {
							return true;
						}
					}
							
					if(node instanceof Link) {
						Node child = node.getFirstChild();
						if (this.extractionRules.isExtractUrlTitle() || this.extractionRules.isExtractUrlValue()
								|| (child != null && child instanceof Text)) {		
							return true;
						}		
					}

			} else if (node instanceof HtmlInline) {
				HtmlInline htmlInlineNode = (HtmlInline) node;
				// An HTML open tag qualifies only when its next sibling is another inline HTML
				// node that is not a close tag; an open tag followed directly by its close, or by
				// text, does not qualify here.
				if (htmlInlineNode.getClosingType() == PlaceableClosingType.OPEN) {
					Node nextNode = htmlInlineNode.getNext();
					if (nextNode instanceof HtmlInline) {
						HtmlInline nextHtmlInlineNode = (HtmlInline) nextNode;
						if (nextHtmlInlineNode.getClosingType() != PlaceableClosingType.CLOSE) {
							return true;
						}
					}
				}
			} else if(node instanceof Emoji) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The link-value rule alone is enough, even when the destination is empty; the title and alt
	 * rules also need a title or an alt child.
	 */
	private boolean isImageNodeTranslatable(Image imageNode) {
		String title = imageNode.getTitle();
		if (StringUtils.isNotEmpty(title) && this.extractionRules.isExtractImageTitle()) {
			return true;
		}

		if (imageNode.getFirstChild() != null && this.extractionRules.isExtractImageAltText()) {
			return true;
		}

		if (this.extractionRules.isExtractImageLinkValue()) {
			return true;
		}

		return false;
	}

	/**
	 * Moves leading br tags, line breaks and code spans into the prefix list and stops at the
	 * first other node. For example, [break, code, "Hi", code] leaves ["Hi", code] to be
	 * converted.
	 */
	private void getPrefixSkeletonNodes(List<Node> nodes, List<Node> prefixSkeletonNodes) {
		List<Node> newNodes = new ArrayList<>();
		boolean translatable = false;
		int max = nodes.size();
		for (int i = 0; i < max; i++) {
			Node node = nodes.get(i);
			if (!translatable) {
				if (node instanceof HtmlInline && ((HtmlInline) node).isBRTag()) {
					prefixSkeletonNodes.add(node);
				} else if (node instanceof SoftLineBreak || node instanceof HardLineBreak || node instanceof Code) {
					prefixSkeletonNodes.add(node);
				} else {
					newNodes.add(node);
					translatable = true;
				}
			} else {
				newNodes.add(node);
			}
		}

		nodes.clear();
		nodes.addAll(newNodes);
	}

	/**
	 * Scans backward, moving trailing breaks, code spans and images that no rule applies to into
	 * the suffix list. Both lists are reversed at the end, so document order is restored; for
	 * example, ["Hi", image, break] leaves ["Hi"] with suffix [image, break].
	 */
	private void getSuffixSkeletonNodes(List<Node> nodes, List<Node> suffixSkeletonNodes) {
		List<Node> newNodes = new ArrayList<>();
		boolean translatable = false;
		int max = nodes.size();
		for (int i = max - 1; i >= 0; i--) {
			Node node = nodes.get(i);
			if (!translatable) {
				if (node instanceof Image) {
					Image imageNode = (Image) node;
					if (!this.isImageNodeTranslatable(imageNode)) {
						suffixSkeletonNodes.add(node);
					} else {
						newNodes.add(node);
						translatable = true;
					}
				} else if (node instanceof SoftLineBreak || node instanceof HardLineBreak || node instanceof Code) {
					suffixSkeletonNodes.add(node);
				} else {
					newNodes.add(node);
					translatable = true;
				}
			} else {
				newNodes.add(node);
			}
		}

		nodes.clear();
		nodes.addAll(newNodes);
		Collections.reverse(nodes);
		Collections.reverse(suffixSkeletonNodes);
	}

	/**
	 * Writes code, text, images, links, line breaks, inline HTML, entities and formatting markers
	 * as markup. Emoji are always translatable and never come here.
	 */
	private void addNodesToSkeleton(List<Node> nodes) {
		if (nodes.isEmpty()) {
			return;
		}

		for (Node node : nodes) {
			if (node instanceof Code) {
				Code codeNode = (Code) node;
				// A code span is rebuilt with as many backticks on each side as its level; for
				// example, level 2 and "a" give "``a``".
				String tagContent = delimitedText(codeNode.getLiteral(), codeNode.getLevel(), BACK_TICK);
				addSkeleton(tagContent);
			} else if (node instanceof Text) {
				this.handleTextNodeWithEscapedCharsToSkeleton((Text) node);
			} else if (node instanceof Image) {
				handleImageNodeToSkeleton((Image) node);
			} else if (node instanceof Link) {
				handleLinkNodeToSkeleton((Link) node);
			} else if (node instanceof SoftLineBreak) {
				addSkeleton(LINE_FEED.toString());
			} else if (node instanceof HardLineBreak) {
				addSkeleton(CARRIAGE_RETURN.toString());
				addSkeleton(LINE_FEED.toString());

			} else if (node instanceof HtmlInline) {
				HtmlInline htmlInlineNode = (HtmlInline) node;
				addSkeleton(htmlInlineNode.getLiteral());
			} else if (node instanceof HtmlEntity) {
				addSkeleton(((HtmlEntity) node).getLiteral());
			} else if (this.isFormattedNode(node)) {
				// Called only for nodes that pass isFormattedNode, so the final cast in
				// getFormatDelimiter always meets an Underline.
				addSkeleton(this.getFormatDelimiter(node));
			}
		}
	}

	/**
	 * The closing delimiter of an end-flagged clone, else the opening one.
	 */
	private String getFormatDelimiter(Node node) {
		if (node instanceof Emphasis) {
			Emphasis emphasisNode = (Emphasis) node;
			return emphasisNode.isEndTag() ? emphasisNode.getClosingDelimiter() : emphasisNode.getOpeningDelimiter();
		} else if (node instanceof StrongEmphasis) {
			StrongEmphasis strongEmphasisNode = (StrongEmphasis) node;
			return strongEmphasisNode.isEndTag() ? strongEmphasisNode.getClosingDelimiter()
					: strongEmphasisNode.getOpeningDelimiter();
		} else if (node instanceof Strikethrough) {
			Strikethrough strikethroughNode = (Strikethrough) node;
			return strikethroughNode.isEndTag() ? strikethroughNode.getClosingDelimiter()
					: strikethroughNode.getOpeningDelimiter();
		} else if (node instanceof Highlight) {
			Highlight highlightNode = (Highlight) node;
			return highlightNode.isEndTag() ? highlightNode.getClosingDelimiter() : highlightNode.getOpeningDelimiter();
		}
		Underline underlineNode = (Underline) node;
		return underlineNode.isEndTag() ? underlineNode.getClosingDelimiter() : underlineNode.getOpeningDelimiter();
	}

	private void addPrefixAndSuffixSkeleton(Node node) {
		addPrefixToSkeleton(node);
		addSuffixToSkeleton(node);
	}

	/**
	 * A null prefix writes nothing.
	 */
	private void addPrefixToSkeleton(Node node) {
		if (node.getPrefix() == null) {
			return;
		}

		addSkeleton(node.getPrefix());
	}

	private void addSuffixToSkeleton(Node node) {
		if (node.getSuffix() == null) {
			return;
		}

		addSkeleton(node.getSuffix());
	}

	/**
	 * Writes "id:c,c%id:c". For example, paragraph 1 with underscore and asterisk and paragraph 3
	 * with hash give "1:_,*%3:#". The trailing comma and the trailing percent sign are cut off,
	 * and every set has at least one character because a set is stored only when a character is
	 * added.
	 */
	private void addEscapedCharsToHeader() {
		if (escapedCharsMap.isEmpty())
			return;

		StringBuffer sb = new StringBuffer();
		StringBuffer sub = new StringBuffer();

		for (Integer paraId : escapedCharsMap.keySet()) {
			sub.setLength(0);
			sub.append(paraId).append(COLON);

			Set<Character> set = escapedCharsMap.get(paraId);

			for (Character ch : set) {
				sub.append(ch).append(COMMA);
			}

			sub.setLength(sub.length() - 1);
			sb.append(sub).append(PERCENTAGE);
		}

		sb.setLength(sb.length() - 1);

		this.builder.addUserAttribute(ESCAPED_CHAR_KEY, sb.toString());

	}

	/**
	 * Both the single escaped character and the list of escaped characters are recorded, with
	 * duplicates merged by the set.
	 */
	private void handleEscapedChar(Text textNode) {
		if (!textNode.isContainsEscapedChar())
			return;

		Character ch = textNode.getEscapedChar();
		
		addValidEscapedCharToSet(ch);
		
		for (Character ch2 : textNode.getEscapedChars()) {
			addValidEscapedCharToSet(ch2);
		}
	}
	
	private void addValidEscapedCharToSet(Character ch) {
		if(!isValidEscapeChar(ch)) {
			return;
		}
		
		// A set is created on first use for this paragraph id and stored back, so later characters
		// of the same segment join it.
		Set<Character> set = escapedCharsMap.getOrDefault(paragraphId, new LinkedHashSet<>());
		set.add(ch);
		
		escapedCharsMap.put(paragraphId, set);
	}
	
	/**
	 * Only the listed Markdown punctuation is recorded; any other escaped character is ignored.
	 */
	private boolean isValidEscapeChar(Character ch) {
		switch(ch) { 
			case '_' :
			case '{' :
			case '}' :
			case '(' :
			case ')' :
			case '[' :
			case ']' :
			case '.' :
			case '+' :
			case '-' :
			case '*' :
			case '\\':
			case '`' :
			case '#' :
			case '!' :
			case '|' :
				return true;
		}
		
		return false;
	}

	/**
	 * Puts a backslash back before every occurrence of the node's escaped characters in the
	 * literal. For example, "a*b*" with an escaped asterisk becomes "a\*b\*".
	 */
	private void handleTextNodeWithEscapedCharsToSkeleton(Text textNode) {
		String text = textNode.getLiteral();
		StringBuffer sb = new StringBuffer();

		if (!textNode.isContainsEscapedChar())
			sb.append(text);
		else {
			Set<Character> escapedCharSet = new LinkedHashSet<>();
			
			escapedCharSet.add(textNode.getEscapedChar());			
			escapedCharSet.addAll(textNode.getEscapedChars());

			for (char ch : text.toCharArray()) {
				if (escapedCharSet.contains(ch)) {
					sb.append(BACK_SLASH);
				}
				sb.append(ch);
			}
		}

		this.addSkeleton(sb.toString());
	}

	private void handleImageNodeToSkeleton(Image image) {
		String imageNodeText = this.getImageNodeAsText(image);

		this.addSkeleton(imageNodeText);
	}

	/**
	 * Rebuilds the image as Markdown. For example, alt "cat", destination "c.png" and title "T"
	 * give ![cat](c.png "T"); a missing destination or title is left out.
	 */
	private String getImageNodeAsText(Image image) {
		StringBuffer sb = new StringBuffer();
		String title = image.getTitle();
		String destination = image.getDestination();
		sb.append("![");
		Node firstChild = image.getFirstChild();
		addFirstChildToSkeletonStringBuffer(sb, firstChild);
		sb.append("](");
		if (StringUtils.isNotEmpty(destination)) {
			sb.append(destination);
		}
		if (StringUtils.isNotEmpty(title)) {
			sb.append(SPACE).append(QUOTE);
			sb.append(title);
			sb.append(QUOTE);
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Inline links are rebuilt as [text](destination), with only the destination inside the
	 * parentheses; autolinks are rebuilt as <text>.
	 */
	private void handleLinkNodeToSkeleton(Link linkNode) {
		StringBuffer sb = new StringBuffer();

		Node firstChild = linkNode.getFirstChild();

		if (!linkNode.isAutoLink()) {
			sb.append("[");
			addFirstChildToSkeletonStringBuffer(sb, firstChild);
			sb.append("](");
			sb.append(linkNode.getDestination());
			sb.append(")");
		} else {
			sb.append("<");
			addFirstChildToSkeletonStringBuffer(sb, firstChild);
			sb.append(">");
		}

		this.addSkeleton(sb.toString());
	}

	/**
	 * Writes only the given child: Text as its literal, Image as rebuilt markup; any other node
	 * type adds nothing.
	 */
	private void addFirstChildToSkeletonStringBuffer(StringBuffer sb, Node node) {
		if (node == null) {
			return;
		}

		if (node instanceof Text) {
			Text textNode = (Text) node;
			sb.append(textNode.getLiteral());
		} else if (node instanceof Image) {
			Image imageNode = (Image) node;
			String imageNodeText = getImageNodeAsText(imageNode);
			sb.append(imageNodeText);
		}
	}

	/**
	 * Adds the segment as a builder paragraph with no target content and writes its marker, the
	 * paragraph id between braces, wrapped in U+FFFC characters. The local paragraph counter then
	 * moves on, and only here, so sub-paragraphs do not move it.
	 */
	private void addTranslatedContents(XliffTranslatableContentBuilder contentBuilder) {
		List<TranslatedContent> translatedContents = new ArrayList<>();

		TranslatableContentBuilder.TranslatableContent sourceTranslatedContent = contentBuilder.getTranslatableContent();
		if (!sourceTranslatedContent.isEmpty()) {
			translatedContents.add(new TranslatedContentImpl(sourceTranslatedContent, null));

			XliffParagraph para = builder.addParagraph(translatedContents);

			this.addSkeleton("\ufffc{");
			this.addSkeleton(para.getId());
			this.addSkeleton("}\ufffc");

			paragraphId++;
		}	
		
		// Link markup that addLinkToSkeletonQueue queued while the segment was being built is
		// written after the paragraph marker. The queue is drained even when no paragraph was
		// added.
		while(!skeletonQueue.isEmpty()) {
			this.addSkeleton(skeletonQueue.poll());
		}
	}

	/**
	 * A single-line segment pops and writes its suffix. In multi-line content, the end of content
	 * peeks at the suffix, leaving it for the pop in processNode. A mid-content break writes only
	 * a line feed. Nothing is written before a <br> that ends the line or the content, as that path
	 * writes the break or the suffix after the <br> itself.
	 */
	private void handleSuffixSkeleton() {
		if (suffixSkeletonStack.isEmpty()) {
			return;
		}

		if (multipleLineContent) {
			if (endOfContent && !endOfBRTag) {
				addSkeleton(suffixSkeletonStack.peek());
			} else if (!this.htmlBRTag) {
				this.addNewLineToSkeleton();
			}
		} else if (!this.endOfBRTag) {
			String text = suffixSkeletonStack.pop();
			this.addSkeleton(text);
		}
	}

	/**
	 * Creates an opening placeable with the current tag and reference ids and pushes the close
	 * delimiter under that reference id. For example, the first opener in a segment gets id "1"
	 * and reference "1", and its closer later gets id "2" and reference "1". Both counters
	 * advance.
	 */
	private void setOpenTag(String tagName, Stack<InternalTag> tagStack,
			XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, MutableInt refId, String openDelimiter, String closeDelimiter) {
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.OPEN, openDelimiter,
				mapHtmlTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId.intValue()));
		tag.setReferenceId(refId.toString());
		contentBuilder.addPlaceable(tag);		

		tagStack.push(new InternalTag(tagName, closeDelimiter, refId.toInteger()));

		tagId.increment();
		refId.increment();
	}

	/**
	 * A null close content falls back to the delimiter stored by the opener. The reference id
	 * comes from the opener, and only the tag counter advances.
	 */
	private void setCloseTag(InternalTag internalTag,
			XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, String closeTagContent) {
		String tagName = internalTag.tagName;
		String tagContent;

		if (closeTagContent == null)
			tagContent = internalTag.tagContent;
		else
			tagContent = closeTagContent;

		Integer openRefId = internalTag.refId;
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.CLOSE, tagContent,
				mapHtmlTagType(PlaceableTagName.EPT, tagName), String.valueOf(tagId.intValue()));
		tag.setReferenceId(openRefId.toString());
		contentBuilder.addPlaceable(tag);

		tagId.increment();

	}

	/**
	 * A standalone placeable takes the next tag id and no reference id.
	 */
	private void setStandaloneTag(String tagName, 
			XliffTranslatableContentBuilder contentBuilder,MutableInt tagId,String tagContent) {
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * The decoded entity is both displayed and used as the equivalent text, so tools see the
	 * character and the skeleton keeps the literal.
	 */
	private void setHtmlEntityStandaloneTag(HtmlEntity htmlEntity, XliffTranslatableContentBuilder contentBuilder, MutableInt tagId) {
		String tagName = "entity";
		String tagContent = htmlEntity.getLiteral();

		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
		
		tag.setDisplayText(htmlEntity.getDecodedEntity());
		tag.setEquivText(htmlEntity.getDecodedEntity());
		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * The emoji literal is shown as display text, but a space is its equivalent text.
	 */
	private void setEmojiStandaloneTag(Emoji emoji, XliffTranslatableContentBuilder contentBuilder, MutableInt tagId) {
		String tagName = "emoji";
		String tagContent = emoji.getLiteral();

		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
		
		tag.setDisplayText(tagContent);
		tag.setEquivText(SPACE);
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}

	/**
	 * A link that is not extracted is queued as skeleton markup and adds nothing to the segment.
	 * Otherwise an opening "[" placeable is followed by the link text, and the nested children
	 * take new reference ids. The closer is either a plain "](...)" tag or "]" plus a placeholder
	 * holding sub-paragraphs for the URL and title.
	 */
	private void setHyperLinkTag(Link link, XliffTranslatableContentBuilder contentBuilder,  MutableInt tagId, MutableInt refId) {			
		String openTagContent = "[";
		
		if(this.isLinkNodeNotExtractable(link)) {
			addLinkToSkeletonQueue(link);			
			return;
		}
							
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.OPEN, openTagContent,
				mapHtmlTagType(PlaceableTagName.BPT, HTML_HREF), String.valueOf(tagId.intValue()));

		tag.setReferenceId(refId.toString());
		contentBuilder.addPlaceable(tag);

		tagId.increment();

		// Each nested child pushes the reference id it reserves. The closing tag takes the top of
		// this stack, and when nothing was pushed, the current refId, which still equals the
		// opener's. For example, with bold link text: opener id 1, reference 1; push 1; bold pair,
		// reference 2; closer id 4, reference 1.
		Stack<Integer> refIdStack = new Stack<>();
		
		Node firstChild = link.getFirstChild();
		while (firstChild != null) {
			if (firstChild instanceof Text) {
				Text text = (Text) firstChild;
				// Text followed by siblings sends the rest of the link's children through the
				// segment converter and stops the loop; a lone text child is added as plain text.
				if (text.hasNext()) {
					List<Node> nodes = new ArrayList<>();
					getAllNextNodes(nodes, text);

					refIdStack.push(refId.toInteger());
					refId.increment();
					this.convertTextSegment(nodes,contentBuilder,tagId,refId);

					break;
				} else {
					contentBuilder.addText(text.getLiteral());
				}
			} else if (firstChild instanceof StrongEmphasis) {
				refIdStack.push(refId.toInteger());
				refId.increment();
				
				handleInlineStrongEmphasis((StrongEmphasis) firstChild, contentBuilder, tagId, refId);
			} else if (firstChild instanceof Emphasis) {
				refIdStack.push(refId.toInteger());
				refId.increment();
				
				handleInlineEmphasis((Emphasis) firstChild, contentBuilder, tagId, refId);
			} else if (firstChild instanceof Code) {

				this.setInlineCodeTag((Code) firstChild, contentBuilder, tagId);
			} else if(firstChild instanceof Image) {
				refIdStack.push(refId.toInteger());
				refId.increment();
				
				setImageTag((Image)firstChild, contentBuilder, tagId);
			}

			firstChild = firstChild.getNext();
		}

		String valueTrailingSpace = link.getValueTrailingSpace();
		String titleTrailingSpace = link.getTitleTrailingSpace();
		String hrefLink = link.getDestination();		
		
		List<SubInfo> subInfos = new ArrayList<>();

		// Sub-paragraphs are made in a fixed order, destination then title, and only for values
		// that are present and enabled by a rule.
		if(StringUtils.isNotEmpty(hrefLink) &&  this.extractionRules.isExtractUrlValue()) {
			this.addNewSubInfo(subInfos, link.getDestination());
		}
		
		String title = link.getTitle();

		if (StringUtils.isNotEmpty(title) && this.extractionRules.isExtractUrlTitle()) {		
			this.addNewSubInfo(subInfos, title);
		}
		
		String closeTagContent = null;
		if(!subInfos.isEmpty()) {
			
			writeSubParagraphs(subInfos);
			closeTagContent = "]";
			
			this.handleLastEptTagOfHyperLink(contentBuilder, tagId, refId, closeTagContent, HTML_HREF, refIdStack);
			
			String prefixTagContent;
			String suffixTagContent;
			
			// With one sub for the URL, the placeholder is "(" plus the sub plus the literal title
			// part plus ")". With one sub for the title, the literal destination and an opening
			// quote come before the sub, and the closing quote and ")" come after it.
			if(subInfos.size() == 1) {
				String subParaId = subInfos.get(0).subParaId;
				if(this.extractionRules.isExtractUrlValue()) {
					prefixTagContent = "(";
					suffixTagContent = "";
					
					if(StringUtils.isNotEmpty(title)) {
						suffixTagContent += valueTrailingSpace + "\"" + title + "\"" + titleTrailingSpace + ")";
					} else {
						suffixTagContent += valueTrailingSpace+ ")";
					}
					
					this.handleHyperLinkUrlOrTitleTag(prefixTagContent,suffixTagContent,subParaId,null,HTML_HREF,contentBuilder,tagId,"");
				}else if(this.extractionRules.isExtractUrlTitle()) {
					prefixTagContent = "(";
					if(StringUtils.isNotEmpty(hrefLink)) {
						prefixTagContent += hrefLink;
					}
					prefixTagContent += (valueTrailingSpace + "\"");
					
					suffixTagContent = "\"" + titleTrailingSpace + ")";
					
					this.handleHyperLinkUrlOrTitleTag(prefixTagContent,suffixTagContent,subParaId,null,HTML_HREF,contentBuilder,tagId,valueTrailingSpace);
				}
			} else {
				// Two subs give "(", the URL sub, the value spacing and a quote, the title sub,
				// then a quote, the title spacing and ")".
				prefixTagContent = "(";
				suffixTagContent = "\"" + titleTrailingSpace + ")";
				
				String subParaId = subInfos.get(0).subParaId;
				String subParaId2 = subInfos.get(1).subParaId;
				
				this.handleHyperLinkUrlOrTitleTag(prefixTagContent,suffixTagContent,subParaId,subParaId2,HTML_HREF,contentBuilder,tagId,valueTrailingSpace);
			}
		} else {
			// For example, destination "u", value spacing " ", title "T" and empty title spacing
			// give the closing content ](u "T").
			closeTagContent = this.constructCloseTagContentByHrefLinkAndTitle(title, hrefLink, valueTrailingSpace,titleTrailingSpace);
			this.handleLastEptTagOfHyperLink(contentBuilder, tagId, refId, closeTagContent, HTML_HREF, refIdStack);
		}
	}
	
	/**
	 * True when the title rule is on and the link wraps an image that no image rule applies to. A
	 * leading text child always makes the link extractable. Otherwise the link is skipped only if
	 * no URL rule is on, its parent does not start with text and is a direct child of the
	 * document, and both the link and its parent are last siblings.
	 */
	private boolean isLinkNodeNotExtractable(Link link) {
		if(this.extractionRules.isExtractUrlTitle()) {
			if(link.getFirstChild() instanceof Image) {
				if(!isImageExtractable()) {
					return true;
				}
			}
		} 
		
		if(link.getFirstChild() != null) {
			if(link.getFirstChild() instanceof Text) {
				return false;
			}
		}
		
		return !this.extractionRules.isExtractUrlTitle() && !this.extractionRules.isExtractUrlValue() &&
				!(link.getParent().getFirstChild() instanceof Text) && link.getParent().getParent() instanceof Document &&
				!link.hasNext() && !link.getParent().hasNext();
	}
	
	/**
	 * True when any of the three image rules is on.
	 */
	private boolean isImageExtractable() {
		return this.extractionRules.isExtractImageAltText() || 
				this.extractionRules.isExtractImageLinkValue() || 
				this.extractionRules.isExtractImageTitle();
	}
	
	/**
	 * Queues the link's markup piece by piece. A text child is queued only when it is the last
	 * child, and image children are queued as full image markup. The title is added with its
	 * quotes.
	 */
	private void addLinkToSkeletonQueue(Link link) {
		this.skeletonQueue.add("[");
		
		Node firstChild = link.getFirstChild();
		while (firstChild != null) {			
			if(firstChild instanceof Text) {
				Text text = (Text) firstChild;
				if(!text.hasNext()) {
					this.skeletonQueue.add(text.getLiteral());
				}
			} else if (firstChild instanceof Image) {
				addImageToSkeletonQueue((Image) firstChild);								
			} 
			
			firstChild = firstChild.getNext();
		}
		
		skeletonQueue.add("](");
		
		String hrefLink = link.getDestination();
		
		if(StringUtils.isNotEmpty(hrefLink)) {
			skeletonQueue.add(hrefLink);
		}
		
		String title = link.getTitle();

		if (StringUtils.isNotEmpty(title)) {		
			skeletonQueue.add(" \""+title+"\"");
		}
		
		skeletonQueue.add(")");
	}
	
	
	/**
	 * The image's first child, when present, is treated as Text and its literal becomes the alt
	 * part.
	 */
	private void addImageToSkeletonQueue(Image image) {
		skeletonQueue.add("![");
		
		if(image.getFirstChild() != null) {
			Text text = (Text) image.getFirstChild();
			skeletonQueue.add(text.getLiteral());
		}
		
		skeletonQueue.add("](");
		
		String imageLink = image.getDestination();
		
		if(StringUtils.isNotEmpty(imageLink)) {
			skeletonQueue.add(imageLink);
		}
		
		String title = image.getTitle();
		
		if(StringUtils.isNotEmpty(title)) {
			skeletonQueue.add(" \"" + title + "\"");
		}
		
		skeletonQueue.add(")");
	}
	
	/**
	 * The sub-paragraph id stays null until writeSubParagraphs.
	 */
	private void addNewSubInfo(List<SubInfo> subInfos, String content) {
		TranslatableContentBuilder segmentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		segmentBuilder.addText(content);
	
		subInfos.add(new SubInfo(segmentBuilder));
	}
	
	private String constructCloseTagContentByHrefLinkAndTitle(String title,String hrefLink, String valueTrailingSpace,
			String titleTrailingSpace) {
		StringBuffer sb = new StringBuffer();
		if(title == null) {
			sb.append("](").append(hrefLink).append(valueTrailingSpace).append(")");
		} else {
			  sb.append("](").append(hrefLink).append(valueTrailingSpace)
			  .append("\"").append(title).append("\"").append(titleTrailingSpace)
			  .append(")");
		}
				
		return sb.toString();
	}
	
	/**
	 * Builds one standalone placeholder: the prefix text, sub 0, and, when a second id is given,
	 * the value spacing, a quote and sub 1, then the suffix. Every sub element carries the "md"
	 * datatype, the "href" type and a sub-paragraph id. The spacing argument is used only with two
	 * subs.
	 */
	private void handleHyperLinkUrlOrTitleTag(String prefixTagContent, String suffixTagContent, String subParaId, 
			String subParaId2, String tagName, XliffTranslatableContentBuilder contentBuilder, MutableInt tagId,
			String valueTrailingSpace) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		
		if(StringUtils.isNotEmpty(prefixTagContent)) {
			placeableContentBuilder.addText(prefixTagContent);
		}
		
		String subCounter = "0";
		String type = "href";
		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParaId);		
		
		if(StringUtils.isNotEmpty(subParaId2)) {
			placeableContentBuilder.addText(valueTrailingSpace + "\"");
			
			subCounter = "1";
			placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParaId2);		
		}
		
		if(StringUtils.isNotEmpty(suffixTagContent)) {
			placeableContentBuilder.addText(suffixTagContent);
		}
			
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(),
				mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));

		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * The closing tag takes the top reference id of the stack, or the current counter when the
	 * stack is empty. Both counters then advance.
	 */
	private void handleLastEptTagOfHyperLink(XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, 
			MutableInt refId, String closeTagContent, String tagName, Stack<Integer> refIdStack) {
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.CLOSE,
				closeTagContent, mapHtmlTagType(PlaceableTagName.EPT, tagName), String.valueOf(tagId.intValue()));
		
		if (!refIdStack.isEmpty()) {
			tag.setReferenceId(refIdStack.pop().toString());	
		} else {
			tag.setReferenceId(refId.toString());
		}
		
		contentBuilder.addPlaceable(tag);

		tagId.increment();
		refId.increment();
	}
	
	/**
	 * Each sub becomes its own builder paragraph, added before the main segment's paragraph, and
	 * its id is stored for the sub elements that point at it.
	 */
	private void writeSubParagraphs(List<SubInfo> subInfos) {
		for(SubInfo sub : subInfos) {
			XliffParagraph subParagraph =  this.builder.addParagraph(sub.subBuilder.getTranslatableContent());
			sub.subParaId = subParagraph.getId();
		}
	}
	
	/**
	 * Adds the given node itself and every later sibling, expanding each formatting node into
	 * opener, children and end clone.
	 */
	private void getAllNextNodes(List<Node> nodes, Node node) {
		Node curr = node;

		while (curr != null) {
			if (this.isFormattedNode(curr)) {
				this.handleSubchildrenNodesInFormattedNode(curr, nodes);
			} else {
				nodes.add(curr);
			}

			curr = curr.getNext();
		}

	}

	/**
	 * The opening delimiter is stored as the close content too, so a bold pair inside link text is
	 * closed with the same delimiter. Its children are converted between the pair with the shared
	 * counters.
	 */
	private void handleInlineStrongEmphasis(StrongEmphasis node,
			XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, MutableInt refId) {

		String openDelimiter = node.getOpeningDelimiter();
		String subTagName = HTML_STRONG;

		Stack<InternalTag> tagStack = new Stack<>();

		setOpenTag(subTagName, tagStack, contentBuilder, tagId,refId,  openDelimiter, openDelimiter);		
		List<Node> nodes = new ArrayList<>();
		getAllNextNodes(nodes, node.getFirstChild());
		this.convertTextSegment(nodes, contentBuilder, tagId, refId);
		
		InternalTag internalTag = tagStack.pop();
		this.setCloseTag(internalTag,contentBuilder, tagId, null);
	}
	
	/**
	 * Same as the bold case, for emphasis inside link text.
	 */
	private void handleInlineEmphasis(Emphasis node,
			XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, MutableInt refId) {

		String openDelimiter = node.getOpeningDelimiter();
		String subTagName = HTML_EM;

		Stack<InternalTag> tagStack = new Stack<>();

		setOpenTag(subTagName, tagStack, contentBuilder, tagId,refId,  openDelimiter, openDelimiter);		
		List<Node> nodes = new ArrayList<>();
		getAllNextNodes(nodes, node.getFirstChild());
		this.convertTextSegment(nodes, contentBuilder, tagId, refId);
		
		InternalTag internalTag = tagStack.pop();
		this.setCloseTag(internalTag,contentBuilder, tagId, null);
	}

	/**
	 * Emits "<", the Text child as plain text, and ">" as a pair sharing one reference id; the tag
	 * counter advances twice and the reference counter once.
	 */
	private void setAutoLinkTag(Link link, XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, MutableInt refId) {
		String openTagContent = "<";
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.OPEN, openTagContent,
				mapHtmlTagType(PlaceableTagName.BPT, HTML_HREF), String.valueOf(tagId.intValue()));

		tag.setReferenceId(refId.toString());
		contentBuilder.addPlaceable(tag);

		tagId.increment();

		if (link.getFirstChild() != null && link.getFirstChild() instanceof Text) {
			Text text = (Text) link.getFirstChild();
			contentBuilder.addText(text.getLiteral());
		}

		String closeTagContent = ">";
		tag = new TypedPlaceable(PlaceableClosingType.CLOSE, closeTagContent,
				mapHtmlTagType(PlaceableTagName.EPT, HTML_HREF), String.valueOf(tagId.intValue()));
		tag.setReferenceId(refId.toString());

		contentBuilder.addPlaceable(tag);

		tagId.increment();
		refId.increment();
	}

	/**
	 * The placeable keeps the backtick-wrapped source and shows the bare literal; for example,
	 * level 1 and "x" store "`x`" and display x.
	 */
	private void setInlineCodeTag(Code code, XliffTranslatableContentBuilder contentBuilder, MutableInt tagId) {
		String tagContent = delimitedText(code.getLiteral(), code.getLevel(), BACK_TICK);

		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, HTML_CODE), String.valueOf(tagId.intValue()));

		tag.setEquivText(SPACE);
		tag.setDisplayText(code.getLiteral());

		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * The content is a line feed plus the quote or line prefix, so the target can rebuild "\n> "
	 * inside the quote.
	 */
	private void setLineBreakWithPrefixContent(XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, String prefix) {
		String tagContent = LINE_FEED.toString() + prefix;

		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, HTML_BR), String.valueOf(tagId.intValue()));

		tag.setEquivText(SPACE);

		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * The content is a self-closing br tag followed by the paragraph's prefix for the next line.
	 */
	private void setLinebreakTagWithPrefixSpaces(XliffTranslatableContentBuilder contentBuilder, MutableInt tagId, String prefix) {
		String tagContent = inlineStandaloneTag(HTML_BR) +  prefix;
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, HTML_BR), String.valueOf(tagId.intValue()));

		tag.setEquivText(SPACE);

		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * The content is just the self-closing br tag, used when no quote or paragraph prefix applies.
	 */
	private void setLinebreakTag(XliffTranslatableContentBuilder contentBuilder, MutableInt tagId) {
		String tagContent = inlineStandaloneTag(HTML_BR);
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
				mapHtmlTagType(PlaceableTagName.PH, HTML_BR), String.valueOf(tagId.intValue()));

		tag.setEquivText(SPACE);

		contentBuilder.addPlaceable(tag);

		tagId.increment();
	}
	
	/**
	 * Subs are made in a fixed order: alt text, then link, then title, each only when enabled and
	 * present. Their count picks the layout of the placeholder; with no subs, the whole image
	 * markup becomes one placeholder. The alt child is treated as Text.
	 */
	private void setImageTag(Image image, XliffTranslatableContentBuilder contentBuilder, MutableInt tagId) {
		List<SubInfo> subInfos = new ArrayList<>();

		if (this.extractionRules.isExtractImageAltText() && image.getFirstChild() != null) {
			Text text = (Text) image.getFirstChild();
			this.addNewSubInfo(subInfos, text.getLiteral());
		}

		String imageLink = image.getDestination();
		if (this.extractionRules.isExtractImageLinkValue() && StringUtils.isNotEmpty(imageLink)) {

			
			this.addNewSubInfo(subInfos, imageLink);
		}

		String title = image.getTitle();
		if (this.extractionRules.isExtractImageTitle() && StringUtils.isNotEmpty(title)) {
			this.addNewSubInfo(subInfos, title);
		}

		if (!subInfos.isEmpty()) {
			writeSubParagraphs(subInfos);
			
			if(subInfos.size() == 3) {
				addThreeSubElementsInContentBuilder(subInfos,contentBuilder, HTML_IMAGE,tagId);				
			} else if(subInfos.size() == 2) {
			   addTwoSubElementsInContentBuilder(subInfos,image,contentBuilder,HTML_IMAGE,tagId);
			} else if(subInfos.size() == 1) {
			   addOneSubElementInContentBuilder(subInfos,image,contentBuilder,HTML_IMAGE,tagId);		
			}
		} else {
			this.addImageContentInStandaloneTag(image, contentBuilder, HTML_IMAGE, tagId);
		}
	}
	
	/**
	 * For example, alt "cat", link "c.png" and no title give the content ![cat](c.png), with
	 * nothing sent for translation.
	 */
	private void addImageContentInStandaloneTag(Image image, XliffTranslatableContentBuilder contentBuilder,String tagName, MutableInt tagId) {
		Node firstChild = image.getFirstChild();
		String imageLink = image.getDestination();
		String imageTitle = image.getTitle();
		
		StringBuffer sb = new StringBuffer();
		sb.append("![");
		
		if(firstChild != null) {
			Text textNode = (Text) firstChild;
			String altText = textNode.getLiteral();
			sb.append(altText);
		}
		
		sb.append("](");
		sb.append(imageLink);
		
		if(StringUtils.isNotEmpty(imageTitle)) {
			sb.append(" \"");
			sb.append(imageTitle);
			sb.append("\"");
		}
		
		sb.append(")");
		
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText(sb.toString());
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}
	
	/**
	 * Uses the same order of checks as setImageTag, so the branch taken matches the one sub that
	 * was made.
	 */
	private void addOneSubElementInContentBuilder(List<SubInfo> subInfos, Image image,XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		Node firstChild = image.getFirstChild();
		String altText = firstChild == null ? "" : ((Text) firstChild).getLiteral();
		String imageLink = image.getDestination();
		String imageTitle = image.getTitle();
		
		if(this.extractionRules.isExtractImageAltText() && firstChild != null) {
			addImageAltTextAsSubElement(subInfos,imageLink,imageTitle,contentBuilder,tagName,tagId);
		} else if(this.extractionRules.isExtractImageLinkValue() && StringUtils.isNotEmpty(imageLink)) {
			addImageLinkAsSubElement(subInfos,altText, imageTitle, contentBuilder, tagName, tagId);
		} else if(this.extractionRules.isExtractImageTitle() && StringUtils.isNotEmpty(imageTitle)) {
			addImageTitleAsSubElement(subInfos,altText,imageLink,contentBuilder,tagName,tagId);			
		}
	}

	/**
	 * Layout: "![", the alt sub, then the literal "](link" with the optional quoted title and ")".
	 */
	private void addImageAltTextAsSubElement(List<SubInfo> subInfos,String imageLink, String imageTitle, XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText("![");
		
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		StringBuffer sb = new StringBuffer();
		sb.append("](");
		sb.append(imageLink);
		
		if(StringUtils.isNotEmpty(imageTitle)) {
			sb.append(" \"");
			sb.append(imageTitle);
			sb.append("\"");
		}
		
		sb.append(")");
		
		placeableContentBuilder.addText(sb.toString());
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}
	
	/**
	 * Layout: the literal "![alt](", the link sub, then the optional quoted title and ")".
	 */
	private void addImageLinkAsSubElement(List<SubInfo> subInfos, String altText, String imageTitle, XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText("![");
		
		placeableContentBuilder.addText(altText);
		
		placeableContentBuilder.addText("](");
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		StringBuffer sb = new StringBuffer();
		
		if(StringUtils.isNotEmpty(imageTitle)) {
			sb.append(" \"");
			sb.append(imageTitle);
			sb.append("\"");
		}
		
		sb.append(")");
		
		placeableContentBuilder.addText(sb.toString());
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}
	
	/**
	 * Layout: the literal "![alt](link" and an opening quote, the title sub, then a quote and ")".
	 */
	private void addImageTitleAsSubElement(List<SubInfo> subInfos, String altText, String imageLink, XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		
		StringBuffer sb = new StringBuffer();
		sb.append("![");
		sb.append(altText);
		sb.append("](");
		sb.append(imageLink);
		sb.append(" \"");
		placeableContentBuilder.addText(sb.toString());
		
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("\")");
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}
	
	/**
	 * The rule that is off decides which two subs were made. Alt off, or no alt text, means link
	 * and title; link off means alt and title; otherwise alt and link, with the title written
	 * literally.
	 */
	private void addTwoSubElementsInContentBuilder(List<SubInfo> subInfos, Image image,XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		Node firstChild = image.getFirstChild();
		String imageLink = image.getDestination();
		String imageTitle = image.getTitle();

		if(!this.extractionRules.isExtractImageAltText() || firstChild == null) {
			this.addImageLinkAndTitleAsSubElements(subInfos,firstChild,contentBuilder,tagName, tagId);
		} else if(!this.extractionRules.isExtractImageLinkValue() && StringUtils.isNotEmpty(imageLink)) {
			this.addImageAltTextAndTitleAsSubElements(subInfos,imageLink, contentBuilder, tagName, tagId);
		} else if(!this.extractionRules.isExtractImageTitle() || StringUtils.isEmpty(imageTitle)) {
			this.addImageAltTextAndLinkValueAsSubElements(subInfos,imageTitle,contentBuilder,tagName,tagId);
		}		
	}
	
	/**
	 * Layout: the literal "![alt](", the link sub, a space and a quote, the title sub, then a
	 * quote and ")".
	 */
	private void addImageLinkAndTitleAsSubElements(List<SubInfo> subInfos, Node firstChild, XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText("![");
		
		placeableContentBuilder.addText(firstChild == null ? "" : ((Text) firstChild).getLiteral());
		
		placeableContentBuilder.addText("](");
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText(" \"");
		
		subCounter = "1";
		subParagraphId = subInfos.get(1).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("\")");
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}
	
	/**
	 * Layout: "![", the alt sub, then "](" with the literal link, a space and a quote, the title
	 * sub, then a quote and ")".
	 */
	private void addImageAltTextAndTitleAsSubElements(List<SubInfo> subInfos,String imageLink, XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText("![");
		
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("](");
		
		if(StringUtils.isNotEmpty(imageLink)) {
			placeableContentBuilder.addText(imageLink);
		}
		
		
		placeableContentBuilder.addText(" \"");
		
		subCounter = "1";
		subParagraphId = subInfos.get(1).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("\")");
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}
	
	/**
	 * Layout: "![", the alt sub, "](", the link sub, then the optional literal quoted title and
	 * ")".
	 */
	private void addImageAltTextAndLinkValueAsSubElements(List<SubInfo> subInfos,String title,XliffTranslatableContentBuilder contentBuilder,String tagName,MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText("![");
		
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("](");
		
		subCounter = "1";
		subParagraphId = subInfos.get(1).subParaId;
		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		if(StringUtils.isNotEmpty(title)) {
			placeableContentBuilder.addText(" \"");
			placeableContentBuilder.addText(title);
			placeableContentBuilder.addText("\"");
		}
				
		placeableContentBuilder.addText(")");
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();	
	}
	
	/**
	 * All three rules applied: "![", the alt sub, "](", the link sub, a space and a quote, the
	 * title sub, then a quote and ")".
	 */
	private void addThreeSubElementsInContentBuilder(List<SubInfo> subInfos,XliffTranslatableContentBuilder contentBuilder,String tagName,
			MutableInt tagId) {
		PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();
		placeableContentBuilder.addText("![");
		
		String subCounter = "0";
		String type = "href";
		String subParagraphId = subInfos.get(0).subParaId;

		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("](");
		
		subCounter = "1";
		subParagraphId = subInfos.get(1).subParaId;
		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText(" \"");
		
		subCounter = "2";
		subParagraphId = subInfos.get(2).subParaId;
		placeableContentBuilder.addSubElement(subCounter, DATATYPE, type, subParagraphId);
		
		placeableContentBuilder.addText("\")");
		
		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, placeableContentBuilder.getPlaceableContent(), 
				mapHtmlTagType(PlaceableTagName.PH,tagName), String.valueOf(tagId.intValue()));
		
		contentBuilder.addPlaceable(tag);
		
		tagId.increment();
	}

	/**
	 * For example, "br" gives "<br/>".
	 */
	private String inlineStandaloneTag(String tagName) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tagName).append("/>");
		return sb.toString();
	}

	/**
	 * Repeats the character level times; a level of zero or less gives an empty string.
	 */
	private String delimiterText(int level, char c) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < level; i++) {
			sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * For example, content "a", level 2 and a backtick give "``a``".
	 */
	private String delimitedText(String content, int level, char c) {
		StringBuffer sb = new StringBuffer();

		sb.append(delimiterText(level, c));
		sb.append(content);
		sb.append(delimiterText(level, c));

		return sb.toString();
	}

	/**
	 * An empty name becomes "unknown". The name is lowercased with the root locale so the result
	 * does not depend on the default locale, and is then mapped, for example "STRONG" to "bold"
	 * and "a" to "link". Names not listed, such as "code", "image" or "mark", are normalized by
	 * DefaultPlaceableTypes, and the result is then adjusted to the placeable kind.
	 */
	private PlaceableTypeHolder mapHtmlTagType(PlaceableTagName tagName, String type) {
		if (StringUtils.isEmpty(type))
			type = "unknown";

		type = StringUtils.lowerCase(type, java.util.Locale.ROOT);

		switch (type) {
		case "a":
			type = "link";
			break;
		case "i":
		case "em":
			type = "italic";
			break;
		case "b":
		case HTML_STRONG:
			type = "bold";
			break;
		case HTML_BR:
			type = "lb";
			break;
		case "u":
			type = "underlined";
			break;
		case "sub":
			type = "x-sub";
			break;
		case "sup":
			type = "x-sup";
			break;
		case HTML_STRIKE_THROUGH:
			type = "x-strike-through";
			break;
		default:
			type = DefaultPlaceableTypes.normalizeType(type);
			break;
		}

		return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
	}

	/**
	 * StringBuffer.append writes "null" for a null string, so callers pass only values they have
	 * checked or that come from the tree.
	 */
	private void addSkeleton(String text) {
		skeleton.append(text);
	}

	private void addSuffixToSkeletonStack(Node node) {
		String suffix = node.getSuffix();

		if (suffix == null)
			return;

		suffixSkeletonStack.add(suffix);
	}

	/**
	 * True when the skeleton ends with ">" and a line feed; shorter skeletons return false before
	 * any character is read.
	 */
	private boolean isSkeletonEndWithBlockQuoteAndNewLine() {
		if (skeleton.length() < 2)
			return false;

		return this.isSkeletonEndWithNewLine() && this.isSkeletonLastSecondCharMatch(BLOCK_QUOTE);
	}

	private boolean isSkeletonEndWithNewLine() {
		return skeleton.charAt(skeleton.length() - 1) == LINE_FEED.charValue();
	}

	private boolean isSkeletonLastSecondCharMatch(Character ch) {
		return skeleton.charAt(skeleton.length() - 2) == ch.charValue();
	}

	private void addNewLineToSkeleton() {
		addSkeleton(LINE_FEED.toString());
	}

	/**
	 * Only the space character counts, so a tab or line feed makes this false; an empty string
	 * gives true.
	 */
	private boolean whitespacesOnly(String text) {
		for (char c : text.toCharArray()) {
			if (c != SPACE.charAt(0))
				return false;
		}
		return true;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public Configuration getConfiguration() {
		return config;
	}

	/**
	 * Builds a new set of extraction rules from the configuration each time; the conversion
	 * methods read those rules, so this must run before any conversion.
	 */
	public void setConfiguration(Configuration config) {
		this.config = config;
		this.extractionRules = new ExtractionRules();
		this.extractionRules.setConfiguration(config);
	}

	public int getParagraphsPerPage() {
		return paragraphsPerPage;
	}

	public void setParagraphsPerPage(int paragraphsPerPage) {
		this.paragraphsPerPage = paragraphsPerPage;
	}

	public String getTargetEncoding() {
		return targetEncoding;
	}

	public void setTargetEncoding(String targetEncoding) {
		this.targetEncoding = targetEncoding;
	}

	public Locale getSourceLocale() {
		return sourceLocale;
	}

	public void setSourceLocale(Locale sourceLocale) {
		this.sourceLocale = sourceLocale;
	}

	public Locale getTargetLocale() {
		return targetLocale;
	}

	public void setTargetLocale(Locale targetLocale) {
		this.targetLocale = targetLocale;
	}

	/**
	 * Remembers an open tag's name, the content its closer uses when none is given, and the
	 * reference id the closer must repeat.
	 */
	private class InternalTag {
		private String tagName;
		private String tagContent;
		private Integer refId;

		public InternalTag(String tagName, String tagContent, Integer refId) {
			this.tagName = tagName;
			this.tagContent = tagContent;
			this.refId = refId;
		}
	}
	
	// inner class for TranslatedContent to use to addParagraph
	private class TranslatedContentImpl implements TranslatedContent {
		private TranslatableContentBuilder.TranslatableContent _sourceContent;
		private TranslatableContentBuilder.TranslatableContent _targetContent;

		private TranslatedContentImpl(TranslatableContentBuilder.TranslatableContent sourceContent,
				TranslatableContentBuilder.TranslatableContent targetContent) {
			_sourceContent = sourceContent;
			_targetContent = targetContent;
		}

		public TranslatableContentBuilder.TranslatableContent getSourceContent() {
			return _sourceContent;
		}

		public TranslatableContentBuilder.TranslatableContent getTargetContent() {
			return _targetContent;
		}

		public int getTmScore() {
			return -1;
		}

		public boolean isEmptySourceContent() {
			return _sourceContent == null;
		}

		public boolean isEmptyTargetContent() {
			return _targetContent == null;
		}
	}
	
	/**
	 * One sub-paragraph: the content builder made by addNewSubInfo, and the id assigned by
	 * writeSubParagraphs.
	 */
	private class SubInfo {
		TranslatableContentBuilder subBuilder;
		String subParaId;
		
		SubInfo(TranslatableContentBuilder subBuilder) {
			this.subBuilder = subBuilder;
		}
	}
	
	/**
	 * Does nothing without a listener; a listener that returns false stops the conversion with
	 * UserAbortException.
	 */
	private void notifyProgress(int percentage) {
		if (this.xliffListener == null)
			return;

		boolean ret = this.xliffListener.handleEvent(new XliffNotificationInfo(
				XliffNotificationTypeEnum.PERCENTAGE_CREATION, new Date().getTime(), percentage));

		if (!ret)
			throw new UserAbortException();
	}
	
	/**
	 * Sets the XLIFF notification listener that notifyProgress reports to.
	 */
	public void setListener(XliffNotificationListener listener) {
		this.xliffListener = listener;
	}

}
