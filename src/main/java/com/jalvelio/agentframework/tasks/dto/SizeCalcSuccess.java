/*
 * Reports a size calculation's counts and total size as a task success payload; DataSelectedHealth
 * also nests it once per backup set.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Size of a backup selection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SizeCalcSuccess")
public class SizeCalcSuccess extends TaskSuccessResult {
	/**
	 * itemCount and linkCount are ints, while nodeCount and totalSize are longs. All four default
	 * to 0 and always appear in the XML.
	 */
	private int itemCount;
	private int linkCount;
	private long nodeCount;
	private long totalSize;

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public int getLinkCount() {
		return linkCount;
	}

	public void setLinkCount(int linkCount) {
		this.linkCount = linkCount;
	}

	public long getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(long nodeCount) {
		this.nodeCount = nodeCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
