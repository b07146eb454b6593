/*
 * Command-line host that turns key=value arguments into filter settings, converts the Markdown
 * file named in args[0] from en-US to de-DE while printing progress, and then prints the path of
 * the .txlf written next to it.
 */
package org.brarimex.filters3.markdown.example;

import java.io.File;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.markdown.filter.MarkdownFilter;
import org.brarimex.foundation.locale.Locale;

/**
 * Does a host's part: sets up a MarkdownFilter and converts the Markdown file named on the command
 * line into FILE.txlf. Usage: ConvertMarkdown FILE [key=value ...]
 */
public class ConvertMarkdown {

	public static void main(String[] args) {
		BaseConfiguration config = new BaseConfiguration();
		// Keeps a value that holds commas, such as a regex, as one string instead of splitting it
		// into a list.
		config.setDelimiterParsingDisabled(true);
		for (int i = 1; i < args.length; i++) {
			// Starts at 1 because args[0] is the file; an argument without '=' becomes a key with
			// an empty value.
			config.setProperty(StringUtils.substringBefore(args[i], "="), StringUtils.substringAfter(args[i], "="));
		}

		MarkdownFilter filter = new MarkdownFilter();
		filter.setConfiguration(config);
		filter.setSourceLocale(new Locale("en-US"));
		filter.setTargetLocale(new Locale("de-DE"));
		filter.setListener(info -> {
			System.out.println("Progress: " + info.getPercentage() + "%");
			return true;
		});
		filter.convert(args[0]);

		System.out.println(new File(args[0] + ".txlf").getPath());
	}
}
