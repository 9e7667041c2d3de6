package com.jalvelio.agentservice.backup.payloadcreation;

import java.security.MessageDigest;

/** The digest of a hash slot that has no algorithm: it ignores its input and its digest is empty. */
class NullDigest extends MessageDigest {

	private static final byte[] EMPTY = new byte[0];

	NullDigest() {
		super("NULL");
	}

	@Override
	protected void engineUpdate(byte input) {
		// no algorithm: the input does not count
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		// no algorithm: the input does not count
	}

	@Override
	protected byte[] engineDigest() {
		return EMPTY;
	}

	@Override
	protected void engineReset() {
		// nothing kept
	}
}
