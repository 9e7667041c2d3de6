/*
 * Implements the system-information console commands. Each exec method reads JVM system
 * properties, the Runtime, the management beans or platform tools, and writes name/value or raw
 * lines to the output. The methods share only the fixed property-name fields and can run in any
 * order. The platform-specific commands branch on OperatingSystem: they run shell tools on Linux
 * and use VolumeIterator on Windows.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.util.eq.EqSyntaxError;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.os.windows.disk.Volume;
import com.jalvelio.util.os.windows.disk.VolumeIterator;
import com.jalvelio.util.text.FormatUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

@IcliDocBrief("System information")
public class Env {
	
	/**
	 * These are keys for System.getProperty, and archOS is reused by execJvm, so both commands
	 * report the same OS architecture value.
	 */
	private String nameOS = "os.name";
	private String versionOS = "os.version";
	private String archOS = "os.arch";
	
	private String nameJava = "java.vendor";
	private String versionJava = "java.version";
	
	@IcliDocBrief("Test if certain environment conditions is true")
	@IcliUsage("<boolean expression>")
	@IcliUsageExample("Linux and jvm isSun and jvm < 1.6 and jvm is64bit")
	public void execTest(IcliInput i, IcliOutput o) throws IOException {
		String arg;
		// All arguments are rejoined with single spaces, so an expression typed as separate
		// tokens, such as Linux and jvm is64bit, becomes one string.
		arg = Itq.from(i.getArgs()).concat(" ").toString();
		if(arg != null) {
			try {
				// A malformed expression raises EqSyntaxError, and its message is shown as an
				// error line instead of a result.
				o.writeLine(Manager.getInstance().environmentQuery(arg));
			} catch(EqSyntaxError e) {
				o.writeErrorLine(e.getMessage());
			}
		} else {
			o.writeErrorLine("Boolean expression expected as argument");
		}
	}
	
	public void execOs(IcliInput i, IcliOutput o) throws IOException {
		o.writeNvpLine("Name", System.getProperty(this.nameOS));
		o.writeNvpLine("Version", System.getProperty(this.versionOS));
		o.writeNvpLine("Architecture", System.getProperty(this.archOS));
	}

	public void execJvm(IcliInput i, IcliOutput o) throws IOException {
		o.writeNvpLine("Vendor", System.getProperty(this.nameJava));
		o.writeNvpLine("Version", System.getProperty(this.versionJava));
		o.writeNvpLine("Architecture", System.getProperty(this.archOS));
		
		
		o.writeNvpLine("Instance Name", ManagementFactory.getRuntimeMXBean().getName());

		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		// Used memory is derived from the heap allocated now, e.g. 256 MB total minus 100 MB free
		// gives 156 MB used.
		long usedMemory = totalMemory - freeMemory;
		
		// Runtime.maxMemory returns Long.MAX_VALUE when there is no inherent limit, and that case
		// is shown as text instead of a size.
		o.writeNvpLine("Allocatable Memory", maxMemory == Long.MAX_VALUE ? "no limit" : FormatUtils.formatDiskSize(maxMemory));
		o.writeNvpLine("Allocated Memory", FormatUtils.formatDiskSize(totalMemory));
		o.writeNvpLine("Free Memory", FormatUtils.formatDiskSize(freeMemory));
		o.writeNvpLine("Used Memory", FormatUtils.formatDiskSize(usedMemory));
	}

	public void execMachine(IcliInput i, IcliOutput o) throws IOException {
		o.writeNvpLine("Processor Count", Runtime.getRuntime().availableProcessors());
		
		if(OperatingSystem.isLinux()) {
			try {
				// Output is copied after the process exits, and exceptions are swallowed, so a
				// failure here prints only the processor count.
				Process p = Runtime.getRuntime().exec("cat /proc/meminfo");
				p.waitFor();
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				String strline;
				while((strline = reader.readLine()) != null) {
					o.writeLine(strline);
				}
			} catch(Exception e) {}
		}
	}

	public void execVolumes(IcliInput i, IcliOutput o) throws IOException {
		boolean any;
		
		if(OperatingSystem.isWindows()) {
			VolumeIterator vols = new VolumeIterator();
			try {
				while(vols.hasNext()) {
					Volume vol = vols.next();
					o.writeLine("Volume GUID: " + vol.getGuidPath());
					o.writeLine("  Bytes Per Sector: " + vol.getBytesPerSector());
					o.writeLine("  Cluster Size: " + vol.getClusterSizeBytes());
					// Size is cluster size times cluster count, e.g. 4096 bytes times 262144
					// clusters gives 1073741824 bytes.
					o.writeLine("  Total Size: " + FormatUtils.formatDiskSizeMinimumKiloByte(vol.getClusterSizeBytes() * vol.getTotalClusters()));
					o.writeLine("  Mount Points:");
					any = false;
					for(String s: vol.getMountPoints()) {
						if(s == null) {
							o.writeLine("    null ");
						} else {
							o.writeLine("    " + s);
							// The last character of the mount point is dropped before its target
							// path is resolved.
							o.writeLine("    " + vol.getTargetPath(s.substring(0, s.length() - 1)));
						}
						any = true;
					}
					if(!any) {
						o.writeLine("    *NONE*");
					}
					o.writeLine();
				}
			} finally {
				// Closing in finally releases the iterator even if a query or write throws.
				vols.close();
			}
		} else if(OperatingSystem.isLinux()) {
			try {
				// df lists filesystems with their types and human-readable sizes, skipping
				// debugfs, and any failure becomes one error line.
				Process p = Runtime.getRuntime().exec("df -khT --exclude-type=debugfs");
				p.waitFor();
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				String strline;
				while((strline = reader.readLine()) != null) {
					o.writeLine(strline);
				}
			} catch(Exception e) {
				o.writeErrorLine("Could not get volume info");
			}
		} else {
			o.writeLine("Not yet implemented for this OS");
		}
	}
	
}
