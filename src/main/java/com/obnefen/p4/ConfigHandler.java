package com.obnefen.p4;

/**
 * Named by the handler attribute of a category in p4config.xml. It is asked about each class
 * that no rule of its category matches, and answers null for a class that it leaves alone.
 */
public interface ConfigHandler {
	ConfigClass matchesClass(ClassInfo classInfo);
}
