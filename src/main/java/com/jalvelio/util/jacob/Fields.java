package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * The ADODB.Fields collection of a {@link Recordset}.
 */
public class Fields extends Dispatch {

	public Fields(Dispatch d) {
		super(d);
	}

	public int getCount() {
		return get(this, "Count").getInt();
	}

	public Field getItem(int index) {
		return new Field(call(this, "Item", index).toDispatch());
	}
}
