/*
 * Declares the remote calls a console makes on the backup selection: browsing folders, files,
 * filesystem roots and plug-in nodes; changing their selection by path; and managing named
 * filters, network volumes and global exclusions. Most calls take a session id first. The global
 * exclusion calls, apart from setGlobalFileFilterExclusions, and
 * enumPluginsWithInvisibleInclusions take none. Results are strings, numbers, booleans, lists,
 * vectors and string-keyed maps.
 */
package com.jalvelio.agentframework.selection;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The backup selection served over XML-RPC (handler "selection") to remote consoles: folders, files and plug-in
 * nodes with their selection, named filters, network volumes and global exclusions, addressed by path.
 */
public interface BackupSelectionRpc {

	/**
	 * A declared IOException reaches a remote caller as an XML-RPC fault instead of a result.
	 */
	boolean applyFilter(int sessionID, String path, String filterName) throws IOException;

	List<Map<String, String>> getNodeFilters(int sessionID, String path) throws IOException;

	boolean applyExclusionFilter(int sessionID, String path, String filterName) throws IOException;

	boolean removeExclusionFilter(int sessionID, String path, String filterName) throws IOException;

	List<String> getIconsAlongNodePath(int sessionID, String pathToNode) throws IOException;

	boolean removeFilter(int sessionID, String path, String filterName) throws IOException;

	/**
	 * Declares no checked exception, like the toggle calls and setActiveBackupset.
	 */
	List<Map<String, String>> getFilters(int sessionID);

	/**
	 * Declares Exception, so any failure may propagate, as with listNetworkVolumes.
	 */
	boolean addFilterSpec(int sessionId, String name, String spec) throws Exception;

	boolean removeFilterSpec(int sessionId, String name) throws IOException;

	Map<String, Object> setFileSelection(int sessionID, String path, int index, String select) throws IOException;

	List<Map<String, Object>> setFileListSelection(int sessionID, String folder, String select, List<String> files) throws IOException;

	Map<String, String> setFolderSelection(int sessionID, String path, String select) throws IOException;

	boolean setPathInclusion(int sessionID, String path, boolean included) throws IOException;

	boolean clearSelection(int sessionID, String path) throws IOException;

	boolean setPathExclusion(int sessionID, String path, boolean excluded) throws IOException;

	Map<String, String> getFolderAttributes(int sessionID, String path) throws IOException;

	Vector<Map<String, String>> getDirs(int sessionID, String path) throws IOException;

	/**
	 * A plug-in node is addressed by a name path and an id path together, plus an attribs string.
	 */
	Vector<Map<String, String>> getPluginNodes(int sessionID, String namePath, String idPath, String attribs) throws IOException;

	String getPluginMetaData(int sessionID, String namePath, String idPath, String attribs) throws IOException;

	String getPluginData(int sessionID, String namePath, String idPath, String attribs) throws IOException;

	Map<String, String> setPluginSelection(int sessionID, String namePath, String idPath, String attribs, String select) throws IOException;

	Vector<Map<String, String>> getFilesystemRoots(int sessionID) throws IOException;

	boolean addNetworkVolume(int sessionID, String newPath, boolean add) throws IOException;

	boolean removeNetworkVolume(int sessionID, String path) throws IOException;

	List<String> listNetworkVolumes(int sessionID) throws Exception;

	boolean toggleFileExclusion(int sessionID, String path, List<String> files);

	boolean toggleFileInclusion(int sessionID, String path, List<String> files);

	Vector<Map<String, Object>> getFiles(int sessionID, String path) throws IOException;

	void setActiveBackupset(int sessionID, String backupSetGuid);

	int addGlobalNamedFolderExclusion(String folder);

	List<String> getGlobalNamedFolderExclusions();

	List<String> getGlobalFileFilterExclusions();

	/**
	 * Takes the whole exclusion list at once, unlike the single-filter add and remove calls.
	 */
	int setGlobalFileFilterExclusions(int sessionID, List<String> exclusions);

	int addGlobalFileFilterExclusion(String filter);

	int removeGlobalFileFilterExclusion(String filter);

	int removeGlobalNamedFolderExclusion(String folder);

	/**
	 * Takes a java.util.Date, carried as an XML-RPC dateTime value.
	 */
	int setGlobalDateFilterExclusion(Date exludeOlderThanDate);

	int unsetGlobalDateFilterExclusion();

	List<String> enumPluginsWithInvisibleInclusions();

}
