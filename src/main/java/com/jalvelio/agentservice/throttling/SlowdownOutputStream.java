/*
 * Output stream decorator that sleeps after each write to the delegate for a fraction of the time
 * that write took. All write variants funnel into write(byte[], int, int), where the write is
 * timed and SlowdownStreamHelper performs the wait. Flush and close pass straight through.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Slows down writes to an inner <code>{@link OutputStream}</code>.
 */
public final class SlowdownOutputStream  extends OutputStream {

	private final OutputStream delegate;
	private final double slowDownFactor;
	private final byte[] singleByteArray = { 0 };

	public static OutputStream wrapIfApplicable(OutputStream delegate, int slowDownPercentage) {
		// A zero or negative percentage returns the delegate itself, so the constructor's
		// IllegalArgumentException is never reached from here.
		if(slowDownPercentage>0){
			return new SlowdownOutputStream(delegate, slowDownPercentage);
		}

		return delegate;
	}

	public SlowdownOutputStream(OutputStream delegate, int slowDownPercentage) {
		this.delegate = delegate;

		if (slowDownPercentage < 1) {
			throw new IllegalArgumentException("slowdown percentage must be greater than zero");
		}
		if(delegate==null) {
			throw new ArgumentNullException("delegate");
		}

		// Example: 50 gives 0.5, so a write taking 20 ms is followed by a 10 ms wait; 150 would
		// wait 30 ms.
		this.slowDownFactor = (double) slowDownPercentage / 100.0;

	}

	public void write(int b) throws IOException {
		singleByteArray[0] = (byte)(b & 0xFF);
		write(singleByteArray, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		long start = System.currentTimeMillis();
		delegate.write(b, off, len);
		long writeTimeMillis = System.currentTimeMillis()-start;
		// The helper stops waiting early if the thread is interrupted and restores the interrupt
		// flag instead of throwing.
		SlowdownStreamHelper.delay(writeTimeMillis, slowDownFactor);
	}

	@Override
	public String toString() {
		return String.format(
				"[Slowing down output to %s with %d%%]", delegate.getClass().getSimpleName(),  (int)(slowDownFactor*100.0)
		);
	}

	public void flush() throws IOException {
		delegate.flush();
	}

	public void close() throws IOException {
		delegate.close();
	}

}
