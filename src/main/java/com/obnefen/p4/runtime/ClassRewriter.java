/*
 * Instruments class bytes handed over by a class loader so that selected method bodies, and the
 * calls they make, report entry and exit to profiler operations. transform finds the per-loader
 * ConfigScope, reads the class header into a ClassInfo, matches a class configuration, parses the
 * bytes with a Javassist ClassPool and passes the CtClass to ClassInstrumenter. ClassInstrumenter
 * renames each qualifying method to __original$name and adds a wrapper under the old name. It also
 * redirects invoke instructions in that method to synthesized __api$N wrappers. Each wrapper owns
 * a static Operation field, and the code that sets these fields collects in one Bytecode that is
 * finally placed at the start of <clinit>.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.CallState;
import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.Operation;
import com.obnefen.p4.Profiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Member;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.ExceptionsAttribute;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.bytecode.SyntheticAttribute;

/**
 * Used by the {@link ProfilerImpl} to rewrite classes passed by the
 * ClassLoader in order to insert instrumentation code in methods.
 */
public class ClassRewriter implements Opcode {

    //------------------------------------------------------------------
    // Instance methods

    /**
     * Add a load instruction to a bytecode being assembled suitable
     * for loading an argument of a given type. The arg-type is given
     * by a signature string that is stirng within the {@code posRef[0]}
     * index position.
     *
     * @param code the bytecode being assembled into.
     * @param sig the signature string (or remainder).
     * @param posRef a 1-element array containing the index in the
     * signature string where the argument type signature is.
     * @param argNumRef a 1-element array containing the slot number for the
     * argument being loaded. After the call, the referenced value is
     * incremented to index the next argument slot.
     * @return {@code true} if there are more arguments after the argument
     * added.
     */
    private boolean addArgLoad(Bytecode code, String sig,
            int[] posRef,
            int[] argNumRef)
    {
        // An empty remaining signature means no argument is left, so nothing is emitted and the
        // slot counter stays as it is.
        if (posRef[0] == sig.length())
            return false;

        // The descriptor character is consumed here; sig holds only the parameter list without
        // parentheses, as emitArgLoads passes it. Example: for "IJLjava/lang/String;" starting at
        // slot 0, three calls emit iload 0, lload 1 and aload 3, leaving the slot counter at 4.
        switch (sig.charAt(posRef[0]++)) {
            case 'Z':
            case 'B':
            case 'C':
            case 'S':
            case 'I':
                code.addIload(argNumRef[0]++);
                break;
            // long and double take two local slots, so the slot counter advances by two while the
            // position advances by one character.
            case 'J':
                code.addLload(argNumRef[0]);
                argNumRef[0] += 2;
                break;
            case 'F':
                code.addFload(argNumRef[0]++);
                break;
            case 'D':
                code.addDload(argNumRef[0]);
                argNumRef[0] += 2;
                break;
            // An object reference is one slot; the position jumps past the class name, up to and
            // including ';'.
            case 'L':
                code.addAload(argNumRef[0]++);
                posRef[0] = sig.indexOf(';',posRef[0]) + 1;
                break;
            // Any array is a single reference in a single slot; the loop and branch below only
            // move the position past the element type, e.g. "[[I" advances three characters in
            // all.
            case '[':
                code.addAload(argNumRef[0]++);
                char ch;
                while ((ch = sig.charAt(posRef[0])) == '[')
                    posRef[0]++;
                // Simple type or class name or array prefix
                if (ch == 'L') {
                    posRef[0] = sig.indexOf(';', posRef[0]) + 1;
                }
                else {
                    posRef[0]++;
                }
        }

        // Reaching exactly the end of sig after this argument tells the caller's loop to stop.
        return posRef[0] != sig.length();
    }

    private void addReturnFor(String signature,Bytecode code)
        throws CannotCompileException {
        // The return type follows ')'. The wrapper must end with the return instruction that
        // matches it, so the value left on the stack is returned with the right kind. Example:
        // "(Ljava/util/List;)I" selects ireturn.
        int pos = signature.indexOf(')')+1;
        switch (signature.charAt(pos)) {
            case 'Z':
                code.addReturn(CtClass.booleanType);
                break;
            case 'B':
                code.addReturn(CtClass.byteType);
                break;
            case 'C':
                code.addReturn(CtClass.charType);
                break;
            case 'S':
                code.addReturn(CtClass.shortType);
                break;
            case 'I':
                code.addReturn(CtClass.intType);
                break;
            case 'F':
                code.addReturn(CtClass.floatType);
                break;
            case 'D':
                code.addReturn(CtClass.doubleType);
                break;
            case 'J':
                code.addReturn(CtClass.longType);
                break;
            // Objects and arrays both return with ARETURN.
            case 'L':
            case '[':
                code.add(ARETURN);
                break;
            case 'V':
                code.addReturn(CtClass.voidType);
                break;
            default:
                throw new CannotCompileException("unknown return type");
        }
    }

    private boolean isRewritable(CtClass ctClass) {
        return true;
    }

    /**
     * To avoid rewriting the instrumentation methods themselves and the class initializer,
     * skip these.
     */
    private boolean shouldRewriteMethod(String className, String methodName, String signature) {
        // Applied to invoked methods: calls to constructors, initializers and the profiler's own
        // __obnefen methods are never routed through a wrapper.
        return !methodName.startsWith("__obnefen") && !methodName.startsWith("<");
    }

    /**
     * Perform an incremental write of changes to the configuration scopes maintained by this
     * rewriter to the given {@code ProfileWriter}.
     *
     * @param pw the profile writer to write the state of to.
     * @throws IOException if the writing fails.
     */
    public synchronized void writeTo(ProfileWriter pw)
        throws IOException
    {
        // Collects only the scopes for which pw.hasConfig is false, so repeated calls send just
        // the new ones; the root scope comes first, then the loader scopes in their current list
        // order.
        List toWrite = new ArrayList();

        if (!pw.hasConfig(rootConfig))
            toWrite.add(rootConfig);

        for (int i=0;  i<loaderConfigs.size();  i++) {
            ConfigScope cs = (ConfigScope)loaderConfigs.get(i);
            if (!pw.hasConfig(cs))
                toWrite.add(cs);
        }

        int size = toWrite.size();
        // The count precedes the records so the reader knows how many configs follow; when nothing
        // is new, only a zero is written.
        pw.writeInt(size);
        for (int i=0;  i<size;  i++)
            pw.writeConfig((ConfigScope)toWrite.get(i));
    }

    /**
     * Return the ID of the configuration scope for the context class loader of
     * the calling thread.
     */
    public int getContextClassLoaderID() {
        // The serial identifies the scope; transform passes the same value to each
        // ClassInstrumenter.
        return getContextClassLoaderConfig().getSerial();
    }

    /**
     * Return the configuration scope for the context class loader of
     * the calling thread.
     */
    public ConfigScope getContextClassLoaderConfig() {
        // The context loader is read inside a privileged action, so a security manager checks this
        // code's permissions rather than its callers'. A null context loader maps to the root
        // scope through configFor.
        return configFor((ClassLoader)AccessController.doPrivileged(
                                 new PrivilegedAction() {
                                     public Object run() {
                                         return Thread.currentThread()
                                             .getContextClassLoader();
                                     }
                                 }));
    }

    //------------------------------------------------------------------
    // Construction

    /**
     * Create a new class rewriter associated with the given runtime
     * support class.
     */
    public ClassRewriter(ProfilerImpl impl) {
        // The system property obnefen.p4.profileRewriting chooses whether each phase of transform
        // is measured by a real profiler operation or by a no-op. rewriteOp and poolOp are static,
        // so each construction replaces them for every instance.
        if (Boolean.getBoolean("obnefen.p4.profileRewriting")) {
            rewriteOp = impl.doGetOperation
                ("ClassRewriter", "rewrite", "com.obnefen.p4.runtime",
                 "()V", "P4", null);
            poolOp = impl.doGetOperation
                ("ClassRewriter", "getPool", "com.obnefen.p4.runtime",
                 "()V", "P4", null);
            scanOp = impl.doGetOperation
                ("ClassRewriter", "scanClassData", "com.obnefen.p4.runtime",
                 "()V", "P4", null);
            loadOp = impl.doGetOperation
                ("ClassRewriter", "loadClasses", "com.obnefen.p4.runtime",
                 "()V", "P4", null);
            matchOp = impl.doGetOperation
                ("ClassRewriter", "matchConfig", "com.obnefen.p4.runtime",
                 "()V", "P4", null);
            makeOp = impl.doGetOperation
                ("ClassRewriter", "makeClassData", "com.obnefen.p4.runtime",
                 "()V", "P4", null);
        } else {
            rewriteOp = new Profiler.NOOperation();
            poolOp = new Profiler.NOOperation();
            scanOp = new Profiler.NOOperation();
            loadOp = new Profiler.NOOperation();
            matchOp = new Profiler.NOOperation();
            makeOp = new Profiler.NOOperation();
        }

        // Creates the scope for the loader of this class, and its parent chain, before any class
        // is transformed; the value returned by getConfigs is not used here.
        ConfigScope config = configFor(getClass().getClassLoader());
        config.getConfigs();
    }

    /**
     * If a file exists by the given name, it is overwritten.
     * @param filename the name of the file to overwrite.
     * @param bytes the content to replace the file with.
     * @throws IOException
     */
    private static void writeFile(String filename, byte[] bytes)
        throws IOException {
        // Used by transform to dump rewritten classes; an existing file of that name is truncated
        // and the whole array is written in one call.
        FileOutputStream out = new FileOutputStream (filename);
        out.write (bytes);
        out.close ();
    }

    /**
     * Read into a byte-array the entire content of a file.
     * @param filename the name of the file to read.
     * @throws IOException
     */
    private static byte[] readFile (String filename)
        throws IOException {
        // The file length is read once and cast to int, and the buffer gets exactly that many
        // bytes.
        int          size = (int)(new File (filename)).length ();
        byte []      buf = new byte [size];
        InputStream  in = new FileInputStream (filename);
        int          capacity = size;
        int          pos = 0;
        // read may return fewer bytes than asked for, so it loops until the whole length has been
        // filled.
        while (capacity > 0) {
            int avail = in.read (buf, pos, capacity);
            pos += avail;
            capacity -= avail;
        }
        in.close ();
        return buf;
    }

    /**
     * Locate the configuration for a given class loader. If none is
     * found, a new one is created. During creating the newly needed
     * scope, possibly base scopes are also created.
     * <p/>
     * The search is performed so that the most recently used ClassLoader
     * are closer to the front of the array.
     *
     * @param loader the ClassLoader of interest.
     * @return the scope for this ClassLoader. Never {@code null}.
     */
    synchronized ConfigScope configFor(ClassLoader loader) {
        // The bootstrap loader appears as null and always maps to the shared root scope, which
        // also ends every parent chain.
        if (loader == null)
            return rootConfig;

        // Linear scan over the static list, comparing loaders by identity.
        for (int i=0;  i<loaderConfigs.size();  i++) {
            ConfigScope scope = (ConfigScope)loaderConfigs.get(i);
            ClassLoader scopeLoader = scope.getLoader();
            // A scope whose loader reads back as null no longer has a live loader. It is removed
            // and the index stepped back, so the element that shifts into this position is still
            // examined.
            if (scopeLoader == null) {
                // Clean up stale configurations.
                loaderConfigs.remove(i);
                i--;
            }
            else if (loader == scopeLoader) {
                // A hit is swapped one place toward the front, so loaders that are used often
                // drift to the start and are found sooner in later scans.
                if (i > 0) {
                    ConfigScope tmp = (ConfigScope)loaderConfigs.get(i - 1);
                    loaderConfigs.set(i-1,scope);
                    loaderConfigs.set(i,tmp);
                }
                return scope;
            }
        }

        // With no scope yet, the parent loader's scope is found or created first, recursively up
        // to the root, and becomes the parent of the new scope, which is appended at the end.
        // Example: a loader whose parent is the system loader first creates the system loader's
        // scope if it is missing.
        ConfigScope parent = configFor(loader.getParent());
        ConfigScope newConfig = new ConfigScope(loader,parent);
        loaderConfigs.add(newConfig);
        return newConfig;
    }

    //------------------------------------------------------------------
    // ClassRewriter stuff

    /**
     * Find the most specific configuration that has information about
     * a given class.
     *
     * @param info the ClassInfo describing the class.
     * @return the most specific ClassConfig for the class.
     */
    ConfigClass lookupConfig(ConfigScope config, ClassInfo info) {
        // The scope returns null when no configuration covers the class; transform treats null as
        // a signal to leave the class unchanged.
        return config.findClassConfig(info);
    }

    /**
     * Find the most specific configuration that has information about
     * a given named method of a class.
     *
     * @param info the ClassInfo describing the class.
     * @return the most specific ClassConfig for the method.
     */
    ConfigClass lookupConfigForMethod(ConfigScope config, ClassInfo info,
                                      String methodName)
    {
        return config.findMethodConfig(info,methodName);
    }

    /**
     * The class transformer is called with each class that may be
     * instrumented. If the class should be instrumented, it is
     * rewritten and the modified class bytecodes are returned.
     *
     * @param cl the ClassLoader that is currently defining the class.
     * @param className the name of the class being defined (or {@code null}).
     * @param cdata a byte array containing the class being defined.
     * @param coffs the offset into the {@code cdata} array where the
     * relevant data begins.
     * @param clen the length of the class-file data within the
     * {@code cdata} array.
     * @param pd the ProtectionDomain of the class.
     * @return the new bytecodes for the class, or {@code null} if
     * unchanged.
     *
     * @throws NotFoundException if some required class is not found.
     * @throws CannotCompileException if the class definition cannot be
     * parsed for some reason.
     * @throws IOException as a result of an error while accessing class data.
     */
    public byte[] transform(ClassLoader cl, String className,
            byte[] cdata, int coffs, int clen,
            ProtectionDomain pd)
    throws NotFoundException, CannotCompileException, IOException,
            RuntimeException {
        // The scope is chosen by the defining loader, so the same class name can get different
        // configurations under different loaders.
        ConfigScope config = configFor(cl);

        CallState callState = null;

        ClassFileReader rdr;
        try {
            // Each phase below runs between enter and exit on its own operation. When rewriting
            // profiling is on, scanning, loading, matching, pooling, making and rewriting are
            // therefore timed separately.
            callState = scanOp.enter();
            // Only the window of cdata given by the offset and length is read.
            rdr = new ClassFileReader(cdata,coffs,clen);
        }
        finally {
            callState.exit();
        }

        ClassInfo info;
        try {
            callState = loadOp.enter();
            // Names from the caller arrive in internal slash form and are converted to dotted
            // form, e.g. com/x/Y becomes com.x.Y; without a name, the one in the class bytes is
            // used.
            if (className == null)
                className = rdr.getClassName();
            else
                className = className.replace('/','.');
            // The superclass and interfaces are resolved through the defining loader, so the
            // matcher can test type relations as well as names.
            Class superClass = rdr.loadSuperClass(cl);
            Class[] ifaces = rdr.loadInterfaces(cl);
            String superName = rdr.getSuperClassName();
            String[] ifaceNames = rdr.getInterfaceNames();
            int accessFlags = rdr.getAccessFlags();
            info = new ClassInfo(className,accessFlags,superName,superClass,
                    ifaceNames,ifaces);
        }
        finally {
            callState.exit();
        }

        ConfigClass classConfig;
        try {
            callState = matchOp.enter();
            classConfig = lookupConfig(config,info);
        }
        finally {
            callState.exit();
        }
        // No matching configuration means the class is not instrumented at all.
        if (classConfig == null)
            return null;

        ClassPool pool;
        try {
            callState = poolOp.enter();
            // The ClassPool belongs to the scope of the defining loader.
            pool = config.getClassPool();
        }
        finally {
            callState.exit();
        }

        CtClass ctClass;
        try {
            callState = makeOp.enter();
            InputStream stream = new ByteArrayInputStream(cdata,coffs,clen);

            try {
                // A RuntimeException while parsing the bytes makes the transform return null, so
                // the class is defined unchanged.
                ctClass = pool.makeClass(stream);
            } catch (RuntimeException e) {
                return null;
            }

            // Interfaces and frozen classes are also returned unchanged.
            if (!isRewritable(ctClass) || ctClass.isInterface() || ctClass.isFrozen())
                return null;
        }
        finally {
            callState.exit();
        }

        byte[] ret;
        try {
            callState = rewriteOp.enter();
            // ClassInstrumenter modifies ctClass in place; toBytecode then serializes the modified
            // class.
            new ClassInstrumenter(classConfig,ctClass,
                    config.getSerial(),cl,config,info).instrumentClass();
            ret = ctClass.toBytecode();
        }
        finally {
            callState.exit();
        }

        // When obnefen.p4.dumpclasses is set, the rewritten bytes are also written to
        // <className>.p4class, relative to the working directory.
        if (Boolean.getBoolean("obnefen.p4.dumpclasses")) {
            writeFile(className + ".p4class", ret);
        }
        return ret;
    }

    /**
     * The slash form, for example com/obnefen/p4/Operation, as used in descriptors.
     */
    static String operationClassName = Operation.class.getName().replace('.','/');
    /**
     * Slash form of the CallState name, used to build class constants and descriptors for exit
     * calls.
     */
    static String callStateClassName = CallState.class.getName().replace('.','/');
    /**
     * Shared by all rewriter instances: the per-loader scopes, ordered by recent use as configFor
     * maintains them.
     */
    static List loaderConfigs = new ArrayList();
    /**
     * Scope for the null (bootstrap) loader; it has neither loader nor parent.
     */
    static ConfigScope rootConfig = new ConfigScope(null, null);
    /**
     * Static, so the last rewriter constructed decides these two operations for every instance.
     */
    static Operation rewriteOp;
    static Operation poolOp;
    /**
     * Per-instance phase operations, read only by transform.
     */
    private Operation scanOp;
    private Operation loadOp;
    private Operation matchOp;
    private Operation makeOp;




    //------------------------------------------------------------------



    /**
     * This is where the actual modification of a class originates.
     */
    class ClassInstrumenter {
        /**
         * Constant-pool indexes created lazily; 0 means not yet added, since 0 is never a valid
         * constant-pool index.
         */
        private int operationClassRef;
        private int callStateClassRef;
        private ConfigScope scope;
        /**
         * Collects the static setup for every Operation field created while instrumenting this
         * class; instrumentClass places it in <clinit> at the end.
         */
        private Bytecode code;
        private ClassLoader loader;
        private ClassFile classFile;
        private ConstPool constPool;
        /**
         * The class configuration matched in transform; it decides which methods are wrapped and
         * supplies the unit, module and category names for each wrapper.
         */
        private ConfigClass minConfig;

        final CtClass ctClass;
        private final int serial;
        private final ClassInfo info;

        public ClassInstrumenter(ConfigClass minConfig,
                                 CtClass ctClass,
                                 int serial,
                                 ClassLoader loader,
                                 ConfigScope scope,
                                 ClassInfo info)
        {
            this.minConfig = minConfig;
            this.ctClass = ctClass;
            this.serial = serial;
            this.info = info;
            // getClassFile2 gives the ClassFile behind ctClass, so edits through classFile and
            // constPool change ctClass directly.
            classFile = ctClass.getClassFile2();
            constPool = classFile.getConstPool();
            this.loader = loader;
            this.scope = scope;
        }

        void instrumentClass()
                throws CannotCompileException, NotFoundException
        {
            // suid stays 0 unless a serialVersionUID has to be added.
            long suid = 0;
            boolean addSuid;

            try {
                // A declared serialVersionUID is kept as it is; getDeclaredField throws
                // NotFoundException when there is none.
                ctClass.getDeclaredField("serialVersionUID");
                addSuid = false;
            } catch (NotFoundException e) {
                ClassFile cf = ctClass.getClassFile2();
                // A class that extends Object directly and has no interfaces gets no added field.
                // Otherwise the hash is computed now, before any field or method is added, so it
                // describes the class as it arrived.
                if (cf.getSuperclass().equals("java.lang.Object")
                        && cf.getInterfaces().length == 0) {
                    addSuid = false;
                } else {
                    addSuid = true;
                    suid = ClassHasher.computeHash(ctClass);
                }
            }

            // An existing class initializer stays the class's <clinit>, since from class file
            // version 53 on only <clinit> may set static final fields. The setup built below is
            // inserted at its start; without one, the setup becomes a new <clinit>.
            MethodInfo fclinit = classFile.getMethod("<clinit>");

            // Iterate over methods and rewrite them with the required logging.
            code = new Bytecode(constPool);

            // The field is private static final long, and its value is set by the first
            // instructions of the setup code, ahead of all Operation initializations.
            if (addSuid) {
                FieldInfo sf = new FieldInfo(constPool, "serialVersionUID",
                        "J");
                sf.setAccessFlags(AccessFlag.PRIVATE | AccessFlag.STATIC | AccessFlag.FINAL);
                classFile.addField(sf);

                code.addLconst(suid);
                code.addPutstatic(ctClass, "serialVersionUID", "J");
            }


            // The method count is taken before the loop. Wrappers added by addApiWrapper are
            // appended to the same list, so they fall outside the range and are never wrapped
            // themselves.
            List methods = classFile.getMethods();
            int nmeths = methods.size();
            for (int i=0;  i<nmeths;  i++) {
                MethodInfo mi = (MethodInfo)methods.get(i);
                int aflag = mi.getAccessFlags();
                // An abstract method has no body to wrap.
                if ((aflag & AccessFlag.ABSTRACT) == AccessFlag.ABSTRACT)
                    continue;
                if (needsWrapping(ctClass, mi, constPool)) {
                    // The method's throws clause, as constant-pool class indexes, is copied so
                    // that the wrappers declare the same checked exceptions.
                    List excTypes = new ArrayList();
                    ExceptionsAttribute exc = mi.getExceptionsAttribute();
                    if (exc != null) {
                        int clist[] = exc.getExceptionIndexes();
                        for (int j=0;  j<clist.length;  j++)
                            excTypes.add(new Integer(clist[j]));
                    }

                    // Call sites in the body are redirected first, while the method still has its
                    // own name, and the caller's throws list is passed along for the call-site
                    // wrappers. Only then is the method renamed and a wrapper with the old name
                    // put in its place.
                    rewriteMethodCalls(ctClass,mi,constPool,excTypes,scope);
                    String name = mi.getName();
                    String origName = "__original$" + name;
                    mi.setName(origName);
                    // A static method gets a static wrapper that calls the original with
                    // invokestatic; an instance method gets one that calls it with invokespecial
                    // on this. The wrapper copies the original's current access flags, and its
                    // operation field is named by the method index, e.g. __op$3.
                    if ((mi.getAccessFlags()
                            & AccessFlag.STATIC)
                            == AccessFlag.STATIC)
                        addApiWrapper(minConfig, INVOKESTATIC, 0,
                                ctClass.getName(), origName,
                                mi.getDescriptor(), name,
                                mi.getDescriptor(), mi,
                                excTypes, "__op$"+i, false);
                    else
                        addApiWrapper(minConfig, INVOKESPECIAL,
                                0,
                                ctClass.getName(), origName,
                                mi.getDescriptor(), name,
                                mi.getDescriptor(), mi,
                                excTypes, "__op$"+i, false);
                    // Only after the wrapper has copied the flags is the original made private, so
                    // code outside the class reaches it only through the wrapper.
                    mi.setAccessFlags((mi.getAccessFlags()
                            & ~(AccessFlag.PUBLIC|AccessFlag.PROTECTED))
                            | AccessFlag.PRIVATE);
                }
            }

            // When a class initializer already exists, the collected setup is inserted before its
            // original code. Max stack is raised if the setup needs more, and max locals is left
            // as it is.
            if (fclinit != null) {
                CodeAttribute ca = fclinit.getCodeAttribute();
                try {
                    ca.iterator().insertEx(code.get());
                }
                catch (BadBytecode bbc) {
                    throw new CannotCompileException(bbc);
                }
                ca.setMaxStack(Math.max(ca.getMaxStack(), code.getMaxStack()));
                return;
            }
            // Without an existing initializer, a new static <clinit> is built from the setup code
            // plus a final return.
            MethodInfo clinit = new MethodInfo(constPool,"<clinit>",
                    "()V");
            clinit.setAccessFlags(AccessFlag.STATIC);
            CtMethod clinitMethod = CtMethod.make(clinit,ctClass);
            code.addReturn(CtClass.voidType);
            clinit.addAttribute(code.toCodeAttribute());
            ctClass.addMethod(clinitMethod);
        }

        /**
         * Decide if a method needs wrapping by P4.
         */
        private boolean needsWrapping(CtClass ctClass, MethodInfo mi, ConstPool constPool) {
            // Constructors, initializers, names beginning with access$ and the name class$ are
            // never wrapped.
            if (mi.getName().startsWith("<") || mi.getName().startsWith("access$") || mi.getName().equals("class$"))
                return false;

            CodeAttribute ca = mi.getCodeAttribute();
            // Abstract and native methods have no Code attribute.
            if (ca == null) return false;

            // A body is a candidate when it is longer than the configured minimum or contains a
            // loop, a wide jump or a call. The method name must then match the configuration, and
            // the scope must not exclude it. Example: with a minimum of 10 bytes, an 8-byte getter
            // with no branch or call is left alone.
            if (ca.getCodeLength() > minConfig.minCodeLength() || hasUnsafeJump(ca)) {
                if (minConfig.matchesMethod(mi.getName())
                        && !scope.isExcluded(info,mi.getName()))
                    return true;
            }

            return false;
        }

        /**
         * Tell whether the code contains a backward branch, a wide jump,
         * a method invocation or unreadable bytecode.
         */
        private boolean hasUnsafeJump(CodeAttribute ca) {
            // Walks every instruction; the first one that qualifies ends the scan with true.
            CodeIterator ci = ca.iterator();
            while (ci.hasNext()) {
                int pos;
                try {
                    pos = ci.next();
                } catch (BadBytecode impossible) {
                    // Bytecode the iterator cannot step through counts as qualifying.
                    return true;
                }

                int instr = ci.byteAt(pos);
                switch (instr) {
                    case IFEQ:
                    case IFNE:
                    case IFLT:
                    case IFGE:
                    case IFGT:
                    case IFLE:
                    case IF_ICMPEQ:
                    case IF_ICMPNE:
                    case IF_ICMPLT:
                    case IF_ICMPGE:
                    case IF_ICMPGT:
                    case IF_ICMPLE:
                    case IF_ACMPEQ:
                    case IF_ACMPNE:
                    case GOTO:
                    case IFNULL:
                    case IFNONNULL: {
                        // The signed 16-bit offset after the opcode is relative to the branch
                        // instruction itself, so a negative value is a backward jump, which is how
                        // a loop appears.
                        int offset = ci.s16bitAt(pos + 1);
                        if (offset < 0)
                            return true;
                        break;
                    }

                    // goto_w carries a 32-bit offset that is not examined, so it qualifies
                    // outright, as does every call.
                    case GOTO_W:
                    case INVOKEINTERFACE:
                    case INVOKESPECIAL:
                    case INVOKESTATIC:
                    case INVOKEVIRTUAL: {
                        return true;
                    }
                }
            }

            return false;
        }

        private void rewriteMethodCalls(CtClass ctClass,
                MethodInfo mi,
                ConstPool constPool,
                List excTypes,
                ConfigScope config)
                throws CannotCompileException, NotFoundException
        {
            // rewriteInvoke reports how many extra locals a rewrite needs, and max locals is
            // raised by the largest count reported for any instruction.
            CodeAttribute ca = mi.getCodeAttribute();
            if (ca == null)
                return;
            int maxUsed = 0;

            CodeIterator ci = ca.iterator();
            while (ci.hasNext()) {
                try {
                    int pos = ci.next();
                    // Each instruction is offered to rewriteInvoke, which patches invoke
                    // instructions in place without changing their length, so the iterator's
                    // positions stay valid.
                    int used = rewriteInvoke(config,ctClass,pos,ci,
                            constPool,excTypes);
                    if (used > maxUsed)
                        maxUsed = used;
                }
                catch (BadBytecode bbc) {
                    throw new CannotCompileException(bbc);
                }
            }

            ca.setMaxLocals(ca.getMaxLocals() + maxUsed);
        }

        private int rewriteInvoke(ConfigScope scope, CtClass ctClass, int pos,
                CodeIterator ci, ConstPool cp, List exceptionTypes)
                throws CannotCompileException, NotFoundException
        {
            // Any other opcode, including invokedynamic, is left as it is.
            int instr = ci.byteAt(pos);
            if (instr != INVOKEINTERFACE
                    && instr != INVOKESTATIC
                    && instr != INVOKESPECIAL
                    && instr != INVOKEVIRTUAL)
                return 0;
            // The 16-bit operand is the constant-pool index of the method reference.
            int index = ci.u16bitAt(pos + 1);
            String declaringClassName;
            String methodName;
            String methodSig;
            Class declaringClass = null;
            if (instr == INVOKEINTERFACE) {
                // Try to get an interface method reference.
                declaringClassName =
                        cp.getInterfaceMethodrefClassName(index);
                methodName = cp.getInterfaceMethodrefName(index);
                methodSig = cp.getInterfaceMethodrefType(index);

                // The interface is loaded so that the configuration lookup can match on the class
                // object; any failure just leaves it null.
                try {
                    // Try to find declaring class.
                    declaringClass = ProfilerImpl.loadClass(loader,declaringClassName.replace('/','.'));
                }
                catch (Throwable _t) {
                    declaringClass = null;
                }
            } else {
                declaringClassName = cp.getMethodrefClassName(index);
                methodName = cp.getMethodrefName(index);
                methodSig = cp.getMethodrefType(index);
            }

            // Constructors, class initializers and the profiler's own __obnefen methods are
            // skipped.
            if (!shouldRewriteMethod(declaringClassName,methodName,methodSig))
                return 0;

            // A ClassInfo is built from the declaring class name alone, with no flags or
            // interfaces, and the scope's method-level configuration decides whether this call is
            // wrapped; null leaves it alone.
            ConfigClass classConfig =
                    scope.findMethodConfig(new ClassInfo(declaringClassName.replace('/','.'),0,(declaringClass == null ? null : declaringClass.getName()),declaringClass,new String[0],new Class[0]),methodName);
            if (classConfig == null)
                return 0;

            // The wrapper is a method of the calling class, so it can only reference what that
            // class may reach. Any failure to load or reflect the target class also skips the
            // call, and targets in the same package are not checked.
            if (instr == INVOKEVIRTUAL || instr == INVOKESPECIAL) {
                // For a class in another package, skip methods that are
                // protected or not publicly accessible.
                String dottedName = declaringClassName.replace('/','.');
                if (!this.info.samePackage(dottedName)) {
                    // Check for protectedness.
                    try {
                        Class dc = ProfilerImpl.loadClass(loader, dottedName);
                        if (isProtectedApi(dc, methodName, methodSig)) {
                            if (Boolean.getBoolean("obnefen.p4.debug_protected_api"))
                                System.out.println("P4: skipping "+dc+" . "+methodName+methodSig);
                            return 0;
                        }

                        if (Boolean.getBoolean("obnefen.p4.debug_protected_api"))
                            System.out.println("P4: including "+dc+" . "+methodName+methodSig);
                    }
                    catch (Throwable t) {
                        if (Boolean.getBoolean("obnefen.p4.debug_load_class"))
                            t.printStackTrace(System.err);
                        return 0;
                    }
                }
                else if (Boolean.getBoolean("obnefen.p4.debug_protected_api"))
                    System.out.println("P4: same package "+dottedName+" . "+methodName+methodSig+"(FROM "+this.info.getName()+")");
            }

            // invokeinterface carries an argument-count byte at offset 3, which the wrapper's own
            // invokeinterface must repeat.
            int iccount =
                    (instr == INVOKEINTERFACE ? ci.byteAt(pos + 3) : 0);
            // The wrapper may throw whatever the call throws here. It therefore declares the
            // caller's throws list plus the catch type of every handler whose range, start
            // inclusive and end exclusive, covers this instruction. A catch type of 0 (catch-all)
            // adds nothing. Example: a call inside a try with catch (IOException e) adds the class
            // index of IOException.
            List allExcTypes = new ArrayList(exceptionTypes);
            ExceptionTable excTable = ci.get().getExceptionTable();
            if (excTable != null) {
                for (int i=0;  i<excTable.size();  i++) {
                    int startPC = excTable.startPc(i);
                    int endPC = excTable.endPc(i);
                    if (pos >= startPC && pos < endPC) {
                        // Throwable within handler range.
                        int catchType = excTable.catchType(i);
                        if (catchType != 0)
                            allExcTypes.add(new Integer(catchType));
                    }
                }
            }

            // Wrappers are shared by every call site in this class that has the same target class,
            // name and descriptor.
            int apiRef = getApiMethodRef(classConfig, instr, iccount, index,
                    declaringClassName, methodName, methodSig, allExcTypes);
            // invokespecial stays invokespecial because its wrapper is a private instance method
            // called on the same receiver. The other invokes become invokestatic, with the
            // receiver, if any, as the first argument.
            if (instr != INVOKESPECIAL) {
                // Call the wrapper statically, except for INVOKESPECIAL.
                ci.writeByte(INVOKESTATIC, pos);
            }
            // The operand now points to the wrapper's method reference in this class's constant
            // pool.
            ci.write16bit(apiRef,pos + 1);
            // invokeinterface is five bytes and invokestatic is three. Writing 0, the nop opcode,
            // into the last two bytes keeps the code length and every offset unchanged.
            if (instr == INVOKEINTERFACE) {
                // Clear the count byte of the former invokeinterface.
                ci.writeByte(0,pos + 3);

                // Pad with nop.
                ci.writeByte(0,pos + 4);
            }

            return 0;
        }

        /**
         * Return true if the method is protected or cannot be found as a
         * public method.
         *
         * @throws SecurityException
         * @throws NoSuchMethodException
         * @throws ClassNotFoundException
         */
        private boolean isProtectedApi(Class declaringClass, String methodName,
                String methodSig)
                throws SecurityException, NoSuchMethodException,
                ClassNotFoundException {
            // Interface members cannot be protected, so an interface target is never skipped here.
            if (declaringClass.isInterface())
                return false;

            // Parameter types are resolved to Class objects for reflection; a class that cannot be
            // loaded raises ClassNotFoundException, which rewriteInvoke treats as a reason to
            // skip.
            Class[] params = parseParamClasses(declaringClass.getClassLoader(),
                    methodSig);
            Member mem;
            // getConstructor and getMethod find only public members, and getMethod also searches
            // supertypes. A method not found this way is not publicly reachable and is reported as
            // protected.
            if (methodName.equals("<init>"))
                mem = declaringClass.getConstructor(params);
            else {
                try {
                    mem = declaringClass.getMethod(methodName, params);
                } catch (NoSuchMethodException e) {
                    return true;
                }
            }

            return Modifier.isProtected(mem.getModifiers());
        }

        /**
         * Convert a type method parameter signature into a sequence of Class
         * instances.
         * @throws ClassNotFoundException
         */
        private Class[] parseParamClasses(ClassLoader loader, String sig)
                throws ClassNotFoundException {
            // The array is sized by countParams, and the position starts at 1 to skip '('; each
            // parseClassSig call moves it past one parameter. Example: "(ILjava/lang/String;)V"
            // yields int.class and String.class.
            Class[] clist = new Class[countParams(sig)];
            int[] posRef = {
                    1
            };
            for (int i = 0; i < clist.length; i++)
                clist[i] = parseClassSig(this.loader,posRef,sig);

            return clist;
        }

        /**
         * Decode a Class instance from a Java field or method signature string.
         * The {@code posRef} array 1-element array keeps the current index
         * position in the signature.
         * @throws ClassNotFoundException
         */
        private Class parseClassSig(ClassLoader loader, int[] posRef, String sig)
                throws ClassNotFoundException {
            Class cl;
            // The descriptor character is consumed before the switch, so posRef[0] - 1 is its
            // index.
            switch (sig.charAt(posRef[0]++)) {
                case '[':
                    {
                        // Array.
                        int begPos = posRef[0] - 1;
                        int endPos = posRef[0];
                        char ch;
                        while ((ch = sig.charAt(endPos)) == '[')
                            endPos++;
                        if (ch == 'L')
                            endPos = sig.indexOf(';',endPos) + 1;
                        else
                            endPos++;
                        String erasedSig = sig.substring(begPos,endPos);
                        posRef[0] = endPos;
                        cl = ProfilerImpl.loadClass(loader,
                                erasedSig.replace('/','.'));
                    }
                    break;
                case 'L':
                    // Class.
                    int endPos = sig.indexOf(';',posRef[0]);
                    String clsName = sig.substring(posRef[0],endPos);
                    posRef[0] = endPos + 1;
                    cl = ProfilerImpl.loadClass(loader,
                            clsName.replace('/','.'));
                    break;
                case 'Z':
                    // boolean
                    cl = boolean.class;
                    break;
                case 'C':
                    // char
                    cl = char.class;
                    break;
                case 'B':
                    // byte
                    cl = byte.class;
                    break;
                case 'S':
                    // short
                    cl = short.class;
                    break;
                case 'I':
                    // int
                    cl = int.class;
                    break;
                case 'F':
                    // float
                    cl = float.class;
                    break;
                case 'J':
                    // long
                    cl = long.class;
                    break;
                case 'D':
                    // double
                    cl = double.class;
                    break;
                default:
                    // Any other character means the descriptor is malformed or the position has
                    // drifted; the message shows the index.
                    throw new RuntimeException(
                            "bad signature at "
                                    + sig
                                    + " at index "
                                    + (posRef[0] - 1));
            }

            return cl;
        }

        private int getApiMethodRef(ConfigClass config,
                int opcode, int iccount, int index,
                String cname, String mname, String msig,
                List excTypes)
                throws CannotCompileException, NotFoundException
        {
            // The cache key is target class, name and descriptor; later call sites with the same
            // key get the same wrapper reference.
            String mkey = cname + "|" + mname + "|" + msig;
            Integer found = (Integer)stringRefs.get(mkey);
            if (found != null)
                return found.intValue();

            String theSig = msig;
            if (opcode == INVOKEVIRTUAL || opcode == INVOKEINTERFACE)
                theSig = "(L"+cname.replace('.','/')+";"+msig.substring(1);

            // The counter is per ClassInstrumenter. The method and its Operation field share the
            // name __api$N, which the class-file format allows because fields and methods are
            // looked up separately.
            int apiIndex = apiCounter++;

            String apiName = "__api$" + apiIndex;
            String opName = "__api$" + apiIndex;

            // Create methodRef for interior method.
            int clref = constPool.addClassInfo(ctClass);
            int methodRef = constPool.addMethodrefInfo(clref, apiName,
                    theSig);

            // The reference is cached before the wrapper is generated.
            stringRefs.put(mkey,new Integer(methodRef));

            // If the class already declares a method with this name and descriptor, no second one
            // is generated.
            CtMethod[] declared = ctClass.getDeclaredMethods();
            for (int i=0;  i<declared.length;  i++) {
                CtMethod cm = declared[i];
                if (cm.getName().equals(apiName)
                        && cm.getSignature().equals(theSig))
                    return methodRef;
            }

            // Synthesize an appropriate method which logs the call
            // before and after invoking the wrapped method.
            // A static or super call to an interface method must go through an InterfaceMethodref,
            // as the call site's own constant does.
            addApiWrapper(config, opcode, iccount, cname, mname, msig,
                    apiName, theSig, null, excTypes, opName,
                    constPool.getTag(index) == ConstPool.CONST_InterfaceMethodref);

            return methodRef;
        }

        private void addApiWrapper(ConfigClass config, int opcode, int iccount, String cname,
                String mname, String msig, String apiName, String apiSig,
                MethodInfo origin, List excTypes,
                String opName, boolean itf)
                throws CannotCompileException, NotFoundException
        {
            // Builds one wrapper method and its Operation field, appends the field's
            // initialization to the shared setup code, and adds the method to the class.
            MethodInfo apiWrapper = new MethodInfo(constPool, apiName,
                    apiSig);
            CtMethod apiMethod = CtMethod.make(apiWrapper, ctClass);
            // A wrapper for a renamed method takes over the original's access flags. A call-site
            // wrapper is private, and it is also static unless it must call on this through
            // invokespecial.
            if (origin != null) {
                apiMethod.setModifiers(origin.getAccessFlags());
            } else {
                if (opcode == INVOKESPECIAL) {
                    apiMethod.setModifiers(AccessFlag.PRIVATE);
                } else {
                    apiMethod.setModifiers(AccessFlag.STATIC|AccessFlag.PRIVATE);
                }
            }

            // Add operation reference field.
            FieldInfo fi = new FieldInfo(constPool,opName,
                    "L"+operationClassName+";");
            // Private static final, so the field can only be set from this class's <clinit>, which
            // is where the setup code ends up.
            fi.setAccessFlags(AccessFlag.FINAL|AccessFlag.STATIC
                    |AccessFlag.PRIVATE);
            classFile.addField(fi);

            int clipos = constPool.addClassInfo(ctClass);
            // The same field reference is used by the setup code (putstatic) and by the wrapper
            // (getstatic).
            int opref = constPool.addFieldrefInfo(clipos, opName,
                    fi.getDescriptor());

            // Insert initialization for operation.

            String handlerFactoryName = config.getCallHandlerFactoryName();
            // A configured call-handler factory switches the wrapper to the handleEnter/handleExit
            // protocol, which passes the target object, the boxed arguments, the result and the
            // throwable; without one, plain enter and exit are used.
            boolean boxArguments = handlerFactoryName != null;

            // Prepare static initializer for per-api operation

            int ucname = stringIndex(config.getUnitName(cname));
            // String constants go through stringIndex, so repeated names share a single entry.
            int imname = stringIndex(config.getMethodPresentation(mname));
            int mncname = stringIndex(config.getModuleName(cname));
            int imsig = stringIndex(msig);
            int catidx = stringIndex(config.getCategoryName());
            // 0 marks "no factory", since a valid constant index is never 0; aconst_null is pushed
            // in its place below.
            int hfidx = handlerFactoryName == null ? 0
                    : stringIndex(handlerFactoryName);

            // Pushes the six getOperation arguments in descriptor order: unit name, method
            // presentation, module name, signature, category and handler factory name.
            code.addLdc(ucname);
            code.addLdc(imname);
            code.addLdc(mncname);
            code.addLdc(imsig);
            code.addLdc(catidx);
            if (hfidx == 0)
                code.addOpcode(ACONST_NULL);
            else
                code.addLdc(hfidx);

            // The Operation returned by Profiler.getOperation is stored into the field; at run
            // time this happens once, when the class is initialized.
            code.add(INVOKESTATIC);
            code.addIndex(getOperationRef());
            code.growStack(-3);

            code.add(PUTSTATIC);
            code.addIndex(opref);
            code.growStack(-1);

            // Prepare wrapper method.

            // CallState cs = operation.enter() or operation.handleEnter(...);
            // try { <invoke>; cs.exit() or cs.handleExit(<result>); return; }
            // catch (Throwable t) { cs.exit() or cs.handleExceptionExit(t); throw t; }

            Bytecode wrapCode = new Bytecode(constPool);
            // The depth is recorded so that entering and storing the CallState can be checked to
            // leave the stack as it was.
            int pushed0 = wrapCode.getStackDepth();

            if (boxArguments)
                emitBoxArgs(opcode, msig, wrapCode, opref);
            else
                emitEnter(wrapCode, opref);

            // The CallState goes into the first local after the parameters. Example: a static
            // wrapper with descriptor (IJ)V uses slots 0 to 2 for parameters, so csLoc is 3; for
            // any opcode other than invokestatic one more slot is added.
            int csLoc = countArgSlots(apiSig);
            if (opcode != INVOKESTATIC)
                csLoc += 1;

            wrapCode.addAstore(csLoc);
            wrapCode.setMaxLocals(csLoc + 1);

            int pushed1 = wrapCode.getStackDepth();
            // Enter pushes one CallState and astore pops it, so the two depths must be equal.
            if (pushed0 != pushed1)
                throw new IllegalStateException("stack depth diff = " + (pushed1 - pushed0));

            // The protected range covers only the call to the target and not the enter code, so a
            // failure in enter is not reported as an exception exit.
            int tryBegin = wrapCode.length();
            emitInvoke(opcode, iccount, cname, mname, msig, apiSig,
                    wrapCode, itf);
            // emitArgLoads resets max locals from the argument slots; this check makes sure the
            // CallState slot still fits.
            if (wrapCode.getMaxLocals() <= csLoc)
                throw new IllegalStateException("bad allocation of local variable");
            // The normal path records the exit and then returns the target's result, which is
            // still on the stack.
            int tryEnd = wrapCode.length();
            if (boxArguments)
                emitHandleExit(msig, wrapCode, csLoc);
            else
                emitExit(wrapCode, csLoc);
            addReturnFor(apiSig,wrapCode);
            // The handler starts right after the return. The depth goes up by one because the JVM
            // enters a handler with the throwable as the only stack value.
            int catchBegin = wrapCode.length();
            wrapCode.growStack(1);
            if (boxArguments)
                emitHandleExceptionExit(wrapCode, csLoc);
            else
                emitExit(wrapCode, csLoc);
            // The throwable, left on the stack by the exit code, is rethrown unchanged.
            wrapCode.add(ATHROW);
            // Catch type 0 makes the handler catch any throwable.
            wrapCode.addExceptionHandler(tryBegin, tryEnd,
                    catchBegin, 0);


            // Attach code to wrapper method.
            apiWrapper.addAttribute(wrapCode.toCodeAttribute());
            apiWrapper.addAttribute(new SyntheticAttribute(constPool));
            // The handler is a branch target, which class files of version 50 and later must
            // describe in a StackMapTable.
            try {
                apiWrapper.rebuildStackMapIf6(ctClass.getClassPool(), classFile);
            }
            catch (BadBytecode bbc) {
                throw new CannotCompileException(bbc);
            }

            // The collected exception class indexes become the wrapper's throws clause; an empty
            // list adds no attribute.
            if (excTypes != null && !excTypes.isEmpty()) {
                int[] excList = new int[excTypes.size()];
                for (int i = 0; i < excList.length; i++)
                    excList[i] = ((Integer)excTypes.get(i)).intValue();
                ExceptionsAttribute exc = new ExceptionsAttribute(
                        constPool);
                exc.setExceptionIndexes(excList);
                apiWrapper.addAttribute(exc);
            }

            // Adding the CtMethod attaches the wrapper, whose MethodInfo was filled in above, to
            // the class.
            ctClass.addMethod(apiMethod);
        }

        /**
         * Wrapper method references keyed by class|name|descriptor; see getApiMethodRef.
         */
        Map stringRefs = new HashMap();
        /**
         * Lazy constant-pool indexes for Operation.enter and CallState.exit; 0 means not yet
         * added.
         */
        int enterRefCache = 0;
        int exitRefCache = 0;

        /**
         * Returns the constant-pool index of a String constant, adding it on first use and caching
         * it in utf8Refs.
         */
        int stringIndex(String s) {
            Integer ix = (Integer)utf8Refs.get(s);
            if (ix == null) {
                int nix = constPool.addStringInfo(s);
                ix = new Integer(nix);
                utf8Refs.put(s,ix);
            }
            return ix.intValue();
        }

        Map utf8Refs = new HashMap();
        /**
         * Next number for __api$N names.
         */
        private int apiCounter;
        private int profilerClassRef;
        private int operationRef;

        private int getOperationRef() {
            // Adds the Profiler.getOperation reference on first use; it takes six Strings and
            // returns an Operation.
            if (operationRef == 0)
                operationRef = constPool.addMethodrefInfo
                    (profilerClassRef(),
                     "getOperation",
                     "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                     +"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L"
                     +operationClassName+";");
            return operationRef;
        }

        private int profilerClassRef() {
            if (profilerClassRef == 0) {
                profilerClassRef = constPool.addClassInfo
                    (Profiler.class.getName());
            }

            return profilerClassRef;
        }


        /**
         * Leaves the CallState returned by enter on the stack. getstatic adds one to the tracked
         * depth, and the invokevirtual replaces the Operation with its result, so no further
         * adjustment is needed.
         */
        private void emitEnter(Bytecode code, int opref) {
            // CallState cs = operation.enter();

            code.add(GETSTATIC);
            code.addIndex(opref);
            code.growStack(1);

            code.add(INVOKEVIRTUAL);
            code.addIndex(getEnterRef());
        }

        /**
         * Loads the CallState from its local and calls exit, which lowers the depth by one. A
         * value already on the stack, whether result or throwable, is left untouched.
         */
        private void emitExit(Bytecode code, int csLoc) {
            // cs.exit();

            code.addAload(csLoc); // Load CallState reference.
            code.add(INVOKEVIRTUAL);
            code.addIndex(getExitRef());

            code.growStack(-1);
        }

        /**
         * On entry the stack holds the throwable. DUP, the load and SWAP give throwable,
         * CallState, throwable; the call consumes the top two, so the throwable remains for
         * athrow.
         */
        private void emitHandleExceptionExit(Bytecode code, int csLoc) {
            // cs.handleExceptionExit(t);

            code.addOpcode(DUP);
            code.addAload(csLoc); // Load CallState reference.
            code.addOpcode(SWAP);
            code.add(INVOKEVIRTUAL);
            code.addIndex(getHandleExceptionExitRef());

            code.growStack(-2);
        }

        /**
         * Reloads the wrapper's parameters in order and calls the target with its real opcode and
         * descriptor; for virtual and interface calls the receiver is the first parameter of
         * apiSig.
         */
        private void emitInvoke(int opcode, int iccount,
                String cname, String mname, String msig,
                String apiSig, Bytecode code, boolean itf) {
            emitArgLoads(opcode, apiSig, code);
            switch (opcode) {
                case INVOKEVIRTUAL:
                    code.addInvokevirtual(cname,mname,msig);
                    break;
                case INVOKESPECIAL:
                    // An invokespecial target can be an interface method, so the itf flag, taken
                    // from the call site's constant tag, chooses the kind of reference.
                    code.addInvokespecial(itf,constPool.addClassInfo(cname),mname,msig);
                    break;
                case INVOKESTATIC:
                    // A static interface method needs an InterfaceMethodref. growStack applies the
                    // descriptor's net stack effect, which add does not track.
                    if (itf) {
                        code.add(INVOKESTATIC);
                        code.addIndex(constPool.addInterfaceMethodrefInfo(
                                constPool.addClassInfo(cname),mname,msig));
                        code.growStack(Descriptor.dataSize(msig));
                    }
                    else
                        code.addInvokestatic(cname,mname,msig);
                    break;
                case INVOKEINTERFACE:
                    // The original argument-count byte is passed on unchanged.
                    code.addInvokeinterface(cname,mname,msig,iccount);
                    break;
            }
        }

        /**
         * On entry the stack holds the target's result, if any. After boxing, the CallState is
         * loaded and swapped below the boxed value, and handleExit consumes both, leaving the raw
         * result for the return. Example: for an int the stack goes result, result, Integer, then
         * result, CallState, Integer, then result.
         */
        private void emitHandleExit(String apiSig, Bytecode code, int csLoc) {
            emitResultStore(apiSig,code);

            int curpos = code.getStackDepth();
            code.addAload(csLoc); // CallState
            checkStackDepth(code,curpos,1);
            code.addOpcode(SWAP); // CallState below the boxed result.
            checkStackDepth(code,curpos,1);
            code.add(INVOKEVIRTUAL);
            code.addIndex(getHandleExitRef());
            // add does not track the call's effect, so the two consumed values are dropped by
            // hand.
            code.growStack(-2);

            checkStackDepth(code,curpos,-1);
        }

        /**
         * Duplicates the result and boxes the copy; for void, null stands as the boxed result.
         * Either way the stack grows by exactly one.
         */
        private void emitResultStore(String apiSig, Bytecode code) {
            int curpos = code.getStackDepth();
            int pos = apiSig.lastIndexOf(')')+1;
            switch (apiSig.charAt(pos)) {
                // long and double take two stack words, so DUP2 copies them.
                case 'D':
                case 'J':
                    code.addOpcode(DUP2);
                    emitBoxArg(new int[]{pos},null,apiSig,code);
                    checkStackDepth(code,curpos,1);
                    break;
                case 'V':
                    code.addOpcode(ACONST_NULL);
                    checkStackDepth(code,curpos,1);
                    break;
                default:
                    code.addOpcode(DUP);
                    emitBoxArg(new int[]{pos},null,apiSig,code);
                    checkStackDepth(code,curpos,1);
            }
        }

        private void emitBoxArgs(int opcode, String apiSig, Bytecode code, int opref) {
            // Once this code has run, we should have a CallState
            // instance on the stack, ready for a call to handleExit.
            //
            // CallState cs = operation.handleEnter(this or null, new Object[]{<boxed arguments>});

            code.add(GETSTATIC);
            code.addIndex(opref);

            // curpos is the depth with the Operation on the stack. The checks below expect,
            // relative to it, +1 after the target, +2 with the array, +3 after the array copy, +4
            // with the index, +5 with the boxed value, and +2 again after aastore.
            code.growStack(1);
            int curpos = code.getStackDepth();

            int[] posRef = {0};
            int[] argNumRef = {0};

            // A static call has no target object, so null is passed. Otherwise slot 0 holds this
            // or the receiver, and the arguments start at slot 1.
            if (opcode == INVOKESTATIC)
                code.addOpcode(ACONST_NULL);
            else {
                code.addAload(0); // this pointer
                argNumRef[0] = 1;
            }

            checkStackDepth(code,curpos,1);

            // apiSig here is the target's own descriptor without the receiver, so the count covers
            // only the real arguments. Example: (IJ)V gives 2, with the int from slot 1 and the
            // long from slots 2 and 3 for an instance call.
            int argCount = countParams(apiSig); // Prepare for array allocation.

            code.addIconst(argCount);
            checkStackDepth(code,curpos,2);

            code.addAnewarray("java/lang/Object");
            checkStackDepth(code,curpos,2);

            // Position 1 skips '('; emitBoxArg advances both the position and the slot for each
            // argument.
            posRef[0] = 1;
            for (int i = 0; i < argCount; i++) {
                code.addOpcode(DUP);

                checkStackDepth(code,curpos,3);

                code.addIconst(i);

                checkStackDepth(code,curpos,4);

                int n0 = code.getStackDepth();
                int sp = posRef[0];
                int an = argNumRef[0];
                try {
                    emitBoxArg(posRef,argNumRef,apiSig,code);
                }
                catch (IllegalStateException ise) {
                    // On a depth mismatch the signature, argument count, position and slot are
                    // printed before the exception is rethrown.
                    System.err.println("signature: "+apiSig
                            +"; argCount="+argCount
                            +"; pos#="+sp
                            +"; arg#="+an);
                    throw ise;
                }
                int n1 = code.getStackDepth();
                // Each boxed argument must add exactly one stack value.
                if (n1-n0 != 1)
                    throw new IllegalStateException("box pused "+(n1-n0)+" @sig="+apiSig.substring(sp));

                checkStackDepth(code,curpos,5);

                code.addOpcode(AASTORE);
                // array[i] = boxed argument.

                checkStackDepth(code,curpos,2);
            }

            code.add(INVOKEVIRTUAL);
            code.addIndex(getHandleEnterRef());
            // handleEnter consumes the Operation, the target and the array and returns the
            // CallState; the adjustment by -2 brings the depth from curpos+2 back to curpos.
            code.growStack(-2);
        }

        /**
         * The tracked depth must be exactly curpos + offset; otherwise generation stops with
         * IllegalStateException.
         */
        private void checkStackDepth(Bytecode code, int curpos, int offset) {
            if (code.getStackDepth() != curpos + offset)
                throw new IllegalStateException("bad stack depth");
        }

        private void emitArgLoads(int opcode, String apiSig, Bytecode code) {
            // Prepare for arguments

            int[] posRef = {0};
            int[] argNumRef = {0};

            // Only the parameter list between the parentheses is passed on to addArgLoad.
            String sig = apiSig.substring(1, apiSig.indexOf(')'));

            // An invokespecial wrapper is an instance method, so this comes from slot 0 and the
            // parameters start at slot 1.
            if (opcode == INVOKESPECIAL) {
                code.addAload(argNumRef[0]++);
            }

            while (addArgLoad(code, sig, posRef, argNumRef))
                ;

            // Max locals covers every parameter slot plus two spare slots, which hold the
            // CallState local chosen in addApiWrapper.
            code.setMaxLocals(argNumRef[0] + 2);
        }

        /**
         * Counts parameters, one per type regardless of size. Example: (I[JLjava/lang/String;)V
         * gives 3.
         */
        private int countParams(String sig) {
            if (sig.charAt(0) != '(')
                throw new IllegalArgumentException("does not start with open");
            int ix = 1;
            int count = 0;
            char c;
            while ((c = sig.charAt(ix++)) != ')') {
                count++;
                // Object types skip to ';'. Arrays skip their run of '[' and then the element
                // type, where a primitive element has already been consumed by the inner loop.
                if (c == 'L')
                    ix = sig.indexOf(';',ix) + 1;
                else if (c == '[') {
                    // array
                    while ((c = sig.charAt(ix++)) == '[')
                        ;
                    if (c == 'L')
                        ix = sig.indexOf(';',ix) + 1;
                }
            }

            return count;
        }

        /**
         * Same walk as countParams, but long and double count two, matching their local slot use.
         * Example: (JI[D)V gives 4.
         */
        private int countArgSlots(String sig) {
            if (sig.charAt(0) != '(')
                throw new IllegalArgumentException("does not start with open");
            int ix = 1;
            int count = 0;
            char c;
            while ((c = sig.charAt(ix++)) != ')') {
                count++;
                if (c == 'L')
                    ix = sig.indexOf(';',ix) + 1;
                else if (c == '[') {
                    // array
                    while ((c = sig.charAt(ix++)) == '[')
                        ;
                    if (c == 'L')
                        ix = sig.indexOf(';',ix) + 1;
                }
                else if (c == 'J' || c == 'D')
                    count++;
            }

            return count;
        }

        /**
         * With argNumRef, the next argument is loaded from its local and boxed; with null, the
         * value already on the stack is boxed. References and arrays need no boxing: they are
         * loaded as they are, or left in place when argNumRef is null.
         */
        private void emitBoxArg(int[] posRef, int[] argNumRef, String sig,
                Bytecode code) {
            switch (sig.charAt(posRef[0]++)) {
                case 'L':
                    // Class.
                    posRef[0] = sig.indexOf(';',posRef[0]) + 1;
                    if (argNumRef != null)
                        code.addAload(argNumRef[0]++);
                    break;
                case '[':
                    while (sig.charAt(posRef[0]) == '[')
                        posRef[0]++;
                    // Simple type or class name or array prefix
                    if (sig.charAt(posRef[0]) == 'L') {
                        posRef[0] = sig.indexOf(';',posRef[0]) + 1;
                    } else
                        posRef[0]++;
                    if (argNumRef != null)
                        code.addAload(argNumRef[0]++);
                    break;
                case 'Z':
                    // boolean
                    emitBoxNarrow(argNumRef,code,"java/lang/Boolean",'Z');
                    break;
                case 'C':
                    // char
                    emitBoxNarrow(argNumRef,code,"java/lang/Character",'C');
                    break;
                case 'B':
                    // byte
                    emitBoxNarrow(argNumRef,code,"java/lang/Byte",'B');
                    break;
                case 'S':
                    // short
                    emitBoxNarrow(argNumRef,code,"java/lang/Short",'S');
                    break;
                case 'I':
                    // int
                    emitBoxNarrow(argNumRef,code,"java/lang/Integer",'I');
                    break;
                case 'F':
                    // float
                    emitBoxNarrow(argNumRef,code,"java/lang/Float",'F');
                    break;
                case 'J':
                    // long
                    emitBoxWide(argNumRef,code,"java/lang/Long",'J');
                    break;
                case 'D':
                    // double
                    emitBoxWide(argNumRef,code,"java/lang/Double",'D');
                    break;
                default:
                    // Any other character, such as ')' or 'V' when the position is off, is
                    // reported together with the rest of the signature.
                    throw new IllegalStateException(
                            "bad signature: " + sig.substring(posRef[0] - 1));
            }
        }

        /**
         * Creates the wrapper object with new and calls its one-primitive constructor. With the
         * value already on the stack (argNumRef null), DUP_X1 and SWAP turn value, obj into obj,
         * obj, value, so the constructor consumes the copy and the value and leaves the
         * initialized object.
         */
        private void emitBoxNarrow(int[] argNumRef, Bytecode code, String type, char sig) {
            code.addNew(type);
            if (argNumRef == null) {
                code.add(DUP_X1);
                // add does not track DUP_X1, so the extra word is counted by hand.
                code.growStack(1);
                code.add(SWAP); // Get the boxed object as 'first' stack element.
            } else {
                code.add(DUP);
                // For the same reason DUP is counted by hand here.
                code.growStack(1); // Extra on stack.
                switch (sig) {
                    case 'C':
                    case 'B':
                    case 'S':
                    case 'Z':
                    case 'I':
                        code.addIload(argNumRef[0]);
                        argNumRef[0]++;
                        break;
                    case 'F':
                        code.addFload(argNumRef[0]);
                        argNumRef[0]++;
                        break;
                    default:
                        throw new IllegalStateException("Unknown sig: "
                                + sig);
                }
            }


            // The constructor descriptor is built from the primitive, e.g. (I)V for Integer.
            code.addInvokespecial(type, "<init>", "(" + sig + ")V");
        }

        /**
         * Like emitBoxNarrow, but for two-word values. With the value on the stack, NEW and DUP
         * give value, obj, obj; DUP2_X2 copies the two references below the value and POP2 removes
         * the top pair, leaving obj, obj, value for the (J)V or (D)V constructor.
         */
        private void emitBoxWide(int[] argNumRef, Bytecode code, String type, char sig) {
            code.addNew(type);
            if (argNumRef == null) {
                code.addOpcode(DUP);
                code.addOpcode(DUP2_X2);
                code.addOpcode(POP2);
            } else {
                // addOpcode tracks the depth for DUP itself, unlike add in emitBoxNarrow.
                code.addOpcode(DUP);
                switch (sig) {
                    case 'D':
                        code.addDload(argNumRef[0]);
                        argNumRef[0] += 2;
                        break;
                    case 'J':
                        code.addLload(argNumRef[0]);
                        argNumRef[0] += 2;
                        break;
                    default:
                        throw new IllegalStateException("unknown sig: "
                                + sig);
                }
            }

            code.addInvokespecial(type, "<init>", "(" + sig + ")V");
        }

        /**
         * Method reference for Operation.enter() returning a CallState, created on first use.
         */
        private int getEnterRef() {
            if (enterRefCache == 0) {
                enterRefCache = constPool.addMethodrefInfo(
                        getOperationClassRef(), "enter",
                        "()L"+callStateClassName+";");
            }

            return enterRefCache;
        }

        private int handleEnterRef;

        /**
         * Operation.handleEnter(Object, Object[]) returning a CallState, used only when a handler
         * factory is configured.
         */
        private int getHandleEnterRef() {
            if (handleEnterRef == 0) {
                handleEnterRef = constPool.addMethodrefInfo(
                        getOperationClassRef(),"handleEnter",
                        "(Ljava/lang/Object;[Ljava/lang/Object;)L"+callStateClassName+";");
            }

            return handleEnterRef;
        }

        private int getExitRef() {
            if (exitRefCache == 0) {
                exitRefCache = constPool.addMethodrefInfo(getCallStateClassRef(),
                        "exit","()V");
            }

            return exitRefCache;
        }

        private int handleExitRef;
        private int handleExceptionExitRef;

        /**
         * CallState.handleExit(Object) receives the boxed result, or null for void.
         */
        private int getHandleExitRef() {
            if (handleExitRef == 0) {
                handleExitRef = constPool.addMethodrefInfo(getCallStateClassRef(),
                        "handleExit","(Ljava/lang/Object;)V");
            }

            return handleExitRef;
        }

        /**
         * CallState.handleExceptionExit(Throwable) receives the caught throwable before it is
         * rethrown.
         */
        private int getHandleExceptionExitRef() {
            if (handleExceptionExitRef == 0) {
                handleExceptionExitRef = constPool.addMethodrefInfo(getCallStateClassRef(),
                        "handleExceptionExit","(Ljava/lang/Throwable;)V");
            }

            return handleExceptionExitRef;
        }

        /**
         * Class constants are added under slash names and cached like the method references.
         */
        private int getCallStateClassRef() {
            if (callStateClassRef == 0) {
                callStateClassRef = constPool.addClassInfo(callStateClassName);
            }
            return callStateClassRef;
        }

        private int getOperationClassRef() {
            if (operationClassRef == 0) {
                operationClassRef = constPool.addClassInfo(operationClassName);
            }
            return operationClassRef;
        }
    }
}
