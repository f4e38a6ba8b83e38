/*
 * With dumpclasses and profileRewriting set, loading Account must write its rewritten bytes to a
 * .p4class file in the working directory and record each rewriting phase as a child site of
 * Profiler.instrument.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;

import javassist.ClassPool;

import org.junit.BeforeClass;
import org.junit.Test;

public class RewritingOptionsTest {
	@BeforeClass
	public static void options() {
		System.setProperty("obnefen.p4.dumpclasses", "true");
		System.setProperty("obnefen.p4.profileRewriting", "true");
	}

	@Test
	public void rewrittenClassIsDumpedAndRewritingIsTimed() throws Exception {
		File dump = new File("com.obnefen.p4.sample.Account.p4class");
		try {
			new SampleLoader().loadClass("com.obnefen.p4.sample.Account");
			FileInputStream in = new FileInputStream(dump);
			assertNotNull(new ClassPool().makeClass(in).getDeclaredMethod("__original$deposit"));
			in.close();
		} finally {
			// Deleting in finally keeps the dump file from staying in the working directory when
			// an assertion fails.
			dump.delete();
		}

		CallSiteProfile instrument = SampleLoader.site(CallSiteProfile.ROOT, "Profiler.instrument");
		assertEquals(1, instrument.getInvocations());
		// Each phase must appear exactly once under the single instrument call, and the message
		// names the phase that fails.
		String[] phases = { "scanClassData", "loadClasses", "matchConfig", "getPool", "makeClassData", "rewrite" };
		for (int i = 0; i < phases.length; i++)
			assertEquals(phases[i], 1, SampleLoader.site(instrument, "ClassRewriter." + phases[i]).getInvocations());
	}
}
