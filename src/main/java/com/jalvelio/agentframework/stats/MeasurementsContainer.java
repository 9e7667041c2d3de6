package com.jalvelio.agentframework.stats;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Pair;

/**
 * Holds the time measurements of the last backup.
 */
public interface MeasurementsContainer {
	/**
	 * Hands each measurement (name, milliseconds) to the operation; returns how many there are.
	 */
	int forEachMeasurement(Operation<Pair<String, Long>> operation);
}
