/*
 * Checks the method rewriting end to end: rewritten methods return what they did before, are
 * counted as top-level sites, and methods too short or excluded by name are left alone. It also
 * checks that class bytes at an offset in a larger array are rewritten, and that the
 * serialVersionUID is fixed from the class as it was before rewriting.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ObjectStreamClass;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;

import org.junit.Test;

public class MethodTimingTest {
	private final SampleLoader loader = new SampleLoader();

	@Test
	public void rewrittenMethodsKeepTheirResultsAndAreCounted() throws Throwable {
		Class calculator = loader.loadClass("com.obnefen.p4.sample.Calculator");
		Object instance = calculator.newInstance();

		// Results come back boxed as reflection returns them; for example sum of 1, 2 and 3 gives
		// 6 as a Long.
		assertEquals(new Long(6), SampleLoader.call(calculator, "sum", new Object[] { new int[] { 1, 2, 3 } }));
		assertEquals(new Double(7.5), SampleLoader.call(calculator, "scale", new Object[] { new Double(2.5), new Long(3) }));
		assertEquals(new Integer(5), SampleLoader.call(instance, "add", new Object[] { new Integer(2), new Integer(3) }));
		assertEquals(new Integer(5), SampleLoader.call(instance, "add", new Object[] { new Integer(4), new Integer(1) }));
		assertEquals(new Integer(8), SampleLoader.call(calculator, "twice", new Object[] { new Integer(4) }));
		assertEquals(new Integer(2), SampleLoader.call(instance, "skipped", new Object[] { new Integer(1) }));
		assertEquals("n=7", SampleLoader.call(calculator, "describe", new Object[] { new Integer(7) }));
		try {
			// The exception thrown inside the wrapped method reaches the caller unchanged, with
			// its message.
			SampleLoader.call(calculator, "fail", new Object[] { "no" });
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("no", e.getMessage());
		}

		assertEquals(1, SampleLoader.site(CallSiteProfile.ROOT, "Calculator.sum").getInvocations());
		assertEquals(1, SampleLoader.site(CallSiteProfile.ROOT, "Calculator.scale").getInvocations());
		// The two calls of add share one site counted twice.
		assertEquals(2, SampleLoader.site(CallSiteProfile.ROOT, "Calculator.add").getInvocations());
		assertEquals(1, SampleLoader.site(CallSiteProfile.ROOT, "Calculator.describe").getInvocations());
		// A call that ends by throwing is still counted as an invocation.
		assertEquals(1, SampleLoader.site(CallSiteProfile.ROOT, "Calculator.fail").getInvocations());
		assertEquals("com.obnefen.p4.sample",
				SampleLoader.site(CallSiteProfile.ROOT, "Calculator.add").getOperation().packageName);

		// Too short to time, and excluded by name.
		assertNull(SampleLoader.site(CallSiteProfile.ROOT, "Calculator.twice"));
		assertNull(SampleLoader.site(CallSiteProfile.ROOT, "Calculator.skipped"));
		// add was wrapped, so its body now lives in __original$add; getDeclaredMethod throws
		// NoSuchMethodException if that copy is absent.
		calculator.getDeclaredMethod("__original$add", new Class[] { int.class, int.class });
		try {
			// skipped was not wrapped, so no __original$ copy exists and this lookup must fail.
			calculator.getDeclaredMethod("__original$skipped", new Class[] { int.class });
			fail();
		} catch (NoSuchMethodException expected) {
		}

		// Short, but a loop.
		Class account = loader.loadClass("com.obnefen.p4.sample.Account");
		// countTo has little bytecode but a loop, so it is timed anyway; counting from 0 to 3
		// returns 3.
		assertEquals(new Integer(3), SampleLoader.call(account, "countTo", new Object[] { new Integer(0), new Integer(3) }));
		assertEquals(1, SampleLoader.site(CallSiteProfile.ROOT, "Account.countTo").getInvocations());
	}

	@Test
	public void classBytesAtAnOffsetAreReadAndRewritten() throws Exception {
		byte[] bytes = SampleLoader.classBytes("com.obnefen.p4.sample.Account");
		// Three bytes of padding put the class at offset 3 with its own length, so doInstrument
		// must read that slice and not the array start.
		byte[] padded = new byte[bytes.length + 3];
		System.arraycopy(bytes, 0, padded, 3, bytes.length);
		assertNotNull(SampleLoader.profiler().doInstrument(loader, null, padded, 3, bytes.length, null));
	}

	@Test
	public void serialVersionUIDIsPinnedFromTheShapeBeforeRewriting() throws Exception {
		byte[] original = SampleLoader.classBytes("com.obnefen.p4.sample.Account");
		Class account = loader.loadClass("com.obnefen.p4.sample.Account");

		ClassPool pool = new ClassPool(true);
		// The expected hash comes from the bytes before rewriting, and the loaded, rewritten
		// Account must report that same serialVersionUID.
		long expected = ClassHasher.computeHash(pool.makeClass(new java.io.ByteArrayInputStream(original)));
		assertEquals(expected, ObjectStreamClass.lookup(account).getSerialVersionUID());

		CtClass changed = pool.makeClass(new java.io.ByteArrayInputStream(original));
		// Adding a private static field and method leaves the hash as it was, while the public
		// instance field added below changes it.
		changed.addField(CtField.make("private static int added;", changed));
		changed.addMethod(CtMethod.make("private static void added() {}", changed));
		assertEquals(expected, ClassHasher.computeHash(changed));
		changed.addField(CtField.make("public int shown;", changed));
		assertNotEquals(expected, ClassHasher.computeHash(changed));
	}

	private static void assertNotEquals(long unexpected, long actual) {
		if (unexpected == actual)
			fail("hash did not change");
	}
}
