package com.jalvelio.agentservice.selectionmodel;

import org.dom4j.Element;

/**
 * Should translate the given XML document/element to the upgraded version.
 *
 */
interface BackupSetUpgradeTransform
{
	/**
	 * Returns the minimum version of backup set XML structure/schema that can be converted by
	 * this component.
	 */
	BackupSetVersion getMinimumVersion ();
	
	/**
	 * Returns the version of "new" backup set XML structure/schema that this component can
	 * translate to.
	 */
	BackupSetVersion getUpgradeVersion ();
	
	/**
	 * Upgrades an older version of backup set XML to a newer structure/schema version. For
	 * its workings, the transform should know the old version.
	 */
	Element transform (BackupSetVersion fromVersion, Element rootElement);
}
