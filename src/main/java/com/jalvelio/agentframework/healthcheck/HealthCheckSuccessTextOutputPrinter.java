/*
 * Writes a health check result through a TextOutput as name/value pairs whose names are fixed
 * report tokens. Timestamps and duration always come first. Each section (memory, line speed,
 * service rights, disk usage, data selected) is written only when the result says it was
 * requested. A requested memory, speed or service-permissions section with no data becomes one
 * line, named after the section, carrying the bundle's localized "not available" text. Disk and
 * data-selected sections without data write nothing.
 */
package com.jalvelio.agentframework.healthcheck;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.tasks.dto.DataSelectedHealth;
import com.jalvelio.agentframework.tasks.dto.DiskUsageHealth;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;

import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Prints the result of a health check as name/value lines, with the names of the health check report's tokens.
 */
public class HealthCheckSuccessTextOutputPrinter {

	/**
	 * Where the name/value lines go.
	 */
	public abstract static class TextOutput {
		public abstract void write(String key, long value) throws IOException;

		public abstract void write(String key, String value) throws IOException;
	}

	private final MessageBundle messages;
	private final TextOutput out;

	public HealthCheckSuccessTextOutputPrinter(MessageBundle messages, TextOutput out) {
		this.messages = messages;
		this.out = out;
	}

	public void print(HealthCheckSuccess result) throws IOException {
		// With no pattern, SimpleDateFormat uses the default locale's short date and time format.
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		out.write("health.check.start.timestamp", dateFormat.format(result.getStartTime()));
		out.write("health.check.end.timestamp", dateFormat.format(result.getEndTime()));
		// Whole seconds, truncated by integer division: a run of 90,500 ms reports 90.
		out.write("health.check.duration", (result.getEndTime().getTime() - result.getStartTime().getTime()) / 1000);
		if (result.isMemoryRequested()) {
			if (result.getMemory() == null) {
				notAvailable("memory");
			} else {
				out.write("memory.last.free", result.getMemory().getLastFree());
				out.write("memory.last.total", result.getMemory().getLastTotal());
				out.write("memory.last.max", result.getMemory().getLastMax());
				out.write("memory.min.free", result.getMemory().getMinFree());
				out.write("memory.max.total", result.getMemory().getMaxTotal());
				out.write("memory.max.max", result.getMemory().getMaxMax());
			}
		}
		if (result.isLineSpeedRequested()) {
			if (result.getConnection() == null || result.getConnection().getSpeed() == null) {
				notAvailable("speed");
			} else {
				out.write("speed.block.size", result.getConnection().getSpeed().getBlockSize());
				out.write("speed.total.time", result.getConnection().getSpeed().getTotalTime());
				out.write("speed.bytes.sent", result.getConnection().getSpeed().getBytesSent());
				out.write("speed.estimate.per.sec", result.getConnection().getSpeed().getBytesPerSecond());
			}
		}
		if (result.isServiceRightsRequested()) {
			// Either the service rights or their permissions being absent counts as no data.
			if (result.getServiceRights() == null || result.getServiceRights().getPermissions() == null) {
				notAvailable("service");
			} else {
				out.write("service.display.name", result.getServiceRights().getPermissions().getDisplayName());
				out.write("service.short.name", result.getServiceRights().getPermissions().getShortName());
				out.write("service.account.name", result.getServiceRights().getPermissions().getAccountName());
				out.write("service.install.path", result.getServiceRights().getPermissions().getInstallPath());
			}
			// Write access is checked separately from permissions, so these four lines can appear
			// even after a not-available line. When write access is missing, nothing is written
			// for it.
			if (result.getServiceRights() != null && result.getServiceRights().getWriteAccess() != null) {
				out.write("service.cache.access", access(result.getServiceRights().getWriteAccess().isCache()));
				out.write("service.db.access", access(result.getServiceRights().getWriteAccess().isDatabase()));
				out.write("service.logs.access", access(result.getServiceRights().getWriteAccess().isLogs()));
				out.write("service.temp.access", access(result.getServiceRights().getWriteAccess().isTemp()));
			}
		}
		if (result.isDiskUsageRequested() && result.getDisk() != null) {
			// The lists are untyped and each item is cast. An item of another type throws
			// ClassCastException.
			for (Object item : result.getDisk()) {
				DiskUsageHealth disk = (DiskUsageHealth) item;
				// The disk's name becomes part of the token: a disk named root gives
				// disk.root.free.space.
				out.write("disk." + disk.getName() + ".free.space", disk.getFreeSpace());
				out.write("disk." + disk.getName() + ".total.space", disk.getTotalSpace());
			}
		}
		if (result.isDataSelectedRequested() && result.getDataSelected() != null) {
			for (Object item : result.getDataSelected()) {
				DataSelectedHealth data = (DataSelectedHealth) item;
				String prefix = "selected." + data.getName();
				// Directories are written from the node count and files from the item count of the
				// entry's size.
				out.write(prefix + ".num.dirs", data.getSize().getNodeCount());
				out.write(prefix + ".num.files", data.getSize().getItemCount());
				out.write(prefix + ".num.links", data.getSize().getLinkCount());
				out.write(prefix + ".total.size", data.getSize().getTotalSize());
			}
		}
	}

	private String access(boolean accessible) {
		// Looks up the localized accessible or inaccessible text instead of writing the raw
		// boolean.
		return messages.getString(accessible ? "H_C_R_Accessible_str" : "H_C_R_Inaccessible_str");
	}

	private void notAvailable(String key) throws IOException {
		out.write(key, messages.getString("H_C_R_Not_available_str"));
	}
}
