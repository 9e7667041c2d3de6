package com.jalvelio.disk;

/** Provides the storage system of one kind of operating system. */
public interface StorageSystemService {

  String getName();

  /** @return true if the storage system can be provided on the running operating system */
  boolean canProvideStorageSystem();

  StorageSystem getStorageSystem();
}
