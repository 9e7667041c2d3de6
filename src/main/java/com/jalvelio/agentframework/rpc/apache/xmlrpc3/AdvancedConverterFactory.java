/*
 * Gives Apache XML-RPC type converters that, beyond the library defaults, turn any received number
 * into the numeric parameter type and a string into an enum constant by name. getTypeConverter
 * first boxes a primitive type, then picks EnumConverter for enums, NumberConverter for the
 * java.lang number wrappers, and the inherited converter for everything else. One shared instance
 * serves every caller.
 */
package com.jalvelio.agentframework.rpc.apache.xmlrpc3;

import com.google.common.primitives.Primitives;

import org.apache.xmlrpc.common.TypeConverter;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

/**
 * Converts XML-RPC values to the Java parameter and result types, as Apache does, and in addition: any number to any
 * numeric type (an i4 for a long parameter), and an enum constant from its name.
 */
public final class AdvancedConverterFactory extends TypeConverterFactoryImpl {
	private static final AdvancedConverterFactory INSTANCE = new AdvancedConverterFactory();

	private AdvancedConverterFactory() {
	}

	public static TypeConverterFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public TypeConverter getTypeConverter(Class pClass) {
		Class<?> type = Primitives.wrap(pClass);
		if (type.isEnum()) {
			return new EnumConverter(type);
		}
		// The package check leaves BigDecimal, BigInteger and other Number types outside java.lang
		// to the inherited converters.
		if (Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.")) {
			return new NumberConverter(type, pClass.isPrimitive());
		}
		return super.getTypeConverter(pClass);
	}

	private static final class NumberConverter implements TypeConverter {
		private final Class<?> type;
		private final boolean primitive;

		NumberConverter(Class<?> type, boolean primitive) {
			this.type = type;
			this.primitive = primitive;
		}

		@Override
		public boolean isConvertable(Object o) {
			// Null is convertible only for a wrapper parameter, because a primitive one cannot
			// take it.
			return o instanceof Number || (o == null && !primitive);
		}

		@Override
		public Object convert(Object o) {
			if (o == null || type.isInstance(o)) {
				return o;
			}
			// Example: an i4 of 5 for a long parameter becomes 5L, and a double 3.7 for an int
			// becomes 3; out-of-range values narrow as the Number methods do.
			Number n = (Number) o;
			if (type == Long.class) {
				return n.longValue();
			} else if (type == Integer.class) {
				return n.intValue();
			} else if (type == Short.class) {
				return n.shortValue();
			} else if (type == Byte.class) {
				return n.byteValue();
			} else if (type == Float.class) {
				return n.floatValue();
			}
			// Of the java.lang number types, only Double is left here.
			return n.doubleValue();
		}

		@Override
		public Object backConvert(Object o) {
			return o;
		}
	}

	private static final class EnumConverter implements TypeConverter {
		private final Class<?> type;

		EnumConverter(Class<?> type) {
			this.type = type;
		}

		@Override
		public boolean isConvertable(Object o) {
			// Any string passes this check; an unknown name fails later in convert, where
			// Enum.valueOf throws IllegalArgumentException.
			return o == null || type.isInstance(o) || o instanceof String;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object convert(Object o) {
			return o instanceof String ? Enum.valueOf((Class) type, (String) o) : o;
		}

		@Override
		public Object backConvert(Object o) {
			return o;
		}
	}
}
