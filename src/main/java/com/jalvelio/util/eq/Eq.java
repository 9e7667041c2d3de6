/*
 * Evaluates text queries about the running environment against EqObjects in a shared,
 * case-insensitive registry. query splits the text into tokens, then a recursive-descent Parser
 * runs or, and, not and term, where term looks up the object and asks it to evaluate. The OS and
 * JVM objects are registered when the class loads.
 */
package com.jalvelio.util.eq;

import com.jalvelio.util.eq.stdobjects.Jvm;
import com.jalvelio.util.eq.stdobjects.Os;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Environment queries: boolean expressions over registered {@link EqObject}s, e.g.
 * "Linux and jvm isSun and jvm &lt; 1.6 and jvm is64bit". Terms combine with and, or, not and parentheses (not
 * binds tightest, then and, then or). Names are case-insensitive.
 */
public final class Eq {

	/**
	 * Keys are lower-cased names and aliases; registering an existing key replaces its object.
	 */
	private static final Map<String, EqObject> objects = new ConcurrentHashMap<String, EqObject>();
	/**
	 * Each match skips leading spaces and takes a parenthesis, a two-character operator before its
	 * one-character prefix, or a run of other characters; "jvm<1.6" yields jvm, <, 1.6.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|<=|>=|!=|==|<|>|=|[^\\s()<>=!]+)");
	private static final List<String> COMPARISONS = Arrays.asList("<", "<=", ">", ">=", "=", "==", "!=");

	static {
		registerObject(new Os(), "os", "windows", "linux", "mac", "unix");
		registerObject(new Jvm(), "jvm", "java");
	}

	private Eq() {
	}

	public static void registerObject(EqObject object, String name, String... aliases) {
		objects.put(name.toLowerCase(Locale.ENGLISH), object);
		for (String alias : aliases) {
			objects.put(alias.toLowerCase(Locale.ENGLISH), object);
		}
	}

	public static boolean query(String expression) throws EqSyntaxError {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(expression);
		int end = 0;
		// lookingAt anchors each match at the region start, so tokenizing stops at the first
		// character no token can start, such as a lone "!".
		while (m.lookingAt()) {
			tokens.add(m.group(1));
			end = m.end();
			m.region(end, expression.length());
		}
		if (!expression.substring(end).trim().isEmpty() || tokens.isEmpty()) {
			throw new EqSyntaxError("Cannot parse query at: '" + expression.substring(end).trim() + "'");
		}
		Parser p = new Parser(tokens);
		boolean result = p.or();
		// A stray token after a complete expression, such as an extra ")", is rejected rather than
		// ignored.
		if (p.pos < tokens.size()) {
			throw new EqSyntaxError("Unexpected '" + tokens.get(p.pos) + "'");
		}
		return result;
	}

	private static final class Parser {
		private final List<String> tokens;
		private int pos;

		Parser(List<String> tokens) {
			this.tokens = tokens;
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private boolean accept(String word) {
			if (word.equalsIgnoreCase(peek())) {
				pos++;
				return true;
			}
			return false;
		}

		private String next(String expected) throws EqSyntaxError {
			String t = peek();
			if (t == null) {
				throw new EqSyntaxError(expected + " expected at end of query");
			}
			pos++;
			return t;
		}

		boolean or() throws EqSyntaxError {
			boolean result = and();
			while (accept("or") || accept("||")) {
				// Non-short-circuit |= and &= still parse every operand, so the position moves
				// past each term even once the result is settled.
				result |= and();
			}
			return result;
		}

		boolean and() throws EqSyntaxError {
			boolean result = not();
			while (accept("and") || accept("&&")) {
				result &= not();
			}
			return result;
		}

		boolean not() throws EqSyntaxError {
			if (accept("not")) {
				return !not();
			}
			if (accept("(")) {
				boolean result = or();
				if (!accept(")")) {
					throw new EqSyntaxError("')' expected");
				}
				return result;
			}
			return term();
		}

		private boolean term() throws EqSyntaxError {
			String name = next("Name");
			EqObject object = objects.get(name.toLowerCase(Locale.ENGLISH));
			if (object == null) {
				throw new EqSyntaxError("Unknown object '" + name + "'");
			}
			String t = peek();
			// A name followed by nothing, ")" or a connective is a bare test such as "linux",
			// evaluated with null operator and operand.
			if (t == null || t.equals(")") || t.equalsIgnoreCase("and") || t.equalsIgnoreCase("or") || t.equals("&&")
					|| t.equals("||")) {
				return object.evaluate(name, null, null);
			}
			// Otherwise the next token is the operator; only a comparison takes a further value
			// token, so "jvm isSun" passes a null operand.
			pos++;
			return object.evaluate(name, t, COMPARISONS.contains(t) ? next("Value") : null);
		}
	}
}
