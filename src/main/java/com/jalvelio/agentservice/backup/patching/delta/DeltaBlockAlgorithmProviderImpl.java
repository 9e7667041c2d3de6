/*
 * Builds the MD5-based delta block components. They all share one MessageDigest and the progress
 * given at construction. The patch calculator and the footprints calculator each get a new hash
 * transform wrapping that same digest.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.stream.Progress;

import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * Implementation of delta block patch algorithm provider.
 *
 */
public class DeltaBlockAlgorithmProviderImpl implements DeltaBlockAlgorithmProvider {
    private final static Logger log = Logger.getLogger(DeltaBlockAlgorithmProviderImpl.class);
    /**
     * Created once per provider during field initialization, so an MD5 lookup failure surfaces
     * from the constructor.
     */
    private final MessageDigest messageDigest = getMd5();
    private final Progress currentProgress;

    /**
     * Creates a patch algorithm provider that reports progress to given progress.
     *
     * @param currentProgress Current progress to report to.
     */
    public DeltaBlockAlgorithmProviderImpl(Progress currentProgress ) {
        if (currentProgress == null)
            throw new ArgumentNullException("currentProgress");

        this.currentProgress = currentProgress;
    }

	@Override
	public DeltaBlock getPatchCalculator() {
		return new DeltaBlockImpl(currentProgress,getBlockHashTransform());

	}

	@Override
	public DeltaBlockFootprintsCalculator getFootprintsCalculator() {
		// 16 is the per-block digest size, matching MD5's 16-byte output; the calculator gets its
		// own DeltaBlockImpl from getPatchCalculator.
		return new DeltaBlockFootprintsCalculatorImpl(16, getPatchCalculator(), getBlockHashTransform());
	}

	@Override
	public DeltaBlockFootprintLoader getFootprintsLoader() {
		return new DeltaBlockFootprintLoader();
	}

	@Override
	public Transform<Block, Hash> getBlockHashTransform() {
		return new MessageDigestBlockToMd5HashTransform(this.messageDigest);

	}
    /**
     * Rethrows the lookup failure unchecked after logging it, so callers need not handle the
     * checked exception.
     */
    private MessageDigest getMd5(){
    	try {
			return MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			log.error("Exception",e);
			throw new RuntimeException("Could not get MD5",e);
		}
    }
}
