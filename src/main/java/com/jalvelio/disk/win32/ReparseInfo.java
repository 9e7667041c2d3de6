/*
 * Marker for decoded reparse data, cast by ReparseData to the kind its tag selects.
 */
package com.jalvelio.disk.win32;

interface ReparseInfo {
}
