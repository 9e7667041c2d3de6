/*
 * Downloads a banner page and the images it references into the working directory. The page at url
 * is saved as backpage.html and parsed with Jericho. Each img src is then fetched relative to the
 * page's directory and written to the same relative path locally. url must be set before
 * downloadBanner is called. Failures are logged rather than thrown, and an interrupted I/O call
 * restores the thread's interrupt flag.
 */
package com.jalvelio.agentservice.spcomms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BannerDownloader {

  private static final Logger LOGGER = LoggerFactory.getLogger(BannerDownloader.class);
  private static final String bannerHTMLFile = "backpage.html";
  private String url;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * The page is saved to backpage.html even when url is relative to nothing local, overwriting any
   * earlier copy once the connection opens.
   */
  public void downloadBanner(final int timeoutInMilliSeconds) {
    downloadFile(timeoutInMilliSeconds, url, bannerHTMLFile);

    try {
      final Source htmlSource = new Source(new File(bannerHTMLFile).toURL());
      final String[] splitpath = url.split("/");
      final int filenameLen = splitpath[splitpath.length - 1].length();
      // Strips the last path segment to get the page's directory, for example "x/ads/page.html"
      // has a 9-character last segment and gives "x/ads/".
      final String baseURL = url.substring(0, url.length() - filenameLen);

      for (Element elem : htmlSource.getAllElements()) {
        if (elem.getStartTag().getName().equalsIgnoreCase("img")) {
          String imgFilename = elem.getStartTag().getAttributeValue("src");
          final String baseDir = new File(".").getCanonicalPath() + File.separator;
          // A src is resolved against the working directory, so "img/a.gif" is kept while
          // "../a.gif" resolves outside it and is skipped; a missing src makes new File throw,
          // which ends the loop through the generic catch.
          if (!new File(imgFilename).getCanonicalPath().startsWith(baseDir)) {
            LOGGER.warn("Skipping image outside working directory: " + imgFilename);
            continue;
          }
          downloadFile(timeoutInMilliSeconds, baseURL + imgFilename, imgFilename);
        }
      }
    } catch (InterruptedIOException ex) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      LOGGER.warn("Could not parse html file; " + bannerHTMLFile, ex);
    }
  }

  private void downloadFile(final int timeoutInMilliSeconds, final String urlString, final String filename) {
    try {
      // Setup the URL target
      final URL url = new URL(urlString);
      // Setup the connection
      final URLConnection connection = url.openConnection();
      // One value serves both the connect and the read timeout; zero means no timeout for
      // URLConnection.
      connection.setConnectTimeout(timeoutInMilliSeconds);
      connection.setReadTimeout(timeoutInMilliSeconds);

      try (InputStream is = connection.getInputStream(); FileOutputStream fos = new FileOutputStream(new File(filename))) {
        final byte[] buf = new byte[1024];
        int len = 0;

        while (len != -1) {
          len = is.read(buf);
          if (len > 0) {
            fos.write(buf, 0, len);
          }
        }
      }
    } catch (InterruptedIOException ex) {
      Thread.currentThread().interrupt();
    } catch (IOException ex) {
      LOGGER.warn("Could not download: " + urlString, ex);
    }
  }

}
