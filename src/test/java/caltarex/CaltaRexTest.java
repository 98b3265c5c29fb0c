/*
 * Tests the global CaltaRexFactory statistics store and the merging of two CaltaRexData records.
 */
package caltarex;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CaltaRexTest {

	/**
	 * The factory's records and its enabled flag are static, so each test re-enables and clears
	 * them to keep later tests from seeing its entries.
	 */
	@After
	public void cleanUp() {
		CaltaRexFactory.setEnabled(true);
		CaltaRexFactory.reset();
	}

	@Test
	public void timersAndValuesShowUpSortedByLabel() {
		CaltaRexFactory.start("b.timer").stop();
		CaltaRexFactory.add("a.values", "ms", 3);
		CaltaRexFactory.add("a.values", "ms", 7);
		List<CaltaRexData> data = CaltaRexFactory.data();
		assertEquals(2, data.size());
		CaltaRexData values = data.get(0);
		assertEquals("a.values, ms", values.label);
		assertEquals(2, values.hits);
		assertEquals(10.0, values.total, 0.0);
		assertEquals(3.0, values.min, 0.0);
		assertEquals(7.0, values.max, 0.0);
		assertEquals("b.timer, ms.", data.get(1).label);
		assertEquals(1, data.get(1).hits);
	}

	@Test
	public void combineAddsUpTwoRecords() {
		// Worked example: hits 1 and 2 with averages 2 and 5 give totals 2 and 10, so 12 over 3
		// hits averages 4. The sums of squares are 1·(0+4)=4 and 2·(1+25)=52, so the variance is
		// 56/3 − 16 = 8/3, matching the expected deviation. Min and max are the extremes, and the
		// last value and last access match the second record, which has the later access.
		CaltaRexData combined = CaltaRexData.combine(record(1, 2, 0, 2, 2, 10), record(2, 5, 1, 4, 6, 20));
		assertEquals(3, combined.hits);
		assertEquals(12.0, combined.total, 0.0);
		assertEquals(4.0, combined.avg, 0.0);
		assertEquals(Math.sqrt(8.0 / 3), combined.stddev, 1e-9);
		assertEquals(2.0, combined.min, 0.0);
		assertEquals(6.0, combined.max, 0.0);
		assertEquals(6.0, combined.lastvalue, 0.0);
		assertEquals(20, combined.lastaccess);
	}

	private static CaltaRexData record(long hits, double avg, double stddev, double min, double max, long lastaccess) {
		CaltaRexData data = new CaltaRexData();
		data.hits = hits;
		data.avg = avg;
		data.total = avg * hits;
		data.stddev = stddev;
		data.min = min;
		data.max = max;
		data.lastvalue = max;
		data.lastaccess = lastaccess;
		return data;
	}

	@Test
	public void nothingIsRecordedWhenDisabledAndResetClears() {
		CaltaRexFactory.add("kept", "ms", 1);
		CaltaRexFactory.setEnabled(false);
		CaltaRexFactory.add("dropped", "ms", 1);
		CaltaRexFactory.setEnabled(true);
		assertEquals(1, CaltaRexFactory.data().size());
		CaltaRexFactory.reset();
		assertEquals(0, CaltaRexFactory.data().size());
	}
}
