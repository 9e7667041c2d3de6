/*
 * Holds either a success value or an error and tells them apart by a flag, not by null, so a
 * success may carry a null value. The accessors throw when asked for the side the result does not
 * hold, so callers check isError first. For example, getValue on an error throws an
 * IllegalStateException whose message includes the error.
 */
package com.jalvelio.agentframework.index.cnp;

/**
 * The value of an operation, or the error that prevented it.
 */
public final class Result<TValue, TError> {
    private final TValue value;
    private final TError error;
    private final boolean isError;

    private Result(TValue value, TError error, boolean isError) {
        this.value = value;
        this.error = error;
        this.isError = isError;
    }

    public static <TValue, TError> Result<TValue, TError> createSuccess(TValue value) {
        return new Result<>(value, null, false);
    }

    public static <TValue, TError> Result<TValue, TError> createError(TError error) {
        return new Result<>(null, error, true);
    }

    /** The error of a failed result, as a result of another value type. */
    public static <TValue, TError> Result<TValue, TError> castError(Result<?, TError> result) {
        // Only an error can be recast, because a success value of one type has no meaning as
        // another.
        if (!result.isError) {
            throw new IllegalArgumentException("Result is no error");
        }
        return createError(result.error);
    }

    public boolean isError() {
        return isError;
    }

    public TValue getValue() {
        if (isError) {
            throw new IllegalStateException("Result is an error: " + error);
        }
        return value;
    }

    public TError getError() {
        if (!isError) {
            throw new IllegalStateException("Result is no error");
        }
        return error;
    }

    @Override
    public String toString() {
        return isError ? "Error[" + error + "]" : "Success[" + value + "]";
    }
}
