package org.brarimex.foundation3.xliff;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;

/**
 * Stand-in for the foundation library's XLIFF builder: collects paragraphs, skeleton and header
 * properties, and writes them as an XLIFF 1.2 file.
 */
public class DefaultXliffBuilder {

	private final Locale sourceLocale;

	private final String fileName;

	private final String datatype;

	private Locale targetLocale;

	private int paragraphsPerPage;

	private String filtersVersion;

	private String targetEncoding;

	private String skeleton;

	/** Name and value pairs, in call order. */
	private final List<String[]> userAttributes = new ArrayList<>();

	private final List<XliffParagraph> paragraphs = new ArrayList<>();

	private final XliffDocument document = new XliffDocument(this.paragraphs);

	public DefaultXliffBuilder(Locale sourceLocale, String fileName, String datatype) {
		this.sourceLocale = sourceLocale;
		this.fileName = fileName;
		this.datatype = datatype;
	}

	/**
	 * Units per group element; 0 writes no groups.
	 */
	public void setParagraphsPerPage(int paragraphsPerPage) {
		this.paragraphsPerPage = paragraphsPerPage;
	}

	/**
	 * Accepted and ignored: this stand-in writes no formatting.
	 */
	public void setCanAddFormatting(boolean canAddFormatting) {
	}

	public void addFiltersVersion(String version) {
		this.filtersVersion = version;
	}

	public void setTargetLocale(Locale targetLocale) {
		this.targetLocale = targetLocale;
	}

	public void setTargetEncoding(String targetEncoding) {
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Sets the skeleton; a later call replaces it.
	 */
	public void addSkeleton(String skeleton) {
		this.skeleton = skeleton;
	}

	/**
	 * Adds a header property; each call writes one prop.
	 */
	public void addUserAttribute(String name, String value) {
		this.userAttributes.add(new String[] { name, value });
	}

	/**
	 * Adds a paragraph made of the source content of the first entry.
	 */
	public XliffParagraph addParagraph(List<TranslatedContent> contents) {
		return addParagraph(contents.get(0).getSourceContent());
	}

	/**
	 * Adds a paragraph; ids are "1", "2", "3"... in call order.
	 */
	public XliffParagraph addParagraph(TranslatableContentBuilder.TranslatableContent content) {
		XliffParagraph paragraph = new XliffParagraph(String.valueOf(this.paragraphs.size() + 1), content);
		this.paragraphs.add(paragraph);
		return paragraph;
	}

	public XliffDocument getXliffDocument() {
		return this.document;
	}

	/**
	 * Writes the file as UTF-8 XLIFF 1.2.
	 */
	public void save(File file) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<xliff version=\"1.2\">\n");
		sb.append(" <file original=\"").append(escape(this.fileName, true));
		sb.append("\" datatype=\"").append(escape(this.datatype, true));
		sb.append("\" source-language=\"").append(escape(this.sourceLocale.getCode(), true)).append("\"");
		if (this.targetLocale != null) {
			sb.append(" target-language=\"").append(escape(this.targetLocale.getCode(), true)).append("\"");
		}
		sb.append(">\n");
		sb.append("  <header>\n");
		sb.append("   <prop-group>\n");
		if (this.filtersVersion != null) {
			appendProp(sb, "filters-version", this.filtersVersion);
		}
		if (this.targetEncoding != null) {
			appendProp(sb, "target-encoding", this.targetEncoding);
		}
		for (String[] attribute : this.userAttributes) {
			appendProp(sb, attribute[0], attribute[1]);
		}
		sb.append("   </prop-group>\n");
		if (this.skeleton != null) {
			sb.append("   <skl><internal-file>").append(escape(this.skeleton, false)).append("</internal-file></skl>\n");
		}
		sb.append("  </header>\n");
		sb.append("  <body>\n");
		for (int i = 0; i < this.paragraphs.size(); i++) {
			String indent = "   ";
			if (this.paragraphsPerPage > 0) {
				indent = "    ";
				if (i % this.paragraphsPerPage == 0) {
					sb.append("   <group id=\"").append(i / this.paragraphsPerPage + 1).append("\">\n");
				}
			}
			XliffParagraph paragraph = this.paragraphs.get(i);
			sb.append(indent).append("<trans-unit id=\"").append(paragraph.getId()).append("\"><source>");
			appendItems(sb, paragraph.getSourceContent().getItems());
			sb.append("</source></trans-unit>\n");
			if (this.paragraphsPerPage > 0
					&& ((i + 1) % this.paragraphsPerPage == 0 || i == this.paragraphs.size() - 1)) {
				sb.append("   </group>\n");
			}
		}
		sb.append("  </body>\n");
		sb.append(" </file>\n");
		sb.append("</xliff>\n");
		try {
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private void appendProp(StringBuilder sb, String name, String value) {
		sb.append("    <prop prop-type=\"").append(escape(name, true)).append("\">");
		sb.append(escape(value, false)).append("</prop>\n");
	}

	/**
	 * Writes text, placeables and sub elements in order.
	 */
	private void appendItems(StringBuilder sb, List<Object> items) {
		for (Object item : items) {
			if (item instanceof TypedPlaceable) {
				appendPlaceable(sb, (TypedPlaceable) item);
			} else if (item instanceof XliffPlaceableContentBuilder.SubElement) {
				XliffPlaceableContentBuilder.SubElement sub = (XliffPlaceableContentBuilder.SubElement) item;
				sb.append("<sub datatype=\"").append(escape(sub.getDatatype(), true));
				sb.append("\" ctype=\"").append(escape(sub.getCtype(), true));
				sb.append("\" xid=\"").append(escape(sub.getSubParagraphId(), true)).append("\"/>");
			} else {
				sb.append(escape((String) item, false));
			}
		}
	}

	private void appendPlaceable(StringBuilder sb, TypedPlaceable placeable) {
		String name = "ph";
		if (placeable.getClosingType() == PlaceableClosingType.OPEN) {
			name = "bpt";
		} else if (placeable.getClosingType() == PlaceableClosingType.CLOSE) {
			name = "ept";
		}
		sb.append('<').append(name).append(" id=\"").append(escape(placeable.getId(), true)).append("\"");
		if (placeable.getReferenceId() != null) {
			sb.append(" rid=\"").append(escape(placeable.getReferenceId(), true)).append("\"");
		}
		sb.append(" ctype=\"").append(escape(placeable.getType().getType(), true)).append("\"");
		if (placeable.getEquivText() != null) {
			sb.append(" equiv-text=\"").append(escape(placeable.getEquivText(), true)).append("\"");
		}
		if (placeable.getDisplayText() != null) {
			sb.append(" display-text=\"").append(escape(placeable.getDisplayText(), true)).append("\"");
		}
		sb.append('>');
		appendItems(sb, placeable.getContent());
		sb.append("</").append(name).append('>');
	}

	/**
	 * Escapes &amp;, &lt;, &gt; (and " in attributes) and writes a carriage return as &amp;#13;.
	 */
	private static String escape(String text, boolean attribute) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"' && attribute) {
				sb.append("&quot;");
			} else if (c == '\r') {
				sb.append("&#13;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
