/*
 * Checks the peak calls a snapshot keeps for top-level methods: at most ten per method, slowest
 * first, each with its child calls, and gone once a snapshot has been written. snapshot writes the
 * profiler's state and parses it back with SnapshotReader.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.List;

import com.obnefen.p4.runtime.util.IdentityMap;

import org.junit.Test;

public class PeaksTest {
	private List snapshot() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SampleLoader.profiler().writeSnapshot(new ProfileWriter(new DataOutputStream(bytes),
				new IdentityMap(), new IdentityMap(), new HashMap(), new IdentityMap(), true));
		return new SnapshotReader(new ByteArrayInputStream(bytes.toByteArray())).read();
	}

	@Test
	public void slowestTopLevelCallsAreWrittenOnceWithTheirStacks() throws Throwable {
		Class calculator = new SampleLoader().loadClass("com.obnefen.p4.sample.Calculator");
		// Twelve calls of slow, taking 1 to 12 ms, leave ten peaks, so the two fastest drop out.
		for (int millis = 1; millis <= 12; millis++)
			SampleLoader.call(calculator, "slow", new Object[] { new Integer(millis) });
		for (int i = 0; i < 3; i++)
			SampleLoader.call(calculator, "outer", new Object[0]);

		List roots = snapshot();
		List slow = SnapshotReader.find(roots, "Calculator.slow").peaks;
		assertEquals(10, slow.size());
		for (int i = 1; i < slow.size(); i++)
			assertTrue(((SnapshotReader.Call) slow.get(i - 1)).time >= ((SnapshotReader.Call) slow.get(i)).time);
		// With the 1 ms and 2 ms calls dropped, the slowest-ranked tenth peak comes from the 3 ms
		// call or slower, so it takes at least 3 ms.
		assertTrue(((SnapshotReader.Call) slow.get(9)).time >= 3);

		// The two calls of inner merge into one child counted twice, unless their times differ.
		List outer = SnapshotReader.find(roots, "Calculator.outer").peaks;
		// Across three outer calls at least one must show its two inner calls merged into a single
		// child with count 2.
		boolean merged = false;
		for (int i = 0; i < outer.size(); i++) {
			SnapshotReader.Call call = (SnapshotReader.Call) outer.get(i);
			int inner = 0;
			for (int j = 0; j < call.children.size(); j++) {
				SnapshotReader.Call child = (SnapshotReader.Call) call.children.get(j);
				assertEquals("Calculator.inner", child.name);
				inner += child.count;
				merged |= child.count == 2;
			}
			// However they merge, the inner children of each outer call add up to two calls.
			assertEquals(2, inner);
		}
		assertTrue(merged);

		// A second snapshot finds no peaks for slow, so writing a snapshot clears them.
		assertEquals(0, SnapshotReader.find(snapshot(), "Calculator.slow").peaks.size());
	}
}
