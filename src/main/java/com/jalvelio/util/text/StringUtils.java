package com.jalvelio.util.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/** String helpers. */
public final class StringUtils {

	private static final Logger log = Logger.getLogger(StringUtils.class);

	private static final byte[] OBFUSCATION_KEY = "jalvelio".getBytes(StandardCharsets.US_ASCII);
	private static final Pattern ENV_VAR = Pattern.compile("%([^%\\s]+)%");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern TEMPLATE = Pattern.compile("\\$\\{(#|/)?([^}]+)\\}");

	private StringUtils() {
	}

	/**
	 * Supplies the values of a template's tokens for {@link StringUtils#merge}: {@code ${name}} is replaced by
	 * getToken(name); {@code ${#name}...${/name}} repeats its body for each item of getCollection(name), where
	 * {@code ${itemToken}} is replaced by getCollectionItemToken(itemToken, item). A null value leaves the token as is.
	 */
	public static class TokenModel {

		public String getToken(String token) {
			return null;
		}

		@SuppressWarnings("rawtypes")
		public Collection getCollection(String token) {
			return null;
		}

		public String getCollectionItemToken(String token, Object item) {
			return null;
		}
	}

	/** Fills the template's tokens from the model (see {@link TokenModel}). */
	public static String merge(StringBuilder template, TokenModel model) {
		StringBuilder out = new StringBuilder();
		Matcher m = TEMPLATE.matcher(template);
		int pos = 0;
		while (m.find(pos)) {
			out.append(template, pos, m.start());
			String name = m.group(2);
			if ("#".equals(m.group(1))) {
				String end = "${/" + name + "}";
				int endAt = template.indexOf(end, m.end());
				if (endAt < 0) {
					out.append(m.group());
					pos = m.end();
					continue;
				}
				String body = template.substring(m.end(), endAt);
				Collection<?> items = model.getCollection(name);
				if (items != null) {
					for (Object item : items) {
						out.append(mergeItem(body, model, item));
					}
				}
				pos = endAt + end.length();
			} else {
				String value = model.getToken(name);
				out.append(value != null ? value : m.group());
				pos = m.end();
			}
		}
		out.append(template, pos, template.length());
		return out.toString();
	}

	private static String mergeItem(String body, TokenModel model, Object item) {
		StringBuffer out = new StringBuffer();
		Matcher m = TEMPLATE.matcher(body);
		while (m.find()) {
			String value = m.group(1) == null ? model.getCollectionItemToken(m.group(2), item) : null;
			if (value == null && m.group(1) == null) {
				value = model.getToken(m.group(2));
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}

	public static boolean hasLength(String s) {
		return org.springframework.util.StringUtils.hasLength(s);
	}

	/** Whether the string holds a character other than white space. */
	public static boolean hasText(String s) {
		return org.springframework.util.StringUtils.hasText(s);
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean containsAnyOf(String s, char[] chars) {
		if (s == null) {
			return false;
		}
		for (char c : chars) {
			if (s.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static String capitalize(String s) {
		return org.springframework.util.StringUtils.capitalize(s);
	}

	public static String uncapitalize(String s) {
		return org.springframework.util.StringUtils.uncapitalize(s);
	}

	/** "backupSetName" to "backup Set Name". */
	public static String camel2Words(String s) {
		return camel2Words(s, ' ');
	}

	/** Puts the separator before each upper case letter that starts a word, in lower case: "BackupSet" to "backup-set". */
	public static String camel2Words(String s, char separator) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i > 0 && Character.isUpperCase(c) && (!Character.isUpperCase(s.charAt(i - 1))
					|| (i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1))))) {
				sb.append(separator);
			}
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/** Drops the separators and upper-cases the first letter and the one after each separator: "backup-set" to "BackupSet". */
	public static String words2Camel(String s, char separator) {
		StringBuilder sb = new StringBuilder(s.length());
		boolean upper = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == separator) {
				upper = true;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	/** The string in single quotes. */
	public static String quote(String s) {
		return org.springframework.util.StringUtils.quote(s);
	}

	/** The items each in double quotes (inner double quotes escaped with a backslash), separated by commas. */
	public static String escapeQuotes(Collection<String> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append('"').append(item.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return sb.toString();
	}

	/** Escapes backslash, carriage return and line feed so that the text fits on one "name=value" line. */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	public static String hexEncode(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	public static String join(Collection<String> items, String separator) {
		return String.join(separator, items);
	}

	/** The tokens between the delimiter characters, trimmed, without empty ones. */
	public static String[] tokenizeToStringArray(String s, String delimiters) {
		return org.springframework.util.StringUtils.tokenizeToStringArray(s, delimiters);
	}

	/** The string without the given character at its end (repeated). */
	public static String trimTrailing(String s, char c) {
		return org.springframework.util.StringUtils.trimTrailingCharacter(s, c);
	}

	/** The lines of the text (CR, LF or CRLF ends); empty lines only if keepEmptyLines. */
	public static String[] splitLines(String text, boolean keepEmptyLines) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r\n|\r|\n", -1)) {
			if (keepEmptyLines || !line.isEmpty()) {
				lines.add(line);
			}
		}
		return lines.toArray(new String[lines.size()]);
	}

	/** "name=value" lines into a map (lines without '=' are skipped). */
	public static <K, V> Map<K, V> splitStringIntoMap(String text) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (text != null) {
			for (String line : splitLines(text, false)) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
		@SuppressWarnings("unchecked")
		Map<K, V> map = (Map<K, V>) result;
		return map;
	}

	/** The parameters of a URI query ("a=1&b=2"), decoded. */
	public static Map<String, String> parseUriQuery(String query) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String part : query.split("&")) {
				if (!part.isEmpty()) {
					int eq = part.indexOf('=');
					result.put(urlDecode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : urlDecode(part.substring(eq + 1)));
				}
			}
		}
		return result;
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the decoded text; null for null or empty text (ExecuteRequest drops such path elements) */
	public static String urlDecode(String s) {
		if (s == null || s.isEmpty())
			return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces each %NAME% by the value of that environment variable (unknown ones stay); null stays null. */
	public static String resolveEnvStrTemplate(String template) {
		if (template == null)
			return null;
		Matcher m = ENV_VAR.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = System.getenv(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The text without markup tags. */
	public static String removeTags(String s) {
		return s == null ? null : TAG.matcher(s).replaceAll("");
	}

	/** The string without the characters that XML 1.0 does not allow. */
	public static String stripNonValidXMLCharacters(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			int c = s.codePointAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| (c >= 0x10000 && c <= 0x10FFFF)) {
				out.appendCodePoint(c);
			}
			if (c >= 0x10000) {
				i++;
			}
		}
		return out.toString();
	}

	public static void sortStringListIgnoreCase(List<String> list) {
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
	}

	/** Hides a string from plain sight in a settings file (not encryption). */
	public static String obfuscateStr(String s) {
		return s == null ? null : Base64.getEncoder().encodeToString(xor(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** Reverse of {@link #obfuscateStr(String)}. */
	public static String deObfuscateStr(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		return new String(xor(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= OBFUSCATION_KEY[i % OBFUSCATION_KEY.length];
		}
		return data;
	}

	/** Logs the time passed since startTimeMs, at debug level. */
	public static void benchmark(String label, long startTimeMs) {
		if (log.isDebugEnabled()) {
			log.debug(label + " took " + (System.currentTimeMillis() - startTimeMs) + " ms");
		}
	}

	/** Logs the exception with its stack trace under the logger of the source's class. */
	public static void logStackTraceMessage(Object source, Exception e) {
		Logger.getLogger(source.getClass()).error(e.getMessage(), e);
	}
}
