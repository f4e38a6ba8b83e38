package com.obnefen.p4;

/**
 * A class about to be rewritten, as read from its class file. Names are in dotted form; the
 * loaded classes are null where they could not be loaded.
 */
public class ClassInfo {
	private final String name;

	private final int modifiers;

	private final String superClassName;

	private final Class superClass;

	private final String[] interfaceNames;

	private final Class[] interfaces;

	public ClassInfo(String name, int modifiers, String superClassName,
			Class superClass, String[] interfaceNames, Class[] interfaces) {
		this.name = name;
		this.modifiers = modifiers;
		this.superClassName = superClassName;
		this.superClass = superClass;
		this.interfaceNames = interfaceNames;
		this.interfaces = interfaces;
	}

	public String getName() {
		return name;
	}

	public int getModifiers() {
		return modifiers;
	}

	public String getSuperClassName() {
		return superClassName;
	}

	public Class getSuperClass() {
		return superClass;
	}

	public String[] getInterfaceNames() {
		return interfaceNames;
	}

	public Class[] getInterfaces() {
		return interfaces;
	}

	/**
	 * Whether the named class is in the same package as this one.
	 */
	public boolean samePackage(String className) {
		return packageOf(name).equals(packageOf(className));
	}

	private static String packageOf(String className) {
		int pos = className.lastIndexOf('.');
		return pos == -1 ? "" : className.substring(0, pos);
	}
}
