/*
 * Reads a class's name, super class name, access flags and direct interface names straight from
 * class-file bytes, without defining the class. parse walks the constant pool once to note where
 * each entry starts. It then reads the header fields that follow the pool and resolves their class
 * indexes through those offsets. loadSuperClass and loadInterfaces turn the names into Class
 * objects through ProfilerImpl.loadClass.
 */
package com.obnefen.p4.runtime;

import java.io.IOException;

import javassist.bytecode.ConstPool;

public class ClassFileReader {
  
  private String className;
  private String superClassName;
  private int accessFlags;
  private String[] interfaceNames;

  ClassFileReader(byte[] b, int offset, int len) throws IOException {
    parse(b, offset, len);
  }
  
  private void parse(byte[] b, int offset, int len) throws IOException {
    // The pool count sits after the 4-byte magic and the two 2-byte version fields, and entries
    // begin at offset+10; pool index 0 is never used, so the loop starts at 1.
    int cpCount = readU2(b, offset + 8);
    int[] cpInfoOffsets = new int[cpCount];
    int counter = offset + 10;
    
    for(int i = 1; i < cpCount; i++) {
      // Offsets are stored relative to offset; the readers add offset back.
      cpInfoOffsets[i] = counter - offset;
      
      int cpType = readU1(b, counter);
      counter++;
      
      switch (cpType) {
      case ConstPool.CONST_Integer:
      case ConstPool.CONST_Float:
      case ConstPool.CONST_Fieldref:
      case ConstPool.CONST_Methodref:
      case ConstPool.CONST_InterfaceMethodref:
      case ConstPool.CONST_NameAndType:
      case ConstPool.CONST_Dynamic:
      case ConstPool.CONST_InvokeDynamic:
        counter += 4;
        break;
        
      case ConstPool.CONST_Long:
      case ConstPool.CONST_Double:
        counter += 8;
        // Long and Double entries occupy two pool indexes in the class-file format, so the next
        // index is skipped and its offset stays 0.
        i++;
        break;
        
      case ConstPool.CONST_Class:
      case ConstPool.CONST_String:
      case ConstPool.CONST_MethodType:
      case ConstPool.CONST_Module:
      case ConstPool.CONST_Package:
        counter += 2;
        break;

      case ConstPool.CONST_MethodHandle:
        counter += 3;
        break;
        
      case ConstPool.CONST_Utf8:
        // A Utf8 entry is a 2-byte length followed by that many bytes.
        int utf8Length = readU2(b, counter);
        
        counter += 2;
        counter += utf8Length;

        break;
      }
    }
    
    // After the pool come access_flags, this_class, super_class, interfaces_count and the
    // interface index table, each field 2 bytes wide.
    accessFlags = readU2(b, counter);
    counter += 2;
    
    // This class
    int thisClassIndex = readU2(b, counter);
    className = readClassName(b, offset, cpInfoOffsets, thisClassIndex);
    counter += 2;
    
    // Super class 
    int superClassIndex = readU2(b, counter);
    superClassName = readClassName(b, offset, cpInfoOffsets, superClassIndex);
    counter += 2;
    
    int interfaceCount = readU2(b, counter);
    counter += 2;
    interfaceNames = new String[interfaceCount];
    
    for (int i = 0; i < interfaceCount; i++) {
      // Each interface index is 2 bytes, read at counter + i*2; counter is not advanced because
      // nothing after the table is parsed.
      int interfaceIndex = readU2(b, counter + i * 2);
      interfaceNames[i] = readClassName(b, offset, cpInfoOffsets, interfaceIndex);
    }
  }

  private String readClassName(byte[] b, int offset, int[] cpInfoOffsets, int index) throws IOException {
    if (readU1(b, offset + cpInfoOffsets[index]) != ConstPool.CONST_Class) {
      throw new IOException("internal error (class)");
    }
    
    int nameIndex = readU2(b, offset + cpInfoOffsets[index] + 1);
    
    // Class files use '/' in names, so "java/util/List" becomes "java.util.List".
    return readUtf8(b, offset, cpInfoOffsets, nameIndex).replace('/', '.');
  }
  
  private String readUtf8(byte[] b, int offset, int[] cpInfoOffsets, int index) throws IOException {
    if (readU1(b, offset + cpInfoOffsets[index]) != ConstPool.CONST_Utf8) {
      throw new IOException("internal error (string)");
    }
    
    int len = readU2(b, offset + cpInfoOffsets[index] + 1);
    // The text starts 3 bytes after the entry start, past the tag byte and the 2-byte length.
    return new String(b, offset + cpInfoOffsets[index] + 3, len, "UTF8");
  }
  
  private int readU1(byte[] b, int offset) {
    return b[offset] & 0xFF;
  }
  
  private int readU2(byte[] b, int offset) {
    // Big-endian: bytes 0x01 0x02 give 258.
    return (readU1(b, offset) << 8) |
        readU1(b, offset + 1);
  }

  public int getAccessFlags() {
    return accessFlags;
  }
  
  public String getClassName() {
    return className;
  }

  public String[] getInterfaceNames() {
    return interfaceNames;
  }
  
  public String getSuperClassName() {
    return superClassName;
  }
  
  /**
   * Returns null when the super class cannot be found.
   */
  public Class loadSuperClass(ClassLoader classLoader) {
    try {
      String name = getSuperClassName();
      return ProfilerImpl.loadClass(classLoader, name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * The array has one slot per interface name; a slot stays null when that interface cannot be
   * loaded.
   */
  public Class[] loadInterfaces(ClassLoader classLoader) {
    final Class[] interfaces = new Class[interfaceNames.length];
    
    for (int i = 0; i < interfaces.length; i++) {
      String name = interfaceNames[i];
      
      try {
        interfaces[i] = ProfilerImpl.loadClass(classLoader, name);
      } catch (ClassNotFoundException ignore) {
      }
    }
    return interfaces;
  }
}
