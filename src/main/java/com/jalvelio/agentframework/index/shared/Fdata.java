package com.jalvelio.agentframework.index.shared;

import java.io.File;

/**
 * A backed up file, known by its absolute name.
 */
public class Fdata {
    private final String absoluteFileName;

    public Fdata(String absoluteFileName) {
        this.absoluteFileName = absoluteFileName;
    }

    public String getAbsoluteFileName() {
        return absoluteFileName;
    }

    /** The part of the path after the last separator. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /** The path up to and including the last separator. */
    public static String getParent(String path) {
        return path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
    }

    @Override
    public String toString() {
        return absoluteFileName;
    }
}
