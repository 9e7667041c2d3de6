/*
 * Upgrades backup set XML from version 6 or later to 8.0 by returning the root element unchanged.
 */
package com.jalvelio.agentservice.selectionmodel;

import org.dom4j.Element;

class BackupSetUpgradeTransformVersion6 implements BackupSetUpgradeTransform
{

	@Override
	public BackupSetVersion getMinimumVersion()
	{
		return BackupSetVersion.parse("6");
	}

	@Override
	public BackupSetVersion getUpgradeVersion()
	{
		return BackupSetVersion.parse("8.0");
	}

	@Override
	public Element transform(BackupSetVersion version, Element rootElement)
	{
		return rootElement;
	}
}
