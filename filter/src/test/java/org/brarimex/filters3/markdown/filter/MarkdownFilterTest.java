/*
 * Drives MarkdownFilter end to end: each test writes Markdown bytes to a temporary .md file,
 * converts it with a filter set up as a host would, and reads the .txlf written beside it.
 * Assertions work two ways. units pulls each trans-unit's source markup out with a regex, so
 * expected strings keep the file's XML escaping. merge parses the XML and puts the units' text
 * back into the skeleton's paragraph markers, which must give back the input character for
 * character.
 */
package org.brarimex.filters3.markdown.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Converts Markdown as a host does and reads the written .txlf back.
 */
public class MarkdownFilterTest {

	/**
	 * Non-greedy and DOTALL, so each source is taken on its own even across newlines; it needs the
	 * source element to follow the trans-unit tag directly.
	 */
	private static final Pattern UNIT = Pattern.compile("<trans-unit id=\"\\d+\"><source>(.*?)</source>", Pattern.DOTALL);

	/**
	 * Arguments are bpt id, rid, text, ept id, rid; String.format(BOLD, 1, 1, "b", 2, 1) is a bold
	 * pair with ids 1 and 2 sharing rid 1.
	 */
	private static final String BOLD = "<bpt id=\"%d\" rid=\"%d\" ctype=\"bold\">**</bpt>%s<ept id=\"%d\" rid=\"%d\" ctype=\"bold\">**</ept>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test method, so this list holds only the current test's
	 * percentages.
	 */
	private final List<Integer> progress = new ArrayList<>();

	@Test
	public void blockStructureGivesOneUnitPerBlockAndRebuildsTheInput() throws Exception {
		// Only prose becomes units here; heading and list markers, the setext underline, fences,
		// code blocks, the rule and the quote line holding just `q` stay in the skeleton.
		String markdown = "\n# Title\n\nSub\n===\n\nPara *one*\nline two\n\n- a item\n  wrapped\n  - b item\n\n1. c item\n2. d item\n\n"
				+ "> `q`\n> quoted\n\n```\ncode\n```\n\n    indented\n\n***\n";
		String txlf = this.convert(markdown);

		// With the default break type each line of a paragraph or list item is its own unit, so
		// Para *one* and line two are separate.
		assertEquals(Arrays.asList("Title", "Sub", "Para <bpt id=\"1\" rid=\"1\" ctype=\"italic\">*</bpt>one"
				+ "<ept id=\"2\" rid=\"1\" ctype=\"italic\">*</ept>", "line two", "a item", "wrapped", "b item", "c item",
				"d item", "quoted"), units(txlf));
		// The leading newline and the trailing blank lines must come back too.
		assertEquals(markdown, merge(txlf));

		// A last line of only a link, formatting, code, an entity or inline HTML; a two-line heading;
		// an empty list item between two others
		for (String lastLine : new String[] {
				"[![Build](b.svg)](ci)\n[![Docs](d.svg)](docs)\n\nPara one\n\n**Note**\n**Warning**\n\nPara two\n\n`a`\n`b`\n\nPara three\n",
				"**a**\n&copy;\n\n**b**\n<img src=\"x\">\n\n**c**\n<b>x</b>\n\n**d**\n`e`**f**\n\nEnd\n",
				"T1\nT2\n===\n\n#### `dry-run`\n\n| a | b |\n| - | - |\n| x | y |\n\n* Default: false\n",
				"- a\n-\n- b\n\n1. a\n2.\n3. b\n" }) {
			assertEquals(lastLine, merge(this.convert(lastLine)));
		}
	}

	@Test
	public void inlineFormattingBecomesPlaceholders() throws Exception {
		String txlf = this.convert("A **b** ~~s~~ ==h== ++u++ `c` <span>x</span> &amp; :smile: end.\n");

		// Placeholder ids count up across the unit from 1 to 13, while rid counts only the five
		// pairs; code, entity and emoji each become a single ph.
		assertEquals("A " + String.format(BOLD, 1, 1, "b", 2, 1)
				+ " <bpt id=\"3\" rid=\"2\" ctype=\"x-strike-through\">~~</bpt>s<ept id=\"4\" rid=\"2\" ctype=\"x-strike-through\">~~</ept>"
				+ " <bpt id=\"5\" rid=\"3\" ctype=\"x-mark\">==</bpt>h<ept id=\"6\" rid=\"3\" ctype=\"x-mark\">==</ept>"
				+ " <bpt id=\"7\" rid=\"4\" ctype=\"x-underline\">++</bpt>u<ept id=\"8\" rid=\"4\" ctype=\"x-underline\">++</ept>"
				+ " <ph id=\"9\" ctype=\"x-code\" equiv-text=\" \" display-text=\"c\">`c`</ph>"
				+ " <bpt id=\"10\" rid=\"5\" ctype=\"x-span\">&lt;span&gt;</bpt>x<ept id=\"11\" rid=\"5\" ctype=\"x-span\">&lt;/span&gt;</ept>"
				+ " <ph id=\"12\" ctype=\"x-entity\" equiv-text=\"&amp;\" display-text=\"&amp;\">&amp;amp;</ph>"
				+ " <ph id=\"13\" ctype=\"x-emoji\" equiv-text=\" \" display-text=\":smile:\">:smile:</ph> end.",
				units(txlf).get(0));

		// Formatting closed after an inline HTML tag that is not closed in it
		for (String markdown : new String[] { "Use **Array<String>, x** here.\n", "Use <b>bold **x</b> y** z.\n" }) {
			assertEquals(markdown, merge(this.convert(markdown)));
		}
	}

	@Test
	public void lineBreakTypesSplitTagOrJoinTheLines() throws Exception {
		// break gives one unit per line, tag keeps one unit with an lb ph for the newline, and
		// none joins the lines with a space.
		assertEquals(Arrays.asList("one", "two"), units(this.convert("one\ntwo\n", "soft-line-break-type=break")));
		assertEquals(Arrays.asList("one<ph id=\"1\" ctype=\"lb\" equiv-text=\" \">&lt;br/&gt;</ph>two"),
				units(this.convert("one\ntwo\n", "soft-line-break-type=tag")));
		assertEquals(Arrays.asList("one two"), units(this.convert("one\ntwo\n", "soft-line-break-type=none")));

		String wrapped = "Read our [Code of\nConduct](c.md) first.\n\n> A **bold quote\n> wrapped** line.\n\n- Item with [a long\n  link](l.md) inside\n";
		String txlf = this.convert(wrapped);
		// Every newline here falls inside a link or a bold span, so the lines are not split: three
		// units, not six.
		assertEquals(3, units(txlf).size());
		assertEquals(wrapped, merge(txlf));

		// A <br> at a line end stays in the skeleton, in mid-line it is a placeholder
		assertEquals(Arrays.asList("A one", "B two", "C three", "Para"),
				units(this.convert("A one<br>\nB two\nC three\n\nPara\n")));
		// When more text follows on its line, the <br> is a ph and the text after it stays in the
		// same unit.
		assertEquals("A one<ph id=\"1\" ctype=\"x-html-br\">&lt;br&gt;</ph> x",
				units(this.convert("A one<br> x\nB two\nC\n\nPara\n")).get(0));
		for (String br : new String[] { "A one<br>\nB two\nC three\n\nPara\n", "> A one<br>\n> B\n> C\n\nD\n",
				"A one<br> x\nB two\nC\n\nPara\n", "> text.<br /> Motivated by it,\n> I'm trying\n", "A one<br>\n\nPara\n",
				"- A one<br>\n- B\n", "# A one<br>\n\nPara\n", "| a | b |\n| - | - |\n| x<br> | y |\n\nPara\n",
				"- A one<br>\n  B\n  C\n- D\n", "A<br>\nB<br>\n\nD\n" }) {
			assertEquals(br, merge(this.convert(br)));
		}
	}

	@Test
	public void linkTitleAndUrlFollowTheRules() throws Exception {
		String markdown = "A [t](http://x.org \"T\") b.\n";
		String open = "A <bpt id=\"1\" rid=\"1\" ctype=\"link\">[</bpt>t<ept id=\"2\" rid=\"1\" ctype=\"link\">]";

		// By default the title becomes its own unit, listed first, and the link ph points to it
		// with a sub whose xid is that unit's id.
		assertEquals(Arrays.asList("T", open + "</ept><ph id=\"3\" ctype=\"x-link\">(http://x.org \""
				+ "<sub datatype=\"md\" ctype=\"x-href\" xid=\"1\"/>\")</ph> b."), units(this.convert(markdown)));
		// With URL values on, the destination is unit 1 and the title unit 2, and the ph carries a
		// sub for each.
		assertEquals(Arrays.asList("http://x.org", "T", open + "</ept><ph id=\"3\" ctype=\"x-link\">(<sub datatype=\"md\" "
				+ "ctype=\"x-href\" xid=\"1\"/> \"<sub datatype=\"md\" ctype=\"x-href\" xid=\"2\"/>\")</ph> b."),
				units(this.convert(markdown, "extract-url-value=true")));
		// With titles off, the destination and title stay literal inside the ept.
		assertEquals(Arrays.asList(open + "(http://x.org \"T\")</ept> b."),
				units(this.convert(markdown, "extract-url-title=false")));
		// An autolink's angle brackets form the pair and are escaped in the file as &lt; and &gt;.
		assertEquals(Arrays.asList("See <bpt id=\"1\" rid=\"1\" ctype=\"link\">&lt;</bpt>http://y.org"
				+ "<ept id=\"2\" rid=\"1\" ctype=\"link\">&gt;</ept>"), units(this.convert("See <http://y.org>\n")));

		// Bold or italic link text holding code or nested formatting
		markdown = "Comes with [**`node`**](https://n.org/), & more.\n\nRun [*`x`*](u) now.\n\nRun [**a *b***](u) now.\n\n"
				+ "* [**Docs**](d) - all **npm**\n";
		String txlf = this.convert(markdown);
		assertEquals("Comes with <bpt id=\"1\" rid=\"1\" ctype=\"link\">[</bpt><bpt id=\"2\" rid=\"2\" ctype=\"bold\">**</bpt>"
				+ "<ph id=\"3\" ctype=\"x-code\" equiv-text=\" \" display-text=\"node\">`node`</ph><ept id=\"4\" rid=\"2\" "
				+ "ctype=\"bold\">**</ept><ept id=\"5\" rid=\"1\" ctype=\"link\">](https://n.org/)</ept>, &amp; more.",
				units(txlf).get(0));
		assertEquals(markdown, merge(txlf));
	}

	@Test
	public void imageAltLinkAndTitleFollowTheRules() throws Exception {
		String markdown = "An ![Logo](logo.png \"The logo\") here.\n";

		// Alt text and title are units 1 and 2, so the image ph carries sub(1) and sub(2).
		assertEquals(Arrays.asList("Logo", "The logo", "An " + image("![", 1, "](logo.png \"", 2, "\")") + " here."),
				units(this.convert(markdown)));
		// With both settings off nothing is extracted, and the whole image is one literal ph.
		assertEquals(Arrays.asList("An <ph id=\"1\" ctype=\"image\">![Logo](logo.png \"The logo\")</ph> here."),
				units(this.convert(markdown, "extract-image-alt-text=false", "extract-image-title=false")));
		assertEquals(Arrays.asList("Logo", "logo.png", "The logo", "An <ph id=\"1\" ctype=\"image\">![" + sub(1) + "]("
				+ sub(2) + " \"" + sub(3) + "\")</ph> here."), units(this.convert(markdown, "extract-image-link-value=true")));
	}

	@Test
	public void imageFaultsWithoutAltTextOrWithLinkAndTitleSubs() throws Exception {
		// Without alt text only the title becomes a unit, so the ph has one sub; image ignores the
		// second id when tail is null.
		assertEquals(Arrays.asList("Caption", "See " + image("![](pic.png \"", 1, "\")", 0, null) + " here."),
				units(this.convert("See ![](pic.png \"Caption\") here.\n")));
		assertEquals(Arrays.asList("pic.png", "Caption", "See " + image("![](", 1, " \"", 2, "\")") + " here."),
				units(this.convert("See ![](pic.png \"Caption\") here.\n", "extract-image-link-value=true")));
		assertEquals(Arrays.asList("logo.png", "The logo", "An " + image("![Logo](", 1, " \"", 2, "\")") + " here."),
				units(this.convert("An ![Logo](logo.png \"The logo\") here.\n", "extract-image-alt-text=false",
						"extract-image-link-value=true")));
	}

	@Test
	public void linkAroundImageKeepsBoth() throws Exception {
		String markdown = "A [![Logo](l.png)](http://x.org) b.\n";
		String txlf = this.convert(markdown);

		// The image ph sits inside the link pair and takes id 2, between the link's bpt 1 and ept
		// 3.
		assertEquals(Arrays.asList("Logo", "A <bpt id=\"1\" rid=\"1\" ctype=\"link\">[</bpt><ph id=\"2\" ctype=\"image\">!["
				+ sub(1) + "](l.png)</ph><ept id=\"3\" rid=\"1\" ctype=\"link\">](http://x.org)</ept> b."), units(txlf));
		assertEquals(markdown, merge(txlf));

		// A link kept in the skeleton around an image without alt text
		markdown = "A b [![](i.png)](http://x.org)\n";
		assertEquals(markdown, merge(this.convert(markdown, "extract-image-alt-text=false", "extract-image-title=false")));
	}

	@Test
	public void tableHeaderIsExtractedOrLeftInTheSkeleton() throws Exception {
		String markdown = "| Name | Value |\n| --- | --- |\n| Alpha | One |\n\nEnd\n";
		String txlf = this.convert(markdown);

		assertEquals(Arrays.asList("Name", "Value", "Alpha", "One", "End"), units(txlf));
		assertEquals(markdown, merge(txlf));
		txlf = this.convert(markdown, "extract-table-header=false");
		assertEquals(Arrays.asList("Alpha", "One", "End"), units(txlf));
		assertEquals(markdown, merge(txlf));
	}

	@Test
	public void htmlBlockGivesOneUnitPerTextRun() throws Exception {
		String markdown = "<div>\n<p>Some <b>bold</b> text</p>\n<!-- note -->\n<p>2024</p>\n</div>\n";
		String txlf = this.convert(markdown);

		// The comment and <p>2024</p> hold no extractable text and give no unit; the inline <b>
		// becomes an x-b pair.
		assertEquals(Arrays.asList("Some <bpt id=\"1\" rid=\"1\" ctype=\"x-b\">&lt;b&gt;</bpt>bold"
				+ "<ept id=\"2\" rid=\"1\" ctype=\"x-b\">&lt;/b&gt;</ept> text"), units(txlf));
		// skeleton returns the unescaped text, so the comment can be searched for exactly as
		// written.
		assertTrue(skeleton(txlf).contains("<!-- note -->\n<p>2024</p>"));
		assertEquals(markdown, merge(txlf));
	}

	@Test
	public void internalTagsAndTextWithoutLettersStayOutOfUnits() throws Exception {
		String markdown = "Hello {name}!\n\n{name}\n\n**2024** ~~1~~ <b>2</b> &copy; `x`\n";
		String txlf = this.convert(markdown, "internal-tag-pattern=\\{\\w+\\}");

		// The setting value \{\w+\} turns {name} into an x-variable ph; the paragraph holding only
		// {name} and the one of numbers, entity and code give no unit.
		assertEquals(Arrays.asList("Hello <ph id=\"1\" ctype=\"x-variable\" equiv-text=\" \">{name}</ph>!"), units(txlf));
		assertEquals(markdown, merge(txlf));
	}

	@Test
	public void escapedCharactersAreListedPerParagraph() throws Exception {
		String txlf = this.convert("a\\*b\n\nplain\n\nc\\_d\\#\n");

		assertEquals(Arrays.asList("a*b", "plain", "c_d#"), units(txlf));
		// Each entry is a unit number, a colon and that unit's escaped characters joined by
		// commas, with % between entries; unit 2 has no escape and is left out.
		assertEquals("1:*%3:_,#", prop(txlf, "escaped-chars"));
	}

	@Test
	public void encodingIsGuessedOrGiven() throws Exception {
		// A UTF-8 byte order mark followed by Hi: the mark is recorded as a property and does not
		// reach the unit.
		byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'H', 'i', '\n' };
		String txlf = this.convert(bom);
		assertEquals("true", prop(txlf, "target-bom"));
		assertEquals("UTF-8", prop(txlf, "target-encoding"));
		assertEquals(Arrays.asList("Hi"), units(txlf));

		// 0xE9 on its own is not valid UTF-8, so windows-1252 is expected, where it decodes to é.
		txlf = this.convert(new byte[] { 'C', 'a', 'f', (byte) 0xE9, '\n' });
		assertNull(prop(txlf, "target-bom"));
		assertEquals("windows-1252", prop(txlf, "target-encoding"));
		assertEquals(Arrays.asList("Caf\u00e9"), units(txlf));

		MarkdownFilter filter = this.newFilter();
		filter.setTargetEncoding("UTF-16");
		assertEquals("UTF-16", prop(this.convert(filter, "Hi\n".getBytes(StandardCharsets.UTF_8)), "target-encoding"));
	}

	@Test
	public void progressIsReportedAndAFalseAnswerAborts() throws Exception {
		this.convert("Hi\n");
		assertEquals(Arrays.asList(5, 100), this.progress);

		File file = this.write("Hi\n".getBytes(StandardCharsets.UTF_8));
		MarkdownFilter filter = this.newFilter();
		// A listener that answers false aborts with UserAbortException, and no .txlf may exist
		// afterwards.
		filter.setListener(info -> false);
		try {
			filter.convert(file.getPath());
			fail();
		} catch (UserAbortException ex) {
			assertFalse(new File(file.getPath() + ".txlf").exists());
		}
	}

	@Test
	public void missingFileFailsAndWritesNothing() {
		File file = new File(this.folder.getRoot(), "missing.md");
		try {
			this.newFilter().convert(file.getPath());
			fail();
		} catch (RuntimeException ex) {
			assertFalse(new File(file.getPath() + ".txlf").exists());
		}
	}

	@Test
	public void emptyOrBlankFileGivesNoUnitAndNoSkeleton() throws Exception {
		for (String markdown : new String[] { "", " \n\n" }) {
			String txlf = this.convert(markdown);
			assertEquals(0, units(txlf).size());
			assertFalse(txlf.contains("<skl>"));
		}
	}

	@Test
	public void entityStartsASegmentOrStaysInTheSkeleton() throws Exception {
		String markdown = "&copy; 2024 ACME Corp.\n\n&nbsp;\nText after\n\nA &copy;\nB\n";
		String txlf = this.convert(markdown);

		String copy = "<ph id=\"1\" ctype=\"x-entity\" equiv-text=\"\u00a9\" display-text=\"\u00a9\">&amp;copy;</ph>";
		// An entity that starts a paragraph joins the unit as a ph; the line holding only &nbsp;
		// stays in the skeleton, so that paragraph's unit starts at Text after.
		assertEquals(Arrays.asList(copy + " 2024 ACME Corp.", "Text after", "A " + copy, "B"), units(txlf));
		assertEquals(markdown, merge(txlf));

		// An entity followed by another entity, formatting, a link, code or inline HTML
		markdown = "&nbsp;&nbsp;Or here.\n\n&copy;**Acme** text\n\n&copy;[Acme](u) text\n\n&copy;`code` text\n\n"
				+ "&copy;<b>x</b> y\n\n- &copy;**Acme** item\n";
		txlf = this.convert(markdown);
		// In &copy;**Acme** text the entity stays in the skeleton, and the unit starts at the bold
		// bpt with id 1.
		assertTrue(units(txlf).contains(String.format(BOLD, 1, 1, "Acme", 2, 1) + " text"));
		assertEquals(markdown, merge(txlf));
	}

	@Test
	public void quotesNestedOrWithSeveralParagraphsRebuild() throws Exception {
		String markdown = "> > deep one\n> > deep two\n\n> a\n>\n> b\n>\n> c\n";
		String txlf = this.convert(markdown);

		assertEquals(Arrays.asList("deep one", "deep two", "a", "b", "c"), units(txlf));
		assertEquals(markdown, merge(txlf));
		// Inside a quote the tag-mode ph holds the newline and the next line's "> " marker, so
		// merge restores the marker.
		assertEquals(Arrays.asList("a<ph id=\"1\" ctype=\"lb\" equiv-text=\" \">\n&gt; </ph>b"),
				units(this.convert("> a\n> b\n", "soft-line-break-type=tag")));
	}

	@Test
	public void secondConversionEqualsAFreshOne() throws Exception {
		MarkdownFilter filter = this.newFilter();
		this.convert(filter, "# One\n\na\\*b\n".getBytes(StandardCharsets.UTF_8));
		File file = this.write("Two\n\nc\\*d\n".getBytes(StandardCharsets.UTF_8));
		filter.convert(file.getPath());
		String reused = new String(Files.readAllBytes(new File(file.getPath() + ".txlf").toPath()), StandardCharsets.UTF_8);

		this.newFilter().convert(file.getPath());
		assertEquals(new String(Files.readAllBytes(new File(file.getPath() + ".txlf").toPath()), StandardCharsets.UTF_8),
				reused);
		// Only the second file's escape is listed, the one in its unit 2, c*d.
		assertEquals("2:*", prop(reused, "escaped-chars"));
	}

	private MarkdownFilter newFilter(String... settings) {
		BaseConfiguration config = new BaseConfiguration();
		config.setDelimiterParsingDisabled(true);
		for (String setting : settings) {
			// Split at the first '=', so a value may itself hold '='; a setting without '=' throws
			// StringIndexOutOfBoundsException.
			config.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		MarkdownFilter filter = new MarkdownFilter();
		filter.setConfiguration(config);
		filter.setSourceLocale(new Locale("en-US"));
		filter.setTargetLocale(new Locale("de-DE"));
		// List.add always returns true, so this listener never aborts a conversion.
		filter.setListener(info -> this.progress.add(info.getPercentage()));
		return filter;
	}

	private String convert(String markdown, String... settings) throws Exception {
		return this.convert(this.newFilter(settings), markdown.getBytes(StandardCharsets.UTF_8));
	}

	private String convert(byte[] content) throws Exception {
		return this.convert(this.newFilter(), content);
	}

	private String convert(MarkdownFilter filter, byte[] content) throws Exception {
		File file = this.write(content);
		// The filter writes its output beside the input, at the input path plus .txlf.
		filter.convert(file.getPath());
		return new String(Files.readAllBytes(new File(file.getPath() + ".txlf").toPath()), StandardCharsets.UTF_8);
	}

	private File write(byte[] content) throws Exception {
		// Each call gets a fresh name inside the rule's folder, which JUnit deletes after the
		// test, so several conversions in one test do not overwrite each other.
		File file = File.createTempFile("doc", ".md", this.folder.getRoot());
		Files.write(file.toPath(), content);
		return file;
	}

	private static String sub(int id) {
		// xid holds the id of the trans-unit whose source the sub stands for.
		return "<sub datatype=\"md\" ctype=\"x-href\" xid=\"" + id + "\"/>";
	}

	/**
	 * An image ph with text, a sub, text and, when tail is not null, a second sub and the tail.
	 */
	private static String image(String head, int first, String middle, int second, String tail) {
		return "<ph id=\"1\" ctype=\"image\">" + head + sub(first) + middle + (tail == null ? "" : sub(second) + tail)
				+ "</ph>";
	}

	/**
	 * Reads the raw file text rather than parsed XML, so expected strings keep escapes such as
	 * &lt; and &amp;amp;.
	 */
	private static List<String> units(String txlf) {
		List<String> units = new ArrayList<>();
		Matcher matcher = UNIT.matcher(txlf);
		while (matcher.find()) {
			units.add(matcher.group(1));
		}
		return units;
	}

	private static String prop(String txlf, String name) {
		Matcher matcher = Pattern.compile("<prop prop-type=\"" + name + "\">(.*?)</prop>").matcher(txlf);
		// Only the first match counts; the result is null when the property is absent, as
		// target-bom is for a file without a BOM.
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Element parse(String txlf) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(txlf)))
				.getDocumentElement();
	}

	private static String skeleton(String txlf) throws Exception {
		return parse(txlf).getElementsByTagName("internal-file").item(0).getTextContent();
	}

	/**
	 * Rebuilds the source: the skeleton with each paragraph marker replaced by the unit's text.
	 */
	private static String merge(String txlf) throws Exception {
		Map<String, Node> units = new HashMap<>();
		NodeList list = parse(txlf).getElementsByTagName("trans-unit");
		for (int i = 0; i < list.getLength(); i++) {
			Element unit = (Element) list.item(i);
			units.put(unit.getAttribute("id"), unit.getElementsByTagName("source").item(0));
		}
		// Markers have the form U+FFFC{id}U+FFFC, where id is a trans-unit id.
		Matcher marker = Pattern.compile("\ufffc\\{(\\d+)\\}\ufffc").matcher(skeleton(txlf));
		StringBuffer merged = new StringBuffer();
		while (marker.find()) {
			// quoteReplacement stops a $ or backslash in unit text from being read as a group
			// reference.
			marker.appendReplacement(merged, Matcher.quoteReplacement(text(units.get(marker.group(1)), units)));
		}
		return marker.appendTail(merged).toString();
	}

	private static String text(Node node, Map<String, Node> units) {
		StringBuilder text = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				text.append(child.getNodeValue());
			} else {
				text.append(text("sub".equals(child.getNodeName())
						? units.get(((Element) child).getAttribute("xid")) : child, units));
			}
		}
		return text.toString();
	}
}
