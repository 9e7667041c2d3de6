package com.jalvelio.comutil;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

/**
 * A COM object reached through its IDispatch interface (JACOB).
 */
public class IDispatch {

	private final Dispatch dispatch;

	IDispatch(Dispatch dispatch) {
		this.dispatch = dispatch;
	}

	/**
	 * A property's value: an IDispatch for an object, a String[] for an array, else the plain Java value.
	 */
	public Object getProperty(String name) {
		return toJava(Dispatch.get(dispatch, name));
	}

	public void invoke(String method, Object[] args) {
		Dispatch.callN(dispatch, method, args);
	}

	public void Release() {
		dispatch.safeRelease();
	}

	private static Object toJava(Variant v) {
		if (v == null || v.isNull()) {
			return null;
		}
		if ((v.getvt() & Variant.VariantArray) != 0) {
			SafeArray array = v.toSafeArray();
			return array.getLBound() > array.getUBound() ? new String[0] : array.toStringArray();
		}
		if (v.getvt() == Variant.VariantDispatch) {
			return new IDispatch(v.toDispatch());
		}
		return v.toJavaObject();
	}
}
