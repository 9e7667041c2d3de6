package com.jalvelio.util.type;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Conversions of loosely typed values (settings, attributes, GUI values) to the types the code needs. */
public final class Cast {

	private Cast() {
	}

	/**
	 * The value as the given type: the value itself when it already is one; else converted from its text (enums by
	 * name, UUIDs, dates from milliseconds, numbers, booleans, and types with a static valueOf(String)); collections to
	 * arrays; anything to String. Null stays null, and so does blank text for enums, UUIDs, dates and numbers.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object value, Class<T> type) {
		// Null, and any value already of the type, is returned unchanged without conversion.
		if (value == null || type.isInstance(value)) {
			return (T) value;
		}
		if (type == String.class) {
			return (T) format(value);
		}
		if (type.isArray() && value instanceof Collection) {
			Collection<?> c = (Collection<?>) value;
			// The component type must be a reference type for this Object[] cast; the new array
			// has exactly the collection's size.
			return (T) c.toArray((Object[]) Array.newInstance(type.getComponentType(), c.size()));
		}
		if (value instanceof Number && Number.class.isAssignableFrom(type)) {
			// Strips a trailing ".0" so a whole Double parses as an integer type: 5.0 becomes "5",
			// while 5.5 stays "5.5" and fails for Integer.
			return fromText(value.toString().replaceAll("\\.0+$", ""), type);
		}
		return fromText(value.toString(), type);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T fromText(String text, Class<T> type) {
		String s = text.trim();
		// Blank text gives null only for these types; for Boolean it gives false, and other types
		// get the blank text.
		if (s.isEmpty() && (type.isEnum() || type == UUID.class || type == Date.class || Number.class.isAssignableFrom(type))) {
			return null;
		}
		if (type == Date.class) {
			return (T) new Date(Long.parseLong(s));
		}
		if (type.isEnum()) {
			// Matched ignoring case first; Enum.valueOf below is only reached for unknown text and
			// throws IllegalArgumentException naming it.
			for (Object constant : type.getEnumConstants()) {
				if (((Enum) constant).name().equalsIgnoreCase(s)) {
					return (T) constant;
				}
			}
			return (T) Enum.valueOf((Class<Enum>) type, s);
		}
		if (type == UUID.class) {
			return (T) UUID.fromString(s);
		}
		if (type == Boolean.class) {
			return (T) Boolean.valueOf(toBoolean(s));
		}
		try {
			Method valueOf = type.getMethod("valueOf", String.class);
			// The method must be static and return the type, so an instance valueOf or one
			// returning another type is never used.
			if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType())) {
				return (T) valueOf.invoke(null, s);
			}
		} catch (NoSuchMethodException e) {
			// no conversion from text
		} catch (ReflectiveOperationException e) {
			// The cause of the InvocationTargetException goes into the message, e.g. the
			// NumberFormatException for "abc" to Integer.
			throw new ClassCastException("Cannot convert '" + s + "' to " + type.getName() + ": " + e.getCause());
		}
		try {
			return type.getConstructor(String.class).newInstance(s);
		} catch (NoSuchMethodException e) {
			// nor a constructor from text
		} catch (ReflectiveOperationException e) {
			throw new ClassCastException("Cannot convert '" + s + "' to " + type.getName() + ": " + e.getCause());
		}
		throw new ClassCastException("Cannot convert '" + s + "' to " + type.getName());
	}

	/** The list's items checked to be of the given type. */
	public static <T> List<T> castList(List<?> list, Class<T> type) {
		List<T> result = new ArrayList<T>(list.size());
		for (Object item : list) {
			result.add(type.cast(item));
		}
		return result;
	}

	/** The value as a list: a list itself, the items of an array or collection, or a list of the one value. */
	@SuppressWarnings("unchecked")
	public static List<Object> toList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof List) {
			// The caller's list itself, not a copy: changes to one show in the other.
			return (List<Object>) value;
		}
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<Object>) value);
		}
		if (value instanceof Object[]) {
			// Arrays.asList is backed by the array: set writes through to it, and add or remove
			// throw.
			return Arrays.asList((Object[]) value);
		}
		return Collections.singletonList(value);
	}

	/** Casts without a check; for values whose generic type the compiler cannot see. */
	@SuppressWarnings("unchecked")
	public static <T> T uncheckedConvert(Object value) {
		return (T) value;
	}

	/** The value as stored in a settings file: "" for null, milliseconds for dates, items joined by ',' for arrays. */
	public static String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return Long.toString(((Date) value).getTime());
		}
		if (value instanceof Object[]) {
			StringBuilder sb = new StringBuilder();
			for (Object item : (Object[]) value) {
				// Items are joined without escaping, e.g. {"a,b", "c"} and {"a", "b", "c"} both
				// give "a,b,c".
				sb.append(sb.length() > 0 ? "," : "").append(format(item));
			}
			return sb.toString();
		}
		return value.toString();
	}

	public static String toString(Object value) {
		// Unlike format, null stays null instead of becoming "".
		return value == null ? null : format(value);
	}

	/** True for Boolean.TRUE, non-zero numbers and the texts "true", "yes", "on", "1" (any case). */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// longValue truncates toward zero, so 0.5 counts as 0 and gives false.
			return ((Number) value).longValue() != 0;
		}
		if (value == null) {
			return false;
		}
		String s = value.toString().trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}

	/** The value as an int; 0 for null or blank text. */
	public static int toInt(Object value) {
		// The long is narrowed to int, keeping only its low 32 bits when outside the int range.
		return (int) toLong(value);
	}

	/** The value as a long; 0 for null or blank text. */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return 0;
		}
		// Only whole numbers parse; "1.5" throws NumberFormatException.
		return Long.parseLong(value.toString().trim());
	}
}
