package com.jalvelio.agentservice.spcomms;

import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.xml.XmlUtil;

import java.util.Map;

import javax.xml.transform.TransformerException;

class ProfiledSettings {

  private ProfiledSettings() {
  }

  static Map<String, Object> valueOfLoginReplyXML(final String xml) throws TransformerException {
    final String xmlAsProps = XmlUtil.transform(
        xml,
        "<?xml version='1.0' encoding='utf-8'?>"
            + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
            + " xmlns:x='http://www.jalvelio.com/BackupProfessional/StoragePlatform'>"
            + "<xsl:output omit-xml-declaration='yes' method='text'/>"
            + "<xsl:template match='/'>"
            + "  <xsl:for-each select=\"/x:NameServerResponse/x:ProfiledSettings/x:PropertySet[@File='a5backup.properties']/x:Property\">"
            + "    <xsl:value-of select='@Name'/>"
            + "    <xsl:text>=</xsl:text>"
            + "    <xsl:value-of select='.'/>"
            + "    <xsl:if test='position() != last()'>"
            + "      <xsl:text>&#10;</xsl:text>"
            + "    </xsl:if>"
            + "  </xsl:for-each>"
            + "</xsl:template>" + "</xsl:stylesheet>");
    return StringUtils.splitStringIntoMap(xmlAsProps);
  }
}
