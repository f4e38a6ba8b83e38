/*
 * Looks up Throwable.initCause and Runtime.availableProcessors by reflection when the class is
 * initialized, and uses them when present. chainCause attaches a cause to an exception and does
 * nothing if the method is missing or the call fails. processorCount asks the runtime first, then
 * counts processor entries in /proc/cpuinfo, then falls back to 1. It caches whichever answer it
 * gets.
 */
package com.obnefen.p4.runtime.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SystemUtils {
    private static Method initCauseMethod;
    private static Method availableProcessorsMethod;
    /**
     * Zero means no count has been computed yet.
     */
    private static int cachedProcessors;

    static {
        try {
            initCauseMethod = Throwable.class.getDeclaredMethod("initCause", new Class[] {
                        Throwable.class
                    });
            availableProcessorsMethod = Runtime.class.getDeclaredMethod("availableProcessors",
                    new Class[] {  });
        } catch (SecurityException ex) {
            initCauseMethod = null;
        } catch (NoSuchMethodException ex) {
            initCauseMethod = null;
        }
    }

    public static void chainCause(Throwable receiver, Throwable cause) {
        if (initCauseMethod != null) {
            try {
                initCauseMethod.invoke(receiver, new Object[] { cause });
            } catch (Exception ex) {
                // the cause is left unset
            }
        }
    }

    static String javaVersion()
    {
        return System.getProperty("java.version");
    }

    /**
     * Returns null when the property is not set.
     */
    public static String bootClassPath()
    {
        return System.getProperty("sun.boot.class.path");
    }

    public static int processorCount() {
        if (cachedProcessors != 0) {
            return cachedProcessors;
        }

        if (availableProcessorsMethod != null) {
            // Runs as a privileged action so the call uses this class's own permissions rather
            // than those of its callers.
            class InvokeAvailableProcessors implements PrivilegedAction {
                public Object run() {
                    try {
                        return availableProcessorsMethod.invoke(Runtime.getRuntime(), new Object[] {  });
                    } catch (IllegalArgumentException ex) {
                        return null;
                    } catch (IllegalAccessException ex) {
                        return null;
                    } catch (InvocationTargetException ex) {
                        return null;
                    }
                }
            }

            // A null result means the reflective call failed, and the cpuinfo count is tried next.
            Integer result = (Integer) AccessController.doPrivileged(new InvokeAvailableProcessors());

            if (result != null) {
                return cachedProcessors = result.intValue();
            }
        }

        try {
            class CpuInfoCountAction implements PrivilegedAction {
                public Object run() {
                    try {
                        File cpuinfo = new File("/proc/cpuinfo");

                        if (!cpuinfo.canRead()) {
                            return null;
                        }

                        int processors = 0;
                        BufferedReader in = new BufferedReader(new FileReader(cpuinfo));

                        String line = null;

                        while (((line = in.readLine()) != null)) {
                            // Counts lines that start with "processor" and a tab. A file with no
                            // such lines gives no answer.
                            if (line.startsWith("processor\t")) {
                                processors++;
                            }
                        }
                        in.close();

                        return processors == 0 ? null : new Integer(processors);
                    } catch (ThreadDeath death) {
                        throw death;
                    } catch (Exception ex) {
                        return null;
                    }
                }
            }

            Integer result = (Integer) AccessController.doPrivileged(new CpuInfoCountAction());

            if (result != null) {
                return cachedProcessors = result.intValue();
            }
        } catch (Exception ex) {
            //Ignore...
        }

        // Last fallback; caching it means later calls skip both probes.
        return cachedProcessors = 1;
    }
}
