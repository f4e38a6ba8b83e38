package com.obnefen.p4.runtime;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Finds resources for a class loader. A null loader stands for the side that P4 itself is loaded
 * on: the bootstrap loader when p4.jar is on the boot class path, else P4's own loader.
 */
public class ObnefenP4 {
	/**
	 * Has no URLs of its own and the bootstrap loader as its parent.
	 */
	private static final ClassLoader bootstrap = new URLClassLoader(new URL[0], null);

	public static URL findResource(ClassLoader loader, String name) {
		return resolve(loader).getResource(name);
	}

	public static Enumeration findResources(ClassLoader loader, String name)
			throws IOException {
		return resolve(loader).getResources(name);
	}

	private static ClassLoader resolve(ClassLoader loader) {
		if (loader == null)
			loader = ObnefenP4.class.getClassLoader();
		return loader == null ? bootstrap : loader;
	}
}
