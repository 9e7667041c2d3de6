/*
 * Prints version information for the ICLI versions command. It prints a service and a GUI version
 * string, both joined from the same version components, then a fixed protocol number and the
 * schema version read from the old index database. After that it prints one line per plug-in known
 * to the manager. The verbose form prints all of that and then scans each jar in the plug-in
 * directory for build lines in its manifest. A database failure shows as "N/A" and an unreadable
 * jar is passed over, so the command still produces output.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

@IcliDocBrief("Versioning info")
public class Versions {
    public void exec(IcliInput input, IcliOutput o) throws IOException {
        // Version components are joined with ".", so components 5, 2 and 1 print as Service=5.2.1.
        o.writeLine("Service=%s", Itq.from(AppGlobals.VERSION_COMPONENTS).concat("."));
        o.writeLine("GUI=%s", Itq.from(AppGlobals.VERSION_COMPONENTS).concat("."));
        o.writeLine("SP Comms Protocol=%d", 62);
        o.writeLine("Index Database=%s", getIndexVersion());
        //Plugin list
        for (Plugin p : Manager.pluginQuery().it()) {
            // Each plug-in line is the name, the hex UID, then major.minor.build, for example
            // version 3, minor 4, build 17 gives 3.4.17.
            o.writeLine("%s Plug-in:%s=%d.%d.%d", p.getName(), p.getHexUID(), p.getVersion(), p
                    .getMinorVersion(), p.getBuildNumber());

        }

    }

    /**
     * Verbose output is the plain output followed by the manifest build lines, in that order.
     */
    public void execVerbose(IcliInput input, IcliOutput o) throws IOException {
        exec(input, o);
        outputBuildInfo(o);
    }

    private void outputBuildInfo(IcliOutput o) throws IOException {
        File f = Files.getFile(AppFile.PLUGIN_DIR);
        File[] jarStrings = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        });
        for (int i = 0; i < jarStrings.length; i++) {

            try {

                JarFile jarFile = new JarFile(jarStrings[i]);
                // get the "META-INF/MANIFEST.MF" entry in jar file
                ZipEntry e = jarFile.getEntry("META-INF/MANIFEST.MF");
                if (e != null) {
                    InputStream in = jarFile.getInputStream(e);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String strLine;
                    boolean found = false;
                    //Read File Line By Line
                    while ((strLine = reader.readLine()) != null) {
                        // Keeps any manifest line beginning with Plugin-Build except those
                        // beginning with Plugin-Build-Date. The jar's file name is printed once,
                        // just before its first kept line, so a jar with no kept lines prints
                        // nothing.
                        if (strLine.startsWith("Plugin-Build") && !strLine.startsWith("Plugin-Build-Date")) {
                            if (!found) {
                                o.writeLine(jarStrings[i].getName());
                                found = true;
                            }
                            o.writeLine("  " + strLine);
                        }

                    }
                }

            } catch (Exception e) {
                // unreadable jars are skipped
            }
        }
    }

    /**
     * Returns the value of the schema.version row in backupproperties, or "N/A" when the old index
     * database file is absent or SQLite reports an error.
     */
    private String getIndexVersion() {
        try {
            Database db = new Database();
            File f = Files.getFile(AppFile.OLD_INDEX_DATABASE);
            // A missing file is turned into FileNotFoundException so it falls into the same "N/A"
            // branch as a database error.
            if (!f.isFile()) {
                throw new FileNotFoundException();
            } else db.open(f.getAbsolutePath());

            String val = db.execScalar("select value from backupproperties where name='%s'", "schema.version");
            db.close();
            return val;
        } catch (FileNotFoundException e) {
            return "N/A";
        } catch (SQLiteException e) {
            return "N/A";
        }
    }
}
