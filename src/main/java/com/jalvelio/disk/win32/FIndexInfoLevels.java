/*
 * Two find info levels, each carrying the integer code that getValue returns.
 */
package com.jalvelio.disk.win32;

enum FIndexInfoLevels {
    FindExInfoStandard(0),
    FindExInfoBasic(1);
    private final int value;

    FIndexInfoLevels(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
