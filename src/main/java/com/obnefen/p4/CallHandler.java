package com.obnefen.p4;

/**
 * Sees the calls of one profiled method: its target and arguments, then its result or the
 * exception it threw.
 */
public interface CallHandler {
	void handleEnter(Object target, Object[] args);

	void handleExit(Object result);

	void handleExceptionExit(Throwable t);
}
