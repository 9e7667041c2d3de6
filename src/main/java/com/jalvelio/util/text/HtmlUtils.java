package com.jalvelio.util.text;

import net.htmlparser.jericho.Source;

/** HTML helpers. */
public final class HtmlUtils {

	private HtmlUtils() {
	}

	/** The text of the HTML without tags, with entities decoded; null stays null. */
	public static String stripHtml(String html) {
		if (html == null) {
			return null;
		}
		return new Source(html).getTextExtractor().setIncludeAttributes(false).toString();
	}
}
