package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		assertEquals("java.util", call.getOperation().signature);
		assertNull(SampleLoader.site(CallSiteProfile.ROOT, "List.add"));
	}
}
