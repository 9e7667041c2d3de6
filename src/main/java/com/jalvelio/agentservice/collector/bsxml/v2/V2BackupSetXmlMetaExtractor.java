/*
 * Identity extractor for v2 selection XML. extract always returns BackupSetIdUtils' default id and
 * never reads the given element.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlMetaExtractor;

import org.w3c.dom.Element;

public class V2BackupSetXmlMetaExtractor implements BackupSetXmlMetaExtractor {

	public BackupSetId extract(Element rootNode) {
		return BackupSetIdUtils.getDefaultInstance();
	}
}
