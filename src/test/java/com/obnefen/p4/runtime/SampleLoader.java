package com.obnefen.p4.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Test support: the profiler of this test JVM, made as premain makes it, and a class loader that
 * hands the classes of com.obnefen.p4.sample to its transform before defining them, as the JVM
 * does. The build tree holds no p4.jar, so no licence is read.
 */
class SampleLoader extends ClassLoader {
	private static ProfilerImpl profiler;

	static synchronized ProfilerImpl profiler() {
		if (profiler == null)
			profiler = new ProfilerImpl();
		return profiler;
	}

	SampleLoader() {
		super(SampleLoader.class.getClassLoader());
	}

	static byte[] classBytes(String name) throws IOException {
		InputStream in = SampleLoader.class.getClassLoader().getResourceAsStream(
				name.replace('.', '/') + ".class");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	protected synchronized Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		if (!name.startsWith("com.obnefen.p4.sample."))
			return super.loadClass(name, resolve);
		Class c = findLoadedClass(name);
		if (c == null) {
			try {
				byte[] bytes = classBytes(name);
				byte[] rewritten = profiler().transform(this, name.replace('.', '/'), null, null, bytes);
				if (rewritten != null)
					bytes = rewritten;
				c = defineClass(name, bytes, 0, bytes.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
		return c;
	}

	/**
	 * Calls the public method of that name on target, a Class for a static method, and throws
	 * what the method throws.
	 */
	static Object call(Object target, String method, Object[] args) throws Throwable {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Method[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(method)) {
				try {
					return methods[i].invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * The site under parent named "Class.method", or null.
	 */
	static CallSiteProfile site(CallSiteProfile parent, String name) {
		CallSiteProfile[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			ProfiledMethod m = children[i].getOperation();
			if ((m.className + "." + m.methodName).equals(name))
				return children[i];
		}
		return null;
	}
}
