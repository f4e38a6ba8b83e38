/*
 * Recognizes JSP classes whose names start with org.apache.jsp._ and, when the superclass is
 * known, that implement JspPage. It maps them to a ConfigClass that rebuilds the page path from
 * the escaped class name. The page gets an empty module name and the same category string,
 * Catalina JSP, that CatalinaJSPHandler uses.
 */
package com.obnefen.p4.handlers;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.ConfigHandler;

/**
 * ConfigHandler that recognizes JSP classes named org.apache.jsp._*.
 */
public class WASJSPHandler implements ConfigHandler {
	public static class JSPConfigClass implements ConfigClass {
		String jspClass;

		public JSPConfigClass(String jspClass) {
			this.jspClass = jspClass;
		}

		public String getModuleName(String forClass) {
			return "";
		}

		public String getUnitName(String forClass) {
			// Slashes are first turned into dots so that both slashed and dotted names find the
			// prefix. After the prefix is stripped, dots turn back into slashes before the escapes
			// are decoded.
			forClass = forClass.replace('/', '.');
			int pos = forClass.lastIndexOf("org.apache.jsp._");
			if (pos == -1)
				pos = 0;
			else
				pos += "org.apache.jsp._".length();

			forClass = forClass.substring(pos);

			// _5F_ -> _
			// _2E_ -> .
			// _2D_ -> -
			// _2F_ -> /
			forClass = forClass.replace('.', '/');
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_5F_", "_");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_2E_", ".");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_2D_", "-");
			forClass = com.obnefen.p4.runtime.util.StringUtils.replace(forClass,
					"_2F_", "/");
			// The .jsp extension is appended rather than decoded from the name. Example:
			// org.apache.jsp._my_2D_page gives my_2D_page, then my-page, then my-page.jsp.
			forClass += ".jsp";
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
			return "Catalina JSP";
		}
	}

	public ConfigClass matchesClass(ClassInfo classInfo) {
		String clName = classInfo.getName();
		Class superClass = classInfo.getSuperClass(); // could be null
		// A null superclass lets the name prefix alone decide.
		if (clName.startsWith("org.apache.jsp._")
				&& (superClass == null || extendsClass(superClass,
						"javax.servlet.jsp.JspPage")))
			return new JSPConfigClass(clName);

		return null;
	}

	/**
	 * Same walk as in CatalinaJSPHandler: superclasses up to but not including Object, with
	 * interfaces searched recursively at each level.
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
