package com.jalvelio.util.measure;

/** Measures the time passed since it was made. */
public class MeasureTime {

	private final long start = System.nanoTime();

	/** The milliseconds passed since construction. */
	public Long measure() {
		return (System.nanoTime() - start) / 1000000L;
	}
}
