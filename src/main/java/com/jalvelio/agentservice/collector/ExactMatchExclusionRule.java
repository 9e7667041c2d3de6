/*
 * Builds a hidden selection rule that matches files and folders by exact name, after letter case
 * is normalized through FileUtils.fixNameSearchCase. The constructor gets everything the parent's
 * filter-taking constructor needs from static helpers. These are a readable definition listing the
 * names, an ExclusionFilter over the two name sets, a flag set built from the inclusion flag, any
 * extra flags and a source flag, and a priority that NodeFlag.getRulePriority derives from source
 * and inclusion.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.EnumSet;
import java.util.Set;

public class ExactMatchExclusionRule extends DefaultFileSelectionRule implements GlobalFileSelectionRule {
    public ExactMatchExclusionRule(String name, NodeFlag source, NodeFlag inclusion, Set<String> files, Set<String> folders, NodeFlag... additional) {
        super(name, buildDefinition(files, folders), new ExclusionFilter(files, folders), getSelectionFlags(source, inclusion, additional), getPriority(source, inclusion));
    }
    private static Set<NodeFlag> getSelectionFlags(NodeFlag source, NodeFlag inclusion, NodeFlag... additional)
    {
        // Only the two direction flags are accepted, so the parent constructor's check for both
        // directions can never trip for this class.
        if(inclusion!=NodeFlag.INCLUDED && inclusion!=NodeFlag.EXCLUDED)
            throw new IllegalArgumentException("inclusion must be INCLUDED_BY_USER or EXCLULDED");
        if(additional==null)
            additional= new NodeFlag[0];
        // EnumSet.of needs a non-null varargs array, which is why a null additional is replaced by
        // an empty array first.
        Set<NodeFlag> result = EnumSet.of(inclusion, additional);
        // Every rule gets a source flag. A flag that is not a source, or a null, falls back to
        // ADMINISTRATOR, so a null source with EXCLUDED yields {EXCLUDED, ADMINISTRATOR}.
        if(source!=null && source.isSource())
            result.add(source);
        else
            result.add(NodeFlag.ADMINISTRATOR);
        return result;
    }
    private static int getPriority(NodeFlag source, NodeFlag inclusion)
    {
        // The priority is computed from the source and inclusion flags only. Additional flags do
        // not affect it.
        Set<NodeFlag> sel = getSelectionFlags(source, inclusion);
        return NodeFlag.getRulePriority(sel);
    }
    private static String buildDefinition(Set<String> files, Set<String> folders)
    {
        // Blank names are skipped, and count is shared by both loops, so commas separate entries
        // across both lists. One file and one folder give "file IN (q1,q2)", where each entry is
        // the output of StringUtils.quote, and empty or null sets give "file IN ()".
        StringBuilder result = new StringBuilder("file IN (");
        int count = 0;
        if(files!=null)
        for(String file:files) {
            if (!StringUtils.hasText(file))
                continue;
            if(count++>0)
                result.append(",");
            result.append(StringUtils.quote(file));
        }
        if(folders!=null)
        for(String file:folders) {
            if (!StringUtils.hasText(file))
                continue;
            if(count++>0)
                result.append(",");
            result.append(StringUtils.quote(file));
        }
        result.append(")");
        return result.toString();
    }

    public boolean isHidden() {
        // These rules are always hidden, whatever their flags, so FileCollector never adds them to
        // its visible-rule flag union.
        return true;
    }

    private static class ExclusionFilter implements FileFilter
    {
        private final Set<String> fileList;
        private final Set<String> folderList;
        public ExclusionFilter(Set<String> files, Set<String> folders){
            this.fileList = FileUtils.fixNameSearchCase(files);
            this.folderList = FileUtils.fixNameSearchCase(folders);
        }
        public boolean accept(File file) {
            // Directories are checked only against folder names, and files only against file
            // names, so a file entry "tmp" does not match a folder named "tmp". Only the last path
            // element is compared.
            if (file.isDirectory()) {
                return folderList.contains(FileUtils.fixNameSearchCase(file.getName()));
            }
            return fileList.contains(FileUtils.fixNameSearchCase(file.getName()));
        }
    }
}
