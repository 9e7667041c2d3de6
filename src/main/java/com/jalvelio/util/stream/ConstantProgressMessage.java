/*
 * A progress message source that always returns the text given at construction.
 */
package com.jalvelio.util.stream;

/** A progress message that does not change. */
public class ConstantProgressMessage implements ProgressMessageSource
{
    /**
     * Shared instance for when no message is to be shown.
     */
    public static final ProgressMessageSource Empty = new ConstantProgressMessage("");

    private final String message;

    public ConstantProgressMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
