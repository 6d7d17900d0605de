/*
 * Turns HTML snippets into displayable text. htmlToText first deletes fixed empty-paragraph markup
 * by literal replacement, then converts the rest with Html.fromHtml, then trims trailing
 * whitespace, so the output does not end in padding newlines.
 */
package com.valrorio.appviewer.utils;

import android.text.Html;

import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class HtmlUtils {

	/**
	 * Remove trailing whitespace; a null sequence yields an empty one.
	 */
	public static CharSequence trimTrailingWhitespace(CharSequence trimmedSeq) {
		if (trimmedSeq == null) {
			return "";
		}
		// The loop leaves i at the last non-whitespace index, or at -1 when every character is
		// whitespace. For "ab  " it stops at 1 and the result is "ab".
		int i = trimmedSeq.length();

		// loop back to the first non-whitespace character
		while (--i >= 0 && Character.isWhitespace(trimmedSeq.charAt(i))) {}

		return trimmedSeq.subSequence(0, i + 1);
	}

	public static String cleanHtml(String s) {
		if (Strings.isNullOrEmpty(s)) {
			return "";
		}
		RemovalList removals = new HtmlUtils.RemovalList();
		removals.add("<p>&nbsp;</p>");
		// The Java literal holds a backslash before the closing slash, so only markup containing
		// that exact character sequence is removed.
		removals.add("<p><br><\\/p>");
		return removeAll(removals.getRemovals(), s);
	}

	public static String removeAll(List<String> removals, String html) {
		if (Strings.isNullOrEmpty(html)) {
			return "";
		}
		for (String removal : removals) {
			// replace is literal, not a regex, and removes every occurrence. Removals run in list
			// order.
			html = html.replace(removal, "");
		}
		return html;
	}

	public static CharSequence htmlToText(String markup) {
		// Strip out empty paragraphs leading to newline spam
		String cleanedMarkup = cleanHtml(markup);
		CharSequence text = Html.fromHtml(cleanedMarkup);
		text = trimTrailingWhitespace(text);
		return text;
	}

	/**
	 * add returns this so that several removals can be chained.
	 */
	public static class RemovalList {
		private List<String> removals = new ArrayList<>();

		public RemovalList add(String removal) {
			removals.add(removal);
			return this;
		}

		public List<String> getRemovals() {
			return removals;
		}
	}
}
