/*
 * A single payload entry: its metadata row, its file path, and the handles for writing its data
 * and reading it back.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.File;

public interface PayloadEntry {
	IndexRowEntryI getMetaData();
	PayloadEntryProduceHandle getProduceHandle();
	File getPath();
	PayloadEntryConsumeHandle getConsumeHandle();
}
