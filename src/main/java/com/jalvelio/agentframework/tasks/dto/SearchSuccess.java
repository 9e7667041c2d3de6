/*
 * Summarizes a finished search as a task success payload: the pattern used, the limit and count of
 * results, and the date range searched.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a search in the backups; the matches are in the task data streams.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchSuccess")
public class SearchSuccess extends TaskSuccessResult {
	private String searchPattern;
	/**
	 * resultLimit and resultCount are plain ints set independently. Both marshal as 0 when unset,
	 * and the bean does not check one against the other.
	 */
	private int resultLimit;
	private int resultCount;
	/**
	 * Either bound of the date range may stay null, and it is then left out of the XML.
	 */
	private Date searchStartDate;
	private Date searchEndDate;

	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	public int getResultLimit() {
		return resultLimit;
	}

	public void setResultLimit(int resultLimit) {
		this.resultLimit = resultLimit;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public Date getSearchStartDate() {
		return searchStartDate;
	}

	public void setSearchStartDate(Date searchStartDate) {
		this.searchStartDate = searchStartDate;
	}

	public Date getSearchEndDate() {
		return searchEndDate;
	}

	public void setSearchEndDate(Date searchEndDate) {
		this.searchEndDate = searchEndDate;
	}
}
