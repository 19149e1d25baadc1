package unnamed;

/**
 * Maps a method of a class (targetSignature null: any signature) to the callback that
 * instrumented code calls for it.
 */
public class HookMapping {

    private final String className;
    private final String targetMethod;
    private final String targetSignature;
    private final ClassFilter hook;
    private final int type;

    public HookMapping(String className, String targetMethod, String targetSignature, ClassFilter hook) {
        this(className, targetMethod, targetSignature, hook, 0);
    }

    public HookMapping(String className, String targetMethod, String targetSignature, ClassFilter hook, int type) {
        this.className = className;
        this.targetMethod = targetMethod;
        this.targetSignature = targetSignature;
        this.hook = hook;
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public String getTargetMethod() {
        return targetMethod;
    }

    public String getTargetSignature() {
        return targetSignature;
    }

    public ClassFilter getHook() {
        return hook;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return className + "." + targetMethod + (targetSignature != null ? targetSignature : "");
    }

    /** The class is this mapping's class. */
    public boolean matchesClass(ClassInfo classInfo) {
        return className.equals(classInfo.getName());
    }

    /** The class is this mapping's class or has it as a supertype. */
    public boolean matchesSuperclass(ClassInfo classInfo) {
        return matchesClass(classInfo) || classInfo.hasSupertype(className);
    }

    /**
     * Without a context class no class is known beyond its name: lookups without one match the
     * class name exactly.
     */
    public boolean matchesKnownClass() {
        return false;
    }

    /** See matchesKnownClass. */
    public boolean matchesKnownSuperclass() {
        return false;
    }
}
