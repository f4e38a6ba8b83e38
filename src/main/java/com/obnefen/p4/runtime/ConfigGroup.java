/*
 * Holds one named group of configuration rules (class rules, method rules and excludes, each a
 * CategoryConfig) plus an optional ConfigHandler loaded by class name. Rule lists are scanned in
 * insertion order, and the first match wins. Class lookups fall back to the handler only after
 * every class rule fails. Method lookups consult the class rules first, so a method already
 * covered by its class gets no separate method rule.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.ConfigHandler;

import java.util.ArrayList;
import java.util.List;

public class ConfigGroup {
	List classRules = new ArrayList();

        /**
         * Created on the first addExclude call; while it is null, isExcluded reports nothing as
         * excluded.
         */
        List excludes;

	List methodRules = new ArrayList();

    ConfigHandler handler;

        private String name;

        private String callHandlerFactoryName;

        public ConfigGroup() {
	}

	public void setHandlerClass(String name) {
        try {
            // A handler that fails to load, instantiate or cast is reported on standard error, and
            // the handler field keeps its earlier value, so lookups go on without it.
            this.handler = (ConfigHandler) Class.forName(name).newInstance();
        } catch (Exception e) {
            System.err.println("Unable to load handler " + name);
            e.printStackTrace(System.err);
        }
	}

	void addClassRule(CategoryConfig rule) {
		classRules.add(rule);
	}

	void addMethodRule(CategoryConfig rule) {
		methodRules.add(rule);
	}

	/**
	 * Returns the first matching class rule; the handler's answer, which may be null, is used only
	 * if no rule matches.
	 */
	public ConfigClass findClassRule(ClassInfo ci) {
		for (int i = 0; i < classRules.size(); i++) {
			CategoryConfig rule = (CategoryConfig) classRules.get(i);
			if (rule.matchesClass(ci)) return rule;
		}
        if (handler != null) {
            return handler.matchesClass(ci);
        } else {
		return null;
        }
	}

    public ConfigClass findMethodRule(ClassInfo type, String methodName) {
        ConfigClass classRule = findClassRule(type);
        // When the class rule already matches this method, null is returned, so the method is
        // handled at class level rather than by a method rule.
        if (classRule != null && classRule.matchesMethod(methodName)) return null; // shortcut
		for (int i = 0; i < methodRules.size(); i++) {
			CategoryConfig rule = (CategoryConfig) methodRules.get(i);
			// A method rule applies only when both its class pattern and its method pattern match.
			if (rule.matchesClass(type) && rule.matchesMethod(methodName)) {
				return rule;
			}
		}
		return null;
	}

        public void setName(String name) {
            this.name = name;
    }

        public String getName() {
            return name;
        }

        public String getCallHandlerFactoryName() {
            return callHandlerFactoryName;
        }

    public void setCallHandlerFactoryName(String callHandlerFactoryName) {
        this.callHandlerFactoryName = callHandlerFactoryName;
    }

    public void addExclude(CategoryConfig config) {
        if (excludes == null) {
            excludes = new ArrayList();
        }
            excludes.add(config);
		}

	/**
	 * With a null method, the whole class is excluded by a rule that matches it and names no
	 * methods. Otherwise the first exclude whose class matches decides: that rule's method match is
	 * returned and later rules are not tried.
	 */
	public boolean isExcluded(ClassInfo ci, String method) {
            if (this.excludes != null) {
                for (int i = 0; i < excludes.size(); i++) {
                    CategoryConfig rule = (CategoryConfig) excludes.get(i);
                    if (rule.matchesClass(ci)) {
                        // found class match; see if methods match
                        if (method != null) {
                            return rule.matchesMethod(method);
            } else if (rule.exactMethodNames.isEmpty() && rule.wildcardPatterns.isEmpty()) {
                            return true;
        	}
        	}
        	}
        	}
		return false;
		}

}
