/*
 * Base for derived types stored as baseType; normalize only casts, throwing ClassCastException on
 * a mismatch and passing null through.
 */
package com.jalvelio.util.langext;

public class BaseDynamicDerivedType<T> implements DynamicDerivedType<T> {

	protected Class<T> baseType;

	protected BaseDynamicDerivedType(Class<T> baseType) {
		this.baseType = baseType;
	}

	/**
	 * Prevent instantiation without assigning the base type.
	 */
	private BaseDynamicDerivedType() {
	}

	public Class<T> getBaseType() {
		return this.baseType;
	}
	
	public T normalize(Object value) {		
		return this.baseType.cast( value );
	}

}
