/*
 * Decides whether a loaded class and its methods belong to one profiling category. A spec names
 * classes either through a StringMatcher pattern or, when it starts with '<', through a base type.
 * In the base-type case, matchesClass records each match in matchedClassNames. Later classes whose
 * super class or interface was already recorded then match too, so results depend on the order in
 * which classes are checked. A method matches by exact name or by wildcard pattern, and a category
 * with no method patterns accepts every method.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.runtime.util.StringMatcher;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryConfig implements ConfigClass {
  
  /**
   * Owning group, which supplies the category name and the default call handler factory name.
   */
  private ConfigGroup category;
  /**
   * Non-null if matching by name.
   */
  final StringMatcher pattern;
  
  /**
   * Non-null if not matching by name.
   */
  private String baseClassName;

  /**
   * Set used to find indirectly derived classes.
   */
  private Set matchedClassNames = new HashSet();
  
  /**
   * When false, a base-type match that is abstract or an interface returns false, but its name is
   * still recorded so its subtypes can match.
   */
  private boolean includeAbstract = false;
  
  /**
   * Returned as-is by minCodeLength(); 10 is the default when nothing assigns it.
   */
  int minCodeLength = 10;
  
  /**
   * Checked by set lookup before the wildcard list is scanned.
   */
  final Set exactMethodNames = new HashSet();
  final List wildcardPatterns = new ArrayList();
  private String callHandlerFactoryName;

  private static boolean debugEnabled = Boolean.getBoolean("obnefen.p4.debugconfig");
  
  public CategoryConfig(ConfigGroup category,
                        String spec,
                        String callHandlerFactoryName)
  {
    this.category = category;
    this.callHandlerFactoryName = callHandlerFactoryName;
    
    // An empty spec makes charAt throw. For example, "<java.util.List" sets baseClassName to
    // "java.util.List" and leaves pattern null, while any other spec leaves baseClassName null.
    if (spec.charAt(0) == '<') {
      baseClassName = spec.substring(1);
      pattern = null;
    } else {
      pattern = StringMatcher.get(spec);
    }
  }
  
  public void addMethodPattern(String pattern) {
    // For example, "get*" goes into the wildcard list as a StringMatcher, and "run" goes into the
    // exact-name set.
    if (pattern.indexOf('*') == -1) {
      exactMethodNames.add(pattern);
    } else {
      wildcardPatterns.add(StringMatcher.get(pattern));
    }
  }

  public void setCallHandlerFactoryName(String callHandlerFactoryName) {
    this.callHandlerFactoryName = callHandlerFactoryName;
  }
  
  /**
   * A factory name set on this category wins; otherwise the group's name is used.
   */
  public String getCallHandlerFactoryName() {
    if (callHandlerFactoryName != null) {
      return callHandlerFactoryName;
    } else {
      return category.getCallHandlerFactoryName();
    }    
  }
  
  /**
   * Checks run in order: name pattern, exact base name, already recorded super class, already
   * recorded interface, and finally a reflective walk of the loaded super class.
   */
  boolean matchesClass(ClassInfo info) {
    // Name based matching.
    if (pattern != null && pattern.matches(info.getName())) {
      return true;
    }
    
    // derived-related matching
   
    if (baseClassName != null) {
      // Matching on themselves.
      if (info.getName().equals(baseClassName)) {
        // Recording happens before the abstract check, so a subclass of an abstract base still
        // matches later.
        matchedClassNames.add(info.getName());
        
        if (debugEnabled) {
          System.out.println("match class " + info.getName());
        }
        
        if (!includeAbstract) {
          // For an interface, the INTERFACE bit is set in the modifiers, so this returns false.
          return (info.getModifiers() & Modifier.ABSTRACT) != Modifier.ABSTRACT &&
          (info.getModifiers() & Modifier.INTERFACE) != Modifier.INTERFACE;
        }
        
        return true;
      }
      
      // If the super class is already matched then this class must also be a match.
      if (info.getSuperClassName() != null && matchedClassNames.contains(info.getSuperClassName())) {
        matchedClassNames.add(info.getName());
        if (debugEnabled) {
          System.out.println("match " + info.getName() + " extends " + info.getSuperClassName());
        }
        if (!includeAbstract) {
          return (info.getModifiers() & Modifier.ABSTRACT) != Modifier.ABSTRACT &&
          (info.getModifiers() & Modifier.INTERFACE) != Modifier.INTERFACE;
        }
        
        return true;
      }
    
      if (info.getInterfaceNames() != null) {
        final String[] interfaceNames = info.getInterfaceNames();
        
        for (int i = 0; i < interfaceNames.length; i++) {
          final String interfaceName = interfaceNames[i];
          
          if (matchedClassNames.contains(interfaceName)) {
            matchedClassNames.add(info.getName());
            if (debugEnabled) {
              System.out.println("match " + info.getName() + " implements " + interfaceName);
            }
            if (!includeAbstract) {
              return (info.getModifiers() & Modifier.ABSTRACT) != Modifier.ABSTRACT &&
              (info.getModifiers() & Modifier.INTERFACE) != Modifier.INTERFACE;
            }
            
            return true;
          }
        }
      }
      
      // This fallback neither records the name in matchedClassNames nor applies the
      // includeAbstract filter.
      if (info.getSuperClass() != null) {
        if (extendsClass(info.getSuperClass(), baseClassName)) {
          if (debugEnabled) {
            System.out.println("match " + info.getName() + " implements " + baseClassName);
          }
          return true;
        }
      }
    }
    
    return false;
  }

  /**
   * Walks the superclass chain up to but excluding Object, recursing at each level into the
   * directly implemented interfaces and, through them, their super-interfaces; baseName
   * "java.lang.Object" therefore never matches.
   */
  private boolean extendsClass(Class clazz, String baseName) {
    if (clazz == null || baseName == null) {
      return false;
    }
    
    final Class objectClass = Object.class;
    
    while (clazz != null && clazz != objectClass) {
      if (baseName.equals(clazz.getName())) {
        return true;
      }
      
      final Class[] interfaces = clazz.getInterfaces();
      
      for (int i = 0; i < interfaces.length; i++) {
        if (extendsClass(interfaces[i], baseName)) {
          return true;
        }
      }
      
      clazz = clazz.getSuperclass();
    }
    
    return false;
  }
  
  public boolean matchesMethod(String methodName) {
    if (exactMethodNames.contains(methodName)) {
      return true;
    }

    for (int i = 0; i < wildcardPatterns.size(); i++) {
      StringMatcher pattern = (StringMatcher) wildcardPatterns.get(i);
      if (pattern.matches(methodName)) {
        return true;
      }
    }
    
    // With no exact names and no wildcards, every method name matches; once any pattern exists,
    // unmatched names return false.
    if (exactMethodNames.isEmpty() && wildcardPatterns.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }

  public String toString() {
    return "[cat:" + getCategory().getName() + "; " + "pattern:" + pattern + "]";
  }
  
  public ConfigGroup getCategory() {
    return category;
  }

  public String getModuleName(String className) {
    // For example, "a.b.C" gives "a.b"; a name without a dot gives "".
    int pos = className.lastIndexOf('.');
    
    if (pos == -1) {
      return "";
    }
    
    return className.substring(0, pos);
  }

  public String getUnitName(String className) {
    // With no dot, pos is -1 and the whole name is returned; "a.b.C" gives "C".
    int pos = className.lastIndexOf('.');
    
    return className.substring(pos + 1);
  }

  public String getMethodPresentation(String methodName) {
    // For example, "__original$run" is shown as "run".
    if (methodName.startsWith("__original$")) {
      return methodName.substring("__original$".length());
    } else {
      return methodName;
    }
  }
  
  public int minCodeLength() {
    return minCodeLength;
  }

  public void setIncludeAbstract(boolean includeAbstract) {
    this.includeAbstract = includeAbstract;
  }

  public String getCategoryName() {
    return category.getName();
  }
}
