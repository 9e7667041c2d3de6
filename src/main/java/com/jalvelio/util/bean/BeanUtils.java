package com.jalvelio.util.bean;

import com.jalvelio.util.type.Cast;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/** Conversions between beans (getters and setters) and name/value text. */
public final class BeanUtils {

	private BeanUtils() {
	}

	/** The bean's readable properties as "name=value" lines; null values only if includeNulls. */
	public static String beanToPropertiesText(Object bean, boolean includeNulls) {
		StringBuilder sb = new StringBuilder();
		for (PropertyDescriptor p : properties(bean)) {
			if (p.getReadMethod() == null) {
				continue;
			}
			try {
				Object value = p.getReadMethod().invoke(bean);
				if (value != null || includeNulls) {
					sb.append(p.getName()).append('=').append(value != null ? Cast.format(value) : "").append("\r\n");
				}
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot read property " + p.getName(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the bean's writable properties from the map's values (converted to the property types) and returns the
	 * bean. A key that names no writable property is ignored, or rejected when strict.
	 */
	public static Object mapToBean(Map<String, String> values, Object bean, boolean strict) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			PropertyDescriptor target = null;
			for (PropertyDescriptor p : properties(bean)) {
				if (p.getName().equals(e.getKey()) && p.getWriteMethod() != null) {
					target = p;
				}
			}
			if (target == null) {
				if (strict) {
					throw new IllegalArgumentException("No writable property " + e.getKey() + " in " + bean.getClass().getName());
				}
				continue;
			}
			Class<?> type = target.getPropertyType();
			Object value = type == int.class ? Cast.toInt(e.getValue()) : type == long.class ? Cast.toLong(e.getValue())
					: type == boolean.class ? Cast.toBoolean(e.getValue()) : Cast.cast(e.getValue(), type);
			try {
				target.getWriteMethod().invoke(bean, value);
			} catch (IllegalAccessException | InvocationTargetException ex) {
				throw new IllegalArgumentException("Cannot set property " + e.getKey(), ex);
			}
		}
		return bean;
	}

	private static PropertyDescriptor[] properties(Object bean) {
		try {
			return Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("Not a bean: " + bean.getClass().getName(), e);
		}
	}
}
