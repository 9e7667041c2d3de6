package com.jalvelio.agentservice.backup;

import java.util.List;

public interface BackupProcessMandatoryFilesState {
	List<String> getMandatoryFiles();
	void setMandatoryFiles(List<String> mandatoryFiles);
}
