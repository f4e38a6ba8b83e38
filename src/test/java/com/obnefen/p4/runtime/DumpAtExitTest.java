/*
 * Starts a second JVM that profiles two Calculator.add calls and then ends, and checks that the
 * call tree is printed as it exits. The child's output, with its error stream merged in, must show
 * the root, Calculator.add with two invocations, and List.add beneath it.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DumpAtExitTest {
	/**
	 * The program of the JVM that the test starts.
	 */
	public static void main(String[] args) throws Throwable {
		// Rewriting comes from SampleLoader, so the child JVM needs no agent option to profile
		// these calls.
		Object calculator = new SampleLoader().loadClass("com.obnefen.p4.sample.Calculator").newInstance();
		SampleLoader.call(calculator, "add", new Object[] { new Integer(1), new Integer(2) });
		SampleLoader.call(calculator, "add", new Object[] { new Integer(3), new Integer(4) });
	}

	@Test
	public void callTreeIsPrintedAtExit() throws Exception {
		Process process = new ProcessBuilder(new String[] {
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dobnefen.p4.dumpatexit=true", "-Dobnefen.p4.port=0",
				"-cp", System.getProperty("java.class.path"), DumpAtExitTest.class.getName() })
				.redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// All output is read before waitFor, so the child never blocks on a full output pipe.
		for (int c; (c = in.read()) != -1;)
			output.write(c);
		assertEquals(0, process.waitFor());

		String text = output.toString();
		// Each line gives time, invocations, name and package, indented two spaces per level; the
		// root counts no invocations of its own.
		Matcher dump = Pattern.compile("\n(\\d+)ms; 0inv; ROOT\\.ROOT \\(ROOT\\)\n"
				+ "  (\\d+)ms; 2inv; Calculator\\.add \\(com\\.obnefen\\.p4\\.sample\\)\n"
				+ "    \\d+ms; 2inv; List\\.add \\(java\\.util\\)\n").matcher(text);
		assertTrue(text, dump.find());
		// The root's time must equal that of Calculator.add, its only top-level call.
		assertEquals(dump.group(2), dump.group(1));
	}
}
