/*
 * Parses a p4config.xml into one ConfigGroup per category element, in document order, and fills
 * each group from the rule elements directly under its category. read walks the categories and
 * readRule turns one class, call or exclude element into a CategoryConfig bound to its group, with
 * its method patterns attached. A category nested anywhere under the root still yields a group,
 * because getElementsByTagName searches all descendants.
 */
package com.obnefen.p4.runtime;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a p4config.xml: each category element gives a ConfigGroup, and its class, call and
 * exclude elements give that group's class rules, call rules and excludes.
 */
public class ConfigReader {
	public ConfigGroup[] read(InputStream in) throws IOException,
			SAXException, ParserConfigurationException {
		Element root = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(in).getDocumentElement();
		// The list holds category elements at any depth, in document order, and the array is sized
		// to match, so every slot gets filled.
		NodeList categories = root.getElementsByTagName("category");
		ConfigGroup[] groups = new ConfigGroup[categories.getLength()];
		for (int i = 0; i < groups.length; i++) {
			Element category = (Element) categories.item(i);
			ConfigGroup group = new ConfigGroup();
			// A missing name attribute gives the empty string here, not null, as DOM getAttribute
			// does.
			group.setName(category.getAttribute("name"));
			if (category.hasAttribute("handler"))
				group.setHandlerClass(category.getAttribute("handler"));
			if (category.hasAttribute("callHandlerFactory"))
				group.setCallHandlerFactoryName(category.getAttribute("callHandlerFactory"));

			// Only direct children are rules; text and comment nodes between them are skipped, and
			// elements with any other tag are ignored.
			NodeList rules = category.getChildNodes();
			for (int j = 0; j < rules.getLength(); j++) {
				if (rules.item(j).getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element rule = (Element) rules.item(j);
				String tag = rule.getTagName();
				if (tag.equals("class"))
					group.addClassRule(readRule(group, rule));
				else if (tag.equals("call"))
					group.addMethodRule(readRule(group, rule));
				else if (tag.equals("exclude"))
					group.addExclude(readRule(group, rule));
			}
			groups[i] = group;
		}
		return groups;
	}

	/**
	 * The rule's spec is its name pattern, or "<" and the class named by extends.
	 */
	private CategoryConfig readRule(ConfigGroup group, Element rule) {
		// extends wins when both attributes are present; for example extends="java.util.List"
		// gives the spec "<java.util.List".
		String spec = rule.hasAttribute("extends") ? "<" + rule.getAttribute("extends")
				: rule.getAttribute("name");
		String factory = rule.hasAttribute("callHandlerFactory")
				? rule.getAttribute("callHandlerFactory") : null;
		CategoryConfig config = new CategoryConfig(group, spec, factory);
		// Only the exact text "true" turns this on; a missing attribute reads as "" and so gives
		// false.
		config.setIncludeAbstract("true".equals(rule.getAttribute("includeAbstract")));
		if (rule.hasAttribute("minCodeLength"))
			config.minCodeLength = Integer.parseInt(rule.getAttribute("minCodeLength"));

		// This search also finds method elements nested below direct children of the rule.
		NodeList methods = rule.getElementsByTagName("method");
		for (int i = 0; i < methods.getLength(); i++)
			config.addMethodPattern(((Element) methods.item(i)).getAttribute("name"));
		return config;
	}
}
