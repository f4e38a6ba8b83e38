package com.obnefen.p4;

/**
 * The state of one entered call, ended by exactly one of its methods.
 */
public abstract class CallState {
	public abstract void exit();

	/**
	 * Ends a call that returned; a primitive result comes boxed, a void call gives null.
	 */
	public abstract void handleExit(Object result);

	public abstract void handleExceptionExit(Throwable t);
}
