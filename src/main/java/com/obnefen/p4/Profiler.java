package com.obnefen.p4;

/**
 * The entry point that rewritten classes call. The profiler that runs is the one made last; while
 * none runs, operations are no-ops.
 */
public abstract class Profiler {
	private static Profiler running;

	protected Profiler() {
		running = this;
	}

	/**
	 * Called from the static initializer of every rewritten class, once per wrapped method or call
	 * site. handlerFactory is null when no call handler is configured.
	 */
	public static Operation getOperation(String className, String methodName,
			String packageName, String methodSignature, String category,
			String handlerFactory) {
		Profiler profiler = running;
		if (profiler == null)
			return new NOOperation();
		return profiler.doGetOperation(className, methodName, packageName,
				methodSignature, category, handlerFactory);
	}

	/**
	 * Labels the call that runs on this thread, for example from a call handler.
	 */
	public static void setInfo(String key, String value) {
		Profiler profiler = running;
		if (profiler != null)
			profiler.doSetInfo(key, value);
	}

	protected abstract Operation doGetOperation(String className,
			String methodName, String packageName, String methodSignature,
			String category, String handlerFactory);

	protected abstract void doSetInfo(String key, String info);

	public static class NOOperation extends Operation {
		public CallState enter() {
			return NOCallState.INSTANCE;
		}

		public CallState handleEnter(Object target, Object[] args) {
			return NOCallState.INSTANCE;
		}
	}

	public static class NOCallState extends CallState {
		public static final NOCallState INSTANCE = new NOCallState();

		public void exit() {
		}

		public void handleExit(Object result) {
		}

		public void handleExceptionExit(Throwable t) {
		}
	}
}
