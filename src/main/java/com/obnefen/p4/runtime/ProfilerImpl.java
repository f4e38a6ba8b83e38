package com.obnefen.p4.runtime;

import com.obnefen.p4.CallState;
import com.obnefen.p4.Operation;
import com.obnefen.p4.Profiler;
import com.obnefen.p4.runtime.util.BuildInfo;
import com.obnefen.p4.runtime.util.IdentityMap;
import com.obnefen.p4.runtime.util.SystemUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.rmi.dgc.VMID;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilerImpl extends Profiler implements ClassFileTransformer {
	ConfigGroup[] categories;

	private ProfilerAgent server;

	Operation instrumentOp;

	private ClassLoader myLoader = getClass().getClassLoader();

	/**
	 * This ID is used to uniquely identify this VM while profiling.
	 */
	static final VMID vmid = new VMID();

	static final long profilerStart = System.currentTimeMillis();

	private boolean disabled;

	Map operationMap = new HashMap();

	ClassRewriter rewriter = new ClassRewriter(this);

	public ProfilerImpl() {
		// Rewriting is timed only when this system property is "true"; otherwise instrumentOp is a
		// no-op.
		if (Boolean.getBoolean("obnefen.p4.profileRewriting"))
			instrumentOp = doGetOperation("Profiler", "instrument",
					"com.obnefen.p4.runtime", "()V", "P4", null);
		else
			instrumentOp = new Profiler.NOOperation();

		// Loads the identity map class up front
		Class identityMapClass = IdentityMap.class;

		try {
			// While this is set, doInstrument returns null on this thread, so classes loaded while
			// the agent starts are not rewritten. The finally block clears it on every path.
			active.set(this);

			System.out.println("P4: Version " + BuildInfo.getVersion()
					+ ", build " + BuildInfo.getTime()
					+ " (C) 2004 Example Software.");
			server = new ProfilerAgent(this);
			server.start();

			if (Boolean.getBoolean("obnefen.p4.dumpatexit"))
				Runtime.getRuntime().addShutdownHook(new ReportDumpThread(this));
		} catch (LicenseException e1) {
			System.err.println("P4: " + e1.getMessage());
			// After a license failure the transformer stays registered but transforms nothing, and
			// doGetOperation hands out no-ops.
			disable();
		} catch (IOException e1) {
			System.err.println("Unable to start profiler service thread");
			e1.printStackTrace(System.err);
			// Without the service thread the profiler cannot run, so the VM exits.
			System.exit(-1);
		} finally {
			active.set(null);
		}
	}

	/**
	 * Prints size characters with a dot at index progress, then as many backspaces, so the next
	 * call draws over it. Example: size 3 and progress 1 print " . ".
	 */
	void action(PrintStream out, int progress, int size) {
		for (int i = 0; i < size; i++) {
			if (i == progress) {
				out.print('.');
			} else {
				out.print(' ');
			}
		}
		for (int i = 0; i < size; i++) {
			out.print("\b");
		}
	}

	/**
	 * Set while the profiler itself is at work, so that classes loaded
	 * meanwhile are not run through the transformer.
	 */
	static ThreadLocal active = new ThreadLocal();

	static int where = 0;

	/**
	 * Loads a class without running it through the profiler's transformer.
	 * @param loader the classloader. Can be null for the bootstrap loader.
	 * @param className the name of the class to load
	 * @return the loaded class
	 * @throws ClassNotFoundException if the class could not be located
	 */
	static Class loadClass(ClassLoader loader, String className)
			throws ClassNotFoundException {
		// The flag is cleared for the load, and the previous value is restored even if loading
		// fails. With initialize=false, static initializers are not run.
		Object previous = active.get();
		try {
			active.set(null);
			return Class.forName(className, false, loader);
		} finally {
			active.set(previous);
		}
	}

	public byte[] transform(ClassLoader loader, String className,
			Class classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			// Returning null from here tells the JVM to keep the class bytes as loaded.
			return doInstrument(loader, className, classfileBuffer, 0,
					classfileBuffer.length, protectionDomain);
		} catch (RuntimeException e) {
			throw e;
		} catch (ThreadDeath e) {
			throw e;
		} catch (Exception e) {
			IllegalClassFormatException c = new IllegalClassFormatException(e
					.getMessage());
			SystemUtils.chainCause(c, e);
			throw c;
		}
	}

	protected byte[] doInstrument(final ClassLoader l, final String name,
			final byte[] bytes, final int offset, final int length,
			final ProtectionDomain domain) {
		// Drop out now if disabled
		if (disabled)
			return null;

		// Classes loaded by the rewriter on this thread are not themselves rewritten.
		if (active.get() != null)
			return null;

		// Drop anything loaded by the agent loader
		if (l == myLoader)
			return null;

		CallState callState = Profiler.NOCallState.INSTANCE;
		try {
			active.set(this);
			callState = instrumentOp.enter();
			// Runs the rewriter with the agent's own permissions rather than those of the code
			// that triggered the load. A failing rewrite is printed and returns null, leaving the
			// class unchanged.
			return (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						return rewriter.transform(l, name, bytes, offset,
								length, domain);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			});
		} finally {
			callState.exit();
			active.set(null);
		}
	}

	/**
	 * Synchronized because operationMap is a plain HashMap. One ProfiledMethod exists per key; the
	 * category and handler factory of later calls for the same key are ignored.
	 */
	protected synchronized Operation doGetOperation(String className,
			String methodName, String packageName, String methodSignature, String category,
			String handlerFactory) {
		if (disabled) {
			return new Profiler.NOOperation();
		} else {

			// Example key: "(com.obnefen.p4.runtime)Profiler.instrument()V".
			String signature = '('
					+ packageName + ')' + className + '.' + methodName
					+ methodSignature;

			ProfiledMethod m = (ProfiledMethod) operationMap.get(signature);
			if (m == null) {
				m = new ProfiledMethod(this, className, methodName,
						packageName, methodSignature, category, handlerFactory);
				operationMap.put(signature, m);
			}

			// Without a handler factory the shared ProfiledMethod itself is returned; otherwise each
			// call wraps it in a new ProfiledOperation.
			if (handlerFactory == null)
				return m;

			return new ProfiledOperation(m);
		}
	}

	protected void doSetInfo(String key, String info) {
		ProfileNode node = ProfiledMethod.currentNode();
		if (node != null)
			node.setInfo(key, info);
	}

	public void writeSnapshot(ProfileWriter w) throws IOException {
		long time = System.currentTimeMillis();
		// Start and end markers frame a snapshot. The same end marker also closes writeVMinfo.
		w.writeInt(0xcafebabe);
		w.writeString(vmid.toString());
		w.writeLong(time);
		w.writeLong(time - profilerStart);
		CallSiteProfile[] roots = CallSiteProfile.ROOT.getChildren();

		// Compact output writes every root. Otherwise roots with zero total time are skipped, and
		// the count written equals the size of the filtered list.
		if (w.isCompact()) {
			w.writeInt(roots.length);
			for (int i = 0; i < roots.length; i++) {
				roots[i].write(w);
			}
		} else {
			List valid = new ArrayList();
			for (int i = 0; i < roots.length; i++) {
				if (roots[i].getTotalTime() != 0)
					valid.add(roots[i]);
			}
			w.writeInt(valid.size());
			for (int i = 0; i < valid.size(); i++) {
				CallSiteProfile p = (CallSiteProfile) valid.get(i);
				if (p.getTotalTime() != 0)
					p.write(w);
			}
		}
		rewriter.writeTo(w);
		w.writeInt(0xebabefac);
	}

	public void writeVMinfo(DataOutput w, String type) throws IOException {
		w.writeUTF(vmid.toString());
		w.writeUTF(type);
		w.writeLong(System.currentTimeMillis());
		w.writeLong(profilerStart);
		w.writeInt(0xebabefac);
	}

	public int getContextClassLoaderID() {
		return rewriter.getContextClassLoaderID();
	}

	public ConfigScope getContextClassLoaderConfig() {
		return rewriter.getContextClassLoaderConfig();
	}

	public void disable() {
		disabled = true;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * This method is invoked before the application's main is invoked.
	 */
	public static void premain(String agentArgs, Instrumentation instrumentation) {
		instrumentation.addTransformer(new ProfilerImpl());
	}
}
