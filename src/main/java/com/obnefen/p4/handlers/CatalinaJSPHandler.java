/*
 * Maps compiled JSP and tag classes to ConfigClass objects that turn class names back into page
 * paths and relabel methods. A class qualifies by name suffix and, when its superclass is known,
 * also by type. matchesClass picks one of the two nested types or returns null. Each nested type
 * decodes the escaped class name in getUnitName and renames the request entry method in
 * getMethodPresentation. Both report an empty module name and the category Catalina JSP.
 */
package com.obnefen.p4.handlers;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.ConfigHandler;

/**
 * ConfigHandler that recognizes JSP and tag classes in the Catalina appserver.
 */
public class CatalinaJSPHandler implements ConfigHandler {
	public static class JSPConfigClass implements ConfigClass {
		String jspClass;

		public JSPConfigClass(String jspClass) {
			this.jspClass = jspClass;
		}

		public String getModuleName(String forClass) {
			return "";
		}

		public String getUnitName(String forClass) {
			int pos = forClass.lastIndexOf("org.apache.jsp.");
			if (pos == -1)
				pos = 0;
			else
				pos += "org.apache.jsp.".length();

			// Keeps only the text after the last org.apache.jsp. prefix, or the whole name without
			// one. Dots then become slashes before the escapes are decoded, so a dot produced from
			// _002e stays a dot. Example: org.apache.jsp.admin.my_002dpage_jsp becomes
			// admin.my_002dpage_jsp, then admin/my_002dpage_jsp, then admin/my-page.jsp.
			forClass = forClass.substring(pos);

			// _002e -> .
			// _002d -> -
			// _002f -> /
			// _jsp -> .jsp
			forClass = forClass.replace('.', '/');
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_002e", ".");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_002d", "-");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_002f", "/");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_jsp", ".jsp");
			return forClass;
		}

		public String getMethodPresentation(String methodName) {
			// Strips the 11-character __original$ prefix so the method is shown under its plain
			// name. The request entry _jspService is then shown as #execute.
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
			return "Catalina JSP";
		}
	}

	public static class TAGConfigClass implements ConfigClass {
		String tagClass;

		public TAGConfigClass(String tagClass) {
			this.tagClass = tagClass;
		}

		public String getModuleName(String forClass) {
			return "";
		}

		public String getUnitName(String forClass) {
			int pos = forClass.lastIndexOf("org.apache.jsp.tag.web.");
			if (pos == -1)
				pos = 0;
			else
				pos += "org.apache.jsp.tag.web.".length();

			// Tag classes strip the longer prefix org.apache.jsp.tag.web. and decode the same
			// escapes. Example: org.apache.jsp.tag.web.layout_tag becomes layout_tag, then
			// layout.tag.
			forClass = forClass.substring(pos);

			// _002e -> .
			// _002d -> -
			// _002f -> /
			// _tag -> .tag
			forClass = forClass.replace('.', '/');
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_002e", ".");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_002d", "-");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_002f", "/");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_tag", ".tag");
			return forClass;
		}

		public String getMethodPresentation(String methodName) {
			// Same prefix stripping as for pages, but here doTag is the method shown as #execute.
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
			return "Catalina JSP";
		}
	}

	public ConfigClass matchesClass(ClassInfo classInfo) {
		String clName = classInfo.getName();
		Class superClass = classInfo.getSuperClass(); // could be null
		// A null superclass does not reject the class, so the _jsp suffix alone decides. With a
		// known superclass, JspPage must appear among its supertypes.
		if (clName.endsWith("_jsp")
				&& (superClass == null || extendsClass(superClass,
						"javax.servlet.jsp.JspPage")))
			return new JSPConfigClass(clName);

		// Tag classes follow the same rule, with Tag as the required supertype.
		if (clName.endsWith("_tag")
				&& (superClass == null || extendsClass(superClass,
						"javax.servlet.jsp.tagext.Tag")))
			return new TAGConfigClass(clName);

		return null;
	}

	/**
	 * Walks the superclass chain, comparing each class name and recursing into that class's
	 * interfaces. The walk stops at Object without comparing it, so asking for java.lang.Object
	 * gives false. Either argument being null also gives false.
	 */
	private boolean extendsClass(Class cls, String superClassName) {
		if (cls == null)
			return false;
		if (superClassName == null)
			return false;

		for (; cls != null; cls = cls.getSuperclass()) {
			if (cls == Object.class)
				break;

			if (superClassName.equals(cls.getName()))
				return true;

			Class[] ifaces = cls.getInterfaces();
			for (int i = 0; i < ifaces.length; i++)
				if (extendsClass(ifaces[i], superClassName))
					return true;
		}
		return false;
	}
}
