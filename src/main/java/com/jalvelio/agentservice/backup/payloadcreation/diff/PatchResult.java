/*
 * Holds the result of producing one patch: the payload entry handle it targets and two counts,
 * uncompressed and compressed. All three are set once in the constructor and only read afterwards.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;

public class PatchResult {
	private final PayloadEntryProduceHandle payloadProduceHandle;
	private long uncompressedCount;
	private long compressedCount;

	/**
	 * The first argument becomes the handle that getPayloadProduceHandle returns.
	 */
	public PatchResult(PayloadEntryProduceHandle dataTarget,
			long uncompressedCount, long compressedCount) {
		this.uncompressedCount = uncompressedCount;
		this.compressedCount = compressedCount;
		this.payloadProduceHandle = dataTarget;
	}

	public PayloadEntryProduceHandle getPayloadProduceHandle() {
		return payloadProduceHandle;
	}

	public long getUncompressedCount() {
		return uncompressedCount;
	}

	public long getCompressedCount() {
		return compressedCount;
	}
}
