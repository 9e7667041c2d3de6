/*
 * Keeps extra namespaces by name, either as ready objects or as classes instantiated on each
 * lookup. getByName checks objects first, so an object and a class under one name resolve to the
 * object. The iterator yields names from both maps. Registering without a name keys by the
 * @IcliPath value or, when that is blank, the simple class name, lowercased.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliException;
import com.jalvelio.agentframework.icli.IcliPath;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IcliExtentions {
	private final Map<String, Class<?>> classExtentions = new HashMap<String, Class<?>>(10);
	private final Map<String, Object> objectExtentions = new HashMap<String, Object>(5);

	public void registerObject(String name, Object o) {
		objectExtentions.put(name, o);
	}

	public void registerObject(Object o) {
		objectExtentions.put(determineIcliPath(o), o);
	}

	public void registerClass(String name, Class<?> c) {
		classExtentions.put(name, c);
	}

	public void registerClass(Class<?> c) {
		classExtentions.put(determineIcliPath(c), c);
	}

	@Override
	public String toString() {
		return "Classes: " + classExtentions.toString() + "\nObjects: " + objectExtentions.toString();
	}

	public Object getByName(String name) {
		// A registered object is returned as the same instance each time, while a registered class
		// yields a new instance per call.
		Object o = objectExtentions.get(name);
		if (o != null) {
			return o;
		} else {
			final Class<?> c = classExtentions.get(name);
			if (c == null) {
				return null;
			} else {
				try {
					// newInstance needs a public no-argument constructor; either reflective
					// failure is rethrown as IcliException naming the extension.
					return c.newInstance();
				} catch (InstantiationException e) {
					throw new IcliException("Unable to create ICLI object named %s: %s", e, name, e.getMessage());
				} catch (IllegalAccessException e) {
					throw new IcliException("Unable to create ICLI object named %s: %s", e, name, e.getMessage());
				}
			}
		}
	}

	public Iterator<String> iterator() {
		return Itq.from(this.objectExtentions.keySet()).union(Itq.from(this.classExtentions.keySet())).iterator();
	}

	private static String determineIcliPath(Object o) {
		if (o instanceof Class) {
			String oName = null;
			final Class<?> c = (Class<?>) o;
			final IcliPath on = c.getAnnotation(IcliPath.class);
			if (on != null) {
				oName = on.value();
			}
			if (!StringUtils.hasText(oName)) {
				oName = c.getSimpleName();
			}
			// e.g. a class TaskQueue without @IcliPath is keyed "taskqueue"; registering another
			// under the same key replaces the first.
			return oName.toLowerCase();
		} else {
			return determineIcliPath(o.getClass());
		}
	}

}
