package com.jalvelio.scan;

/** A physical or logical device that holds (part of) a volume. */
public interface Device {

  String getName();
}
