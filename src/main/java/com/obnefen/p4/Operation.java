package com.obnefen.p4;

/**
 * A timed operation. Rewritten classes hold one per wrapped method or call site and enter it on
 * each call; the returned CallState is told when the call ends.
 */
public abstract class Operation {
	public abstract CallState enter();

	/**
	 * Like enter, but hands the call's target (null for a static call) and its boxed arguments to
	 * the call handler.
	 */
	public abstract CallState handleEnter(Object target, Object[] args);
}
