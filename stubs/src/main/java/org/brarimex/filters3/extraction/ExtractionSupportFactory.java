package org.brarimex.filters3.extraction;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;

/**
 * Stand-in for the extraction library's factory: the support is the same for every locale and
 * configuration.
 */
public class ExtractionSupportFactory {

	public ExtractionSupport getExtractionSupport(Locale sourceLocale, Locale targetLocale, Configuration config) {
		return new ExtractionSupport();
	}
}
