package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.backupsets.BackupSetId;

import org.w3c.dom.Element;

/** Reads the identity of a backup set from the root element of its XML. */
public interface BackupSetXmlMetaExtractor {

  BackupSetId extract(Element root);
}
