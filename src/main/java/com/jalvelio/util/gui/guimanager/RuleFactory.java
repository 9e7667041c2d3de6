/*
 * Builds boolean expressions over a form's named controls (looked up in the ComponentMap) and
 * entered values (read through the AccessorFactory), and rules that enable or disable named
 * controls by them. Expressions are evaluated only when a rule's apply runs, so each apply reads
 * the current state of the form. The public expression methods pass their result through made,
 * which stores this factory in the expression.
 */
package com.jalvelio.util.gui.guimanager;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.util.gui.ComponentMap;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/** Makes the expressions and rules that keep a form's controls enabled according to its state. */
public class RuleFactory<T extends Component> {

	private final ComponentMap components;
	private final AccessorFactory accessors;

	public RuleFactory(ComponentMap components, AccessorFactory accessors) {
		this.components = components;
		this.accessors = accessors;
	}

	public Expression<Boolean> constant(final boolean value) {
		return made(new Expression<Boolean>() {
			@Override
			public Boolean evaluate() {
				return value;
			}
		});
	}

	/** The control of the name is a selected button. */
	public Expression<Boolean> selected(String name) {
		return made(isSelected(name));
	}

	/** The negation of the condition given next. */
	public Expression.Condition not() {
		return new Expression.Condition(this, null, true);
	}

	/** A rule enabling the named controls when the expression is true and disabling them otherwise. */
	public Rule setEnabled(final Expression<Boolean> expression, final String... names) {
		return new Rule() {
			@Override
			public void apply() {
				// Boolean.TRUE.equals makes a null result count as false, so the controls are
				// disabled.
				boolean enabled = Boolean.TRUE.equals(expression.evaluate());
				for (String name : names) {
					JComponent component = components.getComponent(name);
					// Names with no component in the map are skipped without error.
					if (component != null) {
						component.setEnabled(enabled);
					}
				}
			}
		};
	}

	public Rule setEnabled(String name, Expression<Boolean> expression) {
		// Single-name form of the varargs overload, with the arguments in the other order.
		return setEnabled(expression, new String[] { name });
	}

	private Expression<Boolean> made(Expression<Boolean> expression) {
		expression.factory = this;
		return expression;
	}

	Expression<Boolean> isSelected(final String name) {
		return new Expression<Boolean>() {
			@Override
			public Boolean evaluate() {
				JComponent component = components.getComponent(name);
				// The instanceof test also covers a missing component: null or a non-button
				// control gives false.
				return component instanceof AbstractButton && ((AbstractButton) component).isSelected();
			}
		};
	}

	Expression<Boolean> isEnabled(final String name) {
		return new Expression<Boolean>() {
			@Override
			public Boolean evaluate() {
				JComponent component = components.getComponent(name);
				return component != null && component.isEnabled();
			}
		};
	}

	Expression<Boolean> hasValue(final String name) {
		return new Expression<Boolean>() {
			@Override
			public Boolean evaluate() {
				Object value = accessors.getValue(name);
				// Only null and the empty string count as no value, so a value of " " or "0" gives
				// true.
				return value != null && !"".equals(value);
			}
		};
	}

	Expression<Boolean> isProfiled(final String name) {
		return new Expression<Boolean>() {
			@Override
			public Boolean evaluate() {
				// The global Manager's user settings are asked anew on each evaluation; nothing is
				// cached.
				return Manager.getInstance().getCoreFactory().getUserSettings().isProfiled(name);
			}
		};
	}
}
