/*
 * Checks that calls made through an interface type from a profiled method are recorded as child
 * sites of that caller: an instance call, a static interface method and the super call of
 * AccountOrder.reversed. Each test loads its samples through a fresh SampleLoader but reads the
 * one profiler's shared tree.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class CallSiteTimingTest {
	private final SampleLoader loader = new SampleLoader();

	@Test
	public void callThroughAnInterfaceIsRecordedUnderItsCaller() throws Throwable {
		Object instance = loader.loadClass("com.obnefen.p4.sample.Calculator").newInstance();
		SampleLoader.call(instance, "add", new Object[] { new Integer(1), new Integer(1) });

		CallSiteProfile caller = SampleLoader.site(CallSiteProfile.ROOT, "Calculator.add");
		CallSiteProfile call = SampleLoader.site(caller, "List.add");
		assertEquals(1, call.getInvocations());
		// The call site takes the interface's package, java.util, not the caller's.
		assertEquals("java.util", call.getOperation().packageName);
		// No top-level List.add site exists, so the call is counted only inside its caller.
		assertNull(SampleLoader.site(CallSiteProfile.ROOT, "List.add"));
	}

	@Test
	public void staticCallThroughAnInterfaceIsRecordedUnderItsCaller() throws Throwable {
		Class calculator = loader.loadClass("com.obnefen.p4.sample.Calculator");
		assertEquals(Arrays.asList(new Object[] { "a", "b" }),
				SampleLoader.call(calculator, "pair", new Object[] { "a", "b" }));

		CallSiteProfile caller = SampleLoader.site(CallSiteProfile.ROOT, "Calculator.pair");
		assertEquals(1, SampleLoader.site(caller, "List.of").getInvocations());
	}

	@Test
	public void superCallThroughAnInterfaceIsRecordedUnderItsCaller() throws Throwable {
		Comparator order = (Comparator) loader.loadClass("com.obnefen.p4.sample.AccountOrder").newInstance();
		// reversed swaps the order, so comparing "a" with "b" must give a positive result through
		// the rewritten call.
		assertTrue(order.reversed().compare("a", "b") > 0);

		CallSiteProfile caller = SampleLoader.site(CallSiteProfile.ROOT, "AccountOrder.reversed");
		assertEquals(1, SampleLoader.site(caller, "Comparator.reversed").getInvocations());
	}
}
