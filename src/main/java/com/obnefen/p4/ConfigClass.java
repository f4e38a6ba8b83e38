package com.obnefen.p4;

/**
 * What the rewriter needs to know of a matched class: which methods to time and under which
 * names to show them.
 */
public interface ConfigClass {
	boolean matchesMethod(String methodName);

	/**
	 * Methods with no more bytecode than this, and without loops or calls, are not timed.
	 */
	int minCodeLength();

	/**
	 * The CallHandlerFactory class name, or null for none.
	 */
	String getCallHandlerFactoryName();

	String getUnitName(String className);

	String getModuleName(String className);

	String getMethodPresentation(String methodName);

	String getCategoryName();
}
