/*
 * Recognizes JSP and tag classes by the name suffixes 002Ejsp and 002Etag alone, with no type
 * check. They map to ConfigClass objects in the category Obnefen JSP. Each nested type splits the
 * class name at its last war_: the text before it gives a .war module name, and the text after it
 * is decoded into a page or tag path. The request entry method, _jspService or doTag, is shown as
 * #execute.
 */
package com.obnefen.p4.handlers;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.ConfigHandler;

/**
 * ConfigHandler that recognizes JSP and tag classes whose names end in
 * 002Ejsp or 002Etag.
 */
public class ObnefenJSPHandler implements ConfigHandler {
	public static class JSPConfigClass implements ConfigClass {
		String jspClass;

		public JSPConfigClass(String jspClass) {
			this.jspClass = jspClass;
		}

		public String getModuleName(String forClass) {
			int pos = forClass.lastIndexOf("war_");
			if (pos == -1)
				return "";

			// Drops the one character just before war_ and turns underscores into slashes.
			// Example: apps_shop_war_index002Ejsp gives apps_shop, then apps/shop.war.
			forClass = forClass.substring(0, pos - 1).replace('_', '/') + ".war";
			return forClass;
		}

		public String getUnitName(String forClass) {
			int pos = forClass.lastIndexOf("war_");
			if (pos == -1)
				pos = 0;
			else
				pos += 4;

			// Unlike the Catalina form, dots are not turned into slashes here, because 002F stands
			// for the slash. Example: the part index002Ejsp after war_ decodes to index.jsp.
			forClass = forClass.substring(pos);

			// 002E -> .
			// 002D -> -
			// 002F -> /
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"002E", ".");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"002D", "-");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"002F", "/");
			return forClass;
		}

		public String getMethodPresentation(String methodName) {
			if (methodName.startsWith("__original$"))
				methodName = methodName.substring(11);

			if (methodName.equals("_jspService"))
				return "#execute";

			return methodName;
		}

		public boolean matchesMethod(String methodName) {
			return true;
		}

		public int minCodeLength() {
			return 10;
		}

		public String getCallHandlerFactoryName() {
			return null;
		}

		public String getCategoryName() {
			return "Obnefen JSP";
		}
	}

	public static class TAGConfigClass implements ConfigClass {
		String tagClass;

		public TAGConfigClass(String tagClass) {
			this.tagClass = tagClass;
		}

		public String getModuleName(String forClass) {
			int pos = forClass.lastIndexOf("war_");
			if (pos == -1)
				return "";

			String result = forClass.substring(0, pos - 1).replace('_', '/')
					+ ".war";
			// A leading underscore in the class name would become a leading slash, and that slash
			// is removed here. Example: _tags_war_box002Etag gives /tags.war, then tags.war.
			if (result.startsWith("/"))
				result = result.substring(1);
			return result;
		}

		public String getUnitName(String forClass) {
			int pos = forClass.lastIndexOf("war_");
			if (pos == -1) {
				// Without war_, a name starting with __WEB002DINF loses its two leading
				// underscores so that it decodes to a WEB-INF path. Example:
				// __WEB002DINF002Ftags002Fbox002Etag becomes WEB-INF/tags/box.tag.
				if (forClass.startsWith("__WEB002DINF"))
					forClass = forClass.substring(2);
				pos = 0;
			} else
				pos += 4;

			forClass = forClass.substring(pos);

			// 002E -> .
			// 002D -> -
			// 002F -> /
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"002E", ".");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"002D", "-");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"002F", "/");
			return forClass;
		}

		public String getMethodPresentation(String methodName) {
			if (methodName.startsWith("__original$"))
				methodName = methodName.substring(11);

			if (methodName.equals("doTag"))
				return "#execute";

			return methodName;
		}

		public boolean matchesMethod(String methodName) {
			return true;
		}

		public int minCodeLength() {
			return 10;
		}

		public String getCallHandlerFactoryName() {
			return null;
		}

		public String getCategoryName() {
			return "Obnefen JSP";
		}
	}

	public ConfigClass matchesClass(ClassInfo classInfo) {
		String clName = classInfo.getName();
		// The suffix alone decides here; the superclass is never consulted.
		if (clName.endsWith("002Ejsp"))
			return new JSPConfigClass(clName);

		if (clName.endsWith("002Etag"))
			return new TAGConfigClass(clName);
		return null;
	}
}
