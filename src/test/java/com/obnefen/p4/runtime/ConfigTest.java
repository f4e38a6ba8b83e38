/*
 * Checks how ConfigScope reads the test p4config.xml and the one beside the runtime classes: which
 * classes a rule matches, which methods it times or excludes, which call handler factory it names,
 * and how unit and method names are shown. Each scope sits on a loader that sees a single class
 * folder, so it reads only the config in that folder.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.runtime.util.StringMatcher;
import com.obnefen.p4.runtime.util.StringUtils;

import org.junit.Test;

public class ConfigTest {
	/**
	 * The scope, under parent, of a loader that sees only the class folder that holds c.
	 */
	private static ConfigScope scopeBeside(Class c, ConfigScope parent) {
		// For a class loaded from a directory the code source location is that directory's URL, so
		// the new loader sees the files beside c.
		URL folder = c.getProtectionDomain().getCodeSource().getLocation();
		// The null parent leaves only the bootstrap loader above it, so configs on the test class
		// path do not leak into the scope.
		return new ConfigScope(new URLClassLoader(new URL[] { folder }, null), parent);
	}

	private static ClassInfo info(String name, int modifiers, String superName) {
		// The loaded super class is null and no interfaces are given, so matching here rests on
		// names alone.
		return new ClassInfo(name, modifiers, superName, null, new String[0], new Class[0]);
	}

	@Test
	public void testConfigIsReadAsTheRewriterReadsIt() {
		ConfigScope scope = scopeBeside(ConfigTest.class, null);

		ClassInfo calculator = info("com.obnefen.p4.sample.Calculator", Modifier.PUBLIC, "java.lang.Object");
		ConfigClass rule = scope.findClassConfig(calculator);
		assertEquals("Samples", rule.getCategoryName());
		assertEquals(4, rule.minCodeLength());
		assertNull(rule.getCallHandlerFactoryName());
		assertTrue(scope.isExcluded(calculator, "skipped"));
		assertFalse(scope.isExcluded(calculator, "add"));

		ClassInfo hidden = info("com.obnefen.p4.sample.AccountHidden", Modifier.PUBLIC, "java.lang.Object");
		// AccountHidden is found by lookupClass yet gets no class config, so a lookup hit alone
		// does not make a class profiled.
		assertNotNull(scope.lookupClass(hidden));
		assertNull(scope.findClassConfig(hidden));

		ConfigClass shape = scope.findClassConfig(info("com.obnefen.p4.sample.Shape", Modifier.ABSTRACT, "java.lang.Object"));
		// Shape is passed as abstract, and its rule's method patterns accept area and drawOutline
		// but not move.
		assertTrue(shape.matchesMethod("area"));
		assertTrue(shape.matchesMethod("drawOutline"));
		assertFalse(shape.matchesMethod("move"));
		// Circle matches through its super class name Shape, while Square, whose super class is
		// Polygon, matches no rule.
		assertNotNull(scope.findClassConfig(info("com.obnefen.p4.sample.Circle", 0, "com.obnefen.p4.sample.Shape")));
		assertNull(scope.findClassConfig(info("com.obnefen.p4.sample.Square", 0, "com.obnefen.p4.sample.Polygon")));

		// Call rules are checked against the called type: add on List is matched and remove is
		// not.
		ClassInfo list = new ClassInfo("java.util.List", 0, "java.util.List", List.class, new String[0], new Class[0]);
		assertNotNull(scope.findMethodConfig(list, "add"));
		assertNull(scope.findMethodConfig(list, "remove"));
		// A call through a class type, as the rewriter describes it.
		ClassInfo arrayList = new ClassInfo("java.util.ArrayList", 0, "java.util.ArrayList", ArrayList.class, new String[0], new Class[0]);
		// add is still matched when the call is described through ArrayList, which implements
		// List.
		assertNotNull(scope.findMethodConfig(arrayList, "add"));

		// Handled and OtherThing report different factory names, so the factory is not fixed once
		// for the whole file.
		assertEquals("com.obnefen.p4.runtime.RecordingHandlerFactory",
				scope.findClassConfig(info("com.obnefen.p4.sample.Handled", 0, "java.lang.Object")).getCallHandlerFactoryName());
		assertEquals("com.example.OtherFactory",
				scope.findClassConfig(info("com.obnefen.p4.sample.OtherThing", 0, "java.lang.Object")).getCallHandlerFactoryName());

		// The JSP class has no super class name; the unit name is derived from the class name,
		// turning _my_2D_page into my-page.jsp.
		String jsp = "org.apache.jsp._my_2D_page";
		assertEquals("my-page.jsp", scope.findClassConfig(info(jsp, 0, null)).getUnitName(jsp));
	}

	@Test
	public void eachScopeReadsTheConfigItsLoaderSees() {
		ClassInfo calculator = info("com.obnefen.p4.sample.Calculator", Modifier.PUBLIC, "java.lang.Object");
		// P4's own side, here a class folder rather than p4.jar.
		assertNotNull(new ConfigScope(null, null).findClassConfig(calculator));

		// Two child scopes made in turn under one parent must each still find the Calculator rule,
		// so an earlier scope does not hide the config from a later one.
		ConfigScope parent = new ConfigScope(new URLClassLoader(new URL[0], null), null);
		for (int i = 0; i < 2; i++)
			assertNotNull(scopeBeside(ConfigTest.class, parent).findClassConfig(calculator));
	}

	@Test
	public void namePatternsMatchTheWholeName() {
		// A pattern must cover the whole name: "Foo" does not match inside "FooBarFoo", and
		// "ab*ba" needs at least four characters, so "aba" fails because its single "b" cannot
		// serve both ends.
		assertTrue(StringMatcher.get("Foo").matches("Foo"));
		assertFalse(StringMatcher.get("Foo").matches("FooBarFoo"));
		assertTrue(StringMatcher.get("ab*ba").matches("abba"));
		assertFalse(StringMatcher.get("ab*ba").matches("aba"));
	}

	/**
	 * The timeout ends the test if renaming never returns.
	 */
	@Test(timeout = 10000)
	public void shippedConfigNamesJspClassesWithTheCatalinaHandler() {
		// The handlers rename through replace; an empty search string leaves the text as it is.
		assertEquals("my_page", StringUtils.replace("my_page", "", "-"));
		// Scoping beside ConfigReader reads the config that sits with the runtime classes rather
		// than the test one.
		ConfigScope scope = scopeBeside(ConfigReader.class, null);
		String jsp = "org.apache.jsp.admin.my_002dpage_jsp";
		ConfigClass rule = scope.findClassConfig(info(jsp, 0, null));
		// The package part admin becomes a folder, the class name my_002dpage_jsp becomes
		// my-page.jsp, and the wrapped _jspService is shown as #execute.
		assertEquals("admin/my-page.jsp", rule.getUnitName(jsp));
		assertEquals("#execute", rule.getMethodPresentation("__original$_jspService"));
	}
}
