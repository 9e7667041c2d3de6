/*
 * whereNotNull drops the null. The filter keeps beta, gamma and delta, which contain "a" but don't
 * start with it. select gives their lengths in order: 4, 5, 5.
 */
package com.jalvelio.util.invoke.itql;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItqTest {

	@Test
	public void whereFiltersAndSelectProjectsInOrder() {
		List<String> names = Arrays.asList("alpha", null, "beta", "gamma", "delta");

		Itq<Integer> lengths = Itq.from(names).whereNotNull()
				.where(s -> s.contains("a") && !s.startsWith("a"))
				.select(String::length);

		assertEquals(Arrays.asList(4, 5, 5), lengths.toList());
		assertEquals("4,5,5", lengths.concat(","));
		// union drops the second "b", giving a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"),
				Itq.from(new Object[] { "a", "b" }).cast(String.class).union(Arrays.asList("b", "c")).toList());
		// iterate returns the count of the four non-null names.
		assertEquals(4, Itq.from(names.iterator()).whereNotNull().iterate());
	}
}
