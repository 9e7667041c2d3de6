package com.jalvelio.util.langext;

import java.lang.reflect.Type;

/**
 * Extension to the Type interface that allows for the lang extensions to reflect on the field
 * definitions and extensions pertaining to the language extension feature.
 */
public interface DynamicDerivedType<T> extends Type {

	/**
	 * Convert the obj to the underlying base type, if needed, and apply the custom 
	 * validation for the serialized state.
	 */
	public T normalize( Object obj );

	/**
	 * Gets the base type used to serialize the dynamic derived type.
	 * @return Base type used to store the derived type.
	 */
	public Class<T> getBaseType();

}
