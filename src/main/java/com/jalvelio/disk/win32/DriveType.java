/*
 * Enumerates drive kinds: fixed, remote, RAM disk, removable and unknown.
 */
package com.jalvelio.disk.win32;

enum DriveType {
    Fixed,
    Remote,
    RamDisk,
    Removable,
    Unknown
}
