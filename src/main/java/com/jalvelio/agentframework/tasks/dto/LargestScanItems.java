/*
 * Root element listing the largest items a size calculation found, each as an item element built
 * from ScanItemInfo.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The largest items found by a size calculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LargestScanItems")
public class LargestScanItems {
	@XmlElement(name = "item")
	private List<ScanItemInfo> entries;

	/**
	 * Never returns null: the list is made on first access and callers add items to it.
	 */
	public List<ScanItemInfo> getEntries() {
		if (entries == null)
			entries = new ArrayList<ScanItemInfo>();
		return entries;
	}
}
