package com.jalvelio.util.gui.xuml;

/** Makes the detail views of one kind. */
public interface TextComponentFactoryI {

	/** The kind of the views made: views of the same kind are made once and reused. */
	String getContentType();

	TextComponentI createComponent();
}
