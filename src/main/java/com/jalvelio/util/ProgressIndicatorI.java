package com.jalvelio.util;

/** Receives the progress of a long operation. */
public interface ProgressIndicatorI {

	void setMinimum(int value);

	void setMaximum(int value);

	void setValue(int value);

	/** The text describing the current step. */
	void setString(String text);
}
