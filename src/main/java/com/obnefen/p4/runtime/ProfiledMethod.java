/*
 * Describes one profiled method by class, method, package and JVM descriptor, and starts timed
 * calls for it through a per-thread TimedCallState. enter and handleEnter both delegate to the
 * current thread's state, so call nesting is tracked separately for each thread. writeTo emits the
 * identifying strings for a ProfileWriter. createHandler builds a CallHandler from an optional
 * factory, which it resolves by name through the profiler's context class loader configuration,
 * and passes it the argument types parsed from the descriptor as dotted names.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.CallHandler;
import com.obnefen.p4.CallHandlerFactory;
import com.obnefen.p4.CallState;
import com.obnefen.p4.Operation;

import java.io.IOException;
import java.io.PrintStream;

public class ProfiledMethod extends Operation {

	/**
	 * Shared placeholder method with no profiler and no handler factory; its descriptor takes no
	 * arguments.
	 */
	static ProfiledMethod rootMethod = new ProfiledMethod(null, "ROOT",
                "ROOT", "ROOT", "()V", "ROOT", null);

	String className;

	String methodName;

	String packageName;

	/**
	 * Each thread lazily gets its own TimedCallState on first use.
	 */
	static ThreadLocal threadState = new ThreadLocal() {
		protected Object initialValue() {
			return new TimedCallState();
		}
	};

	private final ProfilerImpl profiler;

        private String descriptor;

        private final String handlerFactoryName;

        private final String category;

	public ProfiledMethod(ProfilerImpl profiler, String className, String methodName, String packageName, String descriptor, String category,
			String handlerFactoryName) {
		this.profiler = profiler;
		this.className = className;
		this.methodName = methodName;
		this.packageName = packageName;
                this.descriptor = descriptor;
                this.category = category;
                this.handlerFactoryName = handlerFactoryName;
	}

	public String getHandlerFactoryName() {
            return handlerFactoryName;
        }

	public CallState enter() {
		return getThreadState().enterCall(this);
	}

	private static TimedCallState getThreadState() {
		return (TimedCallState) threadState.get();
	}

	static ProfileNode currentNode() {
		return getThreadState().getCurrent();
	}

	public void printTo(PrintStream out) {
		out.print(className);
		out.print(".");
		out.print(methodName);
		out.print(" (");
		out.print(packageName);
		out.print(")");
	}

	/**
	 * A reader must read the strings back in this same order: package, class, method,
	 * descriptor.
	 */
	public void writeTo(ProfileWriter out) throws IOException {
		out.writeString(packageName);
		out.writeString(className);
		out.writeString(methodName);
                out.writeString(descriptor);
	}

	public ProfilerImpl getProfiler() {
		return profiler;
	}

	public CallState handleEnter(Object target, Object[] args) {
		return enter();
	}

        /**
         * Identity hash captured once, at construction.
         */
        final public int identity = System.identityHashCode(this);

        /**
         * Handler that ignores every event; it is returned whenever no real handler can be
         * obtained.
         */
        public class EmptyCallHandler implements CallHandler {
            public void handleEnter(Object thiz, Object[] params) {
            }

            public void handleExit(Object r) {
            }

            public void handleExceptionExit(Throwable t) {
            }
        }

        public CallHandler createHandler() {
            // Three cases fall back to the empty handler: no factory name, no instance for that
            // name in the configuration, or a null handler from the factory.
            if (handlerFactoryName == null) return new EmptyCallHandler();
            CallHandlerFactory handlerFactory = (CallHandlerFactory) profiler.getContextClassLoaderConfig()
                    .getInstance(handlerFactoryName);
            if (handlerFactory == null) return new EmptyCallHandler();
            CallHandler handler = handlerFactory.getHandler(className, methodName, parseArgumentTypes(descriptor));
            if (handler == null) return new EmptyCallHandler();
            return handler;
        }

        /**
         * Example: (I[[Ljava/lang/String;J)V sizes the array at 3 and yields int,
         * java.lang.String[][] and long; class names lose the L and the semicolon, and their
         * slashes become dots.
         */
        private String[] parseArgumentTypes(String descriptor) {
            String result[] = new String[countArguments(descriptor)];
            int p = 1;
            char c;
            int n = 0;
            // p starts after the opening parenthesis and n indexes the next slot; each branch
            // leaves p on the first character of the next argument.
            while ((c = descriptor.charAt(p++)) != ')') {
                if (c == 'L') {
                    int q = descriptor.indexOf(';', p);
                    result[n] = descriptor.substring(p, q).replace('/', '.');
                    p = q + 1;
                    } else if (c == '[') {
                        String suffix = "[]";
                        while ((c = descriptor.charAt(p++)) == '[') suffix += "[]";
                        String element;
                        if (c == 'L') {
                            int q = descriptor.indexOf(';', p);
                            element = descriptor.substring(p, q).replace('/', '.');
                            p = q + 1;
                        } else {
                            element = primitiveName(c);
                        }
                        result[n] = element + suffix;
                    } else {
	                result[n] = primitiveName(c);
	            }
                    n++;
                    }
            return result;
        }

        /**
         * Maps a primitive descriptor letter to its Java name; any other letter throws.
         */
        private String primitiveName(char c) {
            switch (c) {
                case 'S':
                    return "short";
                case 'J':
                    return "long";
                case 'I':
                    return "int";
                case 'V':
                    return "void";
                case 'Z':
                    return "boolean";
                case 'F':
                    return "float";
                case 'C':
                    return "char";
                case 'D':
                    return "double";
                case 'B':
                    return "byte";
                default:
                    throw new IllegalArgumentException("bad primitive type: " + c);
            }
    }

            /**
             * Counts arguments with the same scan as parseArgumentTypes, so the two must stay in
             * step or the result array is sized wrong.
             */
            private int countArguments(String descriptor) {
                if (descriptor.charAt(0) != '(') throw new IllegalArgumentException("does not start with open");
                char c;
                int p = 1;
                int n = 0;
                while ((c = descriptor.charAt(p++)) != ')') {
                            n++;
                            if (c == 'L') {
                                p = descriptor.indexOf(';', p)+1;
                                    } else if (c == '[') {
                                        while ((c = descriptor.charAt(p++)) == '[');
                                        if (c == 'L') {
                                            p = descriptor.indexOf(';', p)+1;
                                        }
                                    }
                        }
                return n;
            }
    }
