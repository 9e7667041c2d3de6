package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * An ADODB.Connection COM object.
 */
public class Connection extends Dispatch {

	/** Creates a new ADODB.Connection. */
	public Connection() {
		super("ADODB.Connection");
	}

	public void Close() {
		call(this, "Close");
	}
}
