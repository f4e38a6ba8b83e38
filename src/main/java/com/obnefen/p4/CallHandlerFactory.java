package com.obnefen.p4;

/**
 * Named by callHandlerFactory in p4config.xml. It is made with its public no-argument
 * constructor, once per class loader, and asked for the handler of each profiled method.
 * argumentTypes are Java type names, such as "int" or "java.lang.String[]".
 */
public interface CallHandlerFactory {
	CallHandler getHandler(String className, String methodName, String[] argumentTypes);
}
