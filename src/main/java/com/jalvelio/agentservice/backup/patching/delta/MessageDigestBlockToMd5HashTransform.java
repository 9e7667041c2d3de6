/*
 * Hashes one block at a time with the given digest and wraps the resulting bytes as an MD5 Hash.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Transform;

import java.security.MessageDigest;

class MessageDigestBlockToMd5HashTransform implements Transform<Block, Hash> {
	private final MessageDigest digest;

	public MessageDigestBlockToMd5HashTransform(MessageDigest digest) {
		if (null == digest) {
			throw new ArgumentNullException("digest");
		}
		this.digest = digest;
	}

	@Override
	public Hash transform(Block input) {
		digest.update(input.getData(), 0, input.getSize());
		// digest() also resets the digest, so each block is hashed on its own; because the digest
		// is shared, one instance can't serve several threads at once.
		return Hash.md5(digest.digest());
	}
}
