package com.jalvelio.agentconsole.options;

import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.util.Shortcuts;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * An abstract option page factory.
 *
 */
public abstract class AbstractOptionPageFactory implements OptionPanelFactory {
  private static final Logger log = Logger.getLogger(AbstractOptionPageFactory.class);

  private final String name;
  private final String title;
  private final URL helpURL;

  /**
   * Basic constructor.
   * @param titleResource The resource ID for the Title. It cannot be null.
   * @param helpfileName A URL or the name of the help file.
   * @see #getHelpURL()
   */
  public AbstractOptionPageFactory(String titleResource,
                                   String helpfileName) {
    if(titleResource == null) {
      throw new IllegalArgumentException("Title resource argument is required");
    }
    // The raw resource ID is kept as the name, separate from the localized title. equals and
    // hashCode use only this name, so two factories with the same ID are equal even when their
    // titles differ.
    this.name = titleResource;
    this.title = Shortcuts.$S(titleResource);
    this.helpURL = safeGetURL(helpfileName);
  }

    /**
     * Get a URL for a file passed as a relative or absolute path
     * @param path The path to the file
     * @param searchFolders Folders to look in when the path itself does not exist
     * @return The URL generated
     * @throws MalformedURLException Thrown if the file could not be found
     */
    private static URL getFileURL(String path, File... searchFolders) throws MalformedURLException {
        // If the path does not exist as given, each search folder is tried in order and the first
        // match wins. The loop has an empty body and does all its work in its header.
        File file = new File(path);
        /* If the file we were given does not exists, try the search folders */
        for(int i = 0; !file.exists() && i < searchFolders.length;
                file = new File(searchFolders[i++], path));

        // If no candidate exists, the missing file is reported as a MalformedURLException, so the
        // caller handles it like an unparseable URL.
        if(file.exists()) {
            return file.toURI().toURL();
        } else {
            throw new MalformedURLException("Could not find file: " + path);
        }
    }

  /**
   * Parses the given string as a URL, falling back to a help file lookup; returns null on failure.
   */
  private static URL safeGetURL(String url) {
    if(url == null) {
      return null;
    }
    try {
      // A string that parses as a URL is used as is and is not checked for existence. Only a
      // non-URL string is searched for, first in the current language's help folder and then in
      // the install folder.
      return new URL(url);
    } catch (MalformedURLException e) {
      log.debug("Failed to create a valid url.", e);
      try {
          return getFileURL(url, new File(new File(AppLocale.getCurrent().getLangDir(), "help"), "options-settings"), new File(Files.getInstallDir(), "help/options-settings"));
      } catch (MalformedURLException e1) {
        log.error("Failed to create a valid url.", e1);
        // The help URL is left null and construction still succeeds.
        return null;
      }
    }
  }

  public String getTitle() {
    return title;
  }

  public String getName() {
    return name;
  }

  public URL getHelpURL() {
    return helpURL;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public final int hashCode() {
    // The constructor rejects a null title resource, so name is never null here.
    return name.hashCode();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public final boolean equals(Object ref) {
    if (ref instanceof AbstractOptionPageFactory) {
      return ((AbstractOptionPageFactory)ref).name.equals(name);
    }
    return false;
  }

  /**
   * Returns the option page title.
   * @return title.
   */
  public final String toString() {
    return title;
  }
}
