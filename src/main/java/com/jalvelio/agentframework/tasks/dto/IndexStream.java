/*
 * Lists the directories of a backup index as repeated entry elements under an IndexStream root,
 * each one an IndexEntry.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The directories of a backup index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "IndexStream")
public class IndexStream implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "entry")
	private List<IndexEntry> entries;

	/**
	 * The list is created lazily and is never null. Callers fill it through this getter because
	 * there is no setter.
	 */
	public List<IndexEntry> getEntries() {
		if (entries == null)
			entries = new ArrayList<IndexEntry>();
		return entries;
	}
}
