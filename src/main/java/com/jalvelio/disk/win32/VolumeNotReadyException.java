/*
 * Checked exception with no message or cause, signalling that a volume is not ready.
 */
package com.jalvelio.disk.win32;

class VolumeNotReadyException extends Exception {
}
