/*
 * Known index database schema versions, each with a display name that toString returns; the first
 * covers every version before 6.0.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

enum IndexDbSchemaVersion {
    CL4_4_TO_5_1_2("<6.0"),

    V6_0("6.0"),

    V6_1("6.1"),

    V7_0_3("7.0.3"),

    V7_0_4("7.0.4")
    ;

    private final String versionName;

    IndexDbSchemaVersion(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString () {
        return versionName;
    }
}
