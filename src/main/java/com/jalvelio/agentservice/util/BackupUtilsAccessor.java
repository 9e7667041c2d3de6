package com.jalvelio.agentservice.util;

/**
 * Instance accessor for BackupUtils methods.
 */
public class BackupUtilsAccessor {
    /**
     * Stateless shared instance. Each method only delegates to the BackupUtils static method of
     * the same name.
     */
    public static final BackupUtilsAccessor INSTANCE = new BackupUtilsAccessor();

    /**
     * Get the Java version to report.
     * @return the java version parsed from the JVM folder name, or the java.version system property
     */
    public String getJvmVersionToReport() {
        return BackupUtils.getJvmVersionToReport();
    }
}
