package com.jalvelio.util.eq;

/**
 * An object of the environment that queries can test, registered under a name and aliases. A query term has one of
 * the forms "name", "name test" (e.g. "jvm is64bit") or "name op value" (e.g. "jvm &lt; 1.8", op one of &lt; &lt;= &gt;
 * &gt;= = !=).
 */
public interface EqObject {

	/**
	 * @param name the name or alias the term used
	 * @param operator the test word or comparison operator; null for a bare name
	 * @param operand the value compared with; null unless operator is a comparison
	 */
	boolean evaluate(String name, String operator, String operand) throws EqSyntaxError;
}
