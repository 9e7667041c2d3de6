package com.jalvelio.util.gui.guimanager;

/**
 * A value worked out from the state of a form when a rule is applied. Boolean expressions are joined with
 * {@link #and(Expression)}, or with {@link #and()} followed by a condition on a named control.
 */
public abstract class Expression<T> {

	/** The rule factory whose controls {@link #and()} looks at; null for expressions made outside a factory. */
	RuleFactory<?> factory;

	public abstract T evaluate();

	/** This and the other expression. */
	public Expression<Boolean> and(final Expression<Boolean> other) {
		final Expression<?> self = this;
		Expression<Boolean> result = new Expression<Boolean>() {
			@Override
			public Boolean evaluate() {
				return Boolean.TRUE.equals(self.evaluate()) && Boolean.TRUE.equals(other.evaluate());
			}
		};
		result.factory = factory != null ? factory : other.factory;
		return result;
	}

	/** This and the condition given next. */
	public Condition and() {
		if (factory == null) {
			throw new IllegalStateException("Expression not made by a RuleFactory");
		}
		return new Condition(factory, this, false);
	}

	/** A condition on a named control, joined to an expression. */
	public static class Condition {

		private final RuleFactory<?> factory;
		private final Expression<?> left;
		private final boolean negate;

		Condition(RuleFactory<?> factory, Expression<?> left, boolean negate) {
			this.factory = factory;
			this.left = left;
			this.negate = negate;
		}

		/** The control is a selected button. */
		public Expression<Boolean> selected(String name) {
			return join(factory.isSelected(name));
		}

		public Expression<Boolean> enabled(String name) {
			return join(factory.isEnabled(name));
		}

		/** The control shows a value (a list with a selection, a text field with text). */
		public Expression<Boolean> isNotNull(String name) {
			return join(factory.hasValue(name));
		}

		/** The setting of the name is fixed by the profile. */
		public Expression<Boolean> profiled(String name) {
			return join(factory.isProfiled(name));
		}

		private Expression<Boolean> join(final Expression<Boolean> term) {
			Expression<Boolean> result = new Expression<Boolean>() {
				@Override
				public Boolean evaluate() {
					boolean value = term.evaluate() != negate;
					return value && (left == null || Boolean.TRUE.equals(left.evaluate()));
				}
			};
			result.factory = factory;
			return result;
		}
	}
}
