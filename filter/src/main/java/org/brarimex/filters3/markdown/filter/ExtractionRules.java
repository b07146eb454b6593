/*
 * Wraps a Configuration and answers the Markdown filter's extraction questions, each getter
 * reading its own key with a fixed default. setConfiguration must run before any getter, because
 * it fixes the configuration the getters read and compiles the internal tag pattern once, so later
 * lookups do no parsing.
 */
package org.brarimex.filters3.markdown.filter;

import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the extraction settings of the Markdown filter from its configuration. A null
 * configuration, or a missing key, gives the default.
 */
public class ExtractionRules {

	private static final String SOFT_LINE_BREAK_TYPE = "soft-line-break-type";

	private static final String INTERNAL_TAG_PATTERN = "internal-tag-pattern";

	private static final String EXTRACT_TABLE_HEADER = "extract-table-header";

	private static final String EXTRACT_URL_TITLE = "extract-url-title";

	private static final String EXTRACT_URL_VALUE = "extract-url-value";

	private static final String EXTRACT_IMAGE_ALT_TEXT = "extract-image-alt-text";

	private static final String EXTRACT_IMAGE_TITLE = "extract-image-title";

	private static final String EXTRACT_IMAGE_LINK_VALUE = "extract-image-link-value";

	private Configuration config;

	private Pattern internalTagPattern;

	public void setConfiguration(Configuration config) {
		// A null configuration becomes an empty one, so every getter then returns its default
		// instead of failing.
		this.config = config == null ? new BaseConfiguration() : config;

		String pattern = this.config.getString(INTERNAL_TAG_PATTERN);
		// A missing or empty pattern gives null; a value that is not a valid regex throws
		// PatternSyntaxException here, at setup rather than during a conversion.
		this.internalTagPattern = StringUtils.isEmpty(pattern) ? null : Pattern.compile(pattern);
	}

	/**
	 * Returns "break", "tag" or "none".
	 */
	public String getSoftLineBreakType() {
		// The value is returned as stored, so anything other than the three words passes through
		// unchanged.
		return this.config.getString(SOFT_LINE_BREAK_TYPE, "break");
	}

	/**
	 * Returns null when no pattern is set.
	 */
	public Pattern getInternalTagPattern() {
		return this.internalTagPattern;
	}

	public boolean isExtractTableHeader() {
		return this.config.getBoolean(EXTRACT_TABLE_HEADER, true);
	}

	public boolean isExtractUrlTitle() {
		return this.config.getBoolean(EXTRACT_URL_TITLE, true);
	}

	public boolean isExtractUrlValue() {
		// Off by default: the tests show link destinations becoming units of their own only with
		// extract-url-value=true.
		return this.config.getBoolean(EXTRACT_URL_VALUE, false);
	}

	public boolean isExtractImageAltText() {
		return this.config.getBoolean(EXTRACT_IMAGE_ALT_TEXT, true);
	}

	public boolean isExtractImageTitle() {
		return this.config.getBoolean(EXTRACT_IMAGE_TITLE, true);
	}

	public boolean isExtractImageLinkValue() {
		return this.config.getBoolean(EXTRACT_IMAGE_LINK_VALUE, false);
	}
}
