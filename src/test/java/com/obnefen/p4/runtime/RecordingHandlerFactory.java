package com.obnefen.p4.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obnefen.p4.CallHandler;
import com.obnefen.p4.CallHandlerFactory;
import com.obnefen.p4.Profiler;

/**
 * Test support: named by the test p4config.xml; its handlers note every call in events and label
 * each call with its first argument.
 */
public class RecordingHandlerFactory implements CallHandlerFactory {
	static final List events = new ArrayList();

	public CallHandler getHandler(final String className, final String methodName,
			final String[] argumentTypes) {
		return new CallHandler() {
			public void handleEnter(Object target, Object[] args) {
				events.add(Arrays.asList(new Object[] { "enter " + className + "." + methodName
						+ Arrays.asList(argumentTypes), target, Arrays.asList(args) }));
				if (args.length > 0)
					Profiler.setInfo("first", String.valueOf(args[0]));
			}

			public void handleExit(Object result) {
				events.add(Arrays.asList(new Object[] { "exit", result }));
			}

			public void handleExceptionExit(Throwable t) {
				events.add(Arrays.asList(new Object[] { "exception", t }));
			}
		};
	}
}
