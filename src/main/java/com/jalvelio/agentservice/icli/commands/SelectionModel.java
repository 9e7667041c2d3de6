/*
 * Hidden console commands that show how the backup selection is put together from a backup set XML
 * file and its filter, exclusion and lock-down files. Arguments turns optional command arguments
 * into those files, with application defaults where an argument is missing, and decides whether
 * the set is the default one. A SelectionModelEditorFactory then builds an editor from that file
 * set. execBuild walks the user, profiled and system selections with visitors that all feed one
 * ConsoleView, which writes each section heading only before that section's first output line.
 * execRoots lists the built model's inclusion roots, and execFilters prints each named item-name
 * filter, using formatPattern to render its patterns.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.filtermodel.ItemNameFilterRegister;
import com.jalvelio.agentservice.filtermodel.ItemNameFilterRegisterFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemLoader;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InvertedPattern;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.Pattern;
import com.jalvelio.selection.PatternVisitor;
import com.jalvelio.selection.RegularExpressionPattern;
import com.jalvelio.selection.SelectionModelEditor;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.SystemSelectionVisitor;
import com.jalvelio.selection.WildcardPattern;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IcliHidden
public class SelectionModel {
    private static final Logger log = LoggerFactory.getLogger(SelectionModel.class);

    /**
     * Static helpers that map command arguments to the files an editor needs. A path that does not
     * exist only produces a warning, so later steps still receive that file.
     */
    private static class Arguments {
        public static SelectionModelEditorFileSet parseSelectionModelFileSet(IcliInput i, IcliOutput o) throws IOException {
            // A missing "-default" argument becomes "unset", so the switch falls through to
            // inspecting the backup set file.
            String defaultSetOption = i.getArg("-default", "unset");

            // Each path argument is optional and falls back to its AppFile default; the
            // description text is used only in the warning for a missing file.
            File backupSetFile = getFileArgument(i, o, "-path", AppFile.DEFAULT_SET_FILE, "Backup set xml");
            File filtersFile = getFileArgument(i, o, "-filters", AppFile.FILTERS_FILE, "Filter properties");
            File exclusionsFile = getFileArgument(i, o, "-exclusions", AppFile.EXCLUSIONS_FILE, "Exclusions xml");
            File lockDownFile = getFileArgument(i, o, "-system2", AppFile.LOCKDOWN_FILE, "Lock down properties");
            File profiledLockDownFile = getFileArgument(i, o, "-psystem2", AppFile.PROFILED_LOCKDOWN_FILE, "Profiled lock down properties");

            boolean defaultSet;
            // When the set is specifically mentioned, skip the file system check
            switch (defaultSetOption.toLowerCase()) {
                case "true":
                    defaultSet = true;
                    break;
                case "false":
                    defaultSet = false;
                    break;
                case "unset":
                default:
                    // Entered when the "-default" parameter is missing or is neither true nor false.
                    // The backup set file at the given path decides whether it is the default set.
                    if (backupSetFile.exists()) {
                        UUID guid = null;
                        // Reads the guid attribute of the root element. When the attribute is
                        // absent, the default guid is used, so a set file without a guid counts as
                        // the default set.
                        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(backupSetFile))) {
                            SAXReader reader = new SAXReader();
                            Document document = reader.read(inputStream);
                            Element rootElement = document.getRootElement();
                            guid = UUID.fromString(rootElement.attributeValue("guid", BackupSetId.DEFAULT_GUID.toString()));
                        } catch (IOException | DocumentException ex) {
                            // The exception is swallowed here, so the interrupt flag is restored
                            // for callers further up.
                            if (ex instanceof InterruptedIOException) {
                                Thread.currentThread().interrupt();
                            }
                            // Parsing failures are only logged; guid stays null and is handled
                            // just below.
                            log.info("Error parsing backup set file: " + backupSetFile.getAbsolutePath(), ex);
                        }
                        // A file that exists but cannot be read or parsed is treated as the
                        // default set.
                        guid = (guid == null) ? BackupSetId.DEFAULT_GUID : guid;

                        defaultSet = BackupSetId.DEFAULT_GUID.equals(guid);
                    } else {
                        // With no file on disk, only the file name decides, ignoring case:
                        // "BackupSet.xml" gives true and "other.xml" gives false.
                        defaultSet = backupSetFile.getName().equalsIgnoreCase("backupset.xml");
                    }
                    break;
            }

            return new SelectionModelEditorFileSet(defaultSet, backupSetFile, filtersFile, exclusionsFile, lockDownFile, profiledLockDownFile);
        }

        /**
         * Uses the same fallback and missing-file warning as the "-filters" handling above, for
         * commands that need only the filter file.
         */
        public static File parseFilterFile(IcliInput i, IcliOutput o) throws IOException {
            return getFileArgument(i, o, "-filters", AppFile.FILTERS_FILE, "Filter properties");
        }

        private static File getFileArgument(IcliInput i, IcliOutput o, String argument, AppFile appFile, String description) throws IOException {
            // A null result means the argument was not given, which selects the application
            // default file.
            String filePath = i.getArg(argument, null);
            if (filePath == null) {
                return Files.getFile(appFile);
            }

            File file = new File(filePath);
            if (!file.exists()) {
                o.writeWarningLine(description + " file does not exist: " + filePath);
            }

            return file;
        }
    }

    /**
     * Builds the editor, then prints the user, profiled and system selections in that order, each
     * under its own heading.
     */
    @IcliUsage("[-path=<backup set xml path>] [-filters=<filter properties path>] [-exclusions=<exclusions xml path>] [-system2=<lock down properties path>] [-psystem2=<profiled lock down properties path>]")
    public void execBuild(IcliInput i, IcliOutput o, UserSettings settings) throws IOException {
        SelectionModelEditorFileSet fileSet = Arguments.parseSelectionModelFileSet(i, o);
        // The storage system is loaded only to supply the tree path factory the editor factory
        // needs.
        StorageSystemLoader storageSystemLoader = new StorageSystemLoader();
        StorageSystem storageSystem = storageSystemLoader.load();
        SelectionModelEditorFactory factory = new SelectionModelEditorFactory(storageSystem.getTreePathFactory(), settings);
        final SelectionModelEditor editor = factory.createEditor(fileSet);

        // One view serves all three traversals; resetHeader re-arms the heading before each one.
        final ConsoleView view = new ConsoleView(o);

        // first print the user selection
        view.resetHeader("User selection");
        // The heading is written only if the traversal prints something, so an empty selection
        // produces no heading.
        editor.getUserSelectionEditor().build().traverse(new ConsoleViewStandardSelectionVisitor(view));

        // then the profile selection
        view.resetHeader("\nProfiled selection");
        editor.getProfileSelectionEditor().build().traverse(new ConsoleViewStandardSelectionVisitor(view));

        // and finally the system selection
        view.resetHeader("\nSystem selection");
        // The system selection uses its own visitor type, whose node callback carries no inclusion
        // filters.
        editor.getSystemSelectionEditor().build().traverse(new ConsoleViewSystemSelectionVisitor(view));

        o.writeLine();
    }

    @IcliUsage("[-path=<backup set xml path>] [-filters=<filter properties path>] [-exclusions=<exclusions xml path>] [-system2=<lock down properties path>] [-psystem2=<profiled lock down properties path>]")
    public void execRoots(IcliInput i, IcliOutput o, UserSettings settings) throws IOException {
        SelectionModelEditorFileSet fileSet = Arguments.parseSelectionModelFileSet(i, o);
        StorageSystemLoader storageSystemLoader = new StorageSystemLoader();
        StorageSystem storageSystem = storageSystemLoader.load();
        SelectionModelEditorFactory factory = new SelectionModelEditorFactory(storageSystem.getTreePathFactory(), settings);
        SelectionModelEditor editor = factory.createEditor(fileSet);

        // The fully qualified name is needed because this command class has the same simple name.
        com.jalvelio.selection.SelectionModel model = editor.build();

        o.writeLine("Inclusion Roots:");
        o.writeLine();
        // Path segments are joined with the platform separator character.
        InclusionEntryIcliOutputAdapter adapter = new InclusionEntryIcliOutputAdapter(o, Joiner.on(File.separatorChar));
        // listInclusionRoots is only iterated, so this flag records whether anything was printed,
        // for the "None found" line.
        boolean empty = true;
        for (InclusionEntry entry : model.listInclusionRoots()) {
            entry.accept(adapter);
            empty = false;
        }

        if (empty) {
            o.writeLine("None found");
        }

        o.writeLine();
    }

    /**
     * Prints each named filter from the filter properties file with its formatted patterns, or
     * "None found" when there are none.
     */
    @IcliUsage("[-filters=<filter properties path>]")
    public void execFilters(IcliInput i, IcliOutput o) throws IOException {
        File filterFile = Arguments.parseFilterFile(i, o);

        o.writeLine("Filters:");
        o.writeLine();

        ItemNameFilterRegisterFactory filterRegisterFactory = new ItemNameFilterRegisterFactory();
        ItemNameFilterRegister filterRegister = filterRegisterFactory.createRegistry(filterFile);

        for (String filterName : filterRegister.getFilterNames()) {
            StringBuilder builder = new StringBuilder();
            // The formatted patterns of all filters under one name are concatenated with no
            // separator, for example "regex a.*wildcard "*.tmp"".
            for (ItemNameFilter filter : filterRegister.getFilter(filterName)) {
                builder.append(formatPattern(filter.getPattern()));
            }
            o.writeNvpLine(filterName, builder.toString());
        }

        // Iterates the names a second time just to detect an empty register; this runs after the
        // header is already written.
        if (!filterRegister.getFilterNames().iterator().hasNext()) {
            o.writeLine("None found");
        }

        o.writeLine();
    }

    /**
     * Renders a pattern through a visitor. For example, an inverted wildcard over "*.tmp" and
     * "*.bak" becomes not(wildcard "*.tmp", "*.bak").
     */
    private static String formatPattern(Pattern pattern) {
        final StringBuilder builder = new StringBuilder();
        pattern.accept(new PatternVisitor() {
            @Override
            public void visit(RegularExpressionPattern pattern) {
                builder.append("regex ").append(pattern.getRegularExpression());
            }

            @Override
            public void visit(WildcardPattern pattern) {
                builder.append("wildcard ");

                Iterable<String> patternStrings = pattern.getPatternStrings();
                // Puts ", " only between wildcard strings, never before the first one.
                boolean first = true;
                for (String wildcard : patternStrings) {
                    if (!first) {
                        builder.append(", ");
                    }

                    builder.append("\"").append(wildcard).append("\"");

                    first = false;
                }
            }

            @Override
            public void visit(InvertedPattern pattern) {
                builder.append("not(");
                // Recursing with this same visitor writes into the same builder, so nested
                // inversions render as not(not(...)).
                pattern.getPattern().accept(this);
                builder.append(')');
            }
        });

        return builder.toString();
    }

    /**
     * Orders inclusion entries by comparing their paths with the path type's own compareTo.
     */
    private static class CaseSensitiveInclusionEntryComparator implements Comparator<InclusionEntry> {
        @Override
        public int compare(InclusionEntry o1, InclusionEntry o2) {
            return o1.getPath().compareTo(o2.getPath());
        }
    }

    /**
     * Writes each inclusion root as an "Item - " or "Node - " line. Write failures are logged at
     * debug level and the loop in execRoots keeps going.
     */
    private static class InclusionEntryIcliOutputAdapter implements InclusionEntryVisitor {
        private final IcliOutput o;
        private final Joiner pathJoiner;

        private InclusionEntryIcliOutputAdapter(IcliOutput o, Joiner pathJoiner) {
            this.o = o;
            this.pathJoiner = pathJoiner;
        }

        @Override
        public void visit(InclusionItem item) {
            try {
                o.writeLine("Item - " + item.getPath().getFullPath(pathJoiner));
            } catch (IOException e) {
                log.debug("Unable to write item to icli output.", e);
            }
        }

        @Override
        public void visit(InclusionNode node) {
            try {
                o.writeLine("Node - " + node.getPath().getFullPath(pathJoiner));
            } catch (IOException e) {
                log.debug("Unable to write node to icli output.", e);
            }
        }
    }

    /**
     * Holds the current section heading and writes it lazily, at most once per resetHeader, just
     * before the first line of that section.
     */
    private static class ConsoleView {
        private final IcliOutput out;
        private String heading;
        /**
         * Set to true by resetHeader and cleared by the first printHeading call.
         */
        private boolean printHeading;

        public ConsoleView(IcliOutput o) {
            this.out = o;
        }

        public void resetHeader(String heading) {
            this.heading = heading;
            this.printHeading = true;
        }

        private void printHeading() {
            if (!this.printHeading) {
                return;
            }
            // The flag is cleared before writing, so a failed write does not retry the heading.
            this.printHeading = false;

            try {
                out.writeLine(heading);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Dispatches on the filter type and writes one labelled line per global filter, with the
         * heading first if still pending.
         */
        public void printGlobalFilter(Filter filter) {
            filter.accept(new FilterVisitor() {
                @Override
                public void visit(ItemNameFilter itemNameFilter) {
                    try {
                        printHeading();
                        out.writeLine(append(new StringBuilder("Global item exclusion"), itemNameFilter));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void visit(NodeNameFilter nodeNameFilter) {
                    try {
                        printHeading();
                        out.writeLine(append(new StringBuilder("Global node exclusion"), nodeNameFilter));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void visit(ItemTimeFilter itemTimeFilter) {
                    try {
                        printHeading();
                        out.writeLine(append(new StringBuilder("Global item date exclusion"), itemTimeFilter));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        public void printItem(TreePath treePath, Optional<ItemRuleType> itemRuleTypeOptional) {
            // An item with no rule prints nothing and does not trigger the heading.
            if (!itemRuleTypeOptional.isPresent()) {
                // nothing here
                return;
            }

            try {
                printHeading();
                // Gives a line such as "Item - <joined path> - <rule type>", with the rule type
                // written through string concatenation.
                this.out.writeLine("Item - " + treePath.getFullPath(Joiner.on(File.separator)) + " - " + itemRuleTypeOptional.get());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private StringBuilder append(StringBuilder builder, ItemNameFilter filter) {
            // "no " carries a trailing space so it is as wide as "yes". Example: " (case
            // sensitive=yes, recursive=no ) : regex .*".
            builder.append(" (case sensitive=").append(filter.getPattern().isCaseSensitive() ? "yes" : "no ").append(", recursive=").append(filter.isRecursive() ? "yes" : "no ").append(") : ").append(formatPattern(filter.getPattern()));
            return builder;
        }

        private StringBuilder append(StringBuilder builder, NodeNameFilter filter) {
            builder.append(" (case sensitive=").append(filter.getPattern().isCaseSensitive() ? "yes" : "no ").append(formatPattern(filter.getPattern()));
            return builder;
        }

        private StringBuilder append(StringBuilder builder, ItemTimeFilter filter) {
            // The lastModified value is passed to the Date constructor as epoch milliseconds and
            // printed with Date's default formatting.
            builder.append(new Date(filter.getLastModified()));
            return builder;
        }

        public void printNode(TreePath treePath, Optional<NodeRuleType> nodeRuleTypeOptional, Iterable<ItemNameFilter> exclusionFilters, Iterable<ItemNameFilter> inclusionFilters) {
            // A node is skipped only when it has no rule and both filter lists are empty.
            if (!nodeRuleTypeOptional.isPresent() && !exclusionFilters.iterator().hasNext() && !inclusionFilters.iterator().hasNext()) {
                // nothing here
                return;
            }

            try {
                printHeading();

                StringBuilder filterBuilder = new StringBuilder();

                // Exclusion filters come first, then inclusion filters, each on its own indented
                // line under the node line.
                for (ItemNameFilter filter : exclusionFilters) {
                    append(filterBuilder.append("\n     item exclusion filter"), filter);
                }
                for (ItemNameFilter filter : inclusionFilters) {
                    append(filterBuilder.append("\n     item inclusion filter"), filter);
                }
                // The " - rule" part is left out when the node has no rule.
                this.out.writeLine("Node - " + treePath.getFullPath(Joiner.on(File.separator)) + (nodeRuleTypeOptional.isPresent() ? " - " + nodeRuleTypeOptional.get() : "") + filterBuilder.toString());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards each callback of a standard selection traversal to the shared view; it prints
     * nothing when a node is left.
     */
    private class ConsoleViewStandardSelectionVisitor implements StandardSelectionVisitor {
        private final ConsoleView view;

        public ConsoleViewStandardSelectionVisitor(ConsoleView view) {
            this.view = view;
        }

        @Override
        public void visitGlobal(Filter filter) {
            this.view.printGlobalFilter(filter);
        }

        @Override
        public void visit(TreePath treePath, Optional<ItemRuleType> itemRuleTypeOptional) {
            view.printItem(treePath, itemRuleTypeOptional);
        }

        @Override
        public void visitNode(TreePath treePath, Optional<NodeRuleType> nodeRuleTypeOptional, Iterable<ItemNameFilter> exclusionFilters, Iterable<ItemNameFilter> inclusionFilters) {
            this.view.printNode(treePath, nodeRuleTypeOptional, exclusionFilters, inclusionFilters);
        }

        @Override
        public void leaveNode() {
            // nothing here
        }
    }

    /**
     * Forwards system selection callbacks and passes an empty inclusion list, so system nodes show
     * at most their exclusion filters.
     */
    private class ConsoleViewSystemSelectionVisitor implements SystemSelectionVisitor {
        private final ConsoleView view;

        public ConsoleViewSystemSelectionVisitor(ConsoleView view) {
            this.view = view;
        }

        @Override
        public void visit(TreePath treePath, Optional<ItemRuleType> itemRuleTypeOptional) {
            view.printItem(treePath, itemRuleTypeOptional);
        }

        @Override
        public void visitNode(TreePath treePath, Optional<NodeRuleType> nodeRuleTypeOptional, Iterable<ItemNameFilter> exclusionFilters) {
            this.view.printNode(treePath, nodeRuleTypeOptional, exclusionFilters, Collections.<ItemNameFilter>emptyList());
        }

        @Override
        public void leaveNode() {
            // nothing here
        }
    }
}
