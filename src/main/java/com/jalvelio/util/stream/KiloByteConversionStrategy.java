package com.jalvelio.util.stream;

/** Shows progress amounts in kilobytes. */
public class KiloByteConversionStrategy implements PrecisionConversionStrategy
{
    @Override
    public long convert(long amount)
    {
        return amount / 1024;
    }
}
