package com.jalvelio.util.langext;

/**
 * Interface that converts complex objects to and from strings.
 */
public interface StringConverter<T> {

	/**
	 * Converts an object to serialized string.
	 * @param obj Object to serialize into string.
	 * @return String version of the provided object.
	 */
	public String convertToStr(T obj);

	/**
	 * Converts a string to an object. 
	 * @param value Serialized object to extract from string.
	 * @return Object extract from the serialized value.
	 */
	public T convertToObj(String value);

}
