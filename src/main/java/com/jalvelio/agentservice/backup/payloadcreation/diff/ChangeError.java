/*
 * Represents why a changed file could not be patched, as exactly one of a SkipReason or a
 * ChangeErrorReason. The constructor is private, and each create overload rejects null and leaves
 * the other field null, so isSkipped and isError are never both true or both false. Callers branch
 * on isSkipped or isError first, because the getter for the empty side throws
 * IllegalStateException.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.util.exceptions.ArgumentNullException;

public class ChangeError
{
    private final SkipReason skipReason;
    private final ChangeErrorReason errorReason;

    private ChangeError(SkipReason skipReason, ChangeErrorReason errorReason)
    {
        this.skipReason = skipReason;
        this.errorReason = errorReason;
    }

    public boolean isSkipped()
    {
        return skipReason != null;
    }

    public SkipReason getSkipReason()
    {
        if (skipReason == null)
            throw new IllegalStateException("Only skip errors have skip reasons.");
        return skipReason;
    }

    public boolean isError()
    {
        return errorReason != null;
    }

    public ChangeErrorReason getErrorReason()
    {
        if (errorReason == null)
            throw new IllegalStateException("Only non-skip errors have error reasons.");
        return errorReason;
    }

    public static ChangeError create(SkipReason reason)
    {
        if (reason == null)
            throw new ArgumentNullException("reason");
        return new ChangeError(reason, null);
    }

    public static ChangeError create(ChangeErrorReason reason)
    {
        if (reason == null)
            throw new ArgumentNullException("reason");
        return new ChangeError(null, reason);
    }
}
