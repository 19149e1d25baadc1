/*
 * Keeps one shared registry of indexed classes, metadata collectors and queued instrumentors, and
 * rewrites DEX files with dexlib2. loadDexFile feeds each collector and addDexFile indexes classes
 * for scan. Scan results reach the rewriter only through the AgentOptions given to setOptions, so
 * options and index must be in place before instrumentDex. instrumentDex rewrites every class
 * through a DexRewriter, whose Code helper edits one method's instructions, then appends the
 * classes the queued instrumentors emit and writes both to the output file. The queue is cleared
 * once all instrumentors have emitted their classes, so each one's classes go into a single DEX
 * file.
 */
package unnamed;

import com.dynatrace.android.instrumentation.AdkInstrumentor;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction10x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.writer.pool.DexPool;
import org.ow2.asmdex.ApplicationWriter;

/**
 * Holds the classes of the APK's DEX files and what the scans found in them, and rewrites a DEX
 * file so that its code calls the agent: lifecycle callbacks in activities and the application
 * class, enter and exit callbacks in listener methods, and the web request mappings at call sites.
 */
public class AgentRegistry {

    private static final Logger logger = Logger.getLogger(AgentRegistry.class.getName());
    /**
     * The one shared instance; its index, collectors, queue and options persist across calls, so
     * every DEX file of a run sees the same classes.
     */
    private static final AgentRegistry INSTANCE = new AgentRegistry();

    private static final String CALLBACK = "Lcom/dynatrace/android/callback/Callback;";
    private static final String OK_CALLBACK = "Lcom/dynatrace/android/callback/OkCallback;";
    private static final String OBJECT = "Ljava/lang/Object;";
    /** Platform HTTP types, each followed by its superclasses; the DEX files hold none of them. */
    private static final List<String> PLATFORM_HTTP_TYPES = Arrays.asList(
            "Ljavax/net/ssl/HttpsURLConnection;", "Ljava/net/HttpURLConnection;", "Ljava/net/URLConnection;");

    /**
     * The rewriter resolves supertypes, constructors and callback classes here, so it only knows
     * classes indexed before instrumentDex is called.
     */
    private final ClassIndex classIndex = new ClassIndex();
    private final List<MetadataCollector> collectors = new ArrayList<MetadataCollector>();
    /**
     * Filled by instrument and emptied by the next instrumentDex whose instrumentors all succeed.
     */
    private final List<Instrumentor> instrumentors = new ArrayList<Instrumentor>();
    private AgentOptions options = new AgentOptions();
    private DedexerClone disassembler;

    public static AgentRegistry getInstance() {
        return INSTANCE;
    }

    public ClassIndex classIndex() {
        return classIndex;
    }

    public ClassIndex getClasses() {
        return classIndex;
    }

    /** Reads a DEX file; each metadata collector reads it too. */
    public DexFile loadDexFile(String path) {
        DexFile dexFile;
        try {
            // Load failures become an unchecked IllegalArgumentException, and no collector runs
            // for that file.
            dexFile = DexFile.load(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read DEX file " + path, e);
        }
        // Collectors run in the order they were added, each on the same DexFile object.
        for (MetadataCollector collector : collectors) {
            collector.collect(dexFile);
        }
        return dexFile;
    }

    public void addDexFile(DexFile dexFile) {
        classIndex.indexDexFile(dexFile);
    }

    public void addMetadataCollector(MetadataCollector collector) {
        collectors.add(collector);
    }

    public void setOptions(AgentOptions options) {
        this.options = options;
    }

    public void setDisassembler(DedexerClone disassembler) {
        this.disassembler = disassembler;
    }

    /** The names of the indexed classes that the instrumenter takes. */
    public Vector<String> scan(Instrumenter instrumenter) {
        Vector<String> found = new Vector<String>();
        // Names come in the form ClassInfo.getName gives (ActivityFilter strips its first and last
        // character to get "a.b.C" from "La/b/C;"), the same form DexRewriter compares with class
        // types; nothing found gives an empty Vector.
        for (ClassInfo info : classIndex.getClasses()) {
            if (instrumenter.isCandidateClass(info)) {
                found.add(info.getName());
            }
        }
        return found;
    }

    /** The instrumentor adds its classes to the next DEX file that instrumentDex writes. */
    public void instrument(ClassFilter filter, Instrumentor instrumentor) {
        // Instrumentors run in the order they are queued here.
        instrumentors.add(instrumentor);
    }

    /** Writes the instrumented code of the DEX file in to out; returns 0, or 1 on failure. */
    public int instrumentDex(String in, String out) {
        try {
            // Loaded directly rather than through loadDexFile, so the metadata collectors do not
            // run on this pass.
            DexFile dexFile = DexFile.load(in);
            List<ClassDef> classes = new ArrayList<ClassDef>();
            // One DexRewriter per file: its fields read options and Config when it is built, and
            // changedMethods counts only this file's methods.
            DexRewriter rewriter = new DexRewriter();
            for (ClassDef def : dexFile.getClasses()) {
                classes.add(rewriter.rewrite(def));
            }
            ApplicationWriter writer = new ApplicationWriter();
            for (Instrumentor instrumentor : instrumentors) {
                // The first instrumentor that returns nonzero stops everything: no output is
                // written and the queue is kept.
                if (instrumentor.instrumentApplication(writer) != 0) {
                    return 1;
                }
            }
            instrumentors.clear();
            // The writer's bytes are parsed back with default opcodes so their classes can join
            // the rewritten ones in one pool.
            classes.addAll(new DexBackedDexFile(Opcodes.getDefault(), writer.toByteArray()).getClasses());
            // The output keeps the input file's opcodes.
            DexPool.writeTo(out, new ImmutableDexFile(dexFile.getOpcodes(), classes));
            logger.fine(String.format("%s: %d methods instrumented", out, rewriter.changedMethods));
            return 0;
        } catch (Exception e) {
            // Any exception, from loading, rewriting or writing, is logged and reported as 1.
            logger.log(Level.SEVERE, "Failed to instrument " + in, e);
            return 1;
        }
    }

    private static Set<String> asSet(Vector<String> names) {
        return (names != null) ? new HashSet<String>(names) : new HashSet<String>();
    }

    /**
     * Names not found in the index are dropped, so the candidate lists hold indexed classes only.
     */
    private Vector<ClassInfo> infos(Vector<String> names) {
        Vector<ClassInfo> infos = new Vector<ClassInfo>();
        if (names != null) {
            for (String name : names) {
                ClassInfo info = classIndex.findClass(name);
                if (info != null) {
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /** The extra call site mappings of Config, "Lclass;.method.signature" to the same form. */
    private static Map<String, ClassFilter> configMappings() {
        Map<String, ClassFilter> mappings = new HashMap<String, ClassFilter>();
        for (String key : Config.getInstance().getProperties().stringPropertyNames()) {
            String value = Config.getInstance().getValue(key);
            // Only keys that start with "L" and contain ";." count, and only when the value has
            // the same "class;.method.signature" shape; other properties are ignored.
            if (key.startsWith("L") && key.contains(";.") && value != null && value.contains(";.")) {
                // Example: value "Lx/Cb;.open.Ljava/io/InputStream;Ljava/net/URL;" has ";." at 5,
                // so method is 7 and the class is "Lx/Cb;" with its ";"; the next "." is at 11,
                // giving the name "open" and the signature "Ljava/io/InputStream;Ljava/net/URL;",
                // return type first.
                int method = value.indexOf(";.") + 2;
                int signature = value.indexOf('.', method);
                mappings.put(key, new ClassFilter(value.substring(0, method - 1),
                        value.substring(method, signature), value.substring(signature + 1)));
            }
        }
        return mappings;
    }

    /** Rewrites the classes of one DEX file according to the scan results. */
    private final class DexRewriter {
        /**
         * Call sites are only rewritten when an HTTP class list was set, even an empty one; the
         * Config mappings then still apply.
         */
        final boolean webRequests = options.getHttpClasses() != null;
        final Set<String> activities = asSet(options.getActivities());
        final Set<String> listeners = asSet(options.getListeners());
        final Vector<ClassInfo> httpCandidates = infos(options.getHttpClasses());
        final Vector<ClassInfo> listenerCandidates = infos(options.getListeners());
        final Map<String, ClassFilter> callMappings = configMappings();
        /**
         * The ";" is appended so that the value can equal def.getType().
         */
        final String applicationClass = AdkInstrumentor.toDescriptor(Config.getInstance().getValue("application.class")) + ";";
        /**
         * Null when no listener classes were given, which turns listener hooks off for every
         * method.
         */
        final ListenerInstrumenter listenerFilter = listeners.isEmpty() ? null
                : new ListenerInstrumenter(null, new Vector<String>());
        /**
         * Only isCandidateMethod is used, which needs no manifest list: lifecycle methods match by
         * name plus signature and must not be static.
         */
        final ActivityFilter lifecycleFilter = new ActivityFilter(null, null);
        int changedMethods = 0;

        ClassDef rewrite(ClassDef def) {
            List<Method> direct = new ArrayList<Method>();
            List<Method> virtual = new ArrayList<Method>();
            boolean changed = rewriteAll(def, def.getDirectMethods(), direct);
            changed |= rewriteAll(def, def.getVirtualMethods(), virtual);
            // An unchanged class is returned as the very same object, so it is written as it was
            // read.
            if (!changed) {
                return def;
            }
            // Method order in the direct and virtual lists is kept; fields, annotations and
            // interfaces carry over unchanged.
            return new ImmutableClassDef(def.getType(), def.getAccessFlags(), def.getSuperclass(), def.getInterfaces(),
                    def.getSourceFile(), def.getAnnotations(), def.getStaticFields(), def.getInstanceFields(), direct, virtual);
        }

        private boolean rewriteAll(ClassDef def, Iterable<? extends Method> methods, List<Method> result) {
            boolean changed = false;
            for (Method method : methods) {
                Method rewritten = rewrite(def, method);
                // Identity works here because rewrite(def, method) returns the same Method object
                // whenever it changes nothing.
                changed |= rewritten != method;
                result.add(rewritten);
            }
            return changed;
        }

        private Method rewrite(ClassDef def, Method method) {
            // Abstract and native methods have no code to edit.
            if (method.getImplementation() == null) {
                return method;
            }
            MethodInfo info = MethodInfo.of(method);
            // Code copies the implementation into a mutable one, so the original Method stays
            // untouched unless a new ImmutableMethod is built.
            Code code = new Code(def.getType(), method);
            // Call sites are rewritten first; then listener, lifecycle and application calls are
            // each inserted at index 0, so a later insertion runs before an earlier one: the
            // application onCreate call runs first.
            try {
                if (webRequests) {
                    // isIncludedClass decides whether built-in HTTP mappings apply in this class;
                    // Config mappings apply in every class.
                    rewriteCallSites(code, info, options.isIncludedClass(def.getType()));
                }
                if (listenerFilter != null && listeners.contains(def.getType()) && listenerFilter.isCandidateMethod(info)) {
                    ClassFilter hook = ListenerInstrumenter.findMapping(def.getType(), info.getName(), info.getSignature(), listenerCandidates);
                    if (hook != null) {
                        addListenerCallbacks(code, hook);
                    }
                }
                if (activities.contains(def.getType()) && lifecycleFilter.isCandidateMethod(info)) {
                    // The activity, from this's register, is the only argument, and the call runs
                    // before any of the method's own code.
                    code.invokeAt(0, CALLBACK, info.getName(), "VLandroid/app/Activity;", code.thisRegister());
                }
                // Only the instance method onCreate()V of the configured application class gets
                // this call.
                if (def.getType().equals(applicationClass) && "onCreate".equals(info.getName())
                        && "V".equals(info.getSignature()) && !info.isStatic()) {
                    code.invokeAt(0, CALLBACK, "onCreate", "VLandroid/app/Application;", code.thisRegister());
                }
            } catch (RuntimeException e) {
                // A failure in any step, such as registers an invoke-static cannot reach, leaves
                // the whole method as it was; edits already made to the Code copy are dropped.
                logger.log(Level.WARNING, "Not instrumenting " + def.getType() + "." + info.getName(), e);
                return method;
            }
            // When no step matched, changed stays false and the original Method is kept.
            if (!code.changed) {
                return method;
            }
            changedMethods++;
            // Only the implementation is swapped; name, parameters, flags and annotations stay the
            // same.
            return new ImmutableMethod(method.getDefiningClass(), method.getName(), method.getParameters(),
                    method.getReturnType(), method.getAccessFlags(), method.getAnnotations(),
                    method.getHiddenApiRestrictions(), code.impl);
        }

        /**
         * Replaces or follows the web request calls of the method with their callbacks; outside the
         * included classes only the Config mappings apply.
         */
        private void rewriteCallSites(Code code, MethodInfo caller, boolean included) {
            // The size is read on every pass because insertions grow the list; after each
            // insertion i is moved onto the new call so the loop's i++ passes it.
            for (int i = 0; i < code.impl.getInstructions().size(); i++) {
                Instruction in = code.impl.getInstructions().get(i);
                Opcode op = in.getOpcode();
                // Only virtual, interface and direct invokes with a method reference are looked
                // at; super and static calls are never mapped.
                if (!(in instanceof ReferenceInstruction) || !(((ReferenceInstruction) in).getReference() instanceof MethodReference)
                        || op == Opcode.INVOKE_SUPER || op == Opcode.INVOKE_SUPER_RANGE
                        || op == Opcode.INVOKE_STATIC || op == Opcode.INVOKE_STATIC_RANGE) {
                    continue;
                }
                MethodReference ref = (MethodReference) ((ReferenceInstruction) in).getReference();
                String signature = MethodInfo.signature(ref.getReturnType(), ref.getParameterTypes());
                boolean constructor = "<init>".equals(ref.getName());
                // Direct invokes are private methods or constructors; only constructors go on.
                if ((op == Opcode.INVOKE_DIRECT || op == Opcode.INVOKE_DIRECT_RANGE) && !constructor) {
                    continue;
                }
                // The key has the same form as the Config keys: class descriptor, ".", name, ".",
                // then the return-then-parameters signature.
                ClassFilter configured = callMappings.get(ref.getDefiningClass() + "." + ref.getName() + "." + signature);
                // A Config mapping always wins; outside the included classes nothing else is
                // looked up.
                ClassFilter hook = (configured != null || !included) ? configured
                        : findCallHook(ref.getDefiningClass(), ref.getName(), signature);
                if (hook == null) {
                    continue;
                }
                int[] regs = Code.registers(in);
                List<String> hookTypes = MethodInfo.types(hook.getSignature());
                // Example: conn.getInputStream() has no parameters and returns
                // Ljava/io/InputStream;, so a hook with types [InputStream, HttpURLConnection] has
                // size 0 + 2 and the same return type, and the call is replaced in place with the
                // receiver as first argument.
                if (!constructor && hookTypes.size() == ref.getParameterTypes().size() + 2
                        && hookTypes.get(0).equals(ref.getReturnType())) {
                    // the callback takes the receiver first and returns what the call returns
                    code.replace(i, hook, regs, in instanceof RegisterRangeInstruction);
                } else if (hookTypes.size() == 2 && constructor) {
                    // a constructor of the object itself (this(...) or super(...)) is no new object,
                    // unless a Config mapping names the constructor that this(...) calls
                    boolean ownInit = "<init>".equals(caller.getName()) && regs[0] == code.thisRegister()
                            && (configured == null || !ref.getDefiningClass().equals(code.classType));
                    // The hook goes right after the constructor call, once the object is
                    // initialized, and receives it from regs[0].
                    if (!ownInit) {
                        // invokeAt returns 1, so i lands on the inserted call and the loop's i++
                        // steps past it.
                        i += code.invokeAt(i + 1, hook.getClassName(), hook.getMethodName(), hook.getSignature(), regs[0]);
                    }
                } else if (hookTypes.size() == 2 && i + 1 < code.impl.getInstructions().size()
                        && code.impl.getInstructions().get(i + 1).getOpcode() == Opcode.MOVE_RESULT_OBJECT) {
                    // A call whose result is not taken by a following move-result-object gets no
                    // hook; otherwise the hook receives the register that instruction fills.
                    int result = ((OneRegisterInstruction) code.impl.getInstructions().get(i + 1)).getRegisterA();
                    // The hook goes after the move-result (i + 2); i ends on the inserted call and
                    // the loop's i++ passes it.
                    i += 1 + code.invokeAt(i + 2, hook.getClassName(), hook.getMethodName(), hook.getSignature(), result);
                }
            }
        }

        /**
         * The callback for a call: a mapping of the called class or, for an indexed class, of its
         * supertypes; a platform HTTP class also takes its superclasses'.
         */
        private ClassFilter findCallHook(String type, String name, String signature) {
            ClassInfo info = classIndex.findClass(type);
            if (info != null) {
                // For an indexed class a constructor only counts when
                // HttpInstrumenter.declaresConstructor accepts it against the HTTP candidates.
                if ("<init>".equals(name) && !HttpInstrumenter.declaresConstructor(type, name, signature, httpCandidates)) {
                    return null;
                }
                return HttpInstrumenter.findMappingFor(info, new MethodInfo(type, name, signature, 0));
            }
            // Example: Ljava/net/HttpURLConnection; is at index 1, so HttpURLConnection and then
            // URLConnection are tried, but not HttpsURLConnection; a type outside the list is
            // tried alone.
            int platform = PLATFORM_HTTP_TYPES.indexOf(type);
            List<String> types = (platform >= 0) ? PLATFORM_HTTP_TYPES.subList(platform, PLATFORM_HTTP_TYPES.size())
                    : Arrays.asList(type);
            for (String candidate : types) {
                ClassFilter hook = HttpInstrumenter.findMapping(candidate, name, signature);
                if (hook != null) {
                    return hook;
                }
            }
            return null;
        }

        /**
         * Calls hook_ENTER with the arguments it takes first and hook_EXIT before each return, or,
         * for a callback outside Callback and OkCallback, the hook itself first.
         */
        private void addListenerCallbacks(Code code, ClassFilter hook) {
            // The first type is the hook's return type, so the rest are its parameters, filled
            // from this and the method's own parameters.
            List<String> types = MethodInfo.types(hook.getSignature());
            int[] args = code.matchArguments(types.subList(1, types.size()), classIndex.findClass(code.classType));
            // With any parameter left unfilled, the method gets neither enter nor exit calls.
            if (args == null) {
                logger.fine("No arguments for " + hook.getName() + " in " + code.classType);
                return;
            }
            boolean enterExit = CALLBACK.equals(hook.getClassName()) || OK_CALLBACK.equals(hook.getClassName());
            String enterName = enterExit ? hook.getMethodName() + "_ENTER" : hook.getMethodName();
            // The exit call takes no arguments and has signature V; it is only added when the
            // callback class is indexed and declares that name.
            if (enterExit && declares(hook.getClassName(), hook.getMethodName() + "_EXIT")) {
                code.beforeReturns(hook.getClassName(), hook.getMethodName() + "_EXIT");
            }
            // The enter call reuses the hook's signature, so the _ENTER method is referenced with
            // the hook's parameter types.
            code.invokeAt(0, hook.getClassName(), enterName, hook.getSignature(), args);
        }

        private boolean declares(String className, String methodName) {
            ClassInfo info = classIndex.findClass(className);
            return info != null && !info.findMethods(new MethodNameFilter(methodName)).isEmpty();
        }
    }

    /** The code of one method while it is rewritten. */
    private static final class Code {
        final String classType;
        final Method method;
        final MutableMethodImplementation impl;
        boolean changed = false;

        Code(String classType, Method method) {
            this.classType = classType;
            this.method = method;
            this.impl = new MutableMethodImplementation(method.getImplementation());
        }

        /** The register of this; parameters are the last registers of the frame. */
        int thisRegister() {
            // Example: 10 registers and parameters (J, I) give ins = 1 + 2 + 1 = 4, so this is v6,
            // the long v7 and v8, the int v9; one register is always counted for this.
            int ins = 1;
            for (CharSequence type : method.getParameterTypes()) {
                ins += width(type);
            }
            return impl.getRegisterCount() - ins;
        }

        /** Registers a parameter takes: two for long and double. */
        private static int width(CharSequence type) {
            // A descriptor starts with its kind letter; J is long and D is double.
            return (type.charAt(0) == 'J' || type.charAt(0) == 'D') ? 2 : 1;
        }

        /**
         * Picks for each parameter type, in order, the next of this and the method's parameters
         * that fits: the same type, a reference for Object, or this for a supertype of its class.
         * Returns null when one does not fit.
         */
        int[] matchArguments(List<String> types, ClassInfo thisClass) {
            List<String> candTypes = new ArrayList<String>();
            List<Integer> candRegs = new ArrayList<Integer>();
            // Example: with this in v4 and parameters (Landroid/view/View;, I) in v5 and v6, hook
            // parameters [Landroid/view/View;] skip this when its class is no View and give {5}.
            int reg = thisRegister();
            candTypes.add(null);
            candRegs.add(reg++);
            for (CharSequence type : method.getParameterTypes()) {
                candTypes.add(type.toString());
                candRegs.add(reg);
                reg += width(type);
            }
            int[] args = new int[types.size()];
            int next = 0;
            for (int t = 0; t < types.size(); t++) {
                String type = types.get(t);
                // Candidates are consumed in order and never reused, so hook parameters must come
                // in the order the method has them.
                while (next < candTypes.size() && !fits(type, candTypes.get(next), thisClass)) {
                    next++;
                }
                if (next == candTypes.size()) {
                    return null;
                }
                args[t] = candRegs.get(next++);
            }
            return args;
        }

        private boolean fits(String type, String candidate, ClassInfo thisClass) {
            if (candidate == null) {
                // this never fills an Object parameter, only its own class or a supertype; any
                // reference or array parameter fills Object.
                return !OBJECT.equals(type) && (type.equals(classType) || (thisClass != null && thisClass.hasSupertype(type)));
            }
            return type.equals(candidate) || (OBJECT.equals(type) && (candidate.startsWith("L") || candidate.startsWith("[")));
        }

        /** Inserts an invoke-static at the index; returns the number of instructions inserted. */
        int invokeAt(int index, String owner, String name, String signature, int... regs) {
            // Inserting shifts the instruction at the index and all later ones down by one, which
            // the callers allow for in i.
            impl.addInstruction(index, invokeStatic(owner, name, signature, regs, false));
            changed = true;
            return 1;
        }

        /** Replaces the call at the index with the static callback on the same registers. */
        void replace(int index, ClassFilter hook, int[] regs, boolean range) {
            // The same registers are passed, so the hook gets the receiver first, and a
            // move-result after the call still reads its value.
            impl.replaceInstruction(index, invokeStatic(hook.getClassName(), hook.getMethodName(), hook.getSignature(), regs, range));
            changed = true;
        }

        /**
         * Calls owner.name() before each return: the return's place (and so every branch to it)
         * takes the call, and the return follows it.
         */
        void beforeReturns(String owner, String name) {
            for (int i = 0; i < impl.getInstructions().size(); i++) {
                Instruction in = impl.getInstructions().get(i);
                Opcode op = in.getOpcode();
                BuilderInstruction ret;
                if (op == Opcode.RETURN_VOID) {
                    ret = new BuilderInstruction10x(op);
                } else if (op == Opcode.RETURN || op == Opcode.RETURN_WIDE || op == Opcode.RETURN_OBJECT) {
                    ret = new BuilderInstruction11x(op, ((OneRegisterInstruction) in).getRegisterA());
                } else {
                    continue;
                }
                // Putting the call in the return's slot, not in front of it, is what makes
                // branches to the return reach the call first.
                impl.replaceInstruction(i, invokeStatic(owner, name, "V", new int[0], false));
                impl.addInstruction(i + 1, ret);
                changed = true;
                // Skips the re-added return; without this the loop would find it at i + 1 and
                // rewrite it again without end.
                i++;
            }
        }

        private static BuilderInstruction invokeStatic(String owner, String name, String signature, int[] regs, boolean range) {
            List<String> types = MethodInfo.types(signature);
            ImmutableMethodReference ref = new ImmutableMethodReference(owner, name, types.subList(1, types.size()), types.get(0));
            // The 35c form takes at most five arguments, each in v0 to v15; anything else needs
            // the range form with consecutive registers.
            boolean small = regs.length <= 5;
            for (int r : regs) {
                small &= r < 16;
            }
            if (small && !range) {
                // Unused slots are padded with 0; the count says how many are read.
                int[] r = Arrays.copyOf(regs, 5);
                return new BuilderInstruction35c(Opcode.INVOKE_STATIC, regs.length, r[0], r[1], r[2], r[3], r[4], ref);
            }
            // Example: {4, 5, 6} passes, {4, 6} throws, and the caller's catch then leaves the
            // method unchanged.
            for (int i = 1; i < regs.length; i++) {
                if (regs[i] != regs[0] + i) {
                    throw new IllegalStateException("Registers out of reach for " + owner + "." + name);
                }
            }
            // With no registers the range starts at 0 with count 0.
            return new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE, regs.length == 0 ? 0 : regs[0], regs.length, ref);
        }

        /** The registers an invoke passes, as it lists them. */
        static int[] registers(Instruction in) {
            // A range invoke passes consecutive registers from its start register.
            if (in instanceof RegisterRangeInstruction) {
                RegisterRangeInstruction range = (RegisterRangeInstruction) in;
                int[] regs = new int[range.getRegisterCount()];
                for (int i = 0; i < regs.length; i++) {
                    regs[i] = range.getStartRegister() + i;
                }
                return regs;
            }
            // A five-register invoke lists C to G; only the first count of them are passed.
            FiveRegisterInstruction five = (FiveRegisterInstruction) in;
            int[] all = {five.getRegisterC(), five.getRegisterD(), five.getRegisterE(), five.getRegisterF(), five.getRegisterG()};
            return Arrays.copyOf(all, five.getRegisterCount());
        }
    }
}
