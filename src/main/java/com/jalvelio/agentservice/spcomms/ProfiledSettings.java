/*
 * Extracts property sets from the login reply XML with an inline XSLT and turns them into maps.
 * One path returns the user settings set, the other stores the lock-down set in the profiled
 * lock-down property store.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.xml.XmlUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

class ProfiledSettings {

  private static final Logger LOG = Logger.getLogger(ProfiledSettings.class);

  private ProfiledSettings() {
  }

  /**
   * Selects the PropertySet whose File attribute is the user settings file name.
   */
  static Map<String, Object> valueOfLoginReplyXML(final String xml) throws TransformerException {
    return valueOfLoginReplyXML(xml, AppFile.USER_SETTINGS_FILE.getFilename());
  }

  /**
   * Keeps the lock-down of the login reply's profile (its system2.properties PropertySet; none for a null reply) in
   * the profiled lock-down file, where LockDown and the filters read it.
   */
  static void keepLockDown(final String xml) {
    final Properties lockDown = new Properties();
    try {
      // A null reply skips extraction, so an empty Properties is stored and any earlier profiled
      // lock-down is replaced by nothing.
      if (xml != null) {
        lockDown.putAll(valueOfLoginReplyXML(xml, AppFile.LOCKDOWN_FILE.getFilename()));
      }
      PropertyStore.getProfiledLockDownPropertyStore().setProperties(lockDown);
    } catch (TransformerException | IOException e) {
      LOG.error("Could not keep the profiled lock-down", e);
    }
  }

  private static Map<String, Object> valueOfLoginReplyXML(final String xml, final String file) throws TransformerException {
    // The stylesheet emits one "Name=value" line per Property in the matching PropertySet, joined
    // by newlines with none after the last; two properties a=1 and b=2 give "a=1", newline, "b=2".
    // No matching set gives an empty string.
    final String xmlAsProps = XmlUtil.transform(
        xml,
        "<?xml version='1.0' encoding='utf-8'?>"
            + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
            + " xmlns:x='http://www.jalvelio.com/BackupProfessional/StoragePlatform'>"
            + "<xsl:output omit-xml-declaration='yes' method='text'/>"
            + "<xsl:template match='/'>"
            + "  <xsl:for-each select=\"/x:NameServerResponse/x:ProfiledSettings/x:PropertySet[@File='" + file + "']/x:Property\">"
            + "    <xsl:value-of select='@Name'/>"
            + "    <xsl:text>=</xsl:text>"
            + "    <xsl:value-of select='.'/>"
            + "    <xsl:if test='position() != last()'>"
            + "      <xsl:text>&#10;</xsl:text>"
            + "    </xsl:if>"
            + "  </xsl:for-each>"
            + "</xsl:template>" + "</xsl:stylesheet>");
    // StringUtils splits the generated text into the returned map.
    return StringUtils.splitStringIntoMap(xmlAsProps);
  }
}
