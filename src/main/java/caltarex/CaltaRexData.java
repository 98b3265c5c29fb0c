/*
 * Holds one row of Jamon monitor statistics, filled by position from a raw data row, merged with
 * another row by combine, and ordered by label. Fields are public and mutable; combine builds a
 * new record and leaves its inputs unchanged.
 */
package caltarex;

import java.util.Date;

/**
 * All the metrics computed by CaltaRex
 */
public class CaltaRexData implements Comparable<CaltaRexData> {

	public String label;

	public long hits;

	public double avg;

	public double total;

	public double stddev;

	public double lastvalue;

	public double min;

	public double max;

	public long active;

	public double avgactive;

	public long maxactive;

	public long firstaccess;

	public long lastaccess;
	

	/**
	 * Create an empty record of metrics
	 */
	public CaltaRexData() {
		
	}

	/**
	 * Populate metrics from Jamon records
	 * 
	 * @param data jamon data records
	 */
	public CaltaRexData(Object[] data) {
		// Reads fixed positions 0 to 12, so the array needs at least 13 entries in this order.
		int i = 0;
		label = (String) data[i++];
		hits = ((Number) data[i++]).longValue();
		avg = ((Number) data[i++]).doubleValue();
		total = ((Number) data[i++]).doubleValue();
		stddev = ((Number) data[i++]).doubleValue();
		lastvalue = ((Number) data[i++]).doubleValue();
		min = ((Number) data[i++]).doubleValue();
		max = ((Number) data[i++]).doubleValue();
		active = ((Number) data[i++]).longValue();
		avgactive = ((Number) data[i++]).doubleValue();
		maxactive = ((Number) data[i++]).longValue();
		// Access times may arrive as Date or Number; i has already advanced, so i - 1 reads the
		// same slot.
		firstaccess = data[i++] instanceof Date ? ((Date) data[i - 1]).getTime() : ((Number) data[i - 1]).longValue();
		lastaccess = data[i++] instanceof Date ? ((Date) data[i - 1]).getTime() : ((Number) data[i - 1]).longValue();
	}

	/**
	 * Combine two metrics
	 */
	public static CaltaRexData combine(CaltaRexData data1, CaltaRexData data2) {
		CaltaRexData result = new CaltaRexData();
		// The label comes from data1; data2's label is not checked.
		result.label = data1.label;
		result.hits = data1.hits + data2.hits;
		result.total = data1.total + data2.total;
		// With zero hits on both sides this yields NaN.
		result.avg = result.total / result.hits;
		// Pooled deviation: each side's variance plus its squared offset from the combined mean,
		// weighted by hits. Example: (2 hits, avg 1, sd 0) and (2 hits, avg 3, sd 0) give avg 2
		// and sd 1.
		result.stddev = Math.sqrt((data1.hits * (Math.pow(data1.stddev, 2) + Math.pow(data1.avg - result.avg, 2)) + data2.hits * (Math.pow(data2.stddev, 2) + Math.pow(data2.avg - result.avg, 2))) / result.hits);
		// On equal lastaccess, data2's value wins.
		result.lastvalue = data1.lastaccess > data2.lastaccess ? data1.lastvalue : data2.lastvalue;
		result.min = Math.min(data1.min, data2.min);
		result.max = Math.max(data1.max, data2.max);
		result.active = data1.active + data2.active;
		result.avgactive = (data1.avgactive * data1.hits + data2.avgactive * data2.hits) / result.hits;
		result.maxactive = Math.max(data1.maxactive, data2.maxactive);
		result.firstaccess = data1.firstaccess < data2.firstaccess ? data1.firstaccess : data2.firstaccess;
		result.lastaccess = data1.lastaccess > data2.lastaccess ? data1.lastaccess : data2.lastaccess;
		return result;
	}

	/**
	 * Sort by name
	 * 
	 * @param o the other record to compare to
	 * @return result of compareTo applied to labels
	 */
	@Override
	public int compareTo(CaltaRexData o) {
		// A null label throws NullPointerException.
		return label.compareTo(o.label);
	}
}
