/*
 * Receives each pattern kind (regular expression, wildcard or inverted) through its own overload.
 */
package com.jalvelio.selection;

public interface PatternVisitor {

	void visit(RegularExpressionPattern pattern);

	void visit(WildcardPattern pattern);

	void visit(InvertedPattern pattern);

}
