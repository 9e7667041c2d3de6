package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * An ADODB.Recordset COM object.
 */
public class Recordset extends Dispatch {

	/** Wraps the recordset a COM call answered. */
	public Recordset(Dispatch d) {
		super(d);
	}

	public void Close() {
		call(this, "Close");
	}

	public void MoveFirst() {
		call(this, "MoveFirst");
	}

	public void MoveNext() {
		call(this, "MoveNext");
	}

	public boolean getEOF() {
		return get(this, "EOF").getBoolean();
	}

	public Fields getFields() {
		return new Fields(get(this, "Fields").toDispatch());
	}
}
