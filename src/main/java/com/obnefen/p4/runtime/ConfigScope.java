/*
 * Resolves profiling configuration for one class loader and is chained to a parent scope.
 * Configuration groups are read lazily from the p4config.xml resources the loader finds, and each
 * URL is read by at most one scope in the chain, so a child holds only the groups its ancestors
 * did not already load. Lookups scan this scope's groups in order and then defer to the parent;
 * the find methods also drop a match that the chain excludes. The scope also caches objects
 * created by class name and serializes itself for profile output.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javassist.ClassPool;

public class ConfigScope {
	/**
	 * The loader is held weakly, so the scope does not keep it alive; getLoader returns null once
	 * it is collected.
	 */
	private final Reference loaderRef;

	private final ConfigScope parent;

        /**
         * A soft reference lets the ClassPool be reclaimed under memory pressure; getClassPool
         * builds a fresh pool when that happens.
         */
        private SoftReference poolRef;

        private static int counter;
        
        /**
         * Yields its single non-null element once and then reports no more elements.
         */
        private static class SingleElementEnumeration implements Enumeration {
                    private Object element;
                    public SingleElementEnumeration(Object element) {
                        this.element = element;
                        if (element == null) throw new NullPointerException();
                        }
                    public boolean hasMoreElements() {
                        return element != null;
                        }
                    public Object nextElement() {
                        Object result = element;
                        if (result == null) throw new NoSuchElementException();
                        element = null;
                        return result;
                        }
                    }

        /**
         * Serials come from a synchronized static counter, so each scope gets a distinct value,
         * counting up from 0.
         */
        private final int serial = nextSerial();

    /**
     * Groups cached by getConfigs; null until the first call.
     */
    ConfigGroup[] configs;

	ConfigScope(ClassLoader loader, ConfigScope parent) {
		this.loaderRef = new WeakReference(loader);
		this.parent = parent;
	}

        private static synchronized int nextSerial() {
            return counter++;
        }

	ClassLoader getLoader() {
            return (ClassLoader) loaderRef.get();
	}

        ClassPool getClassPool() {
            ClassPool cp = (ClassPool) (poolRef == null ? null : poolRef.get());
            if (cp == null) {
                cp = new ClassPool();
                poolRef = new SoftReference(cp);
            }
            return cp;
        }

        public int getSerial() {
            return serial;
	    }

        /**
         * URLs this scope has read; hasVisited checks them together with those of every ancestor.
         */
        private Set scannedUrls = new HashSet();

    private static boolean debug = Boolean
            .getBoolean("obnefen.p4.debugconfig");

    ConfigGroup[] getConfigs() {
        if (configs != null) return configs;

	        if (parent != null) {
            // The parent must load first so that its URLs are recorded; otherwise this scope would
            // read the same resources again and duplicate the parent's groups.
            parent.getConfigs();
        }

        ClassLoader loader = getLoader();

		ArrayList result = new ArrayList();
		try {
			loadConfigs(loader, result);
		} catch (IOException e) {
			// The failure is printed, and the groups gathered so far are still cached, so loading
			// is not retried.
			e.printStackTrace();
		}

		configs = (ConfigGroup[]) result.toArray(new ConfigGroup[0]);
		return configs;
	}

    /**
     * For a jar URL whose file part is file:/a/b.jar!/META-INF/p4config.xml, the text between
     * file: and !/ is /a/b.jar, and the returned home is its directory /a; a location outside a
     * jar raises IOException.
     */
    static File getP4Home() throws IOException {
        URL url = ObnefenP4.findResource(null, "META-INF/p4config.xml");
        if (!url.getProtocol().equals("jar")) throw new IOException("cannot find P4HOME");
        String file = url.getFile();
        int endPos = file.indexOf("!/") == -1 ? file.length() : file.indexOf("!/");
        return new File(file.substring("file:".length(), endPos).replace('/', File.separatorChar)).getParentFile();
    }

    private void loadConfigs(ClassLoader loader, ArrayList result)
            throws IOException {

        if (debug) {
            System.out.println("P4: trying to find p4config.xml in " + loader);
        }
        Enumeration resources = null;
        if (loader == null) {
            // Try to preferentially load ${P4HOME}/p4config.xml. Outside a jar there is no
            // P4HOME, and only the classpath is searched.
            try {
                File newFile = new File(getP4Home(), "p4config.xml");
                if (newFile.exists()) resources = new SingleElementEnumeration(newFile.toURL());
            } catch (IOException noHome) {
            }
        }
        // The classpath search runs whenever no home file was found.
        if (resources == null || !resources.hasMoreElements())
            resources = ObnefenP4.findResources(loader, "META-INF/p4config.xml");
        if (resources == null) return;
        while (resources.hasMoreElements()) {
            URL url = (URL) resources.nextElement();

            if (debug) {
                System.err.println("found: " + url);
            }

            // Skip URLs already read by this scope or an ancestor.
            if (visitUrl(url))
                continue;

            ConfigReader reader = new ConfigReader();
            InputStream stream = url.openStream();
            ConfigGroup[] configs;
            try {
                configs = reader.read(stream);
                if (debug) {
                    System.err.println("P4: Did read configuration from " + url);
                }
            } catch (Exception e) {
                System.err.println("P4: Unable to read " + url);
                e.printStackTrace(System.err);
                // don't rethrow
                configs = new ConfigGroup[] {};
            }
            // Because parse errors are caught above, the stream is closed after a failed parse
            // too; an IOException from opening or closing still reaches getConfigs.
            stream.close();
            for (int i = 0; i < configs.length; i++) {
                result.add(configs[i]);
            }
        }
    }

	/**
	 * Returns true when the URL was seen before; otherwise it records the URL and returns false,
	 * so each URL is claimed once.
	 */
	private boolean visitUrl(URL url) {
		if (hasVisited(url)) return true;

		scannedUrls.add(url);
		return false;
	}

	private boolean hasVisited(URL url) {
		return scannedUrls.contains(url) || (parent != null && parent.hasVisited(url));
	}

	/**
	 * One group in this scope or any ancestor that excludes the class or method is enough.
	 */
	public boolean isExcluded(ClassInfo classInfo, String method) {
		ConfigGroup[] configs = getConfigs();
		for (int i = 0; i < configs.length; i++) {
			if (configs[i].isExcluded(classInfo, method))
				return true;
		}
		if (parent != null)
                    return parent.isExcluded(classInfo, method);
		else
                    return false;
	}

	public ConfigClass findClassConfig(ClassInfo ci) {
		ConfigClass result = lookupClass(ci);
		// A null method asks whether the whole class is excluded.
		if (result != null && isExcluded(ci, null)) return null;
		return result;
	}

        /**
         * The first non-null class rule wins, searching this scope's groups in load order before
         * the parent's.
         */
        public ConfigClass lookupClass(ClassInfo ci) {
		ConfigGroup[] configs = getConfigs();
		for (int i = 0; i < configs.length; i++) {
			ConfigClass rule = configs[i].findClassRule(ci);
			if (rule != null) return rule;
		}
		if (parent != null)
			return parent.lookupClass(ci);
		else
			return null;
	}

        /**
         * Writes the parent chain first through writeConfig, then this scope's serial, then the
         * loader's class name, or a null string once the loader has been collected.
         */
        public void writeTo(ProfileWriter out) throws IOException {
            out.writeConfig(parent);
            out.writeInt(serial);
            Object loader = loaderRef.get();
            if (loader == null) {
                out.writeString(null);
                } else {
                    out.writeString(loader.getClass().getName());
                }
        }

	public ConfigClass findMethodConfig(ClassInfo type,
			String methodName) {
		ConfigClass rule = lookupMethod(type, methodName);
		if (rule != null && isExcluded(type, methodName)) return null;
		return rule;
	}

	public ConfigClass lookupMethod(ClassInfo type,
                                                   String methodName) {
		ConfigGroup[] configs = getConfigs();
		for (int i = 0; i < configs.length; i++) {
			ConfigClass cfg = configs[i].findMethodRule(type, methodName);
			if (cfg != null)
				return cfg;
		}

		if (parent != null)
			return parent.lookupMethod(type, methodName);
		else
			return null;
	}
    /**
     * Per-scope cache keyed by class name. It also stores null for classes that could not be
     * created, so those failures are not retried.
     */
    Map instances = new HashMap();

    synchronized Object getInstance(String className)
    {

        Object result = null;

        if (instances.containsKey(className)) {
            return instances.get(className);
        }

        // An instance found in an ancestor is returned without being cached here; a null from the
        // parent leads to a local attempt.
        if (parent != null) {
            result = parent.getInstance(className);
            if (result != null)
                {
                    return result;
                }
        }

        ClassLoader loader = (ClassLoader) loaderRef.get();

        try {
            // Loads the class through this scope's loader without initializing it, then creates it
            // with its no-argument constructor.
            result = Class.forName(className,
                            false, loader).newInstance();
        } catch (ClassNotFoundException e) {
            System.out.println("P4: unable to find class " + className + " in " + loader);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        instances.put(className, result);

        return result;
    }

}
