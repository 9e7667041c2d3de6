/*
 * Times the phases of a backup or restore by listening to backup events and storing elapsed values
 * in a shared map keyed by phase name. Reset events clear the map and start two timers, one for
 * the whole run and one for the current segment. Each phase event closes the running segment under
 * its name and starts the next, so each value is the time since the previous phase event or reset.
 * The map is read back by MeasurementsContainer iteration, by the Stats RPC interface as strings,
 * or as a Measurements bean.
 */
package com.jalvelio.agentservice.modules.stats;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.plugin.A5Module;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.stats.MeasurementsContainer;
import com.jalvelio.agentframework.xmlrpc.XmlRpcSupport;
import com.jalvelio.agentservice.stats.Measurements;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.measure.MeasureTime;
import com.jalvelio.util.type.Cast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

@A5Module(uid = 4098, shortName = "Measurements Collector", description = "Records Backup time measurements")
public class MeasurementsCollector extends ModuleBase implements MeasurementsContainer, Stats {
	/**
	 * Timer for the segment in progress; while null, the next measure call stores nothing and only
	 * starts a new segment.
	 */
	private MeasureTime segmentMeasurement;
	/**
	 * Started only by reset events (ids 1 and 16) and read when ids 0 and 19 arrive.
	 */
	private MeasureTime backupStartToEndMeasurement;
	private final Map<String, Long> measurements = new HashMap<>();
	private final Logger serviceLog = Logger.getLogger("MeasurementsCollector");

	/**
	 * Stores the running segment's elapsed value under id, then restarts timing; e.g. after a
	 * reset, events 21 then 15 store preIndexing as the time since the reset and indexing as the
	 * time since event 21. A repeated id overwrites the older value.
	 */
	private void measure(String id) {
		if (segmentMeasurement != null) {
			measurements.put(id, segmentMeasurement.measure());
		}
		segmentMeasurement = new MeasureTime();
	}

	@Override
	public int forEachMeasurement(Operation<Pair<String, Long>> operation) {
		int res = 0;
		// res counts entries even when operation is null, so a null operation just returns the map
		// size.
		for (Iterator<Map.Entry<String, Long>> it = measurements.entrySet().iterator(); it.hasNext(); res++) {
			Map.Entry<String, Long> n = it.next();
			if (operation != null) {
				operation.perform(new Pair<>(n.getKey(), n.getValue()));
			}
		}
		return res;
	}

	@Override
	public Map<String, String> getLastMeasurements() {
		// Copies the values to strings in a new map, so callers get a snapshot that later events
		// do not change.
		Map<String, String> m = new HashMap<>(measurements.size());
		for(Map.Entry<String, Long> e : measurements.entrySet()) {
			m.put(e.getKey(), e.getValue().toString());
		}
		return m;
	}
	
	public Measurements getLastMeasurementsBean() {
		// Wraps the string-valued snapshot as a Measurements instance through
		// Invoke.getMapBackedBean; the values stay strings.
		Map<String, Object> m = Cast.uncheckedConvert(getLastMeasurements());
		return Invoke.getMapBackedBean(Measurements.class, m);
	}

	@Override
	public void init() throws PluginException {
		this.addInterfaceSupport(MeasurementsContainer.class, this);
		this.addInterfaceSupport(XmlRpcSupport.class, new XmlRpcSupport() {
			@Override
			public void registerRpcInterfaces(Register register) {
				
				// Exposes this collector as the Stats RPC object under "stats", the same handler
				// name Stats is annotated with.
				register.localRpcObject(Stats.class, MeasurementsCollector.this, "stats");
			}
		});
	
		apiManager.getCoreFactory().getBackupEventDispatcher().add(new BackupEventListener() {
			
			@Override
			public void handleBackupEvent(BackupEvent be) {
				try {
					switch (be.getId()) {
					case 0:
						// Clears the segment timer so a phase event arriving before the next reset
						// starts timing without storing a value; the whole-run value is 0 when no
						// reset has been seen.
						MeasurementsCollector.this.segmentMeasurement = null;
						if (MeasurementsCollector.this.backupStartToEndMeasurement == null) {
							MeasurementsCollector.this.measurements.put("backupStartToEnd", Long.valueOf(0L));
						} else {
							MeasurementsCollector.this.measurements.put("backupStartToEnd", Long.valueOf(backupStartToEndMeasurement.measure()));
						}
						break;
					case 1:
						// Ids 1 and 16 both drop the previous run's values and start both timers.
						MeasurementsCollector.this.measurements.clear();
						MeasurementsCollector.this.segmentMeasurement = new MeasureTime();
						MeasurementsCollector.this.backupStartToEndMeasurement = new MeasureTime();
						break;
					case 5:
						measure("compressionAndPatching");
						break;
					case 6:
						measure("transfer");
						break;
					case 7:
						measure("cacheUpdate");
						break;
					case 8:
						measure("preCacheUpdate");
						break;
					case 15:
						measure("indexing");
						break;
					case 16:
						MeasurementsCollector.this.measurements.clear();
						MeasurementsCollector.this.segmentMeasurement = new MeasureTime();
						MeasurementsCollector.this.backupStartToEndMeasurement = new MeasureTime();
						break;
					case 17:
						measure("transferStart");
						break;
					case 18:
						measure("transferEnd");
						break;
					case 19:
						// Stores the time since the last reset under restoreEnd without restarting
						// the segment timer.
						MeasurementsCollector.this.measurements.put("restoreEnd", Long.valueOf(backupStartToEndMeasurement.measure()));
						break;
					case 21:
						measure("preIndexing");
						break;
					}
				} catch (Exception e) {
					// Any exception in a handler is logged here rather than thrown back to the
					// event dispatcher.
					serviceLog.error(e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public void stop() {

	}

	public boolean supportMultipleBackupSets() {
		return true;
	}
}
