/*
 * Computes a 64-bit fingerprint of a class's shape from its Javassist model. It streams the name,
 * selected modifiers, sorted interface names, non-excluded fields, a static-initializer marker,
 * non-private constructors and non-private methods into a byte buffer. It digests that buffer with
 * SHA and folds the first eight digest bytes into a long. Every member list is sorted first, so
 * declaration order in the class file does not affect the result. Any change to what is written,
 * or to its order, changes every hash produced.
 */
package com.obnefen.p4.runtime;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.bytecode.ClassFile;
import javassist.bytecode.Descriptor;

public class ClassHasher {

    static long computeHash(CtClass clazz) throws CannotCompileException {
    try {
        ByteArrayOutputStream s = new ByteArrayOutputStream();

	    DataOutputStream dos = new DataOutputStream(s);

	    ClassFile cf = clazz.getClassFile();
	    
        String name = javaName(clazz);
        dos.writeUTF(name);

   		// Only the public, final, interface and abstract bits take part, so other class modifiers
   		// leave the hash unchanged.
   		dos.writeInt(clazz.getModifiers() & (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT));

   		String[] interfaces = cf.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
        	// Interface names are converted to Java form in place, in the array returned by
        	// getInterfaces, before sorting.
        	interfaces[i] = javaTypeName(interfaces[i]);
        }
        Arrays.sort(interfaces);
        for (int i = 0; i < interfaces.length; i++) {
            dos.writeUTF(interfaces[i]);
        }
		
        CtField fields[] = clazz.getDeclaredFields();
        
        Arrays.sort(fields, new Comparator() { public int compare(Object arg0, Object arg1) {
	        CtField f0 = (CtField) arg0; 
	        CtField f1 = (CtField) arg1;
	        return f0.getName().compareTo(f1.getName());
	    } });
        
        for (int i = 0; i < fields.length; i++) {
            CtField cb = fields[i];
            int mod = cb.getModifiers();
            // A field is skipped only when it is private and also static or transient; a private
            // instance field that is neither is still hashed.
            if ((mod & Modifier.PRIVATE) == 0 || (mod & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                dos.writeUTF(cb.getName());
                dos.writeInt(mod);
                dos.writeUTF(cb.getFieldInfo2().getDescriptor());
            }
        }
        // The static initializer contributes only its presence, under a fixed name, modifier and
        // descriptor, not its body.
        if (cf.getStaticInitializer() != null) {
            dos.writeUTF("<clinit>");
            dos.writeInt(Modifier.STATIC);
            dos.writeUTF("()V");
        }
        CtConstructor constructors[] = clazz.getDeclaredConstructors();
        
        Arrays.sort(constructors, new Comparator() { public int compare(Object arg0, Object arg1) {
	        CtConstructor f0 = (CtConstructor) arg0; 
	        CtConstructor f1 = (CtConstructor) arg1;
	        return f0.getMethodInfo2().getDescriptor().compareTo(f1.getMethodInfo2().getDescriptor());
	    } });
        for (int i = 0; i < constructors.length; i++) {
			CtConstructor cc = constructors[i];
        	if ((cc.getModifiers() & Modifier.PRIVATE) == 0) {
				dos.writeUTF("<init>");
                dos.writeInt(cc.getModifiers());
                // Slashes in constructor and method descriptors become dots before writing; field
                // descriptors above are written as they are.
                dos.writeUTF(cc.getMethodInfo2().getDescriptor().replace('/', '.'));
			}
        }
        CtMethod methods[] = clazz.getDeclaredMethods();
        
        Arrays.sort(methods, new Comparator() 
                { public int compare(Object arg0, Object arg1) 
                        {
	        CtMethod f0 = (CtMethod) arg0; 
	        CtMethod f1 = (CtMethod) arg1;
	        int result = f0.getName().compareTo(f1.getName());
	        // Overloads share a name, so the descriptor breaks ties and keeps the sort order
	        // total.
	        if (result == 0) result = f0.getMethodInfo2().getDescriptor().compareTo(f1.getMethodInfo2().getDescriptor());
	        return result; 
                        } });
        for (int i = 0; i < methods.length; i++) {
			CtMethod cm = methods[i];
        	if ((cm.getModifiers() & Modifier.PRIVATE) == 0) {
                dos.writeUTF(cm.getName());
                dos.writeInt(cm.getModifiers());
                dos.writeUTF(cm.getMethodInfo2().getDescriptor().replace('/', '.'));
			}
        }
        
        dos.flush();
    
	    byte[] buf = s.toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA");
        byte[] hashBuf = md.digest(buf);
        
        long result = 0;
        // Little-endian fold: digest byte 0 lands in the low 8 bits and byte 7 in the top 8, so
        // bytes 01 02 00 00 00 00 00 00 give 0x0201.
        for (int i = Math.min(hashBuf.length, 8) - 1; i >= 0; i--) {
        	result = (result << 8) | (0xFF & hashBuf[i]);
        }
    
        return result;

	    } catch (IOException e1) {
	        // Stream and digest failures are reported as CannotCompileException, the only checked
	        // exception the method declares.
	        throw new CannotCompileException(e1);
	    } catch (NoSuchAlgorithmException e2) {
	        throw new CannotCompileException(e2);
	    }
    }

    private static String javaName(CtClass clazz) {
        return Descriptor.toJavaName(Descriptor.toJvmName(clazz));
    }

    private static String javaTypeName(String intfName) {
        return Descriptor.toJavaName(Descriptor.toJvmName(intfName));
    }

}
