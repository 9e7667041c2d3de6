package com.jalvelio.agentservice.throttling;

/**
 * A simple static helper class shared by {@link SlowdownInputStream} and {@link SlowdownOutputStream}.
 */
class SlowdownStreamHelper {

	/**
	 * Waits ioTimeMillis times slowDownFactor, so 30 ms at 0.5 gives 15 ms. It loops because sleep
	 * can return early. A zero or negative wait returns at once. An interrupt ends the wait with
	 * the flag kept set.
	 */
	public static void delay(long ioTimeMillis, double slowDownFactor) {
		long start = System.currentTimeMillis();
		long waitMillis = (long) ((double) ioTimeMillis * slowDownFactor);

		long stillToWaitMillis = waitMillis;
		while (stillToWaitMillis > 0) {
			try {
				Thread.sleep(stillToWaitMillis);
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();  // Restore the interrupt flag and stop waiting.
				return;
			}

			if ( Thread.currentThread().isInterrupted() ) {
				break;
			}
			stillToWaitMillis = waitMillis - (System.currentTimeMillis() - start);
		}
	}

}
