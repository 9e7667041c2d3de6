package com.jalvelio.util.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/** Grid bag constraints built in a chain; every call returns a changed copy, so a builder can be shared. */
public class GridBagConstraintsBuilder {

	private final GridBagConstraints c;

	public GridBagConstraintsBuilder() {
		c = new GridBagConstraints();
	}

	private GridBagConstraintsBuilder(GridBagConstraints from) {
		c = (GridBagConstraints) from.clone();
		c.insets = (Insets) from.insets.clone();
	}

	/** Left aligned, filling the width, with small insets: a row of a page. */
	public static GridBagConstraintsBuilder getStandardPageConstraints() {
		return new GridBagConstraintsBuilder().west().fill(GridBagConstraints.HORIZONTAL).weightX(1).insets(2, 5, 2, 5);
	}

	/** One column of stacked controls: each one ends its row. */
	public static GridBagConstraintsBuilder getPanelColumnConstraints() {
		return new GridBagConstraintsBuilder().north().fill(GridBagConstraints.HORIZONTAL).weightX(1).insets(2, 2, 2, 2).eoln();
	}

	public GridBagConstraints build() {
		return copy().c;
	}

	private GridBagConstraintsBuilder copy() {
		return new GridBagConstraintsBuilder(c);
	}

	public GridBagConstraintsBuilder anchor(int anchor) {
		GridBagConstraintsBuilder result = copy();
		result.c.anchor = anchor;
		return result;
	}

	public GridBagConstraintsBuilder north() {
		return anchor(GridBagConstraints.NORTH);
	}

	public GridBagConstraintsBuilder northeast() {
		return anchor(GridBagConstraints.NORTHEAST);
	}

	public GridBagConstraintsBuilder northwest() {
		return anchor(GridBagConstraints.NORTHWEST);
	}

	public GridBagConstraintsBuilder west() {
		return anchor(GridBagConstraints.WEST);
	}

	public GridBagConstraintsBuilder center() {
		return anchor(GridBagConstraints.CENTER);
	}

	public GridBagConstraintsBuilder fill(int fill) {
		GridBagConstraintsBuilder result = copy();
		result.c.fill = fill;
		return result;
	}

	public GridBagConstraintsBuilder weight(double x, double y) {
		return weightX(x).weightY(y);
	}

	public GridBagConstraintsBuilder weightX(double x) {
		GridBagConstraintsBuilder result = copy();
		result.c.weightx = x;
		return result;
	}

	public GridBagConstraintsBuilder weightY(double y) {
		GridBagConstraintsBuilder result = copy();
		result.c.weighty = y;
		return result;
	}

	/** The cells the control spans. */
	public GridBagConstraintsBuilder size(int width, int height) {
		GridBagConstraintsBuilder result = copy();
		result.c.gridwidth = width;
		result.c.gridheight = height;
		return result;
	}

	public GridBagConstraintsBuilder insets(int top, int left, int bottom, int right) {
		GridBagConstraintsBuilder result = copy();
		result.c.insets = new Insets(top, left, bottom, right);
		return result;
	}

	/** The control ends its row. */
	public GridBagConstraintsBuilder eoln() {
		GridBagConstraintsBuilder result = copy();
		result.c.gridwidth = GridBagConstraints.REMAINDER;
		return result;
	}

	/** The control takes the rest of the row and of the column. */
	public GridBagConstraintsBuilder remainder() {
		GridBagConstraintsBuilder result = copy();
		result.c.gridwidth = GridBagConstraints.REMAINDER;
		result.c.gridheight = GridBagConstraints.REMAINDER;
		return result;
	}
}
