package com.jalvelio.backup5.plugin.signing;

import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.util.Properties;

/**
 * Property names, defaults and loading of the signing plug-in settings.
 */
public class Options {

    /**
     * Default name of signing properties file.
     */
    public static final String SIGNING_FILENAME = "signing.properties";
    /**
     * Property name holding the path to the external signing executable. Required.
     */
    public static final String SIGNING_EXECUTABLE = "signing.executable";
    /**
     * Property name containing the name of the signing source file.
     * This is the file that contains files that should be signed.
     * <p>
     * The default {@link #SIGNING_SOURCE_DEFAULT} is used.
     */
    public static final String SIGNING_SOURCE = "signing.source";
    /**
     * Default signing source file.
     */
    public static final String SIGNING_SOURCE_DEFAULT = "signinglist.txt";
    /**
     * Property name containing the name of the signing output file.
     * The signing executable writes this file, and it gets added 
     * automatically so that the output is backed up.
     * <p>
     * The default {@link #SIGNING_TARGET_DEFAULT} is used.
     */
    public static final String SIGNING_TARGET = "signing.target";
    /**
     * Default signing output file.
     */
    public static final String SIGNING_TARGET_DEFAULT = "signedfile.txt";

    /**
     * Returns the properties from the signing property store rather than reading SIGNING_FILENAME
     * by name. The plug-in treats a FileNotFoundException, a null result or an empty result as
     * disabled, and any other exception is only logged.
     */
    public Properties load() throws IOException {
        return PropertyStore.getSigningPropertyStore().getProperties();
    }
}
