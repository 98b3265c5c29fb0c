package caltarex;

import com.jamonapi.MonitorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal class taking advantage of the MonitorFactory class
 */
public class CaltaRexFactory {

	/**
	 * Start a CaltaRex
	 *
	 * @param label monitor label
	 * @return new monitor
	 */
	public static CaltaRex start(String label) {
		// Timing starts now and is recorded only once the returned object is stopped.
		return new CaltaRex(MonitorFactory.start(label));
	}
	
	/**
	 * Add a new value in the monitoring
	 *
	 * @param label monitor label
	 * @param units measurement units
	 * @param value observation to add
	 */
	public static void add(String label, String units, double value) {
		MonitorFactory.add(label, units, value);
	}
	
	
	/**
	 * Read all monitoring data
	 *
	 * @return monitoring data
	 */
	public static List<CaltaRexData> data() {
		Object[][] rawData = MonitorFactory.getData();
		List<CaltaRexData> list = new ArrayList<>();
		// Null raw data yields an empty list rather than null.
		if (rawData != null) {
			for (Object[] d:rawData) {
				list.add(new CaltaRexData(d));
			}
			// Sorted by label, so a null label throws here.
			Collections.sort(list);
		}
		return list;
	}

	/**
	 * Reset all monitoring data
	 */
	public static void reset() {
		MonitorFactory.reset();
	}
	
	/**
	 * Enables or disables collection of metrics
	 *
	 * @param enabled indicator of whether metrics should be recorded or not
	 */
	public static void setEnabled(boolean enabled) {
		// Applies to every label at once, not just one monitor.
		MonitorFactory.setEnabled(enabled);
	}
	
	
	/**
	 * Indicates whether metrics should be recorded or not
	 *
	 * @return true if metrics are being recorded
	 */
	public static boolean isEnabled() {
		return MonitorFactory.isEnabled();
	}	
}
