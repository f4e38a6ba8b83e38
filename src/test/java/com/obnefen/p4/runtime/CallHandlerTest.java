/*
 * Checks that a configured call handler sees each profiled call's target, boxed arguments and
 * result or exception, in order, and that the label it sets through Profiler.setInfo reaches the
 * peak calls of a snapshot. events is a static list shared by the JVM, so the expected indices
 * hold only if no other Handled call was recorded first.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.obnefen.p4.runtime.util.IdentityMap;

import org.junit.Test;

public class CallHandlerTest {
	@Test
	public void handlersSeeArgumentsResultsAndExceptionsAndLabelTheCall() throws Throwable {
		Class handled = new SampleLoader().loadClass("com.obnefen.p4.sample.Handled");
		Object instance = handled.newInstance();

		// The int and long arguments arrive boxed, and the long result 7 comes back unchanged
		// through the wrapper.
		assertEquals(new Long(7), SampleLoader.call(instance, "add", new Object[] { new Integer(3), new Long(4) }));
		try {
			SampleLoader.call(handled, "fail", new Object[] { "broken" });
			fail();
		} catch (IllegalStateException thrown) {
			List events = RecordingHandlerFactory.events;
			assertEquals(Arrays.asList(new Object[] { "enter Handled.add[int, long]", instance,
					Arrays.asList(new Object[] { new Integer(3), new Long(4) }) }), events.get(0));
			assertEquals(Arrays.asList(new Object[] { "exit", new Long(7) }), events.get(1));
			// fail is static, so the handler is given a null target.
			assertEquals(Arrays.asList(new Object[] { "enter Handled.fail[java.lang.String]", null,
					Arrays.asList(new Object[] { "broken" }) }), events.get(2));
			assertEquals(Arrays.asList(new Object[] { "exception", thrown }), events.get(3));
			assertEquals(4, events.size());
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The profiler's data is written through a ProfileWriter and parsed back, so the labels
		// are checked as a snapshot carries them.
		SampleLoader.profiler().writeSnapshot(new ProfileWriter(new DataOutputStream(bytes),
				new IdentityMap(), new IdentityMap(), new HashMap(), new IdentityMap(), true));
		List roots = new SnapshotReader(new ByteArrayInputStream(bytes.toByteArray())).read();
		SnapshotReader.Call add = (SnapshotReader.Call) SnapshotReader.find(roots, "Handled.add").peaks.get(0);
		// The handler labels each call with String.valueOf of its first argument, so add(3, 4)
		// gives "3".
		assertEquals("3", add.info.get("first"));
		SnapshotReader.Call failed = (SnapshotReader.Call) SnapshotReader.find(roots, "Handled.fail").peaks.get(0);
		assertEquals("broken", failed.info.get("first"));
	}
}
