package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * An ADODB.Field: one column of the current row.
 */
public class Field extends Dispatch {

	public Field(Dispatch d) {
		super(d);
	}

	public Variant getValue() {
		return get(this, "Value");
	}
}
