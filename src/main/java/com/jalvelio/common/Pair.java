/*
 * A common-package pair whose constructor hands both values to its superclass.
 */
package com.jalvelio.common;

/** Two values kept together. */
public class Pair<TLeft, TRight> extends com.jalvelio.util.invoke.constructs.Pair<TLeft, TRight> {

  public Pair(final TLeft left, final TRight right) {
    super(left, right);
  }
}
