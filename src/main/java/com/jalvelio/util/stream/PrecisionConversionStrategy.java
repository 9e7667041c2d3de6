package com.jalvelio.util.stream;

/** Converts progress amounts (bytes) into the unit a progress is shown in. */
public interface PrecisionConversionStrategy
{
    long convert(long amount);
}
