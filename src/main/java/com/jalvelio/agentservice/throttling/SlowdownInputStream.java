/*
 * FilterInputStream that times every read of the inner stream with the wall clock. It hands the
 * elapsed milliseconds and a factor to SlowdownStreamHelper.delay before returning the result. The
 * factor is the constructor percentage divided by 100.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Slows down reads from an inner <code>{@link InputStream}</code>: after each read it waits the read's time times the
 * slow-down percentage / 10.
 */
public final class SlowdownInputStream extends FilterInputStream {

	/**
	 * Percentage as a fraction, e.g. 50 gives 0.5; at least 0.01 because the constructor rejects
	 * percentages below 1.
	 */
	private final double slowDownFactor;

	public SlowdownInputStream(InputStream delegate, int slowDownPercentage) {
		super(delegate);
		// The percentage check comes first, so 0 with a null delegate throws
		// IllegalArgumentException, not ArgumentNullException.
		if (slowDownPercentage < 1) {
			throw new IllegalArgumentException("slowdown percentage must be greater than zero");
		}
		if (delegate == null) {
			throw new ArgumentNullException("delegate");
		}
		// Double division keeps fractions, e.g. 25 gives 0.25 rather than 0.
		this.slowDownFactor = (double) slowDownPercentage / 100.0;
	}

	@Override
	public int read() throws IOException {
		long start = System.currentTimeMillis();
		int b = in.read();
		// The delay follows the read even when it returns -1 at end of stream.
		SlowdownStreamHelper.delay(System.currentTimeMillis() - start, slowDownFactor);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		long start = System.currentTimeMillis();
		int count = in.read(b, off, len);
		// Byte count and buffer are passed through unchanged; only the timing is added.
		SlowdownStreamHelper.delay(System.currentTimeMillis() - start, slowDownFactor);
		return count;
	}

	@Override
	public String toString() {
		// Turns the factor back into a percentage for display, e.g. 0.5 gives "50%".
		return String.format("[Slowing down input from %s with %d%%]", in.getClass().getSimpleName(),
				(int) (slowDownFactor * 100.0));
	}
}
