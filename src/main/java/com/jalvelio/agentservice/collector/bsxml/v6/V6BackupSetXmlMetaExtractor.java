/*
 * Reads the backup set identity from the guid, id and name attributes of a version 6 root element.
 * When the guid matches the default backup set, the default instance is returned and id and name
 * are not read.
 */
package com.jalvelio.agentservice.collector.bsxml.v6;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlMetaExtractor;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.UUID;

import org.w3c.dom.Element;

public class V6BackupSetXmlMetaExtractor implements BackupSetXmlMetaExtractor
{
	@Override
	public BackupSetId extract(Element rootNode)
	{
		if(rootNode == null)
			throw new ArgumentNullException("rootNode");

		String guid = rootNode.getAttribute("guid");
		// UUID.fromString throws IllegalArgumentException for a guid that is not a valid UUID, and
		// Integer.valueOf below throws NumberFormatException for a non-numeric id.
		if(BackupSetIdUtils.getDefaultInstance().getGUID().equals(UUID.fromString(guid)))
			return BackupSetIdUtils.getDefaultInstance();
		return new BackupSetId(UUID.fromString(guid),
				Integer.valueOf(rootNode.getAttribute("id")),
				rootNode.getAttribute("name"));
	}
}
